package game;

/**
 * The save record in the MIDP record store: record 1 of the store named by the last read or
 * write. The store stays open from its first use until close.
 */
public final class RecordStore {
    private static RecordStore instance;
    private static String name;
    private static byte[] record;
    private javax.microedition.rms.RecordStore store;

    public static RecordStore getInstance() {
        if (instance == null) {
            instance = new RecordStore();
        }
        return instance;
    }

    /** The record as last read or written, or null when there is none. */
    public static byte[] collect() {
        return record;
    }

    /** Writes data as the record. */
    public static void store(byte[] data) {
        if (data == null) {
            return;
        }
        try {
            javax.microedition.rms.RecordStore rs = getInstance().open();
            // In an empty store, addRecord creates record 1, the first ID MIDP assigns; afterwards
            // record 1 is overwritten.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            // The cached copy changes only after a successful write; a failed write keeps the
            // previous one.
            record = data;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the record of the named store, or null when there is none. */
    static byte[] read(String storeName) {
        name = storeName;
        try {
            javax.microedition.rms.RecordStore rs = getInstance().open();
            // Any failure to open or read reads as no record.
            record = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } catch (Exception e) {
            record = null;
        }
        return record;
    }

    static void use(String storeName) {
        name = storeName;
    }

    private javax.microedition.rms.RecordStore open() throws Exception {
        if (store == null) {
            // true creates the store when it does not exist yet.
            store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
        }
        return store;
    }

    public void close() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when closing fails, so the next use opens the store again.
        store = null;
    }
}
