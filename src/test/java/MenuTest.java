/*
 * Walks the menus of one game start in the order a player reaches them. Name order runs the
 * archive test first and the grid test last, and j1 to j6 in between, each going on from the menu
 * item and gameState the previous one left. Keys go through the canvas; help pages are paged by
 * calling PageForm.commandAction with its private commands read by reflection; the sound setting
 * is read from record store ST. j6 quits and starts a new MIDlet to read that setting back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J1 start, J2 main menu, J4 help, J5 sound and J6 quit, in the order a player reaches them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameDriver {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void j1StartShowsTitleWithMusicThenMenu() throws Exception {
        // A 240 x 320 screen, four title frames, the core pack and menu music are expected. Key -5
        // moves from gameState 101 to 19.
        assertEquals(240, GameMidlet.ui.getWidth());
        assertEquals(320, GameMidlet.ui.getHeight());
        assertEquals(4, MainCanvas.titleFrames.length);
        assertNotNull(MainCanvas.corePackFile);
        assertEquals(Player.STARTED, GameMidlet.ui.menuMusic.player.getState());
        press(-5);
        waitFor(19);
    }

    @Test
    public void j2HighlightMovesAcrossTheFiveItems() throws Exception {
        // From item 0, -4 and 54 each step right, to 2. -3 and then 52 twice step left three
        // times, wrapping to 4, and 54 wraps from 4 to 0.
        ItemGrid menu = GameMidlet.ui.mainMenu;
        press(-4, 54);
        assertEquals(2, menu.selectedIndex());
        press(-3, 52, 52);
        assertEquals(4, menu.selectedIndex());
        press(54);
        assertEquals(0, menu.selectedIndex());
    }

    @Test
    public void j4HelpPagesThroughTheTextsAndBack() throws Exception {
        // Two steps right and a confirm open help from item 2. Four nexts over three pages check
        // the wrap back to page 0, and the titles follow the pages.
        press(54, 54, 53);
        sleep(200);
        Display display = Display.getDisplay(GameMidlet.midlet);
        for (int page = 0; page < 4; page++) {
            PageForm form = (PageForm) display.getCurrent();
            assertEquals(page % 3, form.page);
            assertEquals(MainCanvas.helpTitles[page % 3], form.getTitle());
            form.commandAction((javax.microedition.lcdui.Command) field(form, "nextCommand"), form);
            sleep(200);
        }
        PageForm form = (PageForm) display.getCurrent();
        form.commandAction((javax.microedition.lcdui.Command) field(form, "backCommand"), form);
        sleep(200);
        assertTrue(display.getCurrent() == GameMidlet.ui);
        assertEquals(19, MainCanvas.gameState);
    }

    @Test
    public void j5SoundIsSwitchedAndStored() throws Exception {
        // From item 2, 54 and -6 act on item 3: the setting starts at 0 and is stored. Each 53
        // flips the stored value, and turning it on starts the menu music.
        press(54, -6);
        assertEquals(0, MainCanvas.soundSettings[0]);
        assertEquals(0, storedSound());
        press(53);
        assertEquals(1, storedSound());
        sleep(300);
        assertEquals(Player.STARTED, GameMidlet.ui.menuMusic.player.getState());
        press(53);
        assertEquals(0, storedSound());
    }

    @Test
    public void j6QuitEndsTheGameAndTheStoredSoundHoldsAtTheNextStart() throws Exception {
        // From item 4, -5 quits, leaving gameState -1 and the game loop stopped. Setting
        // soundSettings to 1,1 and clearing GameMidlet.ui makes startApp build a new canvas, which
        // must read 0 back from the store and keep the menu music stopped.
        press(54, -5);
        waitFor(-1);
        sleep(300);
        assertFalse(GameMidlet.ui.gameLoopRunning);
        // The next start of the MIDlet reads the sound setting stored by j5.
        MainCanvas.soundSettings = new byte[] {1, 1};
        GameMidlet.ui = null;
        new GameMidlet().startApp();
        waitFor(101);
        assertEquals(0, MainCanvas.soundSettings[0]);
        assertTrue(GameMidlet.ui.menuMusic.player.getState() != Player.STARTED);
    }

    private static int storedSound() throws Exception {
        // The first byte of record 1 is the stored sound value.
        RecordStore store = RecordStore.openRecordStore("ST", false);
        int value = store.getRecord(1)[0];
        store.closeRecordStore();
        return value;
    }

    @Test
    public void menuGridReportsOnlyAConfirmKeyToItsListener() throws Exception {
        // Two rows of three: down moves 0 to 3, left wraps to 5, and 50 moves up to 2. Key 57 is
        // neither a move nor a confirm and reports nothing, 53 reports itself with index 2, and a
        // disabled grid ignores 54. The previous listener is put back in the finally block.
        final int[] reported = {-1, -1};
        ItemListener previous = ItemGrid.listener;
        ItemGrid.listener = new ItemListener() {
            public void onMenuEvent(Object grid, int key, int index) {
                reported[0] = key;
                reported[1] = index;
            }
        };
        try {
            ItemGrid grid = new ItemGrid(new javax.microedition.lcdui.Image[6], 0, 0, 2, 3);
            grid.handleKey(-2);
            grid.handleKey(-3);
            assertEquals(5, grid.selectedIndex());
            grid.handleKey(50);
            assertEquals(2, grid.selectedIndex());
            grid.handleKey(57);
            assertEquals(-1, reported[0]);
            grid.handleKey(53);
            assertEquals(53, reported[0]);
            assertEquals(2, reported[1]);
            grid.enabled = false;
            grid.handleKey(54);
            assertEquals(2, grid.selectedIndex());
        } finally {
            ItemGrid.listener = previous;
        }
    }

    @Test
    public void anAbsentArchiveEntryIsNullAndNegative() {
        // The archive name is a resource folder. An absent entry gives null from each loader and a
        // negative index, while menu.png is found and decodes.
        ResourceArchive archive = new ResourceArchive("/oe.pak", true);
        assertNull(archive.loadImage("/absent.png"));
        assertNull(archive.loadBytes("/absent.png"));
        assertNull(archive.loadText("/absent.png"));
        assertTrue(archive.indexOf("/absent.png") < 0);
        assertTrue(archive.indexOf("/menu.png") >= 0);
        assertNotNull(archive.loadImage("/menu.png"));
    }
}
