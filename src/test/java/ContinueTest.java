import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * J13: continue with no save starts level 1; save in the pause menu, back to the title, and
 * continue restores the saved game through the script's 'M' and '6'.
 */
public class ContinueTest extends GameDriver {
    @Test
    public void j13SaveAndContinue() throws Exception {
        startPaid();
        MainCanvas ui = GameMidlet.ui;
        press(-6, 52, 53);
        waitFor(101);
        press(53);
        waitFor(19);
        press(54, 53);
        waitForPlay();
        assertEquals(7, MainCanvas.actorCount);

        // the trap sets visited, which the level's script reads when it runs again
        script("@1", "@2", "024,13");
        GameMidlet.ui.keyPressed(52);
        waitFor(14);
        GameMidlet.ui.keyReleased(52);
        waitForPlay();
        assertEquals(1, ui.variableValue("visited"));
        MainCanvas.coinCount = 15;
        MainCanvas.weaponLevel = 2;
        Actor.killCount = 3;
        int health = MainCanvas.player.health;
        assertTrue(health < 100);

        press(-6, 53);
        assertEquals(107, MainCanvas.gameState);
        RecordStore store = RecordStore.openRecordStore("rms", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        waitFor(11);

        press(-6, 52, 53);
        waitFor(101);
        MainCanvas.coinCount = 0;
        Actor.killCount = 2;
        press(53);
        waitFor(19);
        press(54, 53);
        waitUntil("the saved archive", () -> "/1.pak".equals(ui.currentPak) && MainCanvas.gameState == 14);
        assertEquals(1, ui.variableValue("visited"));
        waitForPlay();
        assertEquals("/1.s", ui.scriptName);
        // 1.s took the branch for a visited level, which removes the ambusher
        assertEquals(6, MainCanvas.actorCount);
        assertEquals(-1, MainCanvas.indexOfActor(3));
        assertEquals(health, MainCanvas.player.health);
        assertEquals(15, MainCanvas.coinCount);
        assertEquals(2, MainCanvas.weaponLevel);
        assertEquals(3, Actor.killCount);
    }
}
