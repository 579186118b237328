/*
 * Starts the game in its own JVM and, from the menu, opens the records screen (state 5) and picks
 * the second entry, which raises the no-record flag. FIRE leaves that flag up and only SOFT_RIGHT
 * clears it. The first entry then starts a new story, reaching state 13 with var 19 at 1 and a
 * "plotmode" record present.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoRecordTest {

    @Test
    public void continueWithoutARecordSaysSoAndRestartStartsANewStory() {
        Game.start();
        Game.press(Game.FIRE, Game.SOFT_RIGHT);
        assertEquals(5, MenuScene.currentState);
        assertTrue(Game.flag("showRecords"));
        Game.press(Game.DOWN, Game.FIRE);
        assertTrue(Game.flag("noRecords"));
        Game.press(Game.FIRE);
        assertTrue(Game.flag("noRecords"));
        Game.press(Game.SOFT_RIGHT);
        assertFalse(Game.flag("noRecords"));
        Game.press(Game.UP, Game.FIRE);
        assertEquals(13, MenuScene.currentState);
        assertEquals(1, GameCore.getVar(19));
        assertTrue(GameCore.hasRecord("plotmode", 1));
    }
}
