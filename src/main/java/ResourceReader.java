/*
 * Reads a whole resource into a byte array: the stream from ImageLoader.openStream is copied in
 * 1024-byte chunks into a ByteArrayOutputStream, whose bytes are returned.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class ResourceReader {
    private static Hashtable streamCache = new Hashtable();
    private static Hashtable dataCache = new Hashtable();
    public static String basePath = "";
    public static boolean debugFlag = false;

    public static byte[] readResource(String path) {
        byte[] data = null;
        InputStream is = ImageLoader.openStream(Thread.currentThread().getClass(), path);
        // If no stream could be opened, data stays null and null is returned.
        if(is != null) {
            try {
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream bytearr = new ByteArrayOutputStream();
                int chunk;
                // At end of stream read returns -1, which ends the copy loop.
                while((chunk = is.read(buffer)) > 0) {
                    bytearr.write(buffer, 0, chunk);
                }
                data = bytearr.toByteArray();
                bytearr.close();
                is.close();
            } catch(IOException io) {
                io.printStackTrace();
            }
        }
        return data;
    }
}
