import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start. The canvas is made once and stays the game for the MIDlet's whole life.
 */
public class GameMidlet extends MIDlet {
    public static GameMidlet midlet;
    public static MainCanvas ui;

    protected void startApp() {
        if (ui == null) {
            midlet = this;
            ui = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(ui);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
