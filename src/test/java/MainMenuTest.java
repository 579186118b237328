import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {

    @BeforeClass
    public static void startGame() {
        Game.start();
    }

    @Test
    public void startsThroughTheLoadingScreenIntoTheMainMenu() {
        assertEquals(100, GameCore.loadProgress);
        assertEquals(0, MenuScene.currentState);
        assertTrue(MusicManager.isMusicEnabled());
    }

    @Test
    public void menuMovesAndWrapsBothWays() {
        MenuScene.selectedIndex = 0;
        Game.press(Game.LEFT);
        assertEquals(5, MenuScene.selectedIndex);
        Game.press('6', Game.RIGHT);
        assertEquals(1, MenuScene.selectedIndex);
        Game.press('4');
        assertEquals(0, MenuScene.selectedIndex);
    }

    @Test
    public void soundPanelTogglesMusicAndCloses() {
        MenuScene.selectedIndex = 1;
        Game.press(Game.FIRE);
        assertTrue(Game.flag("showSoundSettings"));
        Game.press('5');
        assertFalse(MusicManager.isMusicEnabled());
        Game.press(Game.SOFT_LEFT);
        assertTrue(MusicManager.isMusicEnabled());
        Game.press(Game.SOFT_RIGHT);
        assertFalse(Game.flag("showSoundSettings"));
    }

    @Test
    public void portalPromptClosesOnBack() {
        MenuScene.selectedIndex = 2;
        Game.press(Game.FIRE);
        assertTrue(Game.flag("showNetConfirm"));
        Game.press(Game.CLEAR);
        assertFalse(Game.flag("showNetConfirm"));
        assertTrue(GameCore.running);
    }

    @Test
    public void aboutAndHelpPanelsScrollWithinTheirText() {
        MenuScene.selectedIndex = 3;
        Game.press(Game.FIRE);
        assertTrue(Game.flag("showAbout"));
        Game.press(Game.SOFT_RIGHT);
        MenuScene.selectedIndex = 4;
        Game.press(Game.FIRE);
        assertTrue(Game.flag("showHelp"));
        Game.hold('8', 1500);
        int bottom = (Integer) Game.get(MenuScene.class, "scrollOffset");
        assertTrue(bottom < 0);
        Game.hold(Game.DOWN, 500);
        assertEquals(bottom, Game.get(MenuScene.class, "scrollOffset"));
        Game.hold('2', 2000);
        assertEquals(0, Game.get(MenuScene.class, "scrollOffset"));
        Game.press(Game.SOFT_RIGHT);
        assertFalse(Game.flag("showHelp"));
    }

    @Test
    public void exitConfirmReturnsOnBack() {
        MenuScene.selectedIndex = 5;
        Game.press(Game.FIRE);
        assertTrue(Game.flag("showExitConfirm"));
        Game.press(Game.SOFT_RIGHT);
        assertFalse(Game.flag("showExitConfirm"));
        assertFalse(GameCore.exitRequested);
    }

    @Test
    public void wrappedTextBreaksAtAmpersandsAndAtTheRectWidth() throws Exception {
        Method wrap = MenuScene.class.getDeclaredMethod("drawWrappedText", Graphics.class, String.class, int.class, int[].class, int.class);
        wrap.setAccessible(true);
        Graphics g = Image.createImage(240, 320).getGraphics();
        int line = g.getFont().getHeight() + 1;
        assertEquals(2 * line, wrap.invoke(null, g, "ab&cd", 0, new int[]{0, 10, 20, 200, 100}, 20));
        int narrow = g.getFont().stringWidth("abc");
        assertEquals(3 * line, wrap.invoke(null, g, "abcabcabc", 0, new int[]{0, 10, 20, narrow, 100}, 17));
    }
}
