import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J12 the pause menu, J16 interruption, and J7's new game once the unlock is stored.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameDriver {
    /**
     * This runs once for the class, so the game's state carries from one test to the next.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        startPaid();
    }

    @Test
    public void j12aPauseMenuBackAndSound() throws Exception {
        press(-6);
        assertEquals(18, MainCanvas.gameState);
        press(-7);
        assertEquals(11, MainCanvas.gameState);
        // Opening the pause, moving with '6' three times and selecting with '5' lands back in
        // play, state 11.
        press(-6, 54, 54, 54, 53);
        assertEquals(11, MainCanvas.gameState);
        // Selecting the second pause item turns sound off: setting 0 becomes 0 and bgMusic is
        // null. A later '5' turns it back on, and the sleep gives the player time to reach
        // STARTED.
        press(-6, 54, -6);
        assertEquals(0, MainCanvas.soundSettings[0]);
        assertNull(GameMidlet.ui.bgMusic);
        press(53);
        assertEquals(1, MainCanvas.soundSettings[0]);
        sleep(300);
        assertEquals(Player.STARTED, GameMidlet.ui.bgMusic.player.getState());
        assertEquals(18, MainCanvas.gameState);
        press(-7);
    }

    @Test
    public void j12bPauseHelpShowsTheKeysAndReturnsToThePause() throws Exception {
        press(-6, 54, 54, 53);
        sleep(200);
        Display display = Display.getDisplay(GameMidlet.midlet);
        PageForm form = (PageForm) display.getCurrent();
        assertEquals(2, form.page);
        // The form's back command is fetched with field() and fired directly through commandAction
        // rather than by a key.
        form.commandAction((javax.microedition.lcdui.Command) field(form, "backCommand"), form);
        sleep(200);
        assertTrue(display.getCurrent() == GameMidlet.ui);
        assertEquals(18, MainCanvas.gameState);
        press(-7);
    }

    @Test
    public void j16HidingStopsTheMusicAndShowingPausesPlay() throws Exception {
        Display display = Display.getDisplay(GameMidlet.midlet);
        // Showing another Displayable hides the canvas. Hidden, the music is not playing and the
        // state stays 11. Shown again, the music plays and the state is the pause, 18.
        display.setCurrent(new Form("call"));
        sleep(300);
        assertTrue(GameMidlet.ui.bgMusic.player.getState() != Player.STARTED);
        assertEquals(11, MainCanvas.gameState);
        display.setCurrent(GameMidlet.ui);
        sleep(300);
        assertEquals(Player.STARTED, GameMidlet.ui.bgMusic.player.getState());
        assertEquals(18, MainCanvas.gameState);
        press(-7);
    }

    @Test
    public void j7zExitToTitleThenNewGameWithTheStoredUnlock() throws Exception {
        // special 0 spends energy, which the bar shows until the next game
        press(49, 53);
        waitFor(11);
        // The pause key, then '4' and '5', leads to state 101, where the menu music is playing.
        press(-6, 52, 53);
        waitFor(101);
        assertEquals(Player.STARTED, GameMidlet.ui.menuMusic.player.getState());
        press(53);
        waitFor(19);
        press(53);
        waitForPlay();
        // A fresh level has seven actors and visited back at 0. The energy bar is at 100 again
        // despite the special spent above.
        assertEquals(7, MainCanvas.actorCount);
        assertEquals(0, GameMidlet.ui.variableValue("visited"));
        assertEquals(100, MainCanvas.energyBarValue);
    }
}
