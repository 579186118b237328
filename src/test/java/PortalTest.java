/*
 * Registers a MicroEmulator message listener before the game starts, so no message is lost. It
 * confirms the prompt at menu entry 2 with two FIREs, waits for the first message, and checks its
 * ending and that the game loop has stopped.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class PortalTest {

    @Test
    public void confirmingTheGoOnlinePromptOpensThePortalSettingAndEnds() {
        Vector<String> messages = new Vector<>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        Game.start();
        MenuScene.selectedIndex = 2;
        Game.press(Game.FIRE, Game.FIRE);
        Game.waitFor(() -> !messages.isEmpty());
        assertTrue(messages.get(0).endsWith("http://localhost:8080/"));
        assertFalse(GameCore.running);
    }
}
