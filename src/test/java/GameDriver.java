import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the game the way the phone does, headless in this JVM, and plays it through
 * GameMidlet.ui. Each test class runs in its own JVM, so each starts one fresh game.
 */
public class GameDriver {
    public static void start() throws Exception {
        if (GameMidlet.ui == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "GameMidlet"});
        }
        waitFor(101);
    }

    /**
     * Waits up to ten seconds for gameState to reach state.
     */
    public static void waitFor(int state) throws Exception {
        for (int i = 0; i < 200 && MainCanvas.gameState != state; i++) {
            Thread.sleep(50);
        }
        if (MainCanvas.gameState != state) {
            throw new AssertionError("gameState " + MainCanvas.gameState + ", not " + state);
        }
    }

    public static void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            GameMidlet.ui.keyPressed(keys[i]);
            GameMidlet.ui.keyReleased(keys[i]);
            Thread.sleep(20);
        }
    }

    public static void sleep(long ms) throws Exception {
        Thread.sleep(ms);
    }

    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
