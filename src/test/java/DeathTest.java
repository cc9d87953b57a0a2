import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J14: death and respawn, game over, and the pit with no life left opening the revive offer,
 * which the billing stand-in leaves unpaid.
 */
public class DeathTest extends GameDriver {
    @Test
    public void j14DeathRespawnGameOverAndTheReviveOffer() throws Exception {
        startPaid();
        script("@1", "@2", "@3", "@4", "@5", "@6", "010,13");
        final Actor player = MainCanvas.player;
        assertEquals(2, Actor.killCount);
        killPlayer();
        assertEquals(1, Actor.killCount);
        waitUntil("the respawn", () -> !MainCanvas.restartFlag && player.state == 0 && player.posY == 224);
        assertEquals(2 * 16, player.posX);
        assertEquals(100, player.health);
        assertEquals(11, MainCanvas.gameState);

        killPlayer();
        waitFor(102);
        press(53);
        waitFor(101);

        // a new game has its lives back; the pit takes the last one and offers a revive
        press(53);
        waitFor(19);
        press(53);
        waitForPlay();
        assertEquals(2, Actor.killCount);
        Actor.killCount = 1;
        script("030,13");
        GameMidlet.ui.keyPressed(54);
        waitFor(89);
        GameMidlet.ui.keyReleased(54);
        assertEquals(0, Actor.killCount);
        GameMidlet.ui.connection = new SmsPayment();
        press(-6);
        waitUntil("the failed send", () -> GameMidlet.ui.textMode == 2);
        sleep(300);
        assertEquals(89, MainCanvas.gameState);
        assertEquals(0, Actor.killCount);
        press(-7);
        assertEquals(102, MainCanvas.gameState);
        press(53);
        waitFor(101);
    }

    /**
     * A blow the player can't survive: knocked back and down, a blink, then a life is gone.
     */
    private static void killPlayer() throws Exception {
        final Actor player = MainCanvas.player;
        final int lives = Actor.killCount;
        freeze();
        MainCanvas.attackReady = true;
        MainCanvas.hitTest(player.screenX + 5, player.screenY + 5, 10, 10, 200);
        assertEquals(9, player.state);
        thaw();
        waitUntil("knocked down", () -> player.state == 11 || player.state == 12);
        waitUntil("a life lost", () -> Actor.killCount == lives - 1);
        assertTrue(player.health > 0);
    }
}
