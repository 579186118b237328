/*
 * Loads one map from "resmap6.bin" and draws it. load reads, in stream order, the map's size and
 * three layers (ground, item and passability). It then reads two attribute blocks selected by the
 * map: tile definitions for the ground layer and for item-layer groups. Last come only the sprites
 * those blocks reference, placed into the static sprites array. draw paints the visible ground
 * tiles at once, while item cells are queued in RenderQueue as type-1 entries. RenderQueue later
 * draws those through drawEntries in depth order. getPassability turns passLayer values into
 * movement codes, and the view size computed in load is static and shared by every map.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    /**
     * load writes entries into this array without allocating it, so it must already hold
     * GameCore.spriteCount slots. Sprites the map does not use keep their old value.
     */
    public static Sprite[] sprites;
    private short cols;
    private short rows;
    private byte tileWidth;
    private byte tileHeight;
    private short pixelWidth;
    private short pixelHeight;
    /**
     * All three layers are row-major cols x rows byte grids, so a cell index is row * cols + col.
     */
    private byte[] groundLayer;
    private byte[] itemLayer;
    private byte[] passLayer;
    private byte attrIndex;
    private short[] animIds;
    private short[][] animFrames;
    private byte[] spriteIds;
    /**
     * Pairs (ref, transform), one per ground tile index. ref selects a (spriteId, frame) pair in
     * spriteIds.
     */
    private byte[] spriteOffsets;
    private byte animCount;
    private byte attrIndex2;
    private short[] animIds2;
    private short[][] animFrames2;
    /**
     * tileRefs holds (spriteId, frame) pairs. Each tileFrames entry is a list of 4-byte parts:
     * ref, transform, dx, dy.
     */
    private byte[] tileRefs;
    private byte[][] tileFrames;
    private byte animCount2;
    /**
     * View window fields: set by draw (start/end/offset) and by load (viewCols/viewRows), and
     * shared by all instances.
     */
    private static int startCol;
    private static int startRow;
    private static int offsetX;
    private static int offsetY;
    private static int endCol;
    private static int endRow;
    private static byte viewCols;
    private static byte viewRows;

    public final void drawEntries(final Graphics g, int sx, int sy, final int index) {
        Sprite sprite;
        // Each part takes 4 bytes; e.g. 12 bytes give 3 parts, each painted at its dx, dy offset.
        final int count = this.tileFrames[index].length >> 2;
        for (int i = 0; i < count; ++i) {
            final int base = i << 2;
            final byte ref = this.tileFrames[index][base];
            final byte transform = this.tileFrames[index][base + 1];
            final byte dx = this.tileFrames[index][base + 2];
            final byte dy = this.tileFrames[index][base + 3];
            // Doubling ref gives the start of its (spriteId, frame) pair.
            final int refBase = ref << 1;
            final byte spriteId = this.tileRefs[refBase];
            final byte frame = this.tileRefs[refBase + 1];
            sprite = TileMap.sprites[spriteId];
            // Anchor 20 is Graphics.TOP | LEFT, so (sx + dx, sy + dy) is the part's top-left
            // corner.
            sprite.paint(g, frame, sx + dx, sy + dy, 20, transform);
        }
    }

    public static TileMap load(final int index) {
        try {
            // one bit per sprite that this map actually uses
            final long[] usedSprites = new long[GameCore.spriteCount / 64 + 1];
            final DataInputStream openStream = GameCore.openStream("resmap6.bin");
            // Each table has its count byte plus one offsets; this one is read only to move past
            // it.
            final int[] headerOffsets = new int[openStream.readByte() + 1];
            for (int i = 0; i < headerOffsets.length; ++i) {
                headerOffsets[i] = openStream.readInt();
            }
            // Offsets of all maps; entries index and index+1 bound the chosen map, and the last
            // entry marks the end of the map section.
            final int[] mapOffsets = new int[openStream.readByte() + 1];
            for (int i = 0; i < mapOffsets.length; ++i) {
                mapOffsets[i] = openStream.readInt();
            }
            // Offsets count from the end of this table, so skipping mapOffsets[index] reaches the
            // chosen map.
            openStream.skip(mapOffsets[index]);
            final TileMap map = new TileMap();
            // Masking makes the dimensions 0–255 rather than signed.
            map.cols = (short)(openStream.readByte() & 0xFF);
            map.rows = (short)(openStream.readByte() & 0xFF);
            map.tileWidth = openStream.readByte();
            map.tileHeight = openStream.readByte();
            // E.g. 40 cols of 16-pixel tiles give a pixelWidth of 640.
            map.pixelWidth = (short)(map.cols * map.tileWidth);
            map.pixelHeight = (short)(map.rows * map.tileHeight);
            map.attrIndex = openStream.readByte();
            map.attrIndex2 = openStream.readByte();
            map.groundLayer = new byte[map.cols * map.rows];
            openStream.readFully(map.groundLayer);
            map.itemLayer = new byte[map.cols * map.rows];
            openStream.readFully(map.itemLayer);
            map.passLayer = new byte[map.cols * map.rows];
            openStream.readFully(map.passLayer);
            // Jumps to the end of the map section. This relies on the header plus three layers
            // filling exactly the span from mapOffsets[index] to mapOffsets[index+1].
            openStream.skip(mapOffsets[mapOffsets.length - 1] - mapOffsets[index + 1]);
            // Table of ground attribute blocks; attrIndex selects one, in the same offset scheme
            // as the map table.
            final int[] attrOffsets = new int[(openStream.readByte() & 0xFF) + 1];
            for (int i = 0; i < attrOffsets.length; ++i) {
                attrOffsets[i] = openStream.readInt();
            }
            openStream.skip(attrOffsets[map.attrIndex]);
            map.animCount = openStream.readByte();
            map.animIds = new short[map.animCount];
            map.animFrames = new short[map.animCount][];
            for (int i = 0; i < map.animCount; ++i) {
                map.animIds[i] = openStream.readShort();
                // Marks each animation's sprite id so its sprite gets loaded below.
                usedSprites[map.animIds[i] / 64] |= 1L << map.animIds[i] % 64;
            }
            for (int i = 0; i < map.animCount; ++i) {
                final short frameCount = openStream.readShort();
                map.animFrames[i] = new short[frameCount];
                for (int j = 0; j < frameCount; ++j) {
                    map.animFrames[i][j] = openStream.readShort();
                }
            }
            // The count byte gives pairs, so the array is twice as long.
            map.spriteIds = new byte[(openStream.readByte() & 0xFF) << 1];
            openStream.read(map.spriteIds);
            map.spriteOffsets = new byte[(openStream.readByte() & 0xFF) << 1];
            openStream.read(map.spriteOffsets);
            // Skips the remaining ground blocks to reach the item attribute table.
            openStream.skip(attrOffsets[attrOffsets.length - 1] - attrOffsets[map.attrIndex + 1]);
            final int[] attrOffsets2 = new int[openStream.readByte() + 1];
            for (int i = 0; i < attrOffsets2.length; ++i) {
                attrOffsets2[i] = openStream.readInt();
            }
            openStream.skip(attrOffsets2[map.attrIndex2]);
            map.animCount2 = openStream.readByte();
            map.animIds2 = new short[map.animCount2];
            map.animFrames2 = new short[map.animCount2][];
            for (int i = 0; i < map.animCount2; ++i) {
                map.animIds2[i] = openStream.readShort();
                usedSprites[map.animIds2[i] / 64] |= 1L << map.animIds2[i] % 64;
            }
            for (int i = 0; i < map.animCount2; ++i) {
                final short frameCount = openStream.readShort();
                map.animFrames2[i] = new short[frameCount];
                for (int j = 0; j < frameCount; ++j) {
                    map.animFrames2[i][j] = openStream.readShort();
                }
            }
            // The pair count here is a signed byte, so values up to 127 give a valid size.
            map.tileRefs = new byte[openStream.readByte() << 1];
            openStream.read(map.tileRefs);
            map.tileFrames = new byte[openStream.readByte()][];
            for (int i = 0; i < map.tileFrames.length; ++i) {
                map.tileFrames[i] = new byte[openStream.readByte() << 2];
                openStream.read(map.tileFrames[i]);
            }
            openStream.skip(attrOffsets2[attrOffsets2.length - 1] - attrOffsets2[map.attrIndex2 + 1]);
            // spriteCount + 1 offsets; consecutive differences give each sprite's size in bytes.
            final int[] spriteOffsetTable = new int[GameCore.spriteCount + 1];
            for (int i = 0; i < spriteOffsetTable.length; ++i) {
                spriteOffsetTable[i] = openStream.readInt();
            }
            // Sprites must be visited in id order because the stream only moves forward: used ones
            // are decoded, the rest are skipped by size.
            for (int i = 0; i < GameCore.spriteCount; ++i) {
                if ((usedSprites[i / 64] & 1L << i % 64) != 0x0L) {
                    TileMap.sprites[i] = Sprite.load(openStream);
                    if (Debug.enabled) {
                        System.out.print(String.valueOf(i) + ",");
                    }
                }
                else {
                    openStream.skip(spriteOffsetTable[i + 1] - spriteOffsetTable[i]);
                }
            }
            openStream.close();
            // Tiles needed to cover 240x320 pixels: round up, then add one for a partial tile at
            // each scrolled edge. E.g. tileHeight 24: 320/24 = 13 with remainder 8, giving 14,
            // then 15.
            TileMap.viewCols = (byte)(240 / map.tileWidth);
            TileMap.viewRows = (byte)(320 / map.tileHeight);
            if (240 % map.tileWidth != 0) {
                ++TileMap.viewCols;
            }
            if (320 % map.tileHeight != 0) {
                ++TileMap.viewRows;
            }
            ++TileMap.viewCols;
            ++TileMap.viewRows;
            return map;
        }
        catch (Exception e) {
            // On failure null is returned, and sprites may already hold some newly loaded entries.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Ground tiles must fall below the count of spriteOffsets pairs, and item tiles below the
     * tileFrames count; pass values are not limited. Returns the cell index, or -1 when the tile
     * is rejected.
     */
    public final short setLayerTile(final byte layer, final int col, final int row, final byte tile) {
        int tileCount = 0;
        if (layer == 0) {
            tileCount = this.spriteOffsets.length >> 1;
        }
        else if (layer == 1) {
            tileCount = this.tileFrames.length;
        }
        // tile is a signed byte, so negative values pass this check. Layer 2 is not limited, and a
        // layer above 2 writes nothing but still returns the cell. E.g. spriteOffsets of 20 bytes
        // gives 10 ground tiles, so tile 10 is rejected.
        if (layer < 2 && tile > tileCount - 1) {
            return -1;
        }
        final int cell = row * this.cols + col;
        switch (layer) {
            case 0: {
                this.groundLayer[cell] = tile;
                break;
            }
            case 1: {
                this.itemLayer[cell] = tile;
                break;
            }
            case 2: {
                this.passLayer[cell] = tile;
                break;
            }
        }
        return (short)cell;
    }

    public final byte getPassability(final int x, final int y) {
        // Pixels outside the map report 3, the same as a blocking cell.
        if (x < 0 || y < 0 || x >= this.pixelWidth || y >= this.pixelHeight) {
            return 3;
        }
        final int cell;
        // E.g. 16x16 tiles with 40 cols: x=35, y=20 gives row 1, col 2, so cell 42.
        if ((cell = y / this.tileHeight * this.cols + x / this.tileWidth) < 0 || cell >= this.groundLayer.length) {
            return 3;
        }
        final byte pass;
        // Mapping: 1, 4, 5, 6 and 7 give 3; 2 gives 1; 3 gives 4; 0, negatives and values above 7
        // give 0.
        if ((pass = this.passLayer[cell]) > 0) {
            switch (pass) {
                case 1:
                case 5:
                case 6:
                case 7: {
                    return 3;
                }
                case 2: {
                    return 1;
                }
                case 3: {
                    return 4;
                }
                case 4: {
                    return 3;
                }
            }
        }
        return 0;
    }

    /**
     * Drops the map's arrays, after which draw and the lookups cannot be used. The static sprites
     * are kept.
     */
    public final void release() {
        this.groundLayer = null;
        this.itemLayer = null;
        this.passLayer = null;
        this.animIds = null;
        this.animFrames = null;
        this.spriteIds = null;
        this.spriteOffsets = null;
        this.animIds2 = null;
        this.animFrames2 = null;
        this.tileRefs = null;
        this.tileFrames = null;
    }

    /**
     * (x, y) is the world pixel at the top-left of the screen.
     */
    public final void draw(final Graphics graphics, final int x, final int y) {
        TileMap.startRow = y / this.tileHeight;
        TileMap.startCol = x / this.tileWidth;
        TileMap.endRow = TileMap.startRow + TileMap.viewRows;
        TileMap.endCol = TileMap.startCol + TileMap.viewCols;
        // The negative remainder pushes the first tile partly off screen; e.g. x=37 with 16-pixel
        // tiles gives startCol 2 and offsetX -5.
        TileMap.offsetY = -(y % this.tileHeight);
        TileMap.offsetX = -(x % this.tileWidth);
        for (int row = TileMap.startRow; row < TileMap.endRow; ++row) {
            if (row >= 0) {
                if (row >= this.rows) {
                    break;
                }
                for (int rowBase = row * this.cols, col = TileMap.startCol; col < TileMap.endCol; ++col) {
                    if (col >= 0) {
                        if (col >= this.cols) {
                            break;
                        }
                        // Masked to 0–255; 255 (byte -1) marks an empty ground cell.
                        final int tile = this.groundLayer[rowBase + col] & 0xFF;
                        final int drawX = (col - TileMap.startCol) * this.tileWidth + TileMap.offsetX;
                        final int drawY = (row - TileMap.startRow) * this.tileHeight + TileMap.offsetY;
                        if (tile != 255) {
                            // Two lookups: ground tile to (ref, transform), then ref to (spriteId,
                            // frame).
                            final int ref = this.spriteOffsets[tile << 1] & 0xFF;
                            final int transform = this.spriteOffsets[(tile << 1) + 1] & 0xFF;
                            final int refBase = ref << 1;
                            final int spriteId = this.spriteIds[refBase] & 0xFF;
                            final int frame = this.spriteIds[refBase + 1] & 0xFF;
                            TileMap.sprites[spriteId].paint(graphics, frame, drawX, drawY, 20, transform);
                        }
                    }
                }
            }
        }
        // item layer is queued over a wider margin so tall objects near the edge still sort in
        TileMap.startRow -= 4;
        TileMap.endRow += 4;
        TileMap.startCol -= 4;
        TileMap.endCol += 4;
        // This second pass queues items only and draws nothing; RenderQueue paints them later.
        for (int row = TileMap.startRow; row < TileMap.endRow; ++row) {
            if (row >= 0) {
                if (row >= this.rows) {
                    break;
                }
                for (int rowBase = row * this.cols, col = TileMap.startCol; col < TileMap.endCol; ++col) {
                    if (col >= 0) {
                        if (col >= this.cols) {
                            break;
                        }
                        final byte item;
                        // Negative bytes mark empty cells; 0–127 index tileFrames groups.
                        if ((item = this.itemLayer[rowBase + col]) >= 0) {
                            // Queued at the cell's world pixel position with depth 1, so items
                            // sort among themselves by y. The position uses GameCore.tileMap's
                            // tile size, and drawAll draws the entry through GameCore.tileMap.
                            RenderQueue.insertSorted(item, (byte)1, (short)(col * GameCore.tileMap.tileWidth), (short)(row * GameCore.tileMap.tileHeight), (short)1);
                        }
                    }
                }
            }
        }
    }

    public final int getPixelWidth() {
        return this.pixelWidth;
    }

    public final int getPixelHeight() {
        return this.pixelHeight;
    }

    public final int getTileWidth() {
        return this.tileWidth;
    }

    public final int getTileHeight() {
        return this.tileHeight;
    }
}
