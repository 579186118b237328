/*
 * Plays free-play stages in the running headless game. Methods run in name order because a_ leaves
 * a song playing that b_ finishes, and b_ returns to the main menu that c_ starts from. playStage
 * walks the menus into a song on a chosen stage. In these scenes, actors 0 and 1 are the person
 * and the dancer, and actors 4 to 6 are the curtains and their script runner.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stage behind a free-play song: curtains by script, dancers, and the four maps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {

    @BeforeClass
    public static void startGame() {
        // One game serves all three ordered tests.
        Game.start();
    }

    /** From the main menu to a song on free-play stage n. */
    private static void playStage(int stage) {
        // Key path from the main menu to the stage choice; RIGHT n times picks stage n, and three
        // FIREs start the song in state 3.
        Game.press(Game.FIRE, Game.SOFT_RIGHT, Game.SOFT_RIGHT, Game.DOWN, Game.FIRE, Game.FIRE);
        for (int i = 0; i < stage; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(3, MenuScene.currentState);
    }

    private static int pausedX(Actor actor) {
        try {
            java.lang.reflect.Field field = Actor.class.getDeclaredField("pausedX");
            field.setAccessible(true);
            return field.getInt(actor);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void a_curtainsOpenByScriptAndPauseHoldsTheScript() {
        playStage(0);
        Actor left = GameCore.actors[4], right = GameCore.actors[5], runner = GameCore.actors[6];
        // Pauses only once the script has set var 10, so the pause catches it mid-run.
        Game.waitFor(() -> GameCore.getVar(10) == 1);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(4, MenuScene.currentState);
        // During the 2.5 s pause, the runner's pausedX and var 10 do not change.
        int held = pausedX(runner);
        Game.sleep(2500);
        assertEquals(held, pausedX(runner));
        assertEquals(1, GameCore.getVar(10));
        // FIRE resumes play; the script then runs the same steps that ScriptTest traces by hand.
        Game.press(Game.FIRE);
        Game.waitFor(() -> left.state[8] == -70);
        assertTrue(runner.waiting);
        Game.waitFor(() -> right.state[7] == 1);
        Game.waitFor(() -> right.state[7] == 2);
        Game.waitFor(() -> GameCore.getVar(10) == 0);
        assertEquals(-1, runner.scripts[0][0]);
    }

    @Test
    public void b_personAndDancerFollowTheNotesThenTakeTheScoreboardFrames() {
        Actor person = GameCore.actors[0], dancer = GameCore.actors[1];
        Set<Short> personFrames = new HashSet<>(), dancerFrames = new HashSet<>();
        // Samples frames until the person and the dancer have each shown at least three different
        // ones.
        Game.waitFor(() -> {
            personFrames.add(person.state[7]);
            dancerFrames.add(dancer.state[7]);
            return personFrames.size() >= 3 && dancerFrames.size() >= 3;
        });
        // Moving the start time back 60 s makes the song's time run out, which leads to state 9.
        MenuScene.startTime -= 60000;
        Game.waitFor(() -> MenuScene.currentState == 9);
        assertEquals(4, person.state[7]);
        assertEquals(3, dancer.state[7]);
        // FIRE advances through the result screens until state 10; two backs then lead to 5 and
        // then to 0.
        while (MenuScene.currentState != 10) {
            Game.press(Game.FIRE);
        }
        Game.press(Game.SOFT_RIGHT);
        assertEquals(5, MenuScene.currentState);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, MenuScene.currentState);
    }

    @Test
    public void c_eachFreePlayStageHasItsOwnMap() throws Exception {
        // The map's private attrIndex tells the stages apart; four stages must give four distinct
        // values.
        java.lang.reflect.Field map = TileMap.class.getDeclaredField("attrIndex");
        map.setAccessible(true);
        Set<Object> maps = new HashSet<>();
        for (int stage = 0; stage < 4; stage++) {
            playStage(stage);
            TileMap shown = GameCore.tileMap;
            maps.add(map.get(shown));
            assertEquals(1, shown.setLayerTile((byte) 2, 1, 0, (byte) 2)); // cell 1 of the pass layer
            // Reading at x equal to one tile width and y 0 lands in cell 1 and sees the value just
            // written.
            assertEquals(1, shown.getPassability(shown.getTileWidth(), 0));
            // This key path leaves the song for the main menu, after which a different TileMap is
            // current.
            Game.press(Game.CLEAR, Game.UP, Game.FIRE, Game.FIRE);
            assertEquals(0, MenuScene.currentState);
            assertNotEquals(shown, GameCore.tileMap);
        }
        assertEquals(4, maps.size());
    }
}
