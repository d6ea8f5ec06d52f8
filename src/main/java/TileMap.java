import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
    /**
     * Width and height are in pixels; the grid covers them in 16-pixel cells, e.g. 176 by 208
     * gives 11 by 13.
     */
    public TileMap(GameCanvas gamecanvas, int i, int j)
    {
        tileSize = 8;
        halfOffset = 128;
        owner = null;
        setFileNames = (new String[] {
            "/set0.sbd", "/set1.sbd", "/set2.pf", "/set3.pf"
        });
        setHasFlag = (new boolean[] {
            true, true, false, false
        });
        loadedSet = -1;
        loadedVariant = -1;
        tileIndices = null;
        blockTiles = (byte[][])null;
        blockSprites = (byte[][])null;
        blockObjects = (byte[][][])null;
        rects = (byte[][])null;
        extraData = null;
        tileImage = null;
        spriteImage = null;
        tileX = null;
        tileY = null;
        lowRes = false;
        lastLowRes = false;
        grid = (byte[][])null;
        buffer = null;
        spriteFrames = (byte[][])null;
        blockIndices = new int[4];
        graphics = null;
        hitLayer = -1;
        hitIndex = -1;
        width = i;
        height = j;
        owner = gamecanvas;
        gridWidth = toCells(width);
        gridHeight = toCells(height);
        grid = new byte[gridWidth][gridHeight];
    }

    // Number of 16-pixel cells needed to cover the given length, rounded up.
    private byte toCells(int i)
    {
        // The byte cast limits results to 127 cells, so lengths above 2032 pixels wrap.
        return (byte)((i % 16 == 0) ? i / 16 : i / 16 + 1);
    }

    /**
     * The map header is two size bytes, solid range start and end, tile count, set and variant.
     * Blocks group tileSize by tileSize cells, rounded up, e.g. a 20-cell width gives 3 blocks.
     * The second argument selects which optional extra-data records to keep: records whose tag is
     * at most it are read, and later ones overwrite earlier ones.
     */
    public void loadSet(String s, int i)
    {
        byte abyte0[] = new byte[5];
        try
        {
            InputStream inputstream = ImageLoader.openStream(getClass(), s);
            mapWidth = (byte)inputstream.read();
            mapHeight = (byte)inputstream.read();
            mapPixelWidth = mapWidth << 4;
            mapPixelHeight = mapHeight << 4;
            // The comparison with zero rounds up a partial block.
            blocksX = mapWidth / tileSize + ((mapWidth % tileSize <= 0) ? 0 : 1);
            blocksY = mapHeight / tileSize + ((mapHeight % tileSize <= 0) ? 0 : 1);
            solidTileStart = inputstream.read() & 0xff;
            solidTileEnd = inputstream.read() & 0xff;
            tileCount = inputstream.read() & 0xff;
            setIndex = (byte)inputstream.read();
            variantIndex = (byte)inputstream.read();
            tileIndices = new byte[mapWidth * mapHeight];
            blockTiles = new byte[blocksX * blocksY][];
            blockSprites = new byte[blocksX * blocksY][];
            blockObjects = new byte[blocksX * blocksY][][];
            rectCount = 0;
            rects = new byte[4][];
            int j = inputstream.read();
            for(int k = 0; k < j; k++)
            {
                int j1 = inputstream.read();
                if(j1 <= i)
                {
                    // The length byte is cast to signed, so a length of 128 or more gives a
                    // negative size and throws.
                    extraData = new byte[(byte)inputstream.read()];
                    GameCanvas.readFully(inputstream, extraData, 0, extraData.length);
                } else
                {
                    inputstream.skip(inputstream.read());
                }
            }

            // With no records, extraData is cleared; with records that are all skipped it keeps
            // its previous value.
            if(j == 0)
                extraData = null;
            GameCanvas.readFully(inputstream, tileIndices, 0, tileIndices.length);
            for(int l = 0; l < blocksX * blocksY; l++)
            {
                int l1 = inputstream.read() & 0xff;
                // Each placed tile takes two bytes: a packed column and row position within the
                // block, then a tile number.
                blockTiles[l] = new byte[l1 << 1];
                for(int k1 = 0; k1 < l1 << 1; k1++)
                    blockTiles[l][k1] = (byte)inputstream.read();

                int i2 = (byte)inputstream.read() & 0xff;
                blockSprites[l] = new byte[i2 << 1];
                for(int l2 = 0; l2 < i2 << 1; l2++)
                    blockSprites[l][l2] = (byte)inputstream.read();

                int i3 = inputstream.read() & 0xff;
                blockObjects[l] = new byte[i3][];
                for(int k3 = 0; k3 < i3; k3++)
                {
                    for(int j4 = 0; j4 < 5; j4++)
                        abyte0[j4] = (byte)inputstream.read();

                    // Each object is a 5-byte header plus as many extra bytes as the low nibble of
                    // header byte 2, e.g. 0x13 gives 8 bytes.
                    blockObjects[l][k3] = new byte[(abyte0[2] & 0xf) + 5];
                    for(int l4 = 0; l4 < blockObjects[l][k3].length; l4++)
                        if(l4 < abyte0.length)
                            blockObjects[l][k3][l4] = abyte0[l4];
                        else
                            blockObjects[l][k3][l4] = (byte)inputstream.read();

                }

            }

            inputstream.close();
            inputstream = null;
            // Images are reloaded only when the set or resolution changes, or after unload, so
            // revisiting the same set in play keeps the decoded image.
            if(loadedSet != setIndex || lastLowRes != lowRes)
            {
                tileImage = null;
                // Dropping the old image before collecting leaves room to decode the new one on
                // small heaps.
                System.gc();
                if(setHasFlag[setIndex])
                    tileImage = ImageLoader.loadImage((new StringBuffer()).append(setFileNames[setIndex]).append("0").append(lowRes ? 1 : 0).append("false.png").toString());
                else
                    tileImage = ImageLoader.loadImage((new StringBuffer()).append(setFileNames[setIndex]).append("0.png").toString());
                tilesPerRow = tileImage.getWidth() >> 4;
                tilesPerColumn = tileImage.getHeight() >> 4;
                // Tile positions are precomputed for 256 tile numbers, row by row in 16-pixel
                // steps; a sheet 128 pixels wide gives 8 tiles per row and 32 rows.
                tileX = new int[256];
                tileY = new int[256];
                int i1 = 0;
                for(int i2 = 0; i2 < 256 / tilesPerRow; i2++)
                {
                    for(int j3 = 0; j3 < tilesPerRow; j3++)
                    {
                        tileX[i1] = j3 << 4;
                        tileY[i1] = i2 << 4;
                        i1++;
                    }

                }

                loadedSet = setIndex;
                // The sprite sheet is named after the set too, so a new set reloads it as well.
                loadedVariant = -1;
            }
            if(loadedVariant != variantIndex || lastLowRes != lowRes)
            {
                spriteImage = null;
                System.gc();
                if(setHasFlag[setIndex])
                    spriteImage = ImageLoader.loadImage((new StringBuffer()).append(setFileNames[setIndex]).append("1").append(lowRes ? 3 : 2).append("true.png").toString());
                else
                    spriteImage = ImageLoader.loadImage((new StringBuffer()).append(setFileNames[setIndex]).append("1.png").toString());
                // Each frame record is 7 bytes: source x, source y, width, height, x and y anchor,
                // and a packed cell size with width in the high nibble and height in the low.
                inputstream = ImageLoader.openStream(getClass(), (new StringBuffer()).append("/o").append(variantIndex).append(".rd").toString());
                byte byte0 = (byte)inputstream.read();
                spriteFrames = new byte[byte0][7];
                for(int j2 = 0; j2 < byte0; j2++)
                    GameCanvas.readFully(inputstream, spriteFrames[j2], 0, spriteFrames[j2].length);
                inputstream.close();

                loadedVariant = variantIndex;
            }
            // Shift each sprite's row so it is anchored at the bottom of its frame height.
            for(int i4 = 0; i4 < blocksX * blocksY; i4++)
            {
                // This step depends on spriteFrames being loaded first, and it changes the stored
                // rows, so each load must reread the map before running it again.
                for(int k2 = 0; k2 < blockSprites[i4].length >> 1; k2++)
                    blockSprites[i4][k2 << 1] = (byte)(blockSprites[i4][k2 << 1] & 0xf0 | ((blockSprites[i4][k2 << 1] & 0xf) + 1) - (spriteFrames[blockSprites[i4][(k2 << 1) + 1] & 0x7f][6] & 0xf) & 0xf);

            }

        }
        catch(Exception exception)
        {
            // Any read failure is only logged, leaving the fields partly filled from this load.
            exception.printStackTrace();
        }
        lastLowRes = lowRes;
        System.gc();
    }

    public void unload()
    {
        tileIndices = null;
        blockTiles = (byte[][])null;
        blockSprites = (byte[][])null;
        blockObjects = (byte[][][])null;
        tileImage = null;
        spriteImage = null;
        loadedSet = -1;
        loadedVariant = -1;
    }

    public void setCamera(Graphics g, GameCanvas gamecanvas)
    {
        // Camera fields are copied under the canvas lock so all four block indices match one
        // camera position.
        synchronized(gamecanvas)
        {
            cameraX = gamecanvas.camX;
            cameraY = gamecanvas.camY;
            cameraXOffset = gamecanvas.blockOffsetX;
            cameraYOffset = gamecanvas.blockOffsetY;
            blockIndices[0] = gamecanvas.visibleBlocks[0];
            blockIndices[1] = gamecanvas.visibleBlocks[1];
            blockIndices[2] = gamecanvas.visibleBlocks[2];
            blockIndices[3] = gamecanvas.visibleBlocks[3];
        }
        graphics = g;
    }

    /**
     * The first two arguments pick a single cell row and column to redraw; -1 for both redraws
     * every cell. Cells outside the map, or at or above tileCount, are filled black only when
     * redrawing a single cell.
     */
    public void drawTiles(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        int k1 = k >> 4;
        int l1 = l >> 4;
        int i2 = k & 0xf;
        int j2 = l & 0xf;
        int l2 = 0;
        for(int j3 = 0; j3 < height + 16; j3 += 16)
        {
            int l3 = 0;
            if(l2 == i || i < 0)
            {
                int i4 = k1 + l1 * mapWidth;
                for(int k2 = 0; k2 < width + 16; k2 += 16)
                {
                    if(l3 == j || j < 0)
                    {
                        int j4;
                        if(i4 >= 0 && i4 < tileIndices.length)
                            j4 = tileIndices[i4] & 0xff;
                        else
                            j4 = tileCount;
                        int k3 = k2 - i2 - i1;
                        int l4 = j3 - j2 - j1;
                        if(j4 < tileCount)
                        {
                            g.setClip(k3, l4, 16, 16);
                            g.drawImage(tileImage, k3 - tileX[j4], l4 - tileY[j4], 0);
                        } else
                        if(i >= 0 || j >= 0)
                        {
                            g.setColor(0);
                            g.setClip(k3, l4, 16, 16);
                            g.fillRect(k3, l4, 16, 16);
                        }
                    }
                    // Cell counters stop at two below the grid size, so the last cells share one
                    // index.
                    if(l3 < gridWidth - 2)
                        l3++;
                    i4++;
                }
            }

            if(l2 < gridHeight - 2)
                l2++;
            l1++;
        }

    }

    /**
     * Clears the whole view to black, then draws every visible tile with the given map position
     * and pixel offset.
     */
    public void drawMap(Graphics g, int i, int j, int k, int l)
    {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        drawTiles(g, -1, -1, i, j, k, l);
    }

    /**
     * Draws the four blocks around the camera in a 2 by 2 layout, each halfOffset pixels apart; a
     * negative index leaves that quarter empty. Black rectangles are drawn last, over the tiles
     * and sprites.
     */
    public void drawBlocks()
    {
        try
        {
            for(int i = 0; i < 4; i++)
                if(blockIndices[i] >= 0)
                {
                    int j = blockIndices[i];
                    int k = i <= 1 ? cameraYOffset : cameraYOffset + halfOffset;
                    int l = (i & 1) <= 0 ? cameraXOffset : cameraXOffset + halfOffset;
                    for(int i1 = 0; i1 < blockTiles[j].length; i1 += 2)
                    {
                        int j1 = l + (blockTiles[j][i1] & 0xf0);
                        int k1 = k + ((blockTiles[j][i1] & 0xf) << 4);
                        graphics.setClip(j1, k1, 16, 16);
                        graphics.clipRect(0, 0, width, height);
                        graphics.drawImage(tileImage, j1 - tileX[blockTiles[j][i1 + 1] & 0xff], k1 - tileY[blockTiles[j][i1 + 1] & 0xff], 0);
                    }

                    for(int j2 = 0; j2 < blockSprites[j].length >> 1; j2++)
                        drawSprite(j2, j, i, true);

                }
            graphics.setClip(0, 0, width, height);
            graphics.clipRect(0, 0, width, height);
            graphics.setColor(0);
            for(int k2 = 0; k2 < rectCount; k2++)
                if(rects[k2] != null)
                    graphics.fillRect((rects[k2][0] << 4) - cameraX, (rects[k2][1] << 4) - cameraY, rects[k2][2] << 4, rects[k2][3] << 4);

        }
        catch(Exception _ex) { }
    }

    /**
     * The flag picks which sprites to draw: true draws those whose frame byte has the high bit
     * set, false the others.
     */
    public void drawSprite(int i, int j, int k, boolean flag)
    {
        int l = i << 1;
        if(flag != blockSprites[j][l + 1] < 0)
            return;
        int i1 = blockSprites[j][l + 1] & 0x7f;
        int j1 = (blockSprites[j][l] & 0xf0) + cameraXOffset + ((k & 1) != 0 ? halfOffset : 0);
        int k1 = ((blockSprites[j][l] & 0xf) << 4) - (spriteFrames[i1][3] - ((spriteFrames[i1][6] & 0xf) << 4)) + cameraYOffset + (k <= 1 ? 0 : halfOffset);
        int l1 = j1 - spriteFrames[i1][4];
        int i2 = k1 - spriteFrames[i1][5];
        graphics.setClip(l1, i2, spriteFrames[i1][2], spriteFrames[i1][3]);
        int j2 = l1 - (spriteFrames[i1][0] & 0xff);
        int k2 = i2 - (spriteFrames[i1][1] & 0xff);
        graphics.drawImage(spriteImage, j2, k2, 0);
    }

    /**
     * Positions are in pixels; anything outside the map counts as blocked. A sprite's footprint
     * blocks first, then any tile numbered from solidTileStart upward.
     */
    public boolean isBlocked(int i, int j)
    {
        if(i < 0)
            return true;
        if(i >= mapWidth << 4)
            return true;
        if(j < 0)
            return true;
        if(j >= mapHeight << 4)
            return true;
        int k = i >> 4;
        int l = j >> 4;
        int i1 = l / tileSize * blocksX + k / tileSize;
        int j1 = 0;
        while(j1 < blockSprites[i1].length) 
        {
            int k1 = blockSprites[i1][j1 + 1] & 0x7f;
            if(l % tileSize >= (blockSprites[i1][j1] & 0xf) && l % tileSize < (blockSprites[i1][j1] & 0xf) + (spriteFrames[k1][6] & 0xf) && k % tileSize >= (blockSprites[i1][j1] & 0xf0) >> 4 && k % tileSize < ((blockSprites[i1][j1] & 0xf0) >> 4) + ((spriteFrames[k1][6] & 0xf0) >> 4))
                return true;
            j1 += 2;
        }
        return (tileIndices[l * mapWidth + k] & 0xff) >= solidTileStart;
    }

    /**
     * Unlike isBlocked, only tiles in the half-open range from solidTileStart to solidTileEnd
     * count, and sprites are ignored.
     */
    public boolean isSolid(int i, int j)
    {
        if(i < 0)
            return true;
        if(i >= mapWidth << 4)
            return true;
        if(j < 0)
            return true;
        if(j >= mapHeight << 4)
            return true;
        int k = tileIndices[(j >> 4) * mapWidth + (i >> 4)] & 0xff;
        return k >= solidTileStart && k < solidTileEnd;
    }

    /**
     * Returns the type from bits 4 to 6 of the object's byte 2, or -1 on no hit. The third
     * argument must lie between bytes 3 and 4 of the object. A type-0 object hit again on the next
     * call returns -1, so it fires once until the point leaves it.
     */
    public byte hitTest(int i, int j, int k)
    {
        int l = i >> 4;
        int i1 = j >> 4;
        int j1 = i1 / tileSize * blocksX + l / tileSize;
        for(int k1 = 0; k1 < blockObjects[j1].length; k1++)
            if(k >= (blockObjects[j1][k1][3] & 0xff) && k <= (blockObjects[j1][k1][4] & 0xff) && i1 % tileSize >= (blockObjects[j1][k1][0] & 0xf) && i1 % tileSize < (blockObjects[j1][k1][0] & 0xf) + (blockObjects[j1][k1][1] & 0xf) && l % tileSize >= (blockObjects[j1][k1][0] & 0xf0) >> 4 && l % tileSize < ((blockObjects[j1][k1][0] & 0xf0) >> 4) + ((blockObjects[j1][k1][1] & 0xf0) >> 4))
            {
                if(hitLayer == j1 && hitIndex == k1 && (blockObjects[j1][k1][2] & 0x70) >> 4 == 0)
                    return -1;
                hitTileX = l;
                hitTileY = i1;
                hitLayer = j1;
                hitIndex = k1;
                return (byte)((blockObjects[j1][k1][2] & 0x70) >> 4);
            }

        // Leaving every object resets the last hit so the same object can fire again.
        hitLayer = -1;
        hitIndex = -1;
        return -1;
    }

    /**
     * Only four slots exist and removal does not free one, so a fifth add per map throws.
     */
    public void addRect(byte byte0, byte byte1, byte byte2, byte byte3)
    {
        rects[rectCount] = new byte[4];
        rects[rectCount][0] = byte0;
        rects[rectCount][1] = byte1;
        rects[rectCount][2] = byte2;
        rects[rectCount][3] = byte3;
        rectCount++;
    }

    public void removeRect(int i)
    {
        rects[i] = null;
    }

    public void loadHitData()
    {
        if(hitLayer < 0)
        {
            return;
        } else
        {
            // Copies the hit object's trailing bytes after its 5-byte header.
            extraData = new byte[blockObjects[hitLayer][hitIndex].length - 5];
            System.arraycopy(blockObjects[hitLayer][hitIndex], 5, extraData, 0, extraData.length);
            return;
        }
    }

    public void disableHit()
    {
        // Setting the position byte to -1 moves the object out of every cell range, so hitTest
        // never matches it again.
        blockObjects[hitLayer][hitIndex][0] = -1;
    }

    public int tileSize;
    public int halfOffset;
    public int width;
    public int height;
    public GameCanvas owner;
    public String setFileNames[];
    public boolean setHasFlag[];
    public int mapWidth;
    public int mapHeight;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public int blocksX;
    public int blocksY;
    public int tilesPerRow;
    public int tilesPerColumn;
    public int solidTileStart;
    public int solidTileEnd;
    public int tileCount;
    public byte setIndex;
    public byte variantIndex;
    public byte loadedSet;
    public byte loadedVariant;
    public byte tileIndices[];
    public byte blockTiles[][];
    public byte blockSprites[][];
    public byte blockObjects[][][];
    public int rectCount;
    public byte rects[][];
    public byte extraData[];
    public Image tileImage;
    public Image spriteImage;
    public int tileX[];
    public int tileY[];
    public boolean lowRes;
    public boolean lastLowRes;
    public byte grid[][];
    public byte buffer[];
    public byte gridWidth;
    public byte gridHeight;
    public byte spriteFrames[][];
    public int cameraX;
    public int cameraY;
    public int cameraXOffset;
    public int cameraYOffset;
    public int blockIndices[];
    public Graphics graphics;
    public int hitLayer;
    public int hitIndex;
    public int hitTileX;
    public int hitTileY;
}
