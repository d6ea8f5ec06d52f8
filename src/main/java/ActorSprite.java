import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns parallel per-slot arrays (entityStates, positions, waypoints, entityCounters) indexed by
 * the same entity slot; a slot is live only while entityStates[slot][0] is negative as a byte,
 * i.e. its high bit is set.
 */
public class ActorSprite {
    public int viewWidth, viewHeight;
    public TileMap map = null;
    /**
     * Row n is loaded by loadFrames(n): the first path is the frame layout file, the remaining
     * paths are image files, so each row needs at least two entries.
     */
    public String resourcePaths[][] = {{"/c.ad", "/c.png"}, {"/h.ad", "/h.sbd"}, {"/d.ad", "/d.png"}, {"/h.ad", "/h.sbd"}};

    public GameCanvas game = null;
    public byte entityStates[][] = null;
    public short positions[][] = null;
    public byte waypoints[][] = null;
    public short entityCounters[][] = null;
    /**
     * Per actor type, the pixel offsets probed by resolveMove for the top, bottom, left and right
     * edges; type 2 has a 16x24 box, the others a 3x2 box around the position.
     */
    public int edgeOffsets[][] = {{-1, 2, -1, 1}, {-1, 2, -1, 1}, {-8, 8, -12, 12}, {-1, 2, -1, 1}};
    public int attackDamages[] = {0, 3, 4, 6};
    /**
     * One extra row beyond resourcePaths because loadFrames treats set numbers 4 and 5 as well.
     */
    public Image frameImages[][] = new Image[5][];
    public Image reactionImage = null;
    /**
     * Vertical bob in pixels for the indicator, indexed by frameCounter & 7, so it repeats every 8
     * frames.
     */
    public int bobOffsets[] = {0, -1, -2, -1, 0, 1, 2, 1};
    public int frameCounter;

    public byte frameData[][][] = new byte[4][][];
    public byte frameRects[][][][] = new byte[4][][][];

    // State captured from GameCanvas at the start of each paint cycle
    public int cameraX, cameraY;
    public int scratchS, scratchR;
    /**
     * Pairs of map tile indices, one pair per paint row; a negative first entry skips the row, a
     * negative second entry means only one tile.
     */
    public int rowIndices[] = new int[3*2];
    public int sortedIndices[][];
    public int sortedCount[] = new int[3];
    public Graphics g = null;
    public boolean blinkToggle = false;
    public int candidateIds[] = null;

    // Entity slot assignments
    public int playerId = -1, selectedId = -1, targetId = -1;
    /**
     * mode 0 freezes the player slot's waypoint movement, mode 1 lets it move for budget ticks,
     * mode 2 makes the player and target slots hittable.
     */
    public int mode, budget;

    // Current slot of the findAt scan
    public int scanIndex;

    /**
     * Frames until an attacking slot's hit lands on the player, or -1 for none; takeHit sets -1.
     */
    public int hitDelays[] = null;

    public ActorSprite(GameCanvas game, int viewWidth, int viewHeight, TileMap map) {
        this.game = game;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.map = map;
    }

    /**
     * Place an entity into the first free slot by type and flags.
     * Entity states:
     *   0 - entity type (high bit set while the slot is in use, 0 = free)
     *   1 - facing direction (0=up, 1=down, 2=left, 3=right)
     *   2 - map block index
     *   3 - animation index
     *   4 - animation frame offset
     *   5 - is animating
     *   6 - hit points
     *   7 - move speed
     *   8 - hit / removal countdown
     *   9 - waypoint wait countdown
     *   10 - status flags
     */
    public void spawn(int type, int param1, int param2, int px, int py, int dir, byte waypts[]) {
        // Only the first free slot is used; if every slot is busy the spawn is silently dropped.
        for(int i = 0; i < entityStates.length; i++) {
            if(entityStates[i][0] < 0) // slot occupied, try next
                continue;
            // Types 10, 20 and 15 are stored as type 1 with different status flags; the low nibble
            // blocks trySpotPlayer, the high nibble changes how draw handles the slot.
            if(type == 10) {
                entityStates[i][10] = 0xf;
                type = 1;
            }
            if(type == 20) {
                entityStates[i][10] = (byte) 0xf0;
                type = 1;
            }
            if(type == 15) {
                targetId = i;
                entityStates[i][10] = 0xf;
                type = 1;
            }
            if(type == 3) { // player spawn
                playerId = i;
                selectedId = i;
                mode = 0;
                budget = 0;
                entityStates[i][10] = 0xf;
            }
            // The type byte is written only after the special types are mapped, so 0x80 + type
            // always fits a byte for types up to 127.
            entityStates[i][1] = (byte) dir;
            entityStates[i][0] = (byte) (0x80 + type); // high bit = slot in use
            entityStates[i][6] = (byte) param1;
            entityStates[i][7] = (byte) param2;
            positions[i][0] = (short) px;
            positions[i][1] = (short) py;
            // Waypoint copies hold three bytes per point: tile x, tile y and wait ticks.
            if(waypts != null) {
                waypoints[i] = new byte[waypts.length];
                System.arraycopy(waypts, 0, waypoints[i], 0, waypts.length);
                headForWaypoint(i, true, true);
            }
            // The block must be set before the next sortNearby, or the new entity is not painted.
            computeBlock(i);
            break;
        }
    }

