import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A named archive of entries. Here an archive is the folder of that name among the jar's
 * resources, and an entry is a file in it: "/oe.pak" with "/bar.png" reads "/oe.pak/bar.png".
 */
public class ResourceArchive {
    public String name;

    /**
     * A resource folder needs nothing done before use, so neither the flag nor init() has work.
     */
    public ResourceArchive(String name, boolean open) {
        this.name = name;
    }

    public static void init() {
    }

    /**
     * Null when the entry is absent.
     */
    public Image loadImage(String entry) {
        byte[] data = loadBytes(entry);
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Null when the entry is absent.
     */
    public byte[] loadBytes(String entry) {
        InputStream stream = getClass().getResourceAsStream(name + entry);
        if (stream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            stream.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The entry's text as UTF-8, or null when the entry is absent.
     */
    public String loadText(String entry) {
        byte[] data = loadBytes(entry);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A folder has no table of entries: a present entry answers 0, an absent one -1.
     */
    public int indexOf(String entry) {
        InputStream stream = getClass().getResourceAsStream(name + entry);
        if (stream == null) {
            return -1;
        }
        try {
            stream.close();
        } catch (IOException e) {
        }
        return 0;
    }
}
