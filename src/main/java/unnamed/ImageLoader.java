/*
 * Loads jar resources, giving null on any failure: images directly or through a static cache that
 * lasts until clearCache, and raw bytes read whole. A relative path gets a leading slash, so
 * "a.png" and "/a.png" load the same resource, though the cache keeps them under separate keys.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Loads images and other resources from the jar; a missing one gives null. */
public final class ImageLoader {
    private static Hashtable cache = new Hashtable();

    private ImageLoader() {
    }

    private static String absolute(String path) {
        return path.startsWith("/") ? path : "/" + path;
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(absolute(path));
        } catch (Exception e) {
            return null;
        }
    }

    /** Loads an image once and keeps it until clearCache. */
    public static Image loadImageCached(String path) {
        Image image = (Image) cache.get(path);
        // A missing image is not stored, so each later call tries to load it again.
        if (image == null && (image = loadImage(path)) != null) {
            cache.put(path, image);
        }
        return image;
    }

    public static void clearCache() {
        cache.clear();
    }

    public static byte[] loadBytes(String path) {
        InputStream in = ImageLoader.class.getResourceAsStream(absolute(path));
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The loop ends when read returns -1 at the end of the stream, copying 1024 bytes at
            // most per pass.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