    public void deactivate(int idx) {
        entityStates[idx][0] = 0;
    }

    /**
     * Allocate entity arrays and load the reaction indicator image.
     */
    public void allocate(int maxEnemies) {
        // Sizes match the loops below: 11 state bytes and 8 counters per slot.
        entityStates = new byte[maxEnemies][11];
        positions = new short[maxEnemies][2];
        waypoints = new byte[maxEnemies][];
        entityCounters = new short[maxEnemies][8];
        hitDelays = new int[maxEnemies];
        candidateIds = new int[maxEnemies];
        // One sorted list per paint row, matching the three pairs in rowIndices.
        sortedIndices = new int[3][maxEnemies];
        if(reactionImage == null) {
            // A failed load leaves reactionImage null, and draw then calls drawImage with it.
            try {
                reactionImage = ImageLoader.loadImage("/reactions.png");
            } catch(Exception e) {
            }
        }
        System.gc();
    }

    /**
     * Clear every entity slot except slot 0 and clear the player/target IDs.
     */
    public void resetAll() {
        // Slot 0 is kept; other methods treat slot 0 as the player.
        for(int e = 1; e < entityStates.length; e++) {
            for(int i = 0; i < 11; i++)
                entityStates[e][i] = 0;
            for(int i = 0; i < 2; i++)
                positions[e][i] = 0;
            for(int i = 0; i < 8; i++)
                entityCounters[e][i] = 0;
            waypoints[e] = null;
        }
        targetId = -1;
        playerId = -1;
        selectedId = -1;
    }

    /**
     * Release all loaded frame images to free memory.
     */
    public void clearImages() {
        for(int i = 0; i < frameImages.length; i++)
            frameImages[i] = null;
    }

    /**
     * Loads a sprite set's frame layouts, metatile rectangles and images.
     * Each frame holds its width, height and image index followed by the metatile indices;
     * each metatile rectangle holds six bytes of source offset, size and draw offset.
     */
    public void loadFrames(int set) {
        // Any read or image error is swallowed and leaves this set partly loaded.
        try {
            InputStream stream = ImageLoader.openStream(getClass(), resourcePaths[set][0]);
            int frameCount = stream.read();
            frameData[set] = new byte[frameCount][];
            for(int fr = 0; fr < frameCount; fr++) {
                int frameWidth = stream.read();
                int frameHeight = stream.read();
                // Example: a 2x3 frame needs 6 metatile bytes plus 3 header bytes, 9 in all.
                frameData[set][fr] = new byte[frameWidth * frameHeight + 3];
                frameData[set][fr][0] = (byte) frameWidth;
                frameData[set][fr][1] = (byte) frameHeight;
                frameData[set][fr][2] = (byte) stream.read();
                for(int i = 3; i < frameWidth * frameHeight + 3; i++)
                    frameData[set][fr][i] = (byte) stream.read();
            }
            int metatileSetCount = stream.read();
            frameRects[set] = new byte[metatileSetCount][][];
            for(int s = 0; s < metatileSetCount; s++) {
                int metatileCount = stream.read();
                frameRects[set][s] = new byte[metatileCount][6];
                for(int mt = 0; mt < metatileCount; mt++)
                    for(int j = 0; j < 6; j++)
                        frameRects[set][s][mt][j] = (byte) stream.read();
            }
            stream.close();
            frameImages[set] = new Image[resourcePaths[set].length - 1];
            // Sets 1, 3, 4 and 5 load fixed images instead of the listed paths; only set 1 depends
            // on the map index.
            if(set != 1 && set != 3 && set != 4 && set != 5) {
                for(int n = 1; n < resourcePaths[set].length; n++)
                    frameImages[set][n - 1] = ImageLoader.loadImage(resourcePaths[set][n]);
            } else {
                if(set == 1 && game.mapIndex == 17)
                    frameImages[1][0] = ImageLoader.loadImage("/h.sbd02true.png");
                else if(set == 1 && (game.mapIndex == 10 || game.mapIndex == 11 || game.mapIndex == 13 || game.mapIndex == 19))
                    frameImages[1][0] = ImageLoader.loadImage("/h.sbd03true.png");
                else if(set == 1)
                    frameImages[1][0] = ImageLoader.loadImage("/h.sbd00true.png");
                if(set == 3)
                    frameImages[3][0] = ImageLoader.loadImage("/h.sbd01true.png");
            }
        } catch(Exception e) {
        }
    }

