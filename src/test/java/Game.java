import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in this JVM on MicroEmulator's headless device, presses its keys and
 * reads its state. Each test class runs in a JVM of its own.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    static void start() {
        Headless.main(new String[]{"--propertiesjad", "game.jad", "--appclassloader", "system", "GameMIDlet"});
        waitFor(() -> GameCore.gameState == 2 && MenuScene.currentState == 0);
        sleep(200);
    }

    /** Presses a raw key code until the game loop takes it (menus clear keys they act on). */
    static void press(int... keys) {
        for (int key : keys) {
            int mask = KeyInput.toKeyMask(GameCore.toGameKey(key));
            GameCore.instance.keyPressed(key);
            long end = System.currentTimeMillis() + 2000;
            while ((KeyInput.defaultKeys & mask) != 0 && System.currentTimeMillis() < end) {
                sleep(10);
            }
            GameCore.instance.keyReleased(key);
            endOfTick();
        }
    }

    /** Waits out the game loop's tick (and paint) in progress. */
    static void endOfTick() {
        sleep(20);
        synchronized (GameCore.instance) {
            sleep(1);
        }
    }

    /** Waits for n ticks of the game loop (each changes KeyInput's frame count). */
    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            int frame = (Integer) get(KeyInput.class, "frameCount");
            waitFor(() -> (Integer) get(KeyInput.class, "frameCount") != frame);
        }
        endOfTick();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A private static field of a game class. */
    static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static boolean flag(String name) {
        return (Boolean) get(MenuScene.class, name);
    }
}
