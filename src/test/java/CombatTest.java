/*
 * Plays level 1's combat from one paid start that every test shares, with methods run in name
 * order so that the j9 play-through runs before the rule checks. The j9 tests send keys and watch
 * actor state, facing, health and coins. The rest freeze the game and call MainCanvas.hitTest and
 * attackAt directly, setting globals such as pickupKind, coinCount and attackReady by hand, and
 * they restore the player's health and state for the tests after them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J9 combat in level 1, and the hit, damage and pickup rules it rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest extends GameDriver {
    /**
     * The one game for the class: '@' is run for ids 2 to 6, so actor 1 is the actor j9a finds and
     * fights.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        startPaid();
        script("@2", "@3", "@4", "@5", "@6");
    }

    @Test
    public void j9aEnemyComesAndHitsThenFallsToTheAttacks() throws Exception {
        MainCanvas ui = GameMidlet.ui;
        final Actor player = MainCanvas.player;
        final Actor enemy = ui.findActorById(1);
        // Holds 54 until the enemy is less than 25 screen pixels to the right of the player, then
        // lets go and waits for its blow.
        GameMidlet.ui.keyPressed(54);
        waitUntil("the enemy near", () -> enemy.screenX - player.screenX < 25);
        GameMidlet.ui.keyReleased(54);
        waitUntil("a hit on the player", () -> player.health < 100);
        // At the hit the enemy is expected to face 2, flashTicks to be running and attackReady to
        // be cleared.
        assertEquals(2, enemy.facing);
        assertTrue(MainCanvas.flashTicks > 0);
        assertFalse(MainCanvas.attackReady);

        boolean knockedBack = false;
        boolean knockedDown = false;
        // Up to 300 steps of 50 ms, pressing 53 whenever the player is in state 0, until actor 1
        // leaves the list. Along the way the enemy must be seen in state 10 and in state 11 or 12.
        for (int i = 0; i < 300 && MainCanvas.indexOfActor(1) >= 0; i++) {
            if (player.state == 0) {
                press(53);
            }
            knockedBack |= enemy.state == 10;
            knockedDown |= enemy.state == 11 || enemy.state == 12;
            sleep(50);
        }
        assertTrue(knockedBack);
        assertTrue(knockedDown);
        assertEquals(-1, MainCanvas.indexOfActor(1));
        assertEquals(0, MainCanvas.activeCount);
    }

    @Test
    public void j9bChainAirAttackAndThrow() throws Exception {
        final Actor player = MainCanvas.player;
        waitUntil("standing", () -> player.state == 0);
        sleep(900);
        press(53);
        assertEquals(4, player.state);
        assertEquals(0, player.attackType);
        waitUntil("attack 0 ends", () -> player.state == 0);
        // Right after attack 0 ends, a press leaves the player in state 0. Only the following
        // press starts attackType 1, which moves posX 3 pixels forward.
        press(53);
        assertEquals(0, player.state);
        int x = player.posX;
        press(53);
        assertEquals(1, player.attackType);
        assertEquals(x + 3, player.posX);
        waitUntil("attack 1 ends", () -> player.state == 0);
        // Two quick presses give attackType 2.
        press(53, 53);
        assertEquals(2, player.attackType);
        waitUntil("attack 2 ends", () -> player.state == 0);

        // Key 50 and then 53 after 100 ms should give state 2 with bouncing set, and both clear on
        // landing.
        press(50);
        sleep(100);
        press(53);
        assertEquals(2, player.state);
        assertTrue(player.bouncing);
        waitUntil("landed", () -> player.state == 0 && !player.bouncing);

        // With coinCount 0, key 56 throws nothing; with one coin the throw happens and the count
        // falls to 0.
        MainCanvas.coinCount = 0;
        sleep(600);
        press(56);
        assertFalse(player.projectileActive);
        MainCanvas.coinCount = 1;
        press(56);
        waitUntil("the throw", () -> player.projectileActive);
        assertEquals(0, MainCanvas.coinCount);
    }

    @Test
    public void j9cAnEnemyBehindHitsTheBack() throws Exception {
        final Actor player = MainCanvas.player;
        waitUntil("standing", () -> player.state == 0);
        hold(54, 100);
        // A '<' command at the player's tile column (posX / 16) minus 5. The last actor in the
        // list is taken as the enemy it adds, and after its hit both it and the player face 4.
        script("<1,right," + (player.posX / 16 - 5) + ",13");
        final Actor enemy = MainCanvas.actors[MainCanvas.actorCount - 1];
        final int health = player.health;
        waitUntil("a hit in the back", () -> player.health < health);
        assertEquals(4, enemy.facing);
        assertEquals(4, player.facing);
        script("@" + enemy.id);
    }

    @Test
    public void pickupsAndTheirCaps() throws Exception {
        Actor player = MainCanvas.player;
        // freeze() keeps the game thread and paint still while hitTest is called on a 22 x 26 box
        // at the player's screen position plus 5; 100 pixels to the right it misses.
        freeze();
        int x = player.screenX + 5;
        int y = player.screenY + 5;
        assertFalse(MainCanvas.hitTest(x + 100, y, 22, 26, 0));
        // Kind 0 takes coins from 3 to 8, but at 99 they stay 99. Kind 1 takes health from 90 to
        // 100. For kinds 2 and 3, two calls raise killCount from 4 only to 5 and weaponLevel from
        // 2 only to 3.
        MainCanvas.pickupKind = 0;
        MainCanvas.coinCount = 3;
        assertTrue(MainCanvas.hitTest(x, y, 22, 26, 0));
        assertEquals(8, MainCanvas.coinCount);
        MainCanvas.coinCount = 99;
        MainCanvas.hitTest(x, y, 22, 26, 0);
        assertEquals(99, MainCanvas.coinCount);
        MainCanvas.pickupKind = 1;
        player.health = 90;
        MainCanvas.hitTest(x, y, 22, 26, 0);
        assertEquals(100, player.health);
        MainCanvas.pickupKind = 2;
        Actor.killCount = 4;
        MainCanvas.hitTest(x, y, 22, 26, 0);
        MainCanvas.hitTest(x, y, 22, 26, 0);
        assertEquals(5, Actor.killCount);
        MainCanvas.pickupKind = 3;
        MainCanvas.weaponLevel = 2;
        MainCanvas.hitTest(x, y, 22, 26, 0);
        MainCanvas.hitTest(x, y, 22, 26, 0);
        assertEquals(3, MainCanvas.weaponLevel);
        thaw();
    }

    @Test
    public void playerHitsTakeHealthOnlyOutsideTheBlink() throws Exception {
        Actor player = MainCanvas.player;
        freeze();
        int x = player.screenX + 5;
        int y = player.screenY + 5;
        // With attackReady set, a 10-point hit takes health from 50 to 40, sets state 10 and
        // flashTicks 20, and clears attackReady. An immediate repeat therefore changes nothing,
        // and 60 pixels away the box misses.
        MainCanvas.attackReady = true;
        player.health = 50;
        assertFalse(MainCanvas.hitTest(x + 60, y, 10, 10, 10));
        assertTrue(MainCanvas.hitTest(x, y, 10, 10, 10));
        assertEquals(40, player.health);
        assertEquals(10, player.state);
        assertEquals(20, MainCanvas.flashTicks);
        assertFalse(MainCanvas.hitTest(x, y, 10, 10, 10));
        assertEquals(40, player.health);
        // On health 5 the same hit gives state 9 instead of 10. Health and state are reset
        // afterwards because later tests read them.
        MainCanvas.attackReady = true;
        player.health = 5;
        MainCanvas.hitTest(x, y, 10, 10, 10);
        assertEquals(9, player.state);
        player.health = 100;
        player.setState((byte) 0);
        thaw();
    }

    @Test
    public void playerAttacksDamageByKind() throws Exception {
        Actor player = MainCanvas.player;
        // Places an enemy 4 tile columns to the right of the player and lets it appear for 600 ms
        // before freezing.
        script("<1,left," + (player.posX / 16 + 4) + ",13");
        sleep(600);
        Actor enemy = MainCanvas.actors[MainCanvas.actorCount - 1];
        freeze();
        int x = enemy.screenX + 5;
        int y = enemy.screenY + 5;
        player.state = 4;
        player.attackType = 0;
        player.energy = 50;
        enemy.health = 60;
        // One frame width to the right the box misses. State 4 with attackType 0 takes 20 health,
        // adds 8 energy and gives state 10. attackType 2 takes the remaining 40 and gives state 9.
        // State 6 takes 110, from 150 to 40.
        MainCanvas.attackAt(x + enemy.frameWidth, y, 17, 10);
        assertEquals(60, enemy.health);
        MainCanvas.attackAt(x, y, 17, 10);
        assertEquals(40, enemy.health);
        assertEquals(58, player.energy);
        assertEquals(10, enemy.state);
        player.attackType = 2;
        MainCanvas.attackAt(x, y, 17, 10);
        assertEquals(0, enemy.health);
        assertEquals(9, enemy.state);
        enemy.health = 150;
        player.state = 6;
        MainCanvas.attackAt(x, y, 17, 10);
        assertEquals(40, enemy.health);
        player.setState((byte) 0);
        thaw();
    }
}
