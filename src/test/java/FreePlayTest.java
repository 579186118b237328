/*
 * Drives one shared game through free play with simulated key presses. Each test continues from
 * the screen the previous one left, which is why the methods run in name order. Helpers read
 * MenuScene's private fields through Game.get, find live notes by chart index, flatten a song's
 * ranking to text, and tell which ranking table is shown by comparing rendered pixels. Timing
 * checks compare MenuScene.startTime and pausedTotal with wall-clock readings taken around the
 * presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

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

    /**
     * Reads a short field of MenuScene by name; a field of another type fails the cast.
     */
    private static short choice(String name) {
        return (Short) Game.get(MenuScene.class, name);
    }

    private static Vector<?> notes() {
        return (Vector<?>) Game.get(MenuScene.class, "notes");
    }

    /** The note spawned n-th in this song. */
    private static StageActor note(int n) {
        try {
            java.lang.reflect.Field index = StageActor.class.getDeclaredField("chartIndex");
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

    /** The ranking row by row, "name score". */
    private static String ranking(int song) {
        StringBuilder rows = new StringBuilder();
        for (String[] row : ((String[][][]) Game.get(MenuScene.class, "rankingTable"))[song]) {
            rows.append(row[1]).append(' ').append(row[2]).append(';');
        }
        return rows.toString();
    }

    /**
     * Paints only MenuScene into a fresh 240 by 320 image and returns its pixels row by row.
     */
    private static int[] screen() {
        Image image = Image.createImage(240, 320);
        MenuScene.render(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** Whether the ranking screen shows song n's table: a change to it changes the picture. */
    private static boolean showsTableOf(int song) {
        String[] row = ((String[][][]) Game.get(MenuScene.class, "rankingTable"))[song][2];
        // Holding the canvas lock keeps tick and paint out while the score is swapped and
        // restored, so both pictures see the same state apart from the change.
        synchronized (GameCore.instance) {
            int[] before = screen();
            String score = row[2];
            row[2] = "88888";
            int[] after = screen();
            row[2] = score;
            return !Arrays.equals(before, after);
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
        assertTrue(Game.flag("songPick"));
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
        // a note spawns 2200 ms before its chart time (the loop may come late on a busy machine)
        long late = System.currentTimeMillis() - MenuScene.startTime - (StageActor.timeTable[0][0][0] - 2200);
        assertTrue(late + " ms", late >= 0 && late < 1000);
        // Screen y of a note by its key, indexed by the physTable value. Keys 1 to 3 share row
        // 110, keys 4 to 6 row 153 and keys 7 to 9 row 197; index 0 is not a key.
        int[] rows = {0, 110, 110, 110, 153, 153, 153, 197, 197, 197};
        assertEquals(rows[StageActor.physTable[0][0][0]], note(0).state[9]);
        RoleStats board = GameCore.scoreBoards[0];
        // Key codes '1' to '9' reach keyPressed as positive values, which toGameKey passes through
        // unchanged.
        int[] keys = {0, '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        // hit the first four notes near the judge zone's centre; the fifth is a hold, let through
        for (int n = 0; n < 4; n++) {
            Game.waitFor(() -> notes().size() > 0);
            // A final copy of n for the lambda.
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
        // The pause gives any further count time to land, so the count must still be exactly one
        // after it.
        Game.sleep(300);
        assertEquals(1, board.getRewards());
    }

    @Test
    public void c_pauseMenuHoldsTheSongClock() {
        // The total from before this pause, so only this pause is measured.
        long before = (Long) Game.get(MenuScene.class, "pausedTotal");
        long start = System.currentTimeMillis();
        Game.press(Game.SOFT_RIGHT);
        assertEquals(4, MenuScene.currentState);
        long opened = System.currentTimeMillis();
        // Down and fire turns music off, and fire again turns it back on.
        Game.press(Game.DOWN, Game.FIRE);
        assertFalse(MusicManager.isMusicEnabled());
        Game.press(Game.FIRE);
        assertTrue(MusicManager.isMusicEnabled());
        Game.press(Game.DOWN, Game.FIRE);
        assertTrue(Game.flag("showHelp"));
        Game.press(Game.SOFT_RIGHT, Game.UP, Game.UP);
        long closing = System.currentTimeMillis();
        Game.press(Game.FIRE);
        assertEquals(3, MenuScene.currentState);
        long paused = (Long) Game.get(MenuScene.class, "pausedTotal") - before;
        long took = System.currentTimeMillis() - start;
        // The added pause time must be no more than the whole run, and at least the span from the
        // menu opening to the closing press being issued.
        assertTrue(paused + " of " + took, paused <= took && paused >= closing - opened);
    }

    @Test
    public void d_aResumeAfterTheLastNoteSpawnedStillEndsInTheScoreboard() {
        MenuScene.startTime -= 60000; // the rest of the chart falls due now
        Game.waitFor(() -> !Game.flag("playing"));
        Game.press(Game.SOFT_RIGHT, Game.FIRE); // pause, continue
        Game.waitFor(() -> MenuScene.currentState == 9);
        RoleStats board = GameCore.scoreBoards[0];
        assertEquals(3, board.getMaxCombo());
        String player = ((String[]) Game.get(MenuScene.class, "roleNames"))[0];
        String[] builtIn = ranking(0).split(";"); // a song not played
        // the song played goes in once, at the top, above the first two built-in rows
        assertEquals(player + " " + board.getScore() + ";" + builtIn[0] + ";" + builtIn[1] + ";", ranking(1));
        Game.press(Game.FIRE);
        assertTrue((Integer) Game.get(MenuScene.class, "scoreBoardTick") > 26);
        Game.press(Game.FIRE);
        assertEquals(10, MenuScene.currentState);
        assertEquals(9, GameCore.gameState);
        // Leaving the scoreboard gives a fresh board with no rewards.
        assertTrue(GameCore.scoreBoards[0] != board);
        assertEquals(0, GameCore.scoreBoards[0].getRewards());
    }

    @Test
    public void e_rankingTakesTheLatestScoreAndShowsTheHighlightedSongOneRowAPress() {
        String before = ranking(1);
        // the same song again, every note let through
        Game.press(Game.FIRE, Game.RIGHT, Game.FIRE, Game.FIRE);
        assertEquals(3, GameCore.getVar(22));
        MenuScene.startTime -= 60000;
        Game.waitFor(() -> MenuScene.currentState == 9);
        String[] rows = before.split(";");
        // Example: "P 380;X 300;Y 200;" becomes "X 300;Y 200;P 0;". The player's new zero score
        // replaces the old row and sinks to the bottom.
        assertEquals(rows[1] + ";" + rows[2] + ";" + rows[0].substring(0, rows[0].indexOf(' ')) + " 0;", ranking(1));
        while (MenuScene.currentState != 10) {
            Game.press(Game.FIRE);
        }
        Game.press(Game.SOFT_RIGHT, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
        assertEquals(11, MenuScene.currentState);
        byte[] scroll = (byte[]) Game.get(MenuScene.class, "scrollState");
        int[] seen = new int[6];
        for (int i = 0; i < 6; i++) {
            // The highlighted song is scroll[1] * 3 + scroll[0] + scroll[8]. Each '8' press moves
            // it on one song, and after song 4 it wraps to 0.
            seen[i] = scroll[1] * 3 + scroll[0] + scroll[8];
            assertTrue("song " + seen[i], showsTableOf(seen[i]));
            Game.press('8');
        }
        assertEquals("[0, 1, 2, 3, 4, 0]", Arrays.toString(seen));
        // Two up presses from song 0 land on song 4, with scroll[1] at 1.
        Game.press(Game.UP, Game.UP);
        assertEquals(4, scroll[1] * 3 + scroll[0] + scroll[8]);
        assertEquals(1, scroll[1]);
        assertTrue(showsTableOf(4));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(8, MenuScene.currentState);
    }

    @Test
    public void f_backToTheMainMenuDropsTheStage() {
        // Four fire presses start a song. Clear, up and fire twice then lead back to the main
        // menu, where dropScene has released the map and actors.
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(3, MenuScene.currentState);
        Game.press(Game.CLEAR, Game.UP, Game.FIRE, Game.FIRE);
        assertEquals(0, MenuScene.currentState);
        assertEquals(2, GameCore.gameState);
        assertNull(GameCore.tileMap);
        assertEquals(0, GameCore.actors.length);
    }
}