    /**
     * Compute the map block index under an entity's position.
     */
    public void computeBlock(int idx) {
        // Example with blockPixels 128 and blocksX 3: position (300, 140) gives block 1*3 + 2 =
        // 5. The byte cast wraps block indices above 127.
        entityStates[idx][2] = (byte) ((positions[idx][1] / map.blockPixels * map.blocksX)
                                       + (positions[idx][0] / map.blockPixels));
    }

    /**
     * Snapshot render state from the GameCanvas before drawing entities.
     */
    public void captureCamera(Graphics g, GameCanvas game) {
        // The canvas fields are copied under its lock so one paint uses a consistent camera and
        // row set.
        synchronized(game) {
            this.cameraX = game.camX;
            this.cameraY = game.camY;
            for(int i = 0; i < 3*2; i++)
                rowIndices[i] = game.visibleBlocks[i];
        }
        this.g = g;
        frameCounter++;
    }

    /**
     * Build per-Y-row entity indices for paint order.
     */
    public void sortNearby() {
        int bestIdx = 0;
        // r steps through pairs; r >> 1 is the row number 0..2.
        for(int r = 0; r < 3*2; r += 2) {
            if(rowIndices[r] >= 0) {
                int count = 0;
                for(int e = 0; e < entityStates.length; e++) {
                    // Matches live entities on either tile of the pair.
                    if(entityStates[e][0] < 0 && (entityStates[e][2] == rowIndices[r] || rowIndices[r + 1] >= 0 && entityStates[e][2] == rowIndices[r + 1])) {
                        candidateIds[count] = e;
                        count++;
                    }
                }
                // Selection sort by ascending y so lower entities paint over higher ones; picked
                // entries are set to -1 to exclude them.
                for(int i = 0; i < count; i++) {
                    // bestIdx is not reset per pass, so it relies on each pass finding an unpicked
                    // candidate with y below 32767.
                    short bestY = 32767;
                    for(int k = 0; k < count; k++) {
                        if(candidateIds[k] >= 0 && positions[candidateIds[k]][1] < bestY) {
                            bestY = positions[candidateIds[k]][1];
                            bestIdx = k;
                        }
                    }
                    sortedIndices[r >> 1][i] = candidateIds[bestIdx];
                    candidateIds[bestIdx] = -1;
                }
                sortedCount[r >> 1] = count;
            }
        }
    }
    /**
     * Start an animation on an entity.
     * @param idx entity index
     * @param anim animation index to assign
     * @param force When true, start the animation even if one is already running
     */
    public boolean startAnimation(int idx, int anim, boolean force) {
        if(force || entityStates[idx][5] <= 0) {
            entityStates[idx][3] = (byte) anim;
            entityStates[idx][4] = 0;
            entityStates[idx][5] = 1;
            return true;
        }
        return false;
    }

