import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J10: the special menu over play, its energy costs, and the three specials.
 */
public class SpecialTest extends GameDriver {
    @Test
    public void j10SpecialAttacks() throws Exception {
        startPaid();
        script("@2", "@3", "@4", "@5", "@6");
        final MainCanvas ui = GameMidlet.ui;
        final Actor player = MainCanvas.player;
        final Actor enemy = ui.findActorById(1);
        // as if weapon drops had raised the level
        MainCanvas.weaponLevel = 3;

        // no enemy near: special 1 goes back to play and costs nothing
        press(49);
        assertEquals(108, MainCanvas.gameState);
        assertEquals(3, ui.superMenu.cols);
        press(54, 53);
        assertEquals(11, MainCanvas.gameState);
        assertEquals(100, player.energy);

        // special 0 pays 35, shows the hearts and freezes the enemies on screen for 3 s
        press(49, 53);
        assertEquals(20, MainCanvas.gameState);
        assertEquals(65, player.energy);
        waitFor(11);
        assertEquals(0, enemy.stepSize);
        long frozen = System.currentTimeMillis();
        waitUntil("the thaw", () -> enemy.stepSize == 2);
        assertTrue(System.currentTimeMillis() - frozen > 2000);

        // special 2 costs 100: the menu stays open, and 3 closes it
        press(49, 54, 54, 53);
        assertEquals(108, MainCanvas.gameState);
        press(51);
        assertEquals(11, MainCanvas.gameState);

        // special 1 strikes an enemy near the player
        GameMidlet.ui.keyPressed(54);
        waitUntil("the enemy near", () -> enemy.screenX - player.screenX < 60);
        GameMidlet.ui.keyReleased(54);
        waitUntil("standing", () -> player.state == 0);
        enemy.health = 60;
        press(49, 54, 53);
        assertEquals(21, MainCanvas.gameState);
        assertEquals(20, player.energy);
        waitFor(11);
        assertTrue(enemy.health < 60);

        // special 2 raises the image over the screen, hitting what it passes
        script("<1,left," + (player.posX / 16 + 3) + ",13", "V");
        final Actor second = MainCanvas.actors[MainCanvas.actorCount - 1];
        waitUntil("standing", () -> player.state == 0 && second.posY == 224);
        press(49, 54, 54, 53);
        assertEquals(22, MainCanvas.gameState);
        assertEquals(0, player.energy);
        waitFor(11);
        assertTrue(second.health < 60);
    }
}
