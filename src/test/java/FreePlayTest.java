import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Free play, in the order a player goes: choose, play, pause, scoreboard, ranking. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreePlayTest {

    @BeforeClass
    public static void startGame() {
        Game.start();
        // new game, back to the mode select, back from its story choice, free play
        Game.press(Game.FIRE, Game.SOFT_RIGHT, Game.SOFT_RIGHT, Game.DOWN, Game.FIRE);
    }

    private static short choice(String name) {
        return (Short) Game.get(MenuScene.class, name);
    }

    private static Vector<?> notes() {
        return (Vector<?>) Game.get(MenuScene.class, "effects");
    }

    /** The note spawned n-th in this song. */
    private static StageActor note(int n) {
        try {
            java.lang.reflect.Field index = StageActor.class.getDeclaredField("index2");
            index.setAccessible(true);
            for (Object note : notes().toArray()) {
                if (index.getShort(note) == n) {
                    return (StageActor) note;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void a_songSelectStepsForwardAndBack() {
        assertEquals(8, MenuScene.currentState);
        Game.press(Game.FIRE);
        assertEquals(10, MenuScene.currentState);
        Game.press(Game.RIGHT, Game.RIGHT);
        assertEquals(2, choice("modeChoiceIndex"));
        Game.press(Game.LEFT, Game.FIRE, Game.LEFT);
        assertEquals(4, choice("songSelectIndex"));
        Game.press(Game.RIGHT, Game.RIGHT, Game.FIRE, Game.RIGHT);
        assertEquals(1, choice("diffIndex"));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.flag("modeDifficultyPick"));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.flag("modeFreshStart"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(5, MenuScene.currentState);
        Game.press(Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE, Game.RIGHT, Game.FIRE, Game.RIGHT, Game.LEFT);
        assertEquals(0, choice("diffIndex"));
    }

    @Test
    public void b_playingScoresHitsAndCountsNotesLetThrough() {
        Game.press(Game.FIRE);
        assertEquals(3, MenuScene.currentState);
        assertEquals(3, GameCore.getVar(22));
        Game.waitFor(() -> notes().size() > 0);
        long elapsed = System.currentTimeMillis() - MenuScene.startTime;
        assertEquals(StageActor.timeTable[0][0][0] - 2200, elapsed, 150);
        int[] rows = {0, 110, 110, 110, 153, 153, 153, 197, 197, 197};
        assertEquals(rows[StageActor.physTable[0][0][0]], note(0).state[9]);
        RoleStats board = GameCore.scoreBoards[0];
        // a note for key 5 is played with key 4, as StageActor maps it
        int[] keys = {0, '1', '2', '3', '4', '4', '6', '7', '8', '9'};
        // hit the first four notes near the judge zone's centre; the fifth is a hold, let through
        for (int n = 0; n < 4; n++) {
            Game.waitFor(() -> notes().size() > 0);
            int at = n;
            Game.waitFor(() -> note(at) != null && note(at).state[8] <= 62);
            StageActor note = note(n);
            int key = keys[StageActor.physTable[0][0][n]];
            GameCore.instance.keyPressed(key);
            Game.waitFor(() -> note.state[3] == 2);
            GameCore.instance.keyReleased(key);
        }
        assertEquals(4, board.getPerfects() + board.getMisses());
        assertTrue(board.getScore() >= 4 * 30);
        assertEquals(3, board.getCombo());
        // the sixth, a press note, let through counts one miss
        Game.waitFor(() -> board.getRewards() > 0);
        Game.sleep(300);
        assertEquals(1, board.getRewards());
    }

    @Test
    public void c_pauseMenuHoldsTheSongClock() {
        long before = (Long) Game.get(MenuScene.class, "pausedTotal");
        long start = System.currentTimeMillis();
        Game.press(Game.SOFT_RIGHT);
        assertEquals(4, MenuScene.currentState);
        Game.sleep(1000);
        Game.press(Game.DOWN, Game.FIRE);
        assertFalse(MusicManager.isMusicEnabled());
        Game.press(Game.FIRE);
        assertTrue(MusicManager.isMusicEnabled());
        Game.press(Game.DOWN, Game.FIRE);
        assertTrue(Game.flag("showHelp"));
        Game.press(Game.SOFT_RIGHT, Game.UP, Game.UP, Game.FIRE);
        assertEquals(3, MenuScene.currentState);
        long paused = (Long) Game.get(MenuScene.class, "pausedTotal") - before;
        long took = System.currentTimeMillis() - start;
        assertTrue(paused + " of " + took, paused <= took && paused > took - 800);
    }

    @Test
    public void d_theLastNoteOpensTheScoreboardAndConfirmReturnsWithAFreshBoard() {
        MenuScene.startTime -= 60000; // the rest of the chart falls due now
        Game.waitFor(() -> MenuScene.currentState == 9);
        RoleStats board = GameCore.scoreBoards[0];
        assertEquals(3, board.getMaxCombo());
        Game.press(Game.FIRE);
        assertTrue((Integer) Game.get(MenuScene.class, "scoreBoardTick") > 26);
        Game.press(Game.FIRE);
        assertEquals(10, MenuScene.currentState);
        assertEquals(9, GameCore.gameState);
        assertTrue(GameCore.scoreBoards[0] != board);
        assertEquals(0, GameCore.scoreBoards[0].getRewards());
    }

    @Test
    public void e_rankingPagesThroughTheFiveSongsAndWraps() {
        Game.press(Game.SOFT_RIGHT, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
        assertEquals(11, MenuScene.currentState);
        byte[] scroll = (byte[]) Game.get(MenuScene.class, "scrollState");
        int[] seen = new int[6];
        for (int i = 0; i < 6; i++) {
            int at = seen[i] = scroll[1] * 3 + scroll[0] + scroll[8];
            if (i < 5) {
                Game.pressUntil('8', () -> scroll[1] * 3 + scroll[0] + scroll[8] != at);
            }
        }
        assertEquals("[0, 1, 2, 3, 4, 0]", java.util.Arrays.toString(seen));
        Game.pressUntil(Game.UP, () -> scroll[1] * 3 + scroll[0] + scroll[8] != 0);
        assertEquals(4, scroll[1] * 3 + scroll[0] + scroll[8]);
        assertEquals(1, scroll[1]);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(8, MenuScene.currentState);
    }

    @Test
    public void f_backToTheMainMenuDropsTheStage() {
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(3, MenuScene.currentState);
        Game.press(Game.CLEAR, Game.UP, Game.FIRE, Game.FIRE);
        assertEquals(0, MenuScene.currentState);
        assertEquals(2, GameCore.gameState);
        assertNull(GameCore.tileMap);
        assertEquals(0, GameCore.actors.length);
    }
}
