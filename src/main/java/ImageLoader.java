import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class ImageLoader
{
    public static Hashtable offsets;
    public static byte binData[];

    public ImageLoader()
    {
    }

    /**
     * Packed resources are decoded from the archive; any other path falls back to the JAR resource
     * of that name.
     */
    public static Image loadImage(String s)
        throws IOException
    {
        // The table is fetched here, so readBytes works only after loadImage has run once.
        offsets = ResourceOffsets.offsets;
        if(!s.startsWith("/"))
            s = (new StringBuffer()).append("/").append(s).toString();
        if(!offsets.containsKey(s))
        {
            return Image.createImage(s);
        } else
        {
            byte abyte0[] = null;
            abyte0 = readEntry((long[])offsets.get(s));
            Image image = Image.createImage(abyte0, 0, abyte0.length);
            abyte0 = null;
            System.gc();
            return image;
        }
    }

    public static InputStream openStream(Class class1, String s)
    {
        // A null result means the name is not packed, so the JAR stream is used instead.
        byte abyte0[] = readBytes(s);
        if(abyte0 == null)
            return class1.getResourceAsStream(s);
        else
            return new ByteArrayInputStream(abyte0);
    }

    public static byte[] readBytes(String s)
    {
        if(!s.startsWith("/"))
            s = (new StringBuffer()).append("/").append(s).toString();
        if(!offsets.containsKey(s))
            return null;
        else
            return readEntry((long[])offsets.get(s));
    }

    /**
     * The first call reads the whole archive into memory and keeps it until clearCache.
     */
    public static byte[] readEntry(long l[])
    {
        if(binData == null)
            binData = ResourceReader.readResource("/ImagesBin.bin");
        byte abyte0[] = new byte[(int)l[1]];
        System.arraycopy(binData, (int)l[0], abyte0, 0, (int)l[1]);
        return abyte0;
    }

    public static void clearCache()
    {
        binData = null;
        System.gc();
    }

}
