import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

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
     * Pays the offer with a billing answer that exists only in the tests, so run() completes the
     * purchase itself and starts level 1; returns once its script has ended.
     */
    public static void startPaid() throws Exception {
        start();
        GameMidlet.ui.connection = new SmsPayment() {
            public byte send(byte code) {
                return 0;
            }
        };
        press(53);
        waitFor(19);
        press(53);
        waitFor(88);
        press(-6);
        waitForPlay();
    }

    public static void waitForPlay() throws Exception {
        waitUntil("play", () -> MainCanvas.gameState == 11 && MainCanvas.loadState == 5);
    }

    /**
     * Waits up to ten seconds for gameState to reach state.
     */
    public static void waitFor(final int state) throws Exception {
        waitUntil("gameState " + state, () -> MainCanvas.gameState == state);
    }

    public static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("waited for " + what + "; gameState " + MainCanvas.gameState);
        }
    }

    /**
     * Holds a key for the given time, as a player does.
     */
    public static void hold(int key, long ms) throws Exception {
        GameMidlet.ui.keyPressed(key);
        Thread.sleep(ms);
        GameMidlet.ui.keyReleased(key);
    }

    /**
     * Runs script commands while play is paused, so the game thread does not step actors meanwhile.
     */
    public static void script(String... commands) throws Exception {
        press(-6);
        for (int i = 0; i < commands.length; i++) {
            GameMidlet.ui.runCommand(commands[i]);
        }
        press(-7);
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

    /**
     * Pauses play and covers the canvas as a call would: then neither the game thread nor paint
     * moves anything until thaw().
     */
    public static void freeze() throws Exception {
        press(-6);
        Display.getDisplay(GameMidlet.midlet).setCurrent(new Form("call"));
        sleep(300);
    }

    public static void thaw() throws Exception {
        Display.getDisplay(GameMidlet.midlet).setCurrent(GameMidlet.ui);
        sleep(300);
        press(-7);
    }

    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
