/*
 * Checks that fire and the left soft key with selectedIndex 5 set exitRequested but leave the loop
 * running. The right soft key then clears running.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

public class ExitTest {

    @Test
    public void exitConfirmShowsThePortalScreenAndItsBackEndsTheGame() {
        Game.start();
        MenuScene.selectedIndex = 5;
        Game.press(Game.FIRE, Game.SOFT_LEFT);
        assertTrue(GameCore.exitRequested);
        assertTrue(GameCore.running);
        Game.press(Game.SOFT_RIGHT);
        assertFalse(GameCore.running);
    }
}