    /**
     * Draw one entity's current animation frame and any indicator above it,
     * then advance the frame. entityCounters[idx][5] is the reaction display countdown.
     */
    public void draw(int idx) {
        blinkToggle = !blinkToggle;
        // Entities with no hit points are drawn only on odd countdown values, which makes them
        // flicker while the removal countdown runs.
        if(entityStates[idx][6] > 0 || (entityStates[idx][8] % 2) != 0) {
            // Type slot
            int frameSet = entityStates[idx][0] & 0x7f;
            byte tilesPerStep = 0;
            int metatileIdx = 0;
            try {
                // Byte 1 (frame height) is used as the number of metatiles drawn per step, byte 2
                // as the 1-based image and rect set.
                tilesPerStep = frameData[frameSet][entityStates[idx][3]][1];
                metatileIdx = frameData[frameSet][entityStates[idx][3]][2] - 1;
            } catch(Exception e) {
            }
            // High flag bits: the player blinks, others are advanced without drawing
            if((entityStates[idx][10] & 0xf0) != 0) {
                if(idx == 0 && (frameCounter & 1) == 0) {
                    return;
                } else if(idx != 0) {
                    if(entityStates[idx][4] + tilesPerStep == frameData[frameSet][entityStates[idx][3]].length - 3)
                        entityStates[idx][5] = 0;
                    else
                        entityStates[idx][4] += tilesPerStep;
                    return;
                }
            }
            for(int sf = 0; sf < tilesPerStep; sf++) {
                byte metatileOffset = frameData[frameSet][entityStates[idx][3]][entityStates[idx][4] + 3 + sf];
                // Rect bytes 4 and 5 are the anchor offset subtracted from the entity position;
                // bytes 0 and 1 are unsigned source offsets into the image.
                int dx = positions[idx][0] - frameRects[frameSet][metatileIdx][metatileOffset][4] - cameraX;
                int dy = positions[idx][1] - frameRects[frameSet][metatileIdx][metatileOffset][5] - cameraY;
                // Drawing is shifted down 6 pixels; the clip limits output to one metatile, then
                // is intersected with the view.
                g.setClip(dx, dy + 6, frameRects[frameSet][metatileIdx][metatileOffset][2], frameRects[frameSet][metatileIdx][metatileOffset][3]);
                int px = dx - (frameRects[frameSet][metatileIdx][metatileOffset][0] & 0xff);
                int py = dy - (frameRects[frameSet][metatileIdx][metatileOffset][1] & 0xff);
                g.clipRect(0, 0, viewWidth, viewHeight);
                g.drawImage(frameImages[frameSet][metatileIdx], px, py + 6, 0);
            }
            // Advance to next frame offset; stop at end
            if(entityStates[idx][4] + tilesPerStep == frameData[frameSet][entityStates[idx][3]].length - 3)
                entityStates[idx][5] = 0;
            else
                entityStates[idx][4] += tilesPerStep;
            // Countdown values 2..49 show the counting indicator and tick down; 50 and above are
            // held and drawn higher instead.
            if(entityCounters[idx][5] > 1 && entityCounters[idx][5] < 50) { // reaction
                int rx = positions[idx][0] - cameraX;
                int ry = positions[idx][1] - cameraY - 38 - bobOffsets[frameCounter & 7];
                g.setClip(rx, ry, 5, 12);
                g.drawImage(reactionImage, rx, ry, 0);
                entityCounters[idx][5]--;
            } else if(entityCounters[idx][6] > 10 && idx != targetId) {
                int rx = positions[idx][0] - cameraX;
                int ry = positions[idx][1] - cameraY - 38 - bobOffsets[frameCounter & 7];
                g.setClip(rx, ry, 6, 12);
                g.drawImage(reactionImage, rx - 5, ry, 0);
            }
            if(entityCounters[idx][5] >= 50) {
                int rx = positions[idx][0] - cameraX;
                int ry = positions[idx][1] - cameraY - 38 - bobOffsets[frameCounter & 7];
                // At exactly 60 the clip widens by one pixel and a different region of the image
                // is shown.
                g.setClip(rx, ry, 5 + (entityCounters[idx][5] == 60 ? 1 : 0), 12);
                if(entityCounters[idx][5] == 60)
                    g.drawImage(reactionImage, rx - 5, ry - 12, 0);
                else
                    g.drawImage(reactionImage, rx, ry - 12, 0);
            }
        }
    }


    /**
     * Attempt to move an entity horizontally, reverting on collision.
     * @return false if movement was blocked
     */
    public boolean moveX(int idx, int dx, boolean updateDir) {
        short origX = positions[idx][0];
        if(updateDir)
            entityStates[idx][1] = (byte) (dx < 0 ? 2 : 3);
        positions[idx][0] += dx;
        // On collision the coordinate is restored; the facing set above is kept.
        if(!resolveMove(idx, true)) {
            positions[idx][0] = origX;
            return false;
        }
        return true;
    }

    /**
     * Attempt to move an entity vertically, reverting on collision.
     * @return false if movement was blocked
     */
    public boolean moveY(int idx, int dy, boolean updateDir) {
        short origY = positions[idx][1];
        if(updateDir)
            entityStates[idx][1] = (dy < 0 ? (byte) 0 : (byte) 1);
        positions[idx][1] += dy;
        if(!resolveMove(idx, true)) {
            positions[idx][1] = origY;
            return false;
        }
        return true;
    }

    /**
     * Set the timer of an entity (entityCounters[idx][6]).
     */
    public void setTimer(int idx, int val) {
        entityCounters[idx][6] = (short) val;
    }

    /**
     * Decrement entityCounters[idx][6] if positive. Returns true while active.
     */
    public boolean tickTimer(int idx) {
        if(entityCounters[idx][6] > 0) {
            entityCounters[idx][6]--;
            return true;
        }
        return false;
    }

