/*
 * Drives the real main menu on the headless device. BeforeClass starts one game, which every test
 * in the class shares. Tests set MenuScene.selectedIndex directly, press raw keys through
 * Game.press, and read private menu flags by reflection. Tests that open a panel close it again,
 * so the next test finds the plain menu. Private MenuScene methods are also invoked by reflection
 * to measure wrapped text against an offscreen Graphics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {
    /**
     * Text whose wrapped height, measured below, sets the expected scroll limit of the help panel.
     */
    private static final String HELP = "\u6e38\u620f\u64cd\u4f5c&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&1\u952e\u4ee3\u8868\u5de6\u4e0a\u7bad\u5934,2\u952e\u4ee3\u8868\u5411\u4e0a\u7bad\u5934\uff0c3\u952e\u4ee3\u8868\u53f3\u4e0a\u7bad\u5934\uff0c4\u952e\u4ee3\u8868\u5de6\u7bad\u5934\uff0c6\u952e\u4ee3\u8868\u53f3\u7bad\u5934\uff0c7\u952e\u4ee3\u8868\u5de6\u4e0b\u7bad\u5934\uff0c8\u952e\u4ee3\u8868\u5411\u4e0b\u7bad\u5934\uff0c9\u952e\u4ee3\u8868\u53f3\u4e0b\u7bad\u5934&5\u952e\u548c\u5bfc\u822a\u952e\u4e2d\u952e\uff1a\u5f00\u59cb\u6e38\u620f\uff0c\u6216\u7ee7\u7eed\u5bf9\u8bdd\uff0c\u5546\u5e97\u4e2d5\u952e\u8d2d\u4e70\u9053\u5177\u3002";

    @BeforeClass
    public static void startGame() {
        Game.start();
    }

    @Test
    public void startsThroughTheLoadingScreenIntoTheMainMenu() {
        // Game.start has already waited for game state 2 with menu state 0, so loading is complete
        // here.
        assertEquals(100, GameCore.loadProgress);
        assertEquals(0, MenuScene.currentState);
        assertTrue(MusicManager.isMusicEnabled());
    }

    @Test
    public void menuMovesAndWrapsBothWays() {
        // Six entries wrap around: LEFT from 0 goes to 5; '6' then RIGHT goes 5 to 0 to 1; '4'
        // goes back to 0.
        MenuScene.selectedIndex = 0;
        Game.press(Game.LEFT);
        assertEquals(5, MenuScene.selectedIndex);
        Game.press('6', Game.RIGHT);
        assertEquals(1, MenuScene.selectedIndex);
        Game.press('4');
        assertEquals(0, MenuScene.selectedIndex);
    }

    @Test
    public void quickTapsEachMoveTheHighlight() {
        // Press and release come with no pause between them, so each tap must still move the
        // highlight; waitFor allows up to 20 s.
        for (int i = 0; i < 8; i++) {
            int from = MenuScene.selectedIndex;
            GameCore.instance.keyPressed(Game.RIGHT);
            GameCore.instance.keyReleased(Game.RIGHT);
            Game.waitFor(() -> MenuScene.selectedIndex != from);
        }
    }

    @Test
    public void soundPanelTogglesMusicAndCloses() {
        // Entry 1 opens the sound panel: '5' turns music off, SOFT_LEFT turns it on again, and
        // SOFT_RIGHT closes the panel.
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
        // Entry 2's prompt closed with CLEAR leaves the game loop running, unlike confirming it as
        // in PortalTest.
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
        // the text's height depends on the machine's fonts: it may fit, and then never scrolls
        int[] rect = (int[]) ((Object[]) call("getFrameGroup", new Class<?>[]{int.class}, Game.get(MenuScene.class, "soundBoxRes")))[2];
        Graphics g = Image.createImage(240, 320).getGraphics();
        int height = (Integer) call("drawWrappedText", new Class<?>[]{Graphics.class, String.class, int.class, int[].class, int.class}, g, HELP, 0, rect, 17);
        int bottom = scrollUntilStill('8');
        // Worked example: a text 300 high with rect[4] 200 stops at -100; a text that fits stops
        // at 0.
        assertEquals(Math.min(0, rect[4] - height), bottom);
        // DOWN scrolls the same way as '8', and from the bottom it stays put.
        assertEquals(bottom, scrollUntilStill(Game.DOWN));
        // '2' scrolls back up to offset 0.
        assertEquals(0, scrollUntilStill('2'));
        Game.press(Game.SOFT_RIGHT);
        assertFalse(Game.flag("showHelp"));
    }

    /** Holds a key until the text stays put over two ticks of the loop; gives where it stays. */
    private static int scrollUntilStill(int key) {
        // Keeps the key down while it samples the offset, waits two ticks, and repeats until the
        // offset is unchanged; after releasing, one more tick lets the release take effect before
        // the next press.
        GameCore.instance.keyPressed(key);
        int offset;
        do {
            offset = (Integer) Game.get(MenuScene.class, "scrollOffset");
            Game.ticks(2);
        } while (offset != (Integer) Game.get(MenuScene.class, "scrollOffset"));
        GameCore.instance.keyReleased(key);
        Game.ticks(1);
        return offset;
    }

    @Test
    public void exitConfirmReturnsOnBack() {
        // Entry 5's confirm closed with back leaves no exit request.
        MenuScene.selectedIndex = 5;
        Game.press(Game.FIRE);
        assertTrue(Game.flag("showExitConfirm"));
        Game.press(Game.SOFT_RIGHT);
        assertFalse(Game.flag("showExitConfirm"));
        assertFalse(GameCore.exitRequested);
    }

    /** A private static method of MenuScene. */
    private static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method method = MenuScene.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void wrappedTextBreaksAtAmpersandsAndAtTheRectWidth() {
        Class<?>[] types = {Graphics.class, String.class, int.class, int[].class, int.class};
        Graphics g = Image.createImage(240, 320).getGraphics();
        // One line takes the font height plus 1, which is how the assertions below count lines.
        int line = g.getFont().getHeight() + 1;
        // The '&' breaks "ab&cd" into two lines; the return value is the total height.
        assertEquals(2 * line, call("drawWrappedText", types, g, "ab&cd", 0, new int[]{0, 10, 20, 200, 100}, 20));
        int narrow = g.getFont().stringWidth("abc");
        // A width of exactly stringWidth("abc") fits three letters per line, so nine letters take
        // three lines.
        assertEquals(3 * line, call("drawWrappedText", types, g, "abcabcabc", 0, new int[]{0, 10, 20, narrow, 100}, 17));
    }
}
