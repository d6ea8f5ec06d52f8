/*
 * Loads and draws a tile map split into square blocks of cells, and answers collision and trigger
 * queries against it. loadSet parses a map stream into per-cell tile indices and per-block lists
 * of placed tiles, sprites and objects, then loads the tile sheet, sprite sheet and frame table
 * only when the set, variant or resolution changed, or after unload. setCamera must run before
 * drawBlocks, since it snapshots the four visible block indices and offsets from the canvas and
 * keeps the Graphics that drawBlocks and drawSprite use. isBlocked, isSolid and hitTest read the
 * same loaded arrays, and hitTest records the last object hit for loadHitData and disableHit.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
    public TileMap(GameCanvas game, int viewWidth, int viewHeight)
    {
        // blockPixels has to stay blockCells times 16, because drawing shifts the second block
        // column and row by blockPixels while positions inside a block come from 4-bit cell
        // coordinates times 16.
        blockCells = 8;
        blockPixels = 128;
        owner = null;
        setFileNames = new String[] {
            "/set0.sbd", "/set1.sbd", "/set2.pf", "/set3.pf"
        };
        setHasFlag = new boolean[] {
            true, true, false, false
        };
        loadedSet = -1;
        loadedVariant = -1;
        tileIndices = null;
        blockTiles = null;
        blockSprites = null;
        blockObjects = null;
        rects = null;
        extraData = null;
        tileImage = null;
        spriteImage = null;
        tileX = null;
        tileY = null;
        lowRes = false;
        lastLowRes = false;
        grid = null;
        buffer = null;
        spriteFrames = null;
        blockIndices = new int[4];
        graphics = null;
        hitLayer = -1;
        hitIndex = -1;
        width = viewWidth;
        height = viewHeight;
        owner = game;
        // A 176-pixel view gives 11 cells; drawTiles caps its row and column counters with these
        // counts.
        gridWidth = toCells(width);
        gridHeight = toCells(height);
        grid = new byte[gridWidth][gridHeight];
    }

    // Number of 16-pixel cells needed to cover the given length, rounded up.
    private byte toCells(int length)
    {
        return (byte)((length % 16 == 0) ? length / 16 : length / 16 + 1);
    }

    /**
     * The map header is two size bytes, solid range start and end, tile count, set and variant.
     * Blocks group blockCells by blockCells cells, rounded up, e.g. a 20-cell width gives 3 blocks.
     * The second argument selects which optional extra-data records to keep: records whose tag is
     * at most it are read, and later ones overwrite earlier ones.
     */
    public void loadSet(String fileName, int progress)
    {
        byte header[] = new byte[5];
        try
        {
            InputStream stream = ImageLoader.openStream(getClass(), fileName);
            mapWidth = (byte)stream.read();
            mapHeight = (byte)stream.read();
            mapPixelWidth = mapWidth << 4;
            mapPixelHeight = mapHeight << 4;
            blocksX = mapWidth / blockCells + ((mapWidth % blockCells <= 0) ? 0 : 1);
            blocksY = mapHeight / blockCells + ((mapHeight % blockCells <= 0) ? 0 : 1);
            solidTileStart = stream.read() & 0xff;
            solidTileEnd = stream.read() & 0xff;
            tileCount = stream.read() & 0xff;
            setIndex = (byte)stream.read();
            variantIndex = (byte)stream.read();
            // One byte per map cell in row-major order, read as unsigned at cellY * mapWidth +
            // cellX.
            tileIndices = new byte[mapWidth * mapHeight];
            blockTiles = new byte[blocksX * blocksY][];
            blockSprites = new byte[blocksX * blocksY][];
            blockObjects = new byte[blocksX * blocksY][][];
            rectCount = 0;
            // Room for four rectangles from addRect; each load starts with none.
            rects = new byte[4][];
            // Each optional record is a tag byte, a length byte and that many data bytes.
            int recordCount = stream.read();
            for(int r = 0; r < recordCount; r++)
            {
                int tag = stream.read();
                if(tag <= progress)
                {
                    extraData = new byte[(byte)stream.read()];
                    GameCanvas.readFully(stream, extraData, 0, extraData.length);
                } else
                {
                    // A skipped record is passed over by its length byte so the stream stays
                    // aligned.
                    stream.skip(stream.read());
                }
            }

            // Only an empty record list clears extraData; if records exist but all are skipped,
            // the earlier value stays.
            if(recordCount == 0)
                extraData = null;
            GameCanvas.readFully(stream, tileIndices, 0, tileIndices.length);
            for(int block = 0; block < blocksX * blocksY; block++)
            {
                // Placed tiles are byte pairs: a position with the block-local column in the high
                // nibble and the row in the low nibble, then the tile index.
                int placedCount = stream.read() & 0xff;
                blockTiles[block] = new byte[placedCount << 1];
                for(int t = 0; t < placedCount << 1; t++)
                    blockTiles[block][t] = (byte)stream.read();

                // Sprites are pairs too: a position byte, then a frame byte whose low seven bits
                // index spriteFrames and whose sign bit marks front sprites.
                int spriteCount = stream.read() & 0xff;
                blockSprites[block] = new byte[spriteCount << 1];
                for(int s = 0; s < spriteCount << 1; s++)
                    blockSprites[block][s] = (byte)stream.read();

                // An object starts with a five-byte header: position nibbles, size nibbles, a byte
                // with the extra-byte count in its low nibble and the type in bits 4 to 6, then
                // the lowest and highest progress at which it is active.
                int objectCount = stream.read() & 0xff;
                blockObjects[block] = new byte[objectCount][];
                for(int o = 0; o < objectCount; o++)
                {
                    for(int h = 0; h < 5; h++)
                        header[h] = (byte)stream.read();

                    // For header[2] = 0x23 the array is 8 bytes, the header followed by three
                    // extra bytes, and hitTest reports type 2.
                    blockObjects[block][o] = new byte[(header[2] & 0xf) + 5];
                    for(int b = 0; b < blockObjects[block][o].length; b++)
                        if(b < header.length)
                            blockObjects[block][o][b] = header[b];
                        else
                            blockObjects[block][o][b] = (byte)stream.read();

                }

            }

            stream.close();
            stream = null;
            // Images are reloaded only when the set or resolution changes, or after unload, so
            // revisiting the same set in play keeps the decoded image.
            if(loadedSet != setIndex || lastLowRes != lowRes)
            {
                tileImage = null;
                System.gc();
                // Flagged sets add a resolution digit, e.g. "/set1.sbd" + "0" + "1" + "false.png"
                // when lowRes is set.
                if(setHasFlag[setIndex])
                    tileImage = ImageLoader.loadImage(setFileNames[setIndex] + "0" + (lowRes ? 1 : 0) + "false.png");
                else
                    tileImage = ImageLoader.loadImage(setFileNames[setIndex] + "0.png");
                // The sheet is cut into 16-pixel tiles; tileX and tileY hold each tile's corner in
                // reading order, so with 8 tiles per row tile 10 sits at (32, 16).
                tilesPerRow = tileImage.getWidth() >> 4;
                tilesPerColumn = tileImage.getHeight() >> 4;
                tileX = new int[256];
                tileY = new int[256];
                int tile = 0;
                // Rows run to 256 / tilesPerRow, so with 10 tiles per row only tiles 0 to 249 get
                // a position and the rest stay at (0, 0).
                for(int row = 0; row < 256 / tilesPerRow; row++)
                {
                    for(int column = 0; column < tilesPerRow; column++)
                    {
                        tileX[tile] = column << 4;
                        tileY[tile] = row << 4;
                        tile++;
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
                    spriteImage = ImageLoader.loadImage(setFileNames[setIndex] + "1" + (lowRes ? 3 : 2) + "true.png");
                else
                    spriteImage = ImageLoader.loadImage(setFileNames[setIndex] + "1.png");
                // The frame table is a count byte, then seven bytes per frame: source x and y in
                // the sprite sheet, width, height, x and y anchor offsets, and a footprint with
                // width cells in the high nibble and height cells in the low nibble.
                stream = ImageLoader.openStream(getClass(), "/o" + variantIndex + ".rd");
                byte frameCount = (byte)stream.read();
                spriteFrames = new byte[frameCount][7];
                for(int f = 0; f < frameCount; f++)
                    GameCanvas.readFully(stream, spriteFrames[f], 0, spriteFrames[f].length);
                stream.close();

                loadedVariant = variantIndex;
            }
            // Shift each sprite's row so it is anchored at the bottom of its frame height.
            for(int block = 0; block < blocksX * blocksY; block++)
            {
                // Keeps the column nibble and sets the row to row + 1 - footprint height, modulo
                // 16: a sprite at row 5 with a 2-cell-high footprint moves to row 4 and covers
                // rows 4 and 5. This uses spriteFrames, which may still come from an earlier load
                // when the variant is unchanged.
                for(int s = 0; s < blockSprites[block].length >> 1; s++)
                    blockSprites[block][s << 1] = (byte)(blockSprites[block][s << 1] & 0xf0 | ((blockSprites[block][s << 1] & 0xf) + 1) - (spriteFrames[blockSprites[block][(s << 1) + 1] & 0x7f][6] & 0xf) & 0xf);

            }

        }
        catch(Exception exception)
        {
            // A read or load failure is printed and swallowed, which can leave the arrays partly
            // filled.
            exception.printStackTrace();
        }
        // Recorded even after a failure, so the next load reloads images only if lowRes has
        // changed since.
        lastLowRes = lowRes;
        System.gc();
    }

    public void unload()
    {
        // The -1 values make the next loadSet reload both images; rects and extraData are left as
        // they are.
        tileIndices = null;
        blockTiles = null;
        blockSprites = null;
        blockObjects = null;
        tileImage = null;
        spriteImage = null;
        loadedSet = -1;
        loadedVariant = -1;
    }

    public void setCamera(Graphics g, GameCanvas gamecanvas)
    {
        // Reading under the canvas lock keeps the offsets and the four block indices from a single
        // update.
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

    public void drawTiles(Graphics g, int onlyRow, int onlyColumn, int mapX, int mapY, int offsetX, int offsetY)
    {
        // The map pixel position is split into a cell and a fine offset, and every tile is shifted
        // left and up by that fine offset.
        int cellX = mapX >> 4;
        int cellY = mapY >> 4;
        int fineX = mapX & 0xf;
        int fineY = mapY & 0xf;
        int row = 0;
        for(int y = 0; y < height + 16; y += 16)
        {
            int column = 0;
            // A negative onlyRow or onlyColumn draws every row or column; otherwise only the
            // matching one is drawn.
            if(row == onlyRow || onlyRow < 0)
            {
                int cell = cellX + cellY * mapWidth;
                for(int x = 0; x < width + 16; x += 16)
                {
                    if(column == onlyColumn || onlyColumn < 0)
                    {
                        int tile;
                        // Cells outside the tile array count as tileCount, which is treated as
                        // empty.
                        if(cell >= 0 && cell < tileIndices.length)
                            tile = tileIndices[cell] & 0xff;
                        else
                            tile = tileCount;
                        int drawX = x - fineX - offsetX;
                        int drawY = y - fineY - offsetY;
                        if(tile < tileCount)
                        {
                            g.setClip(drawX, drawY, 16, 16);
                            // The clip limits drawing to one 16-by-16 cell, and shifting by the
                            // tile's sheet corner puts that tile in it.
                            g.drawImage(tileImage, drawX - tileX[tile], drawY - tileY[tile], 0);
                        } else
                        if(onlyRow >= 0 || onlyColumn >= 0)
                        {
                            // Empty cells are painted black only when redrawing one row or column;
                            // a full redraw relies on drawMap having cleared the screen.
                            g.setColor(0);
                            g.setClip(drawX, drawY, 16, 16);
                            g.fillRect(drawX, drawY, 16, 16);
                        }
                    }
                    // The counter stops at gridWidth - 2: a 176-pixel view has 11 cells and draws
                    // 12 columns numbered 0 to 9, the last three all counting as column 9.
                    if(column < gridWidth - 2)
                        column++;
                    cell++;
                }
            }

            if(row < gridHeight - 2)
                row++;
            cellY++;
        }

    }

    public void drawMap(Graphics g, int mapX, int mapY, int offsetX, int offsetY)
    {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        drawTiles(g, -1, -1, mapX, mapY, offsetX, offsetY);
    }

    /**
     * Draws the four blocks around the camera in a 2 by 2 layout, each blockPixels pixels apart; a
     * negative index leaves that quarter empty. Black rectangles are drawn last, over the tiles
     * and sprites.
     */
    public void drawBlocks()
    {
        // Any exception, such as drawing before loadSet, ends the pass without an error.
        try
        {
            for(int quarter = 0; quarter < 4; quarter++)
                if(blockIndices[quarter] >= 0)
                {
                    int block = blockIndices[quarter];
                    // Quarters 0 and 1 are the upper pair and 2 and 3 the lower; odd quarters are
                    // the right-hand column.
                    int top = quarter <= 1 ? cameraYOffset : cameraYOffset + blockPixels;
                    int left = (quarter & 1) <= 0 ? cameraXOffset : cameraXOffset + blockPixels;
                    for(int t = 0; t < blockTiles[block].length; t += 2)
                    {
                        // The high nibble already equals the column times 16 in pixels, while the
                        // low nibble is the row and is shifted to pixels.
                        int x = left + (blockTiles[block][t] & 0xf0);
                        int y = top + ((blockTiles[block][t] & 0xf) << 4);
                        graphics.setClip(x, y, 16, 16);
                        // Intersecting with the view keeps tiles of blocks that overhang the
                        // screen edge inside it.
                        graphics.clipRect(0, 0, width, height);
                        graphics.drawImage(tileImage, x - tileX[blockTiles[block][t + 1] & 0xff], y - tileY[blockTiles[block][t + 1] & 0xff], 0);
                    }

                    // drawSprite gets front as true, so only sprites whose frame byte has the sign
                    // bit set are drawn here.
                    for(int s = 0; s < blockSprites[block].length >> 1; s++)
                        drawSprite(s, block, quarter, true);

                }
            graphics.setClip(0, 0, width, height);
            graphics.clipRect(0, 0, width, height);
            graphics.setColor(0);
            for(int r = 0; r < rectCount; r++)
                if(rects[r] != null)
                    graphics.fillRect((rects[r][0] << 4) - cameraX, (rects[r][1] << 4) - cameraY, rects[r][2] << 4, rects[r][3] << 4);

        }
        catch(Exception e) { }
    }

    public void drawSprite(int sprite, int block, int quarter, boolean front)
    {
        int pos = sprite << 1;
        // The comparison binds first, so the sprite is drawn only when front matches whether its
        // frame byte is negative.
        if(front != blockSprites[block][pos + 1] < 0)
            return;
        int frame = blockSprites[block][pos + 1] & 0x7f;
        int x = (blockSprites[block][pos] & 0xf0) + cameraXOffset + ((quarter & 1) != 0 ? blockPixels : 0);
        // The top is the row in pixels minus how far the frame is taller than its footprint: row
        // 4, height 40 and a 2-cell footprint give 64 - (40 - 32) = 56.
        int y = ((blockSprites[block][pos] & 0xf) << 4) - (spriteFrames[frame][3] - ((spriteFrames[frame][6] & 0xf) << 4)) + cameraYOffset + (quarter <= 1 ? 0 : blockPixels);
        int clipX = x - spriteFrames[frame][4];
        int clipY = y - spriteFrames[frame][5];
        graphics.setClip(clipX, clipY, spriteFrames[frame][2], spriteFrames[frame][3]);
        // The clip is the frame's size at its anchored spot, and the sheet is shifted by the
        // frame's source corner so only that frame shows.
        int drawX = clipX - (spriteFrames[frame][0] & 0xff);
        int drawY = clipY - (spriteFrames[frame][1] & 0xff);
        graphics.drawImage(spriteImage, drawX, drawY, 0);
    }

    public boolean isBlocked(int x, int y)
    {
        // Points outside the map count as blocked.
        if(x < 0)
            return true;
        if(x >= mapWidth << 4)
            return true;
        if(y < 0)
            return true;
        if(y >= mapHeight << 4)
            return true;
        int cellX = x >> 4;
        int cellY = y >> 4;
        // Blocks are numbered row by row: cell (10, 3) with blocksX 3 lies in block 0 * 3 + 1 = 1.
        int block = cellY / blockCells * blocksX + cellX / blockCells;
        int pos = 0;
        // Only sprites stored in this cell's block are tested, each by its footprint in
        // block-local cells.
        while(pos < blockSprites[block].length) 
        {
            int frame = blockSprites[block][pos + 1] & 0x7f;
            if(cellY % blockCells >= (blockSprites[block][pos] & 0xf) && cellY % blockCells < (blockSprites[block][pos] & 0xf) + (spriteFrames[frame][6] & 0xf) && cellX % blockCells >= (blockSprites[block][pos] & 0xf0) >> 4 && cellX % blockCells < ((blockSprites[block][pos] & 0xf0) >> 4) + ((spriteFrames[frame][6] & 0xf0) >> 4))
                return true;
            pos += 2;
        }
        // Any tile at or above solidTileStart blocks, with no upper limit, unlike isSolid.
        return (tileIndices[cellY * mapWidth + cellX] & 0xff) >= solidTileStart;
    }

    public boolean isSolid(int x, int y)
    {
        if(x < 0)
            return true;
        if(x >= mapWidth << 4)
            return true;
        if(y < 0)
            return true;
        if(y >= mapHeight << 4)
            return true;
        int tile = tileIndices[(y >> 4) * mapWidth + (x >> 4)] & 0xff;
        // Solid means a tile index from solidTileStart up to but not including solidTileEnd.
        return tile >= solidTileStart && tile < solidTileEnd;
    }

    public byte hitTest(int x, int y, int progress)
    {
        // The point must lie inside the map, since the block index is used directly.
        int cellX = x >> 4;
        int cellY = y >> 4;
        int block = cellY / blockCells * blocksX + cellX / blockCells;
        // The first object in the block whose progress range includes progress and whose footprint
        // covers the cell wins.
        for(int index = 0; index < blockObjects[block].length; index++)
            if(progress >= (blockObjects[block][index][3] & 0xff) && progress <= (blockObjects[block][index][4] & 0xff) && cellY % blockCells >= (blockObjects[block][index][0] & 0xf) && cellY % blockCells < (blockObjects[block][index][0] & 0xf) + (blockObjects[block][index][1] & 0xf) && cellX % blockCells >= (blockObjects[block][index][0] & 0xf0) >> 4 && cellX % blockCells < ((blockObjects[block][index][0] & 0xf0) >> 4) + ((blockObjects[block][index][1] & 0xf0) >> 4))
            {
                // A type-0 object stays silent while the point stays on it; a miss clears
                // hitLayer, so it fires again on the next entry.
                if(hitLayer == block && hitIndex == index && (blockObjects[block][index][2] & 0x70) >> 4 == 0)
                    return -1;
                hitTileX = cellX;
                hitTileY = cellY;
                hitLayer = block;
                hitIndex = index;
                return (byte)((blockObjects[block][index][2] & 0x70) >> 4);
            }

        hitLayer = -1;
        hitIndex = -1;
        return -1;
    }

    public void addRect(byte column, byte row, byte columns, byte rows)
    {
        rects[rectCount] = new byte[4];
        rects[rectCount][0] = column;
        rects[rectCount][1] = row;
        rects[rectCount][2] = columns;
        rects[rectCount][3] = rows;
        rectCount++;
    }

    public void removeRect(int index)
    {
        // Clearing the slot without lowering rectCount keeps the indices of the other rectangles
        // valid.
        rects[index] = null;
    }

    public void loadHitData()
    {
        if(hitLayer < 0)
            return;
        // Copies the bytes after the five-byte header, replacing any extraData kept by loadSet.
        extraData = new byte[blockObjects[hitLayer][hitIndex].length - 5];
        System.arraycopy(blockObjects[hitLayer][hitIndex], 5, extraData, 0, extraData.length);
    }

    public void disableHit()
    {
        // A position of -1 reads as column and row 15, which no cell of an 8-cell block reaches,
        // so hitTest never matches this object again; needs a prior hit.
        blockObjects[hitLayer][hitIndex][0] = -1;
    }

    public int blockCells;
    public int blockPixels;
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
    /**
     * Tile indices at or above this are empty and not drawn.
     */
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
    /**
     * Chooses the resolution digit in flagged set names; changing it makes the next loadSet reload
     * both images.
     */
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
    /**
     * The four visible blocks from setCamera in upper-left, upper-right, lower-left, lower-right
     * order; a negative entry means none.
     */
    public int blockIndices[];
    public Graphics graphics;
    /**
     * Block and object index of the last hit, or -1 after a miss; hitTileX and hitTileY hold its
     * cell.
     */
    public int hitLayer;
    public int hitIndex;
    public int hitTileX;
    public int hitTileY;
}