    /**
     * Check (and optionally resolve) terrain collision for an entity's bounding box.
     * With doResolve set only the edge in the facing direction
     * (0=top, 1=bottom, 2=left, 3=right) is tested; otherwise all four edges are
     * tested and the entity is pushed back from each blocked one.
     * @return false if doResolve is set and a collision was found
     */
    public boolean resolveMove(int idx, boolean doResolve) {
        int actorType = entityStates[idx][0] & 0x7f;
        // With doResolve the entity's facing selects one case and breaks after it; with -1 the
        // cases fall through so every edge is tested and pushed back by 4 pixels.
        byte checkEdges = doResolve ? entityStates[idx][1] : -1;
        switch(checkEdges) {
            case -1:
            case 0:
                if(map.isBlocked(positions[idx][0],
                                 positions[idx][1] + edgeOffsets[actorType][0])) {
                    positions[idx][1] += 4;
                    if(doResolve)
                        return false;
                }
                if(doResolve)
                    break;
            case 1:
                if(map.isBlocked(positions[idx][0],
                                 positions[idx][1] + edgeOffsets[actorType][1])) {
                    positions[idx][1] -= 4;
                    if(doResolve)
                        return false;
                }
                if(doResolve)
                    break;
            case 2:
                if(map.isBlocked(positions[idx][0] + edgeOffsets[actorType][2], positions[idx][1])) {
                    positions[idx][0] += 4;
                    if(doResolve)
                        return false;
                }
                if(doResolve)
                    break;
            case 3:
                if(map.isBlocked(positions[idx][0] + edgeOffsets[actorType][3], positions[idx][1])) {
                    positions[idx][0] -= 4;
                    if(doResolve)
                        return false;
                }
                if(doResolve)
                    break;
            default:
                break;
        }
        return true;
    }

    /**
     * Test 16-pixel-step line of sight from (ox,oy) toward (px,py). Returns false if blocked.
     */
    public boolean lineClear(int px, int py, int ox, int oy) {
        int dx = px - ox;
        int dy = py - oy;
        int stepX, stepY, steps;
        // Compute step direction and count based on dominant axis
        if(dy == 0) {
            stepX = (dx > 0 ? 16 : -16);
            stepY = 0;
            // Example: dx = 40 gives 2 steps of 16 pixels; the remaining 8 pixels are not tested,
            // and distances under 16 test nothing.
            steps = Math.abs(dx) >> 4;
        } else if(dx == 0) {
            stepX = 0;
            stepY = (dy > 0 ? 16 : -16);
            steps = Math.abs(dy) >> 4;
        } else if(Math.abs(dx) > Math.abs(dy)) {
            stepX = (dx > 0 ? 16 : -16);
            // The minor axis steps by a fraction of 16; example dx = 64, dy = 32 gives stepY 8.
            stepY = (dy << 4) / Math.abs(dx);
            steps = Math.abs(dx) >> 4;
        } else {
            stepY = (dy > 0 ? 16 : -16);
            stepX = (dx << 4) / Math.abs(dy);
            steps = Math.abs(dy) >> 4;
        }
        for(int i = 0; i < steps; i++) {
            ox += stepX;
            oy += stepY;
            if(map.isSolid(ox, oy))
                return false;
        }
        return true;
    }

    /**
     * Set the destination from the current waypoint and enable looping waypoint movement.
     * @param restart if true, restart from the first waypoint
     */
    public void headForWaypoint(int idx, boolean newDir, boolean restart) {
        if(restart)
            entityCounters[idx][2] = 0;
        // Waypoint tile coordinates become the pixel centre of the tile: tile 3 gives 3*16 + 8 =
        // 56.
        entityCounters[idx][3] = (short) ((waypoints[idx][entityCounters[idx][2] * 3] << 4)
                                         + 8);
        entityCounters[idx][4] = (short) ((waypoints[idx][entityCounters[idx][2] * 3 + 1] << 4)
                                         + 8);
        // 0x8001 sets bit 0 (following a path) and the sign bit, which makes followPath loop to
        // the next waypoint rather than stop.
        entityCounters[idx][1] |= 0x8001;
    }

