/*
 * Checks the 003 menu side on a freshly started program: the start hand-over, stepping through the
 * menu with wrap-around, the high score table, options saved on Back, the two help pages and
 * quitting. Every test begins with Phone.start, so record stores are empty unless a restart in the
 * same test keeps them. Menu order is New game, High score, Help, Options, Quit; Resume joins only
 * while a save exists.
 */
package com.azoft.tapper;

import static com.azoft.tapper.Probe.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;

import unnamed.iMidlet;

/** Jobs 1, 2, 8, 9, 10 and 11 of shared/JOBS.md, through the started program. */
public class MenuJobsTest {

    private static MenuScreen menu() {
        return (MenuScreen) Phone.waitFor(MenuScreen.class);
    }

    @Test
    public void startHandsOverToTheGameAndShowsTheMenu() throws Exception {
        // The ad client's start calls fxStart at once, so the midlet is started and the menu shows
        // with no ad.
        iMidlet midlet = Phone.start();
        MenuScreen menu = menu();
        assertTrue(midlet.fxIsStarted());
        assertNotNull(engine());
        assertEquals(5, items(menu).length);
        assertSame(MenuScreen.newGameCommand, selected(menu));
        assertEquals(1, num(menu, "loaded"));
    }

    @Test
    public void menuKeysStepWrapAndFire() throws Exception {
        Phone.start();
        MenuScreen menu = menu();
        // The sixth entry repeats New game because stepping past Quit wraps; DOWN and RIGHT
        // alternate, and both step forward.
        Command[] order = {MenuScreen.newGameCommand, MenuScreen.highScoreCommand, MenuScreen.helpCommand,
            MenuScreen.optionsCommand, MenuScreen.quitCommand, MenuScreen.newGameCommand};
        for (int i = 0; i < order.length; i++) {
            assertSame(order[i], selected(menu));
            press(i % 2 == 0 ? Canvas.DOWN : Canvas.RIGHT);
        }
        // The loop left High score selected, so two UP steps pass New game and wrap to Quit.
        press(Canvas.UP);
        press(Canvas.UP);
        assertSame(MenuScreen.quitCommand, selected(menu));
        // LEFT steps back from Quit to Options.
        press(Canvas.LEFT);
        press(Canvas.FIRE);
        Phone.waitFor(OptionsScreen.class);
        command(OptionsScreen.backCommand);
        menu();
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        // Two DOWN steps reach Help, so after Back the menu shows New game selected again, and
        // okCommand opens the selected item like FIRE.
        command(MenuScreen.okCommand);
        Phone.waitFor(HelpScreen.class);
    }

    @Test
    public void highScoreTableReturnsOnAnyKeyOrBack() throws Exception {
        Phone.start();
        TapperGame g = engine();
        for (int back = 0; back < 2; back++) {
            menu();
            press(Canvas.DOWN);
            press(Canvas.FIRE);
            HighScoresScreen table = (HighScoresScreen) Phone.waitFor(HighScoresScreen.class);
            // The table shows the engine's own arrays, not copies.
            assertSame(g.highscoreNames, Phone.field(table, "names"));
            assertSame(g.highscoreScores, Phone.field(table, "scores"));
            assertEquals(1, num(table, "loaded"));
            if (back == 0) {
                // The first round closes the table with a number key, the second with Back.
                key(Canvas.KEY_NUM5);
            } else {
                command(HighScoresScreen.backCommand);
            }
        }
        menu();
    }

    @Test
    public void optionsChangeIsSavedOnBackUsedByTheGameAndKeptAfterRestart() throws Exception {
        Phone.start();
        menu();
        // Two LEFT steps from New game wrap to Quit and then reach Options.
        press(Canvas.LEFT);
        press(Canvas.LEFT);
        press(Canvas.FIRE);
        OptionsScreen options = (OptionsScreen) Phone.waitFor(OptionsScreen.class);
        assertTrue(options.isSoundOn());
        for (int i = 0; i < 3; i++) {
            command(Phone.commandLabelled("Change"));
            // Each Change flips the shown setting: off, on, off.
            assertEquals(i % 2 == 1, options.isSoundOn());
        }
        // The engine keeps sound on until Back, which applies and saves the setting.
        assertTrue(engine().soundOn);
        command(Phone.commandLabelled("Back"));
        menu();
        assertFalse(engine().soundOn);

        Phone.restart();
        menu();
        TapperGame g = engine();
        assertFalse(g.soundOn);
        int music = player(g, 0);
        press(Canvas.FIRE);
        awaitPlay((TapperGame) Phone.waitFor(TapperGame.class));
        Phone.sleep(300);
        // An unchanged player state after play begins shows the music was not started.
        assertEquals("no music with sound off", music, player(g, 0));
        press(Canvas.GAME_D);
        menu();
        // The menu now includes Resume, selected; two UP steps reach Options, which reads the
        // stored setting as off.
        press(Canvas.UP);
        press(Canvas.UP);
        press(Canvas.FIRE);
        assertFalse(((OptionsScreen) Phone.waitFor(OptionsScreen.class)).isSoundOn());
    }

    @Test
    public void helpPagesStepAndBackReturnsFromEither() throws Exception {
        Phone.start();
        for (int back = 0; back < 2; back++) {
            menu();
            press(Canvas.DOWN);
            press(Canvas.DOWN);
            press(Canvas.FIRE);
            HelpScreen help = (HelpScreen) Phone.waitFor(HelpScreen.class);
            assertEquals(1, num(help, "loaded"));
            assertEquals(0, num(help, "page"));
            // Page 0 offers only Down and page 1 only Up, so the commands mark the ends of the two
            // pages.
            assertNull(Phone.commandLabelled("Up"));
            command(Phone.commandLabelled("Down"));
            assertEquals(1, num(help, "page"));
            assertNull(Phone.commandLabelled("Down"));
            if (back == 0) {
                command(Phone.commandLabelled("Up"));
                assertEquals(0, num(help, "page"));
            }
            command(Phone.commandLabelled("Back"));
        }
        menu();
    }

    @Test
    public void quitEndsTheProgramThroughTheAdExitScreen() throws Exception {
        iMidlet midlet = Phone.start();
        menu();
        press(Canvas.UP);
        // Phone.pressAction is used instead of press, because press's settle step needs a running
        // midlet and this key ends the program.
        Phone.pressAction(Canvas.FIRE);
        Phone.waitUntil("the program ended", () -> Phone.midlet() == null);
        // The ad client's exit screen calls fxDestroy, so the program ends after it.
        assertEquals(1, num(midlet, "bDestroyAdvShowed"));
    }
}
