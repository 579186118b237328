/*
 * Depth-sorted draw list built each frame from a fixed pool of 256 slots, linked by index. Callers
 * such as TileMap.draw add entries through insertSorted. drawAll then walks the list from the head
 * and paints each entry according to its type: actors, map tile groups, effects or particles.
 * drawSpecial makes a second pass that paints only Npc actors. Slots are taken in order from
 * freeIndex and never freed one by one. resetIndices (or reset) must run before the list is
 * rebuilt, or the pool fills and inserts start failing.
 */
import javax.microedition.lcdui.Graphics;

public final class RenderQueue {
    /**
     * Links are slot indices stored as shorts, with -1 meaning none.
     */
    private static short[][] entries;
    /**
     * 0 actor, 1 map tile group, 2 effect, 3 particle; drawAll dispatches on this.
     */
    private static byte[] entryTypes;
    /**
     * -1 means the list is empty.
     */
    private static int headIndex;
    /**
     * Next unused slot; slots are reused only after resetIndices.
     */
    private static int freeIndex;

    private RenderQueue() {
    }

    /**
     * Fills every field with -1. resetIndices alone is enough for reuse, because insertSorted
     * writes all six fields and the type.
     */
    public static void reset() {
        for (int i = 0; i < RenderQueue.entries.length; ++i) {
            RenderQueue.entryTypes[i] = -1;
            for (int j = 0; j < RenderQueue.entries[i].length; ++j) {
                RenderQueue.entries[i][j] = -1;
            }
        }
        resetIndices();
    }

    public static void resetIndices() {
        RenderQueue.headIndex = -1;
        RenderQueue.freeIndex = 0;
    }

    // entry layout: [0] previous, [1] id, [2] x, [3] y, [4] depth, [5] next
    public static boolean insertSorted(final short id, final byte type, final short x, final short y, final short depth) {
        // Once 256 entries are in, further inserts return false and are dropped.
        if (RenderQueue.freeIndex < 0 || RenderQueue.freeIndex >= RenderQueue.entries.length) {
            return false;
        }
        // First entry: it becomes the head with no neighbours.
        if (RenderQueue.headIndex < 0) {
            RenderQueue.entries[RenderQueue.freeIndex][0] = -1;
            RenderQueue.entries[RenderQueue.freeIndex][1] = id;
            RenderQueue.entries[RenderQueue.freeIndex][2] = x;
            RenderQueue.entries[RenderQueue.freeIndex][3] = y;
            RenderQueue.entries[RenderQueue.freeIndex][4] = depth;
            RenderQueue.entries[RenderQueue.freeIndex][5] = -1;
            RenderQueue.entryTypes[RenderQueue.freeIndex] = type;
            RenderQueue.headIndex = RenderQueue.freeIndex;
            ++RenderQueue.freeIndex;
            return true;
        }
        int current = RenderQueue.headIndex;
        while (true) {
            final short currentY = RenderQueue.entries[current][3];
            final short currentDepth = RenderQueue.entries[current][4];
            final boolean before;
            // Order rule: depth -1 sorts after every other depth, other depths ascend, and equal
            // depths are ordered by y. E.g. list [d1 y10, d1 y30, d-1]: inserting d1 y20 lands
            // between the first two; inserting d-1 passes all d1 entries and is then compared by
            // y.
            if (depth == -1 && currentDepth != -1) {
                before = false;
            }
            else if (depth != -1 && currentDepth == -1) {
                before = true;
            }
            else if (depth > currentDepth) {
                before = false;
            }
            else if (depth < currentDepth) {
                before = true;
            }
            else {
                // Strictly smaller y goes first. On equal y the new entry goes after existing
                // ones, so earlier inserts draw first.
                before = y < currentY;
            }
            if (before) {
                final int previous = RenderQueue.entries[current][0];
                // The new slot takes current's place: it links back to current's predecessor and
                // forward to current.
                RenderQueue.entries[RenderQueue.freeIndex][0] = (short)previous;
                RenderQueue.entries[RenderQueue.freeIndex][1] = id;
                RenderQueue.entries[RenderQueue.freeIndex][2] = x;
                RenderQueue.entries[RenderQueue.freeIndex][3] = y;
                RenderQueue.entries[RenderQueue.freeIndex][4] = depth;
                RenderQueue.entries[RenderQueue.freeIndex][5] = (short)current;
                RenderQueue.entryTypes[RenderQueue.freeIndex] = type;
                RenderQueue.entries[current][0] = (short)RenderQueue.freeIndex;
                // With no predecessor the new slot becomes the head; otherwise the predecessor's
                // next link is redirected to it.
                if (RenderQueue.entries[RenderQueue.freeIndex][0] < 0) {
                    RenderQueue.headIndex = RenderQueue.freeIndex;
                }
                else {
                    RenderQueue.entries[previous][5] = (short)RenderQueue.freeIndex;
                }
                ++RenderQueue.freeIndex;
                return true;
            }
            // The tail was reached without finding a later position, so the entry is appended.
            if (RenderQueue.entries[current][5] == -1) {
                RenderQueue.entries[RenderQueue.freeIndex][0] = (short)current;
                RenderQueue.entries[RenderQueue.freeIndex][1] = id;
                RenderQueue.entries[RenderQueue.freeIndex][2] = x;
                RenderQueue.entries[RenderQueue.freeIndex][3] = y;
                RenderQueue.entries[RenderQueue.freeIndex][4] = depth;
                RenderQueue.entries[RenderQueue.freeIndex][5] = -1;
                RenderQueue.entryTypes[RenderQueue.freeIndex] = type;
                RenderQueue.entries[current][5] = (short)RenderQueue.freeIndex;
                ++RenderQueue.freeIndex;
                return true;
            }
            // Next link; the walk ends only through one of the two returns above.
            current = RenderQueue.entries[current][5];
        }
    }