    /**
     * Handle a hit from the player on an entity: it loses hit points,
     * is knocked back and becomes alerted.
     */
    public void takeHit(int idx, int damage) {
        // Indexed by the player's facing, so the countdown length depends on hit direction.
        int[] countdownTens = {2, 1, 4, 3};
        // Some maps or actors cannot be hit
        if(game.mapIndex == 17 || ((idx == playerId || idx == targetId) && mode != 2)) {
            return;
        }
        hitDelays[idx] = -1;
        // Only entities without a running hit countdown take damage
        if(entityStates[idx][8] == 0) {
            // Hit points are clamped to 0 below.
            entityStates[idx][6] -= damage;
            game.playSound(2);
            // Knock the entity back in the player's facing direction
            if(entityStates[0][1] == 0 || entityStates[0][1] == 1)
                moveY(idx, (entityStates[0][1] == 0 ? -4 : 4), false);
            else
                moveX(idx, (entityStates[0][1] == 2 ? -4 : 4), false);
            if(entityStates[idx][6] < 0)
                entityStates[idx][6] = 0;
            setAlert(idx, true);
            // Start the removal countdown when out of hit points, else the hit countdown
            if(entityStates[idx][6] <= 0)
                entityStates[idx][8] = (byte) (40 + countdownTens[entityStates[0][1]] * 10);
            else
                entityStates[idx][8] = (byte) (countdownTens[entityStates[0][1]] * 10 - 3);
        }
    }

    /**
     * Start an entity's removal countdown and clear its hit points.
     */
    public void startRemoval(int idx) {
        // Only restarts the countdown when it is below 95.
        if(entityStates[idx][8] < 95) {
            entityStates[idx][8] = 90;
            entityStates[idx][6] = -1;
        }
    }

    /**
     * Clear the reaction counter on all alerted enemies, set their timers and resume their waypoints.
     */
    public void clearAlerts() {
        for(int i = 1; i < entityStates.length; i++) {
            if(entityStates[i][0] < 0 && entityCounters[i][5] > 0) {
                entityCounters[i][5] = 0;
                setTimer(i, 20);
                if(waypoints[i] != null) {
                    headForWaypoint(i, true, false);
                }
            }
        }
    }

    /**
     * Alert an enemy, or clear its reaction counter when alert is false.
     */
    public void setAlert(int idx, boolean alert) {
        // Excluded actors cannot be alerted
        if(idx == playerId || idx == selectedId || (idx == targetId && mode != 2) || game.mapIndex == 17) {
            return;
        }
        if(entityStates[idx][0] < 0) {
            if(alert) {
                if(entityCounters[idx][5] == 0) {
                    entityStates[idx][9] = 0;
                    entityCounters[idx][5] = 10;
                    // Alerting a flagged enemy clears the low flag bits of every entity
                    if((entityStates[idx][10] & 0xf) > 0) {
                        for(int j = 1; j < entityStates.length; j++)
                            entityStates[j][10] &= 0xf0;
                    }
                }
            } else {
                entityCounters[idx][5] = 0;
            }
        }
    }
    /**
     * Set entityCounters[idx][3]/[4] as destination and enable waypoint movement.
     */
    public void setDestination(int idx, int x, int y) {
        entityCounters[idx][3] = (short) x;
        entityCounters[idx][4] = (short) y;
        // Bit 0 enables movement; clearing the sign bit makes followPath stop at this destination
        // instead of looping.
        entityCounters[idx][1] = (short) ((entityCounters[idx][1] & 0x7fff) | 0x1);
    }

    /**
     * Reset the enemy collision scan index before iterating with findAt.
     */
    public void resetScan() {
        scanIndex = 0;
    }

    /**
     * Return the next enemy index whose position falls within the bounding box
     * x..(x+w), y..(y+h), or -1 if none.
     */
    public int findAt(int x, int y, int w, int h) {
        // Starts from scanIndex + 1, so slot 0 is never returned; call resetScan before each new
        // scan.
        for(scanIndex++; scanIndex < entityStates.length; scanIndex++) {
            // Bounds are exclusive on every side.
            if(entityStates[scanIndex][0] < 0
               && positions[scanIndex][0] > x && positions[scanIndex][0] < x + w
               && positions[scanIndex][1] > y && positions[scanIndex][1] < y + h)
                return scanIndex;
        }
        return -1;
    }

    /** Flip the axis-order flag of an entity's waypoint movement. */
    public void toggleAxisOrder(int idx) {
        if((entityCounters[idx][1] & 0x40) > 0)
            entityCounters[idx][1] &= 0xffbf;
        else
            entityCounters[idx][1] |= 0x40;
    }

    /**
     * Return the damage that a given entity's type deals to the player.
     */
    public int attackDamage(int idx) {
        return attackDamages[entityStates[idx][0] & 0x7f];
    }

