/*
 * Builds, once at class load, the table ImageLoader uses to find each packed resource: keys are
 * paths with a leading slash and values are {offset, length} pairs into /ImagesBin.bin. The
 * entries sit back to back in table order, each offset being the previous offset plus its length,
 * so the last one ends at 17746 + 801 = 18547.
 */
import java.util.Hashtable;

public class ResourceOffsets
{
    public static Hashtable offsets;

    public ResourceOffsets()
    {
    }

    static
    {
        offsets = new Hashtable();
        // Paths not listed here, such as the /o<n>.rd frame tables TileMap opens, are loaded by
        // ImageLoader from the ordinary resource path instead.
        offsets.put("/dg.ott", new long[] {
            0L, 30L
        });
        offsets.put("/pn.ott", new long[] {
            30L, 31L
        });
        offsets.put("/sg.ott", new long[] {
            61L, 41L
        });
        offsets.put("/sp.ott", new long[] {
            102L, 47L
        });
        offsets.put("/th.ott", new long[] {
            149L, 106L
        });
        offsets.put("/c.png", new long[] {
            255L, 1283L
        });
        offsets.put("/game.pf0.png", new long[] {
            1538L, 697L
        });
        offsets.put("/game.pf1.png", new long[] {
            2235L, 224L
        });
        offsets.put("/gui.png", new long[] {
            2459L, 248L
        });
        offsets.put("/h.sbd00true.png", new long[] {
            2707L, 989L
        });
        offsets.put("/h.sbd01true.png", new long[] {
            3696L, 901L
        });
        offsets.put("/h.sbd02true.png", new long[] {
            4597L, 911L
        });
        offsets.put("/h.sbd03true.png", new long[] {
            5508L, 980L
        });
        offsets.put("/intro.pf0.png", new long[] {
            6488L, 218L
        });
        offsets.put("/intro.pf1.png", new long[] {
            6706L, 270L
        });
        offsets.put("/intro.pf2.png", new long[] {
            6976L, 324L
        });
        offsets.put("/intro.pf3.png", new long[] {
            7300L, 370L
        });
        offsets.put("/menu.pf0.png", new long[] {
            7670L, 327L
        });
        offsets.put("/menu.pf1.png", new long[] {
            7997L, 371L
        });
        offsets.put("/menu.pf2.png", new long[] {
            8368L, 128L
        });
        offsets.put("/reactions.png", new long[] {
            8496L, 163L
        });
        // TileMap builds these names from a set prefix, a sheet digit and a resolution digit: set
        // 0 at full resolution gives "/set0.sbd" + "0" + "0" + "false.png".
        offsets.put("/set0.sbd00false.png", new long[] {
            8659L, 471L
        });
        offsets.put("/set0.sbd01false.png", new long[] {
            9130L, 298L
        });
        // Sprite sheets of flagged sets use digit 2 at full resolution and 3 at low resolution, so
        // low resolution asks for /set0.sbd13true.png.
        offsets.put("/set0.sbd12true.png", new long[] {
            9428L, 811L
        });
        offsets.put("/set0.sbd13true.png", new long[] {
            10239L, 342L
        });
        offsets.put("/set1.sbd00false.png", new long[] {
            10581L, 2110L
        });
        offsets.put("/set1.sbd01false.png", new long[] {
            12691L, 1961L
        });
        offsets.put("/set1.sbd12true.png", new long[] {
            14652L, 949L
        });
        offsets.put("/set1.sbd13true.png", new long[] {
            15601L, 146L
        });
        // Sets 2 and 3 have no resolution variants and are named with only "0.png" or "1.png"
        // after the prefix.
        offsets.put("/set2.pf0.png", new long[] {
            15747L, 641L
        });
        offsets.put("/set2.pf1.png", new long[] {
            16388L, 811L
        });
        offsets.put("/set3.pf0.png", new long[] {
            17199L, 547L
        });
        offsets.put("/set3.pf1.png", new long[] {
            17746L, 801L
        });
    }
}
