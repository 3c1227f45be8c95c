package game;

/**
 * Turns key codes into the characters the game reads. The layout lists the keys 0-9, * and # in
 * groups split by '^', and a key's character is the last of its group. The other keys give
 * '\0' left soft key, '\1' right soft key, '\2' fire, '\3' left, '\4' right, '\5' up, '\6' down.
 * Presses and releases queue up until nextKey takes them; event tells which it was: 0 pressed,
 * 1 released, -100 nothing (the game also sets -100 once it has handled a key).
 */
public final class KeyMap {
    public int event = -100;
    private final char[] digits = new char[12];
    private final int[] queue = new int[16];
    private int head;
    private int size;

    public KeyMap(String layout) {
        String[] groups = GameScreen.splitString(layout, '^');
        for (int i = 0; i < digits.length; i++) {
            // The layout needs at least 12 groups, each non-empty, or this throws.
            digits[i] = groups[i].charAt(groups[i].length() - 1);
        }
    }

    public void keyPressed(int keyCode) {
        // The lowest bit marks a release. Negative key codes survive the round trip because >>
        // keeps the sign: -6 << 1 = -12 and -12 >> 1 = -6.
        add(keyCode << 1);
    }

    public void keyReleased(int keyCode) {
        add(keyCode << 1 | 1);
    }

    private synchronized void add(int entry) {
        // A full queue of 16 drops new entries without notice.
        if (size < queue.length) {
            queue[(head + size++) % queue.length] = entry;
        }
    }

    public synchronized char nextKey() {
        if (size == 0) {
            event = -100;
            // This '\0' is the same character as the left soft key, so callers must check event.
            return '\0';
        }
        int entry = queue[head];
        head = (head + 1) % queue.length;
        size--;
        // event is set before mapping; a key with no mapping resets it to -100 and reads as
        // nothing.
        event = entry & 1;
        int keyCode = entry >> 1;
        switch (keyCode) {
            case -6:
                return '\0';
            case -7:
                return '\1';
            case -5:
                return '\2';
            case -3:
                return '\3';
            case -4:
                return '\4';
            case -1:
                return '\5';
            case -2:
                return '\6';
            case '*':
                return digits[10];
            case '#':
                return digits[11];
            default:
                if (keyCode >= '0' && keyCode <= '9') {
                    return digits[keyCode - '0'];
                }
                event = -100;
                return '\0';
        }
    }

    public synchronized void reset() {
        size = 0;
        event = -100;
    }
}
