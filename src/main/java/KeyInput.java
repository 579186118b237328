/**
 * Tracks keyboard state one frame at a time as int bitmasks, one bit per key. Each update() call
 * takes the frame's key mask. It reads defaultKeys while bufferHead is 0, and otherwise reads the
 * next keyBuffer slot. From that mask it derives the keys held, the keys newly pressed and a tap:
 * the same press repeated within a few frames. The query methods only read what the last update()
 * stored, so they must be called after it in each frame. toKeyMask turns a key code into the bit
 * the other methods test.
 */
public final class KeyInput {
    private static int heldKeys;
    private static int pressedKeys;
    private static int tappedKeys;
    private static int lastPressed;
    private static int frameCount;
    public static int defaultKeys;
    /**
     * Ring of 6 key masks; bufferHead wraps modulo 6, so slot 5 is followed by slot 0.
     */
    private static int[] keyBuffer = new int[6];
    private static int bufferCount;
    private static int bufferHead;

    public static void reset() {
        KeyInput.heldKeys = 0;
        KeyInput.pressedKeys = 0;
        KeyInput.tappedKeys = 0;
        KeyInput.lastPressed = 0;
        KeyInput.frameCount = 0;
        KeyInput.defaultKeys = 0;
        for (int i = 0; i < 6; i++) {
            KeyInput.keyBuffer[i] = 0;
        }
        KeyInput.bufferHead = 0;
        KeyInput.bufferCount = 0;
    }

    public static void update() {
        int keys;
        // A head of 0 means "no buffered input" and falls back to defaultKeys; otherwise the slot
        // is consumed and the head advances.
        if (KeyInput.bufferHead == 0) {
            keys = KeyInput.defaultKeys;
        } else {
            keys = KeyInput.keyBuffer[KeyInput.bufferHead];
            KeyInput.bufferHead = (KeyInput.bufferHead + 1) % 6;
        }
        // Edge detection: bits set now but not held last frame. E.g. held 0b01, keys 0b11 gives
        // pressed 0b10.
        KeyInput.pressedKeys = (keys & ~KeyInput.heldKeys);
        KeyInput.heldKeys = keys;
        // Counts updates since the last first press, which resets it to 0.
        KeyInput.frameCount++;
        if (KeyInput.pressedKeys != 0) {
            // A second press of the same mask fewer than 6 updates after the first becomes a tap.
            // Clearing lastPressed makes a third press start a new sequence instead of tapping
            // again. E.g. press at update 0, release, press at update 3: frameCount 3 < 6, so
            // tappedKeys is set.
            if (KeyInput.lastPressed != 0 && KeyInput.frameCount < 6 && KeyInput.lastPressed == KeyInput.pressedKeys) {
                KeyInput.tappedKeys = KeyInput.pressedKeys;
                KeyInput.lastPressed = 0;
            } else {
                KeyInput.frameCount = 0;
                KeyInput.tappedKeys = 0;
                KeyInput.lastPressed = KeyInput.pressedKeys;
            }
        } else if (KeyInput.tappedKeys != 0) {
            KeyInput.tappedKeys = 0;
        }
    }

    public static boolean isHeld(int keyMask) {
        if ((KeyInput.heldKeys & keyMask) != 0x0) {
            return true;
        }
        return false;
    }

    public static boolean isAnyPressed() {
        if (KeyInput.pressedKeys != 0) {
            return true;
        }
        return false;
    }

    public static boolean isTapped(final int keyMask) {
        if ((KeyInput.tappedKeys & keyMask) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Mask 0 asks "is nothing newly pressed". Any other mask is tested against defaultKeys, not
     * against pressedKeys.
     */
    public static boolean isKeyAvailable(final int keyMask) {
        if (keyMask == 0 && KeyInput.pressedKeys == 0) {
            return true;
        }
        if ((KeyInput.defaultKeys & keyMask) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Each listed code maps to a distinct single bit. Unknown codes give 0, which isHeld and
     * isTapped never report as set.
     */
    public static int toKeyMask(final int keyCode) {
        switch (keyCode) {
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 3: {
                return 4;
            }
            case 4: {
                return 8;
            }
            case 5: {
                return 16384;
            }
            case 6: {
                return 4096;
            }
            case 7: {
                return 8192;
            }
            case 35: {
                return 2048;
            }
            case 42: {
                return 1024;
            }
            case 48: {
                return 16;
            }
            case 49: {
                return 32;
            }
            case 51: {
                return 64;
            }
            case 53: {
                return 128;
            }
            case 55: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case -1: {
                return 32768;
            }
            case 50: {
                return 65536;
            }
            case 52: {
                return 131072;
            }
            case 54: {
                return 262144;
            }
            case 56: {
                return 524288;
            }
            default: {
                return 0;
            }
        }
    }
}
