/*
 * Serves resources out of one packed file: ResourceOffsets maps each slash-prefixed path to an
 * offset and length in /ImagesBin.bin, and readEntry slices that range out of the file held in
 * memory. Paths missing from the table fall back to the platform resource loader. Only loadImage
 * sets offsets, so loadImage must run once before readBytes or openStream.
 */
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

    public static Image loadImage(String path)
        throws IOException
    {
        offsets = ResourceOffsets.offsets;
        if(!path.startsWith("/"))
            path = "/" + path;
        if(!offsets.containsKey(path))
        {
            return Image.createImage(path);
        } else
        {
            byte data[] = readEntry((long[])offsets.get(path));
            Image image = Image.createImage(data, 0, data.length);
            data = null;
            System.gc();
            return image;
        }
    }

    public static InputStream openStream(Class owner, String path)
    {
        byte data[] = readBytes(path);
        // Null from readBytes means the path is not in the packed file.
        if(data == null)
            return owner.getResourceAsStream(path);
        else
            return new ByteArrayInputStream(data);
    }

    public static byte[] readBytes(String path)
    {
        if(!path.startsWith("/"))
            path = "/" + path;
        if(!offsets.containsKey(path))
            return null;
        else
            return readEntry((long[])offsets.get(path));
    }

    public static byte[] readEntry(long entry[])
    {
        // The packed file is read once on first use and kept until clearCache drops it.
        if(binData == null)
            binData = ResourceReader.readResource("/ImagesBin.bin");
        // entry[0] is the start offset and entry[1] the length, so {30, 31} copies bytes 30
        // through 60.
        byte data[] = new byte[(int)entry[1]];
        System.arraycopy(binData, (int)entry[0], data, 0, (int)entry[1]);
        return data;
    }

    public static void clearCache()
    {
        binData = null;
        System.gc();
    }

}
