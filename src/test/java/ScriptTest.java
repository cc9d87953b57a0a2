/*
 * Starts one paid game shared by every test, run in name order, and checks the script engine
 * driven through runCommand. The tests cover the level script's setup (background, water, scenery,
 * respawn point, actors and variables) and timed text that holds state 14. They also check that
 * the trigger cell runs the ambush and later refills health. Finally they check the argument
 * parser, the conditions and the arithmetic command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J11: level 1's script and its trigger cell's script, run by MainCanvas's own commands.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest extends GameDriver {
    @BeforeClass
    public static void startGame() throws Exception {
        startPaid();
    }

    @Test
    public void j11LevelScriptSetsUpTheLevel() {
        MainCanvas ui = GameMidlet.ui;
        assertTrue(MainCanvas.stageBackground != null);
        assertTrue(MainCanvas.waterFlag);
        assertEquals(2, MainCanvas.waterImages.length);
        assertEquals(2, ui.sceneryCount);
        assertEquals(300, MainCanvas.sceneryX[1]);
        assertEquals(2, MainCanvas.respawnX);
        assertEquals(13, MainCanvas.respawnY);
        // These are the expected actor types, in the order they sit in MainCanvas.actors.
        int[] types = {0, 1, 1, 1, 7, 7, 9};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], MainCanvas.actors[i].type);
        }
        assertFalse(ui.findActorById(3).flashOn);
        assertEquals(0, ui.bgMode);
        assertEquals(5, ui.variableValue("isdraw"));
        assertEquals(0, ui.variableValue("visited"));
        // The opening text line is compared by its exact escaped characters.
        assertEquals("\u51fa\u53d1\uff01", MainCanvas.player.textLines[0]);
        assertTrue(ui.mapLoaded);
    }

    @Test
    public void j11TimedTextClosesAfterItsTimeOrOnAKey() throws Exception {
        MainCanvas ui = GameMidlet.ui;
        // Command 4 shows timed text in state 14. Set to 60000 ms it waits for '5' to close it,
        // while 300 ms closes on its own back to play.
        ui.runCommand("4wait,60000,false");
        assertEquals(14, MainCanvas.gameState);
        press(53);
        waitFor(11);
        ui.runCommand("4short,300,false");
        assertEquals(14, MainCanvas.gameState);
        waitForPlay();
    }

    @Test
    public void j11TriggerCellSpringsTheAmbushThenRefills() throws Exception {
        MainCanvas ui = GameMidlet.ui;
        Actor player = MainCanvas.player;
        // The script moves toward the trigger cell. Holding '4' until state 14 then shows visited
        // set to 1 and health at 93, so the ambush ran once.
        script("@1", "@2", "024,13");
        sleep(300);
        GameMidlet.ui.keyPressed(52);
        waitFor(14);
        GameMidlet.ui.keyReleased(52);
        assertEquals(1, ui.variableValue("visited"));
        assertEquals(93, player.health);
        waitForPlay();
        assertTrue(ui.findActorById(3).flashOn);
        script("@3");
        // After script @3, holding '6' for 400 ms and then '4' waits for the refill text. Health
        // is then back at 100.
        hold(54, 400);
        GameMidlet.ui.keyPressed(52);
        waitUntil("the spring", () -> "\u4f53\u529b\u6062\u590d\u4e86\u3002".equals(player.textLines[0]));
        GameMidlet.ui.keyReleased(52);
        assertEquals(100, player.health);
    }

    @Test
    public void scriptArgumentsAndConditions() throws Exception {
        MainCanvas ui = GameMidlet.ui;
        freeze();
        ui.runCommand(">left");
        // The '>' command turns the player: "left" gives orientation 2 and "right" gives 4.
        assertEquals(2, MainCanvas.player.orientation);
        ui.runCommand(">right");
        assertEquals(4, MainCanvas.player.orientation);
        thaw();
        // Arguments are comma-separated after the one-character command, with index 1 the first.
        // Only "true" reads as true, an index past the end gives null, and a non-number gives 0.
        assertEquals("Hello", ui.argString("4Hello,2000,true", 1));
        assertEquals(2000, ui.argInt("4Hello,2000,true", 2));
        assertTrue(ui.argBool("4Hello,2000,true", 3));
        assertFalse(ui.argBool("4Hello,2000,yes", 3));
        assertNull(ui.argString("4Hello,2000,true", 5));
        assertEquals(0, ui.argInt("4Hello,x,true", 2));
        // a name as an argument reads the variable
        assertEquals(5, ui.argInt("0isdraw,1", 1));
        // Conditions compare a variable by =, >, < or !, where ! holds when the values differ, as
        // 5!4 does here. An undefined name reads as 0.
        assertTrue(ui.evalCondition("isdraw=5"));
        assertTrue(ui.evalCondition("isdraw>4"));
        assertFalse(ui.evalCondition("isdraw<5"));
        assertTrue(ui.evalCondition("isdraw!4"));
        assertTrue(ui.evalCondition("nothing=0"));
        // '[' does arithmetic on a variable: 5+3=8, then 8*2=16, 16-6=10 and 10/2=5.
        ui.runCommand("[isdraw,3,+");
        assertEquals(8, ui.variableValue("isdraw"));
        ui.runCommand("[isdraw,2,*");
        ui.runCommand("[isdraw,6,-");
        ui.runCommand("[isdraw,2,/");
        assertEquals(5, ui.variableValue("isdraw"));
        // Command 7 with these arguments leaves isdraw at 5.
        ui.runCommand("7isdraw,9");
        assertEquals(5, ui.variableValue("isdraw"));
        // With no operator, '[' assigns the value, and the uppercase name still reaches isdraw.
        ui.runCommand("[ISDRAW,1");
        assertEquals(1, ui.variableValue("isdraw"));
    }
}
