/*
 * Keeps resource bytes in a table so that names read ahead with prepare are served from memory by
 * loadBytes until release drops them. Any other name is read from the jar on each call. loadImage
 * decodes whatever loadBytes returns.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Reads the game's resources from the jar; prepare reads some ahead and release drops them. */
public final class ResourceLoader {
    private static ResourceLoader instance;
    private final Hashtable prepared = new Hashtable();

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public byte[] loadBytes(String name) {
        byte[] data = (byte[]) prepared.get(name);
        if (data != null) {
            return data;
        }
        // The leading slash makes the name absolute from the jar root rather than relative to the
        // package game.
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            // An unchecked exception, which Mid.property catches to treat an absent manifest as an
            // unset property.
            throw new RuntimeException("missing resource " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public Image loadImage(String name) {
        byte[] data = loadBytes(name);
        return Image.createImage(data, 0, data.length);
    }

    public void prepare(String[] names) {
        for (int i = 0; i < names.length; i++) {
            // A name that is not found throws here and stops the loop, so the names after it are
            // not prepared.
            prepared.put(names[i], loadBytes(names[i]));
        }
    }

    public void release(String name) {
        prepared.remove(name);
    }
}
