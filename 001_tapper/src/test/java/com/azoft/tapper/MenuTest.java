/*
 * Drives 001's main menu through the emulator with Phone and Bar. Each test starts the program,
 * waits for MainMenuCanvas, moves the selection with keys and checks selectedIndex, a pixel
 * colour, or fields read by reflection. Help, options and the high score table are opened by
 * firing a menu item and left back to the menu. The options and quit tests also check what lasts
 * beyond one screen: the stored sound flag, and the exit screen flag once the program has ended.
 */
package com.azoft.tapper;

import static com.azoft.tapper.Bar.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.iMidlet;

/** Jobs reached from 001's MainMenuCanvas: start, menu keys, help, options, quit. */
public class MenuTest {

    private static final int FRONT = 0x6a3a10, PAGE = 0x283c1e;

    /**
     * Waits until selectedIndex equals item, so a key that moves the wrong way fails as a timeout
     * that names the item.
     */
    private static void select(int keyCode, int item) {
        press(keyCode, "menu item " + item, () -> num(Phone.current(), "selectedIndex") == item);
    }

    @Test
    public void startBuildsTheGameAndShowsTheMenu() throws Exception {
        iMidlet midlet = Phone.start();
        assertTrue(midlet.fxIsStarted());
        Phone.waitFor(MainMenuCanvas.class);
        // A pixel at (88, 50) in FRONT colour shows the menu has been painted, not only made
        // current.
        Phone.shows(88, 50, FRONT);
        assertTrue(flag("imagesLoaded"));
        assertEquals(1, num("level"));
        assertEquals(5, ((Object[]) Phone.field(Phone.current(), "itemImages")).length);
    }

    @Test
    public void menuKeysMoveWithWrapAndFire() throws Exception {
        Phone.start();
        Phone.waitFor(MainMenuCanvas.class);
        int[] keys = {RIGHT, DOWN, 54, 56, RIGHT, LEFT, UP, 52, 50, UP};
        // Five items wrap both ways. RIGHT, DOWN, 54 and 56 step forward from 0 to 4, then RIGHT
        // wraps to 0. LEFT wraps to 4, and UP, 52 and 50 step back to 0.
        int[] items = {1, 2, 3, 4, 0, 4, 3, 2, 1, 0};
        for (int i = 0; i < keys.length; i++) {
            select(keys[i], items[i]);
        }
        // Each select key fires High Score; any key on the table returns to the menu.
        int[] fire = {SEND, SOFT1, SOFT3, 53};
        for (int i = 0; i < fire.length; i++) {
            // RIGHT gives item 1 only if the menu comes back from the table with item 0 selected.
            select(RIGHT, 1);
            Phone.press(fire[i]);
            Phone.waitFor(HighScoreCanvas.class);
            Phone.shows(5, 30, PAGE);
            // Alternates key 50 and SOFT2 to leave the table.
            Phone.press(i % 2 == 0 ? 50 : SOFT2);
            Phone.waitFor(MainMenuCanvas.class);
        }
    }

    @Test
    public void helpPagesStepAndLeaveAtEitherEnd() throws Exception {
        Phone.start();
        // In each row every key but the last steps a page (SOFT1 forward, SOFT2 back), and the
        // last key leaves. {SOFT2} leaves from page 0. {SOFT1, SOFT1} leaves from page 1. {SOFT1,
        // SOFT2, SOFT2} goes to page 1 and back first.
        int[][] ways = {{SOFT2}, {SOFT1, SOFT1}, {SOFT1, SOFT2, SOFT2}};
        for (int w = 0; w < ways.length; w++) {
            Phone.waitFor(MainMenuCanvas.class);
            select(DOWN, 1);
            select(DOWN, 2);
            Phone.press(SEND);
            Object help = Phone.waitFor(HelpCanvas.class);
            Phone.shows(5, 30, PAGE);
            assertEquals(Boolean.TRUE, Phone.field(help, "imagesLoaded"));
            int page = 0;
            for (int k = 0; k < ways[w].length - 1; k++) {
                // next is copied out because the lambda needs an effectively final value, while
                // page keeps counting.
                int next = page += ways[w][k] == SOFT1 ? 1 : -1;
                press(ways[w][k], "help page " + next, () -> num(help, "page") == next);
                assertSame(help, Phone.current());
            }
            Phone.press(ways[w][ways[w].length - 1]);
            Phone.waitFor(MainMenuCanvas.class);
        }
    }

    @Test
    public void optionsFlipSoundSaveItAndKeepItAfterRestart() throws Exception {
        Phone.start();
        assertTrue(flag("soundEnabled"));
        for (int run = 0; run < 2; run++) {
            boolean on = run == 1;
            Phone.waitFor(MainMenuCanvas.class);
            // LEFT from 0 wraps to item 4, then to 3, the item that opens OptionsCanvas.
            select(LEFT, 4);
            select(LEFT, 3);
            Phone.press(SEND);
            OptionsCanvas options = (OptionsCanvas) Phone.waitFor(OptionsCanvas.class);
            Phone.shows(5, 30, PAGE);
            assertEquals(!on, options.isSoundOn());
            press(SOFT1, "sound flips", () -> options.isSoundOn() == on);
            // Only leaving stores it.
            assertEquals(!on, flag("soundEnabled"));
            Phone.press(SOFT2);
            Phone.waitFor(MainMenuCanvas.class);
            assertEquals(on, flag("soundEnabled"));
            // After a restart soundEnabled still matches the last choice, so leaving the options
            // stored it.
            Phone.restart();
            assertEquals(on, flag("soundEnabled"));
        }
    }

    @Test
    public void quitEndsTheProgramThroughTheExitScreen() throws Exception {
        iMidlet midlet = Phone.start();
        Phone.waitFor(MainMenuCanvas.class);
        select(LEFT, 4);
        Phone.press(SEND);
        // Phone.midlet() becomes null once the program has ended. bDestroyAdvShowed confirms the
        // exit screen was passed on the way.
        Phone.waitUntil("the program ends", () -> Phone.midlet() == null);
        assertEquals(Boolean.TRUE, Phone.field(midlet, "bDestroyAdvShowed"));
    }
}
