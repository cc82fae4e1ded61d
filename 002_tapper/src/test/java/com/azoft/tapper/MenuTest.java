/*
 * Drives 002's MenuCanvas through the emulator with Phone and Pub. Unlike 001's menu tests, most
 * checks follow Phone.press or Phone.command with no wait, so they rely on the key or command
 * having been handled when that call returns. Screens are opened with FIRE or the Ok command and
 * left with a key or Back. The options test checks the sound choice across a restart.
 */
package com.azoft.tapper;

import static com.azoft.tapper.Pub.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.iMidlet;

/** Jobs reached from 002's MenuCanvas: start, menu keys, high scores, help, options, quit. */
public class MenuTest {

    /**
     * PAGE is the colour at (2, 42) on the table, help and options screens. NEW_GAME and QUIT are
     * colours at (88, 190) that show which item the menu draws.
     */
    private static final int PAGE = 0xf0dcb4, NEW_GAME = 0xe6c878, QUIT = 0xe6503c;

    @Test
    public void startBuildsTheGameAndShowsTheMenu() throws Exception {
        iMidlet midlet = Phone.start();
        assertTrue(midlet.fxIsStarted());
        menu();
        Phone.shows(88, 190, NEW_GAME);
        assertEquals(1, num("level"));
        assertEquals(3, num("lives"));
        assertEquals(5, ((Object[]) Phone.field(Phone.current(), "itemImages")).length);
        assertEquals(0, selected());
    }

    @Test
    public void menuKeysMoveWithWrapAndFireAndTheTableReturns() throws Exception {
        Phone.start();
        menu();
        int[] keys = {DOWN, RIGHT, DOWN, RIGHT, DOWN, UP, LEFT, UP, LEFT, UP};
        // DOWN and RIGHT step forward, UP and LEFT step back, over five items with wrap: DOWN from
        // 4 gives 0 and UP from 0 gives 4.
        int[] expected = {1, 2, 3, 4, 0, 4, 3, 2, 1, 0};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            assertEquals("after key " + i, expected[i], selected());
        }
        Phone.press(LEFT);
        // LEFT from 0 wraps to item 4, Quit, shown by its colour. The RIGHT after it returns to 0.
        Phone.shows(88, 190, QUIT);
        Phone.press(RIGHT);
        // FIRE and the Ok command fire High Score; any key or Back leaves the table.
        Phone.press(RIGHT);
        Phone.press(FIRE);
        HighScoresCanvas table = (HighScoresCanvas) Phone.waitFor(HighScoresCanvas.class);
        Phone.shows(2, 42, PAGE);
        // The table shows the game's own names array, the same object, not a copy.
        assertSame(game().highscoreNames, Phone.field(table, "names"));
        Phone.press(50);
        menu();
        // The menu comes back with item 0 selected, so one RIGHT again reaches High Score for the
        // Ok command.
        Phone.press(RIGHT);
        Phone.command("Ok");
        Phone.waitFor(HighScoresCanvas.class);
        Phone.command("Back");
        menu();
    }

    @Test
    public void helpPagesStepAndBackLeavesFromEither() throws Exception {
        Phone.start();
        // Pass 0 steps Down then Up and leaves from page 0. Pass 1 leaves from page 1 after Down
        // alone.
        for (int last = 0; last < 2; last++) {
            menu();
            Phone.press(DOWN);
            Phone.press(DOWN);
            // Two DOWNs from item 0 select item 2, which opens HelpCanvas.
            Phone.press(FIRE);
            HelpCanvas help = (HelpCanvas) Phone.waitFor(HelpCanvas.class);
            Phone.shows(2, 42, PAGE);
            Phone.command("Down");
            assertEquals(1, ((Integer) Phone.field(help, "page")).intValue());
            if (last == 0) {
                Phone.command("Up");
                assertEquals(0, ((Integer) Phone.field(help, "page")).intValue());
            }
            assertSame(help, Phone.current());
            Phone.command("Back");
        }
        menu();
    }

    @Test
    public void optionsChangeIsSavedOnBackAndKeptAfterRestart() throws Exception {
        Phone.start();
        for (int run = 0; run < 2; run++) {
            menu();
            Phone.press(UP);
            Phone.press(UP);
            // Two UPs from 0 wrap to item 4, then 3, which opens OptionsCanvas.
            Phone.press(FIRE);
            OptionsCanvas options = (OptionsCanvas) Phone.waitFor(OptionsCanvas.class);
            Phone.shows(2, 42, PAGE);
            assertEquals(run == 0, options.isSoundOn());
            Phone.command("Change");
            Phone.command("Change");
            Phone.command("Change");
            // Three Change commands flip the sound an odd number of times, so it ends opposite to
            // where it began.
            assertEquals(run != 0, options.isSoundOn());
            // The game's soundOn keeps the old value until Back leaves the options.
            assertEquals(run == 0, game().soundOn);
            Phone.command("Back");
            menu();
            assertEquals(run != 0, game().soundOn);
            assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("options"));
            Phone.restart();
            // Each pass flips the value the restart kept from the previous pass.
            assertEquals(run != 0, game().soundOn);
        }
    }

    @Test
    public void quitEndsTheProgramThroughTheExitScreen() throws Exception {
        iMidlet midlet = Phone.start();
        menu();
        Phone.press(UP);
        // One UP from 0 wraps to item 4, Quit.
        assertEquals(4, selected());
        Phone.press(FIRE);
        Phone.waitUntil("the program ends", () -> Phone.midlet() == null);
        assertEquals(Boolean.TRUE, Phone.field(midlet, "bDestroyAdvShowed"));
    }
}