    /**
     * Return the direction from an alerted entity toward the player when both are
     * within 10 pixels on each axis, or -1 otherwise.
     */
    public int directionTo(int idx) {
        // Only alerted entities report a direction.
        if(entityCounters[idx][5] == 0)
            return -1;
        // must be within 10 pixels on both axes
        if(Math.abs(positions[idx][0] - positions[0][0]) > 10 || Math.abs(positions[idx][1] - positions[0][1]) > 10) {
            return -1;
        }
        // The dominant axis decides; ties use the horizontal direction.
        if(Math.abs(positions[idx][0] - positions[0][0]) < Math.abs(positions[idx][1] - positions[0][1]))
            return (positions[idx][1] - positions[0][1] > 0 ? 0 : 1);
        else
            return (positions[idx][0] - positions[0][0] > 0 ? 2 : 3);
    }

    /**
     * Check whether an enemy facing the player within 128 pixels has a clear line of sight.
     * If so, alert the enemy.
     * @return true if the enemy can see the player
     */
    public boolean trySpotPlayer(int idx) {
        int alertDist = 128;
        if(entityCounters[idx][5] > 0) // must not be alerted
            return false;
        if((entityStates[idx][10] & 0xf) > 0) // must not have low flag bits set
            return false;
        // Enemy must be facing the player within alert range
        switch(entityStates[idx][1]) {
            case 0:
                if(positions[idx][1] < positions[0][1])
                    return false;
                if(positions[idx][1] - positions[0][1] > alertDist)
                    return false;
                if(Math.abs(positions[idx][0] - positions[0][0]) > alertDist)
                    return false;
                break;
            case 1:
                if(positions[idx][1] > positions[0][1])
                    return false;
                if(positions[0][1] - positions[idx][1] > alertDist)
                    return false;
                if(Math.abs(positions[idx][0] - positions[0][0]) > alertDist)
                    return false;
                break;
            case 2:
                if(positions[idx][0] < positions[0][0])
                    return false;
                if(positions[idx][0] - positions[0][0] > alertDist)
                    return false;
                if(Math.abs(positions[idx][1] - positions[0][1]) > alertDist)
                    return false;
                break;
            case 3:
                if(positions[idx][0] > positions[0][0])
                    return false;
                if(positions[0][0] - positions[idx][0] > alertDist)
                    return false;
                if(Math.abs(positions[idx][1] - positions[0][1]) > alertDist)
                    return false;
                break;
            default:
                break;
        }
        // Sight is traced from the enemy toward the player in 16-pixel steps.
        if(lineClear(positions[0][0], positions[0][1], positions[idx][0], positions[idx][1])) {
            setAlert(idx, true);
            return true;
        }
        return false;
    }

    /**
     * Move an entity along its waypoints each tick.
     * @return true while the entity is still following its path
     */
    public boolean followPath(int idx) {
        // Skip entities not following waypoints
        if((entityCounters[idx][1] & 0x1) == 0)
            return false;
        // Byte read as unsigned so waits up to 255 ticks work.
        if((entityStates[idx][9] & 0xff) > 0) { // waiting at a waypoint
            entityStates[idx][9] = (byte) ((entityStates[idx][9] & 0xff) - 1);
            return false;
        }
        // The player slot only moves in mode 1 while its budget lasts
        if(idx == playerId && mode == 0)
            return false;
        if(idx == playerId && mode == 1) {
            budget--;
            if(budget < 0)
                return false;
        }
        switch(updateMovement(idx)) {
            case 0:		// moved a step
                entityCounters[idx][1] &= 0xffdf;	// clear the blocked flag
                break;

            case 1:		// destination reached
                if(entityCounters[idx][1] < 0) {
                    // Index wraps modulo the number of waypoints, so paths loop.
                    entityCounters[idx][2] = (byte) ((entityCounters[idx][2] + 1) % (waypoints[idx].length / 3));
                    headForWaypoint(idx, true, false);
                    entityStates[idx][9] = waypoints[idx][entityCounters[idx][2] * 3
                                    + 2];
                } else {
                    entityCounters[idx][1] &= 0xfffe;	// path finished
                }
                break;

            default:	// movement was blocked
                // first block: switch the axis order, mark as blocked and stop
                if((entityCounters[idx][1] & 0x20) == 0) {
                    if((entityCounters[idx][1] & 0x40) > 0) {
                        entityCounters[idx][1] &= 0xffbf;
                    } else {
                        entityCounters[idx][1] |= 0x40;
                    }
                    entityCounters[idx][1] |= 0x20;
                    entityCounters[idx][1] &= 0xfffe;	// path finished
                } else {
                    // blocked again: move on to the next waypoint
                    if(entityCounters[idx][1] < 0) {
                        entityCounters[idx][2] = (byte) ((entityCounters[idx][2] + 1) % (waypoints[idx].length / 3));
                        headForWaypoint(idx, true, false);
                    } else {
                        entityCounters[idx][1] &= 0xfffe;	// path finished
                    }
                }
                break;
        }
        return (entityCounters[idx][1] & 0x1) > 0;
    }

