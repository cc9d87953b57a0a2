/*
 * Starts a game without the stored unlock, presses '5' (key code 53) twice to reach state 88,
 * scrolls the offer text and sends it. It then checks that nothing was unlocked: soundOn2 stays
 * false, no save was made and no player exists, even after loadRecord().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * J3: without the stored unlock, new game leads to the offer, whose sending always fails here.
 */
public class OfferTest extends GameDriver {
    @Test
    public void j3OfferSendsUnpaidAndUnlocksNothing() throws Exception {
        start();
        press(53);
        waitFor(19);
        press(53);
        waitFor(88);
        // The three presses must leave the text scrolled by exactly one small-font line, the
        // height read here.
        int line = MainCanvas.smallFont.getHeight();
        press(-2, -2, -1);
        assertEquals(line, field(GameMidlet.ui, "textScroll"));
        press(-6);
        assertEquals(1, GameMidlet.ui.textMode);
        // Polls up to 100 times at 50 ms, about 5 s in all, for textMode to move from 1 to 2.
        for (int i = 0; i < 100 && GameMidlet.ui.textMode != 2; i++) {
            sleep(50);
        }
        assertEquals(2, GameMidlet.ui.textMode);
        sleep(300);
        assertEquals(88, MainCanvas.gameState);
        assertFalse(GameMidlet.ui.soundOn2);
        assertEquals(0, GameMidlet.ui.saveCount);
        assertNull(MainCanvas.player);
        GameMidlet.ui.loadRecord();
        assertFalse(GameMidlet.ui.soundOn2);
        press(-7);
        waitFor(-1);
    }
}
