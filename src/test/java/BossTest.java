/*
 * Plays the boss fight from a paid start, with a script of '@' commands for ids 1 to 5 and
 * "050,13" run first. It watches actor 6 for states 15 and 16 with a projectile out, then attacks
 * until gameState leaves 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J15: the boss fights with its shots, and its defeat shows the ending.
 */
public class BossTest extends GameDriver {
    @Test
    public void j15BossShootsAndItsDefeatEndsTheGame() throws Exception {
        startPaid();
        script("@1", "@2", "@3", "@4", "@5", "050,13");
        final MainCanvas ui = GameMidlet.ui;
        final Actor player = MainCanvas.player;
        final Actor boss = ui.findActorById(6);
        assertTrue(boss.isBoss);
        boolean shot = false;
        boolean cast = false;
        // Each step samples the boss once, every 25 ms for up to 600 steps, and the loop stops
        // early once both shot states have been seen. "V" is run whenever the player's health
        // drops below 50.
        for (int i = 0; i < 600 && !(shot && cast); i++) {
            shot |= boss.state == 15 && boss.projectileActive;
            cast |= boss.state == 16 && boss.projectileActive;
            if (player.health < 50) {
                ui.runCommand("V");
            }
            sleep(25);
        }
        assertTrue(shot);
        assertTrue(cast);

        // Presses 53 only in state 0 until gameState leaves 11. Then gameState 103 is expected
        // with the boss at zero health or less, and one more press leads to 101.
        for (int i = 0; i < 600 && MainCanvas.gameState == 11; i++) {
            if (player.state == 0) {
                press(53);
            }
            if (player.health < 50) {
                ui.runCommand("V");
            }
            sleep(50);
        }
        assertEquals(103, MainCanvas.gameState);
        assertTrue(boss.health <= 0);
        press(53);
        waitFor(101);
    }
}