    /**
     * Advance an entity's hit or removal countdown.
     * @return state code: 0=no countdown, 2=hit countdown running, 3=removal pending,
     *         4=removed with enemies left, 5=removed and no enemies left
     */
    public int updateCountdown(int slot) {
        byte dir;
        // Unsigned values above 90 mark the removal countdown; 95 and up keep it running.
        if((entityStates[slot][8] & 0xff) > 90) { // removal countdown
            entityStates[slot][8]--;
            if((entityStates[slot][8] & 0xff) < 95) { // countdown done, clear the slot
                // One removal decrements the canvas textIndex.
                game.textIndex--;
                for(int i = 0; i < 11; i++)
                    entityStates[slot][i] = 0;
                for(int i = 0; i < 8; i++)
                    entityCounters[slot][i] = 0;
                waypoints[slot] = null;
                // search for any enemies left
                for(int i = 1; i < entityStates.length; i++) {
                    if(entityStates[i][0] < 0)
                        return 4;
                }
                return 5;
            } else {
                return 3;
            }
        } else if(entityStates[slot][8] > 0) { // hit countdown
            dir = entityStates[slot][1];	// preserve the facing direction
            entityStates[slot][8]--;
            int frame;
            // Both branches give frame 1, so the hit countdown always returns 2.
            if(entityStates[slot][8] / 10 < 4) {
                frame = 1;
            } else {
                // A hit countdown at 40 or more reaching a value ending in 4 hands over to removal
                // at 95.
                if((entityStates[slot][8] % 10) == 4) {
                    entityStates[slot][8] = 95;	// begin removal countdown
                    return 3;
                }
                frame = 1;
            }
            if((entityStates[slot][8] % 10) == 4)
                entityStates[slot][8] = 0;	// end hit countdown
            entityStates[slot][1] = dir;
            return frame == 4 ? 1 : 2;
        }
        // With no countdown, the entity is pushed out of any terrain it overlaps.
        resolveMove(slot, false);
        return 0;
    }

    /**
     * Move an entity one step of its speed toward its destination (entityCounters[idx][3]/[4]).
     * @return 0=moved, 1=already at destination, 2=blocked-up, 3=blocked-down,
     *         4=blocked-left, 5=blocked-right
     */
    public int updateMovement(int idx) {
        boolean arrived = true;	// stays set when no step is taken
        short destX = entityCounters[idx][3];
        short destY = entityCounters[idx][4];
        // Flag 0x40 moves along X before Y, otherwise Y before X
        // Only axes more than 4px away from the destination are stepped
        if((entityCounters[idx][1] & 0x40) > 0 && Math.abs(positions[idx][0] - destX) > 4) {
            if(positions[idx][0] - destX > 0) {
                entityStates[idx][1] = 2;
                // Speed is a signed byte; a step that hits terrain returns the blocked direction
                // code plus 2.
                if(!moveX(idx, -entityStates[idx][7], true))
                    return 4;
                computeBlock(idx);
            } else {
                entityStates[idx][1] = 3;
                if(!moveX(idx, entityStates[idx][7], true))
                    return 5;
                computeBlock(idx);
            }
            arrived = false;
        } else if(Math.abs(positions[idx][1] - destY) > 4) {
            if(positions[idx][1] - destY > 0) {
                entityStates[idx][1] = 0;
                if(!moveY(idx, -entityStates[idx][7], true))
                    return 2;
                computeBlock(idx);
            } else {
                entityStates[idx][1] = 1;
                if(!moveY(idx, entityStates[idx][7], true))
                    return 3;
                computeBlock(idx);
            }
            arrived = false;
        } else if((entityCounters[idx][1] & 0x40) == 0 && Math.abs(positions[idx][0] - destX) > 4) {
            if(positions[idx][0] - destX > 0) {
                entityStates[idx][1] = 2;
                if(!moveX(idx, -entityStates[idx][7], true))
                    return 4;
                computeBlock(idx);
            } else {
                entityStates[idx][1] = 3;
                if(!moveX(idx, entityStates[idx][7], true))
                    return 5;
                computeBlock(idx);
            }
            arrived = false;
        }
        return arrived ? 1 : 0;
    }
}