    /**
     * Paints in list order, so later entries overdraw earlier ones. The loop stops after the entry
     * whose next link is negative.
     */
    public static void drawAll(final Graphics graphics) {
        if (RenderQueue.headIndex < 0) {
            return;
        }
        int done = 0;
        Actor actor = null;
        for (int i = RenderQueue.headIndex; done == 0; i = RenderQueue.entries[i][5]) {
            final short id = RenderQueue.entries[i][1];
            switch (RenderQueue.entryTypes[i]) {
                case 0: {
                    // Actors are drawn only if found, with bit 16 set and bit 256 clear. Npc
                    // actors are excluded here and left to drawSpecial. The position comes from
                    // state[8] and state[9] minus the camera.
                    if ((actor = GameCore.findActor(id)) != null && actor.hasBits(16) && !actor.hasBits(256) && !(actor instanceof Npc)) {
                        actor.paint(graphics, actor.state[8] - Camera.getX(), actor.state[9] - Camera.getY());
                        break;
                    }
                    break;
                }
                case 1: {
                    // Type-1 entries store world pixel positions, and subtracting the camera gives
                    // screen coordinates.
                    final int screenX = RenderQueue.entries[i][2] - Camera.getX();
                    final int screenY = RenderQueue.entries[i][3] - Camera.getY();
                    GameCore.tileMap.drawEntries(graphics, screenX, screenY, id);
                    break;
                }
                case 2: {
                    Effect.draw(graphics, id);
                    break;
                }
                case 3: {
                    Particle.draw(graphics, id);
                    break;
                }
            }
            if (RenderQueue.entries[i][5] < 0) {
                done = 1;
            }
        }
    }

    /**
     * Same walk as drawAll, but it paints only qualifying Npc actors and skips every other entry
     * type.
     */
    public static void drawSpecial(final Graphics graphics) {
        if (RenderQueue.headIndex < 0) {
            return;
        }
        int done = 0;
        Actor actor = null;
        for (int i = RenderQueue.headIndex; done == 0; i = RenderQueue.entries[i][5]) {
            final short id = RenderQueue.entries[i][1];
            switch (RenderQueue.entryTypes[i]) {
                case 0: {
                    if ((actor = GameCore.findActor(id)) != null && actor.hasBits(16) && !actor.hasBits(256) && actor instanceof Npc) {
                        actor.paint(graphics, actor.state[8] - Camera.getX(), actor.state[9] - Camera.getY());
                        break;
                    }
                    break;
                }
            }
            if (RenderQueue.entries[i][5] < 0) {
                done = 1;
            }
        }
    }

    static {
        // Capacity 256, so every slot index fits in the short link fields.
        RenderQueue.entries = new short[256][6];
        RenderQueue.entryTypes = new byte[256];
    }
}
