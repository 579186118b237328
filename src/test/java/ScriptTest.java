/*
 * Loads scene 6 from the shipped data without the emulator and steps each actor's update by hand
 * to trace the curtain script. It also loads map 2 to check which sprites it pulls in, and reads
 * RenderQueue's private list to check draw order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The shipped scene data, the event scripts and the render queue, without the emulator. */
public class ScriptTest {

    @Before
    public void loadStage() {
        GameCore.spriteCount = 9;
        // Var 10 is zeroed before loading, so the curtain script starts from the value it sets to
        // 1 on the first tick and clears at its end.
        GameCore.setVar(10, 0);
        GameCore.loadScene(6);
    }

    /**
     * One game tick: every actor updates once, in array order.
     */
    private static void tick() {
        for (int i = 0; i < GameCore.actors.length; i++) {
            GameCore.actors[i].update();
        }
    }

    @Test
    public void theCurtainScriptWaitsForEachDoorAndRunsOnce() {
        // In this scene, actors 4 and 5 are the curtains and actor 6 runs their script.
        Actor left = GameCore.actors[4], right = GameCore.actors[5], runner = GameCore.actors[6];
        tick();
        assertEquals(1, GameCore.getVar(10));
        // Five more ticks leave the left curtain in state 0; it switches to 4 only on the next
        // one.
        for (int i = 0; i < 5; i++) {
            tick();
        }
        assertEquals(0, left.state[3]);
        tick();
        assertEquals(4, left.state[3]);
        int ticks = 0;
        // The runner must keep waiting on every tick until the right curtain reaches state 5,
        // which takes exactly 25 ticks.
        while (right.state[3] != 5) {
            assertTrue(runner.waiting);
            tick();
            ticks++;
        }
        assertEquals(-70, left.state[8]);
        assertEquals(25, ticks);
        assertEquals(5, left.state[3]);
        // Twenty more ticks let the script finish: the right curtain shows frame 2, var 10 is 0,
        // and the runner's event is gone.
        for (int i = 0; i < 20; i++) {
            tick();
        }
        assertEquals(2, right.state[7]);
        assertEquals(0, GameCore.getVar(10));
        assertFalse(runner.waiting);
        assertEquals(-1, GameCore.findEvent(runner));
        // One extra tick leaves var 10 at 0, so the script does not start again.
        tick();
        assertEquals(0, GameCore.getVar(10));
    }

    @Test
    public void theShippedMapLoadsOnlyTheSpritesItUses() {
        // A fresh 9-slot sprite array, so only the sprites this map loads end up set.
        TileMap.sprites = new Sprite[9];
        TileMap map = TileMap.load(2);
        assertEquals(240, map.getPixelWidth());
        assertEquals(320, map.getPixelHeight());
        // Inside the map the cell reads 0; x -1 lies outside and reads 3.
        assertEquals(0, map.getPassability(100, 100));
        assertEquals(3, map.getPassability(-1, 100));
        assertNull(TileMap.sprites[1]);
        assertNotNull(TileMap.sprites[2]);
        assertNotNull(TileMap.sprites[8]);
    }

    @Test
    public void theRenderQueueDrawsByDepthThenY() throws Exception {
        RenderQueue.resetIndices();
        RenderQueue.insertSorted((short) 1, (byte) 0, (short) 0, (short) 300, (short) 1);
        RenderQueue.insertSorted((short) 2, (byte) 1, (short) 0, (short) 100, (short) 1);
        RenderQueue.insertSorted((short) 3, (byte) 0, (short) 0, (short) 50, (short) -1);
        RenderQueue.insertSorted((short) 4, (byte) 1, (short) 0, (short) 200, (short) 1);
        RenderQueue.insertSorted((short) 5, (byte) 0, (short) 0, (short) 10, (short) 0);
        Field entriesField = RenderQueue.class.getDeclaredField("entries");
        Field headField = RenderQueue.class.getDeclaredField("headIndex");
        entriesField.setAccessible(true);
        headField.setAccessible(true);
        short[][] entries = (short[][]) entriesField.get(null);
        StringBuilder order = new StringBuilder();
        // The queue is a linked list inside entries: column 5 holds the next index, a negative
        // value ends the walk, and column 1 holds the first argument of insertSorted.
        for (int i = headField.getInt(null); i >= 0; i = entries[i][5]) {
            order.append(entries[i][1]);
        }
        assertEquals("52413", order.toString());
    }
}
