/*
 * Checks the chain from raw emulator key codes through GameCore.toGameKey and KeyInput.toKeyMask
 * to menu bit masks, and checks KeyInput's tap detection over successive updates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyMappingTest {

    /**
     * Composes the same two conversions that Game.press uses to watch a key.
     */
    private static int mask(int rawKey) {
        return KeyInput.toKeyMask(GameCore.toGameKey(rawKey));
    }

    @Test
    public void rawEmulatorKeysReachTheMenuMasks() {
        assertEquals(4096, mask(-6));      // left soft: confirm
        // 16512 is 16384 | 128 (the two confirm bits) and 40960 is 32768 | 8192 (the two back
        // bits), so each assertion isolates one group.
        assertEquals(16384, mask(-5) & 16512); // fire: confirm
        assertEquals(128, mask('5') & 16512);  // 5: confirm
        assertEquals(8192, mask(-7) & 40960);  // right soft: back
        assertEquals(32768, mask(-8) & 40960); // clear: back
        assertEquals(1, mask(-1));
        assertEquals(2, mask(-2));
        assertEquals(4, mask(-3));
        assertEquals(8, mask(-4));
        assertEquals(65536, mask('2'));
        // An unmapped code gives an empty mask.
        assertEquals(0, mask(-9));
    }

    @Test
    public void aKeyPressedTwiceQuicklyIsATapOfThatKey() {
        // Down, up, then down again across three updates counts as a tap of key mask 32 only.
        KeyInput.reset();
        for (int keys : new int[]{32, 0, 32}) {
            KeyInput.defaultKeys = keys;
            KeyInput.update();
        }
        assertTrue(KeyInput.isTapped(32));
        assertFalse(KeyInput.isTapped(4096));
    }
}
