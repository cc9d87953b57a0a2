/*
 * Game-wide settings and input flags live in public static fields that any class can read or
 * change without an instance, beside a static music player that stopMusic halts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas {

    public static int cellSize = 21;
    public static int stage=2;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static boolean throwHeld;
    public static boolean upHeld;
    public static int selectedIndex = -1;
    public static int lastKey = -1;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static int spriteSize = 16;
    public static boolean soundOn = true;
    public static boolean inputBlocked;
    public static Player musicPlayer;
    public static boolean won;
    public static boolean attackHeld;
    public static int difficulty = 1;
    /**
     * Holds the MIDP sprite transform that flips an image left to right.
     */
    public static int mirrorTransform = Sprite.TRANS_MIRROR;
    public static int maxLevel = 7;
    public static int speed = 1;
    public static int bonusCount = 4;



    protected void paint(Graphics graphics) {

    }

    public void stopMusic() {
        // A null player is skipped, and any exception from stop is ignored, so callers need no
        // handler.
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (Exception e) {

        }
    }

}
