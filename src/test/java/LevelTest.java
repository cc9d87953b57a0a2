/*
 * Checks level 1 from one paid start, with tests in name order: j7 reads what the purchase stored
 * and what the level script built, and j8 walks, dashes, jumps and falls into the pit. The other
 * tests try canPlaceActor with a probe actor, and the scenery that later level commands place.
 * Positions are in pixels over 16-pixel tiles: posX / 16 is a column, and 60 columns make the map
 * 960 pixels wide.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J7 new game behind the purchase check and J8 moving through level 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends GameDriver {
    @BeforeClass
    public static void startGame() throws Exception {
        startPaid();
    }

    @Test
    public void j7PaidUnlockIsStoredAndLevelOneIsPlayed() throws Exception {
        // Record 1 of store hyn73 is read as a boolean then an int, expected true and 2. The level
        // should be 60 x 20 tiles with seven actors and the variables isdraw (5) and visited, with
        // level music playing instead of menu music.
        RecordStore store = RecordStore.openRecordStore("hyn73", false);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertTrue(data.readBoolean());
        assertEquals(2, data.readInt());
        assertEquals(11, MainCanvas.gameState);
        assertEquals(60, MainCanvas.mapColumns);
        assertEquals(20, MainCanvas.mapRows);
        assertEquals(7, MainCanvas.actorCount);
        assertEquals(100, MainCanvas.player.health);
        assertEquals(5, GameMidlet.ui.variableValue("isdraw"));
        assertTrue(GameMidlet.ui.findVariable("visited") >= 0);
        assertEquals(Player.STARTED, GameMidlet.ui.bgMusic.player.getState());
        assertTrue(GameMidlet.ui.menuMusic.player.getState() != Player.STARTED);
    }

    @Test
    public void j8WalkDashJumpScrollAndFallIntoThePit() throws Exception {
        // After '@' for ids 1 and 2, holding 54 for 800 ms moves at least 20 pixels, and holding
        // 52 moves back.
        script("@1", "@2");
        Actor player = MainCanvas.player;
        int x = player.posX;
        int y = player.posY;
        hold(54, 800);
        assertTrue(player.posX >= x + 20);
        sleep(200);
        assertEquals(0, player.state);
        x = player.posX;
        hold(52, 400);
        assertTrue(player.posX < x);

        // A tap of 54 followed at once by a hold is expected to give state 7 within 100 ms.
        // Holding on scrolls mapOffsetX below 0.
        press(54);
        GameMidlet.ui.keyPressed(54);
        sleep(100);
        assertEquals(7, player.state);
        sleep(800);
        GameMidlet.ui.keyReleased(54);
        assertTrue(MainCanvas.mapOffsetX < 0);
        sleep(300);
        assertEquals(0, player.state);

        // A single jump is expected to rise 60 pixels and a double jump 100, each measured from
        // the ground posY.
        assertEquals(y, highestWhileJumping(false) + 60);
        assertEquals(y, highestWhileJumping(true) + 100);

        // Placing the player with "030,13" and walking right ends in the pit. The respawn shows as
        // killCount one lower, with the player at or just past column 2, the map unscrolled and
        // health at 100.
        int lives = Actor.killCount;
        script("030,13");
        GameMidlet.ui.keyPressed(54);
        waitUntil("respawn", () -> Actor.killCount == lives - 1);
        GameMidlet.ui.keyReleased(54);
        assertTrue(player.posX <= 2 * 16 + 8);
        assertEquals(0, MainCanvas.mapOffsetX);
        assertEquals(100, player.health);
    }

    /**
     * Jumps, with a second press at the top for the double jump, and returns the highest posY
     * once the player has landed again.
     */
    private static int highestWhileJumping(boolean twice) throws Exception {
        Actor player = MainCanvas.player;
        int ground = player.posY;
        int top = ground;
        press(50);
        assertEquals(1, player.state);
        // Samples every 25 ms, up to 160 times, until the player is in state 0 at ground height.
        // The second press comes in state 2 at a sample where posY still equals the highest point
        // seen, and must give state 14.
        for (int i = 0; i < 160 && (player.state != 0 || player.posY < ground); i++) {
            if (twice && player.state == 2 && top < ground && player.posY == top) {
                press(50);
                assertEquals(14, player.state);
                twice = false;
            }
            top = Math.min(top, player.posY);
            sleep(25);
        }
        assertEquals(ground, player.posY);
        return top;
    }

    @Test
    public void blockingCellsAndMapEdgesStopAStep() throws Exception {
        // A fresh Actor(1, 99) is moved to set pixel positions. With orientation 1 it can be
        // placed at posY 200 but not at 224, the height a respawned player stands at.
        Actor probe = new Actor(1, 99);
        MainCanvas ui = GameMidlet.ui;
        probe.posX = 100;
        probe.posY = 200;
        probe.orientation = 1;
        assertTrue(ui.canPlaceActor(probe));
        probe.posY = 224;
        assertFalse(ui.canPlaceActor(probe));
        // over the pit the floor is missing, down to the map's bottom edge
        probe.posX = 490;
        assertTrue(ui.canPlaceActor(probe));
        probe.posY = 320 - probe.frameHeight - 2;
        assertFalse(ui.canPlaceActor(probe));
        // the platform's side, and the map's left and right edges
        probe.posX = 222;
        probe.posY = 198;
        probe.orientation = 4;
        // At x 222, y 198, orientation 4 is refused and 2 allowed. x 0 with orientation 2 and the
        // map width minus frame width minus 1 with orientation 4 are both refused.
        assertFalse(ui.canPlaceActor(probe));
        probe.orientation = 2;
        assertTrue(ui.canPlaceActor(probe));
        probe.posX = 0;
        assertFalse(ui.canPlaceActor(probe));
        probe.posX = 60 * 16 - probe.frameWidth - 1;
        probe.orientation = 4;
        assertFalse(ui.canPlaceActor(probe));
    }

    @Test
    public void rightScreenEdgeStopsThePlayersStepAlone() throws Exception {
        // The probe passes where the player, pushed one pixel past the screen's right edge and
        // facing 4, is refused, so the screen edge limits only the player. screenX is restored
        // before thaw.
        Actor probe = new Actor(1, 99);
        MainCanvas ui = GameMidlet.ui;
        freeze();
        Actor player = MainCanvas.player;
        int screenX = player.screenX;
        player.screenX = MainCanvas.screenW - player.frameWidth + 1;
        player.facing = 4;
        probe.posX = 222;
        probe.posY = 198;
        probe.orientation = 2;
        assertTrue(ui.canPlaceActor(probe));
        assertFalse(ui.canPlaceActor(player));
        player.screenX = screenX;
        thaw();
    }

    @Test
    public void nextLevelPlacesItsSceneryAfresh() throws Exception {
        // Loads map 1 with its tiles, a background and one scenery item at 60,150. sceneryCount is
        // then expected to be exactly 1, so no earlier count carries over.
        script("3/1.map,/tiles.png", "X/forest.png,true", "W/tree.png,60,150");
        assertEquals(1, GameMidlet.ui.sceneryCount);
        assertTrue(MainCanvas.sceneryImages[0] != null);
    }
}
