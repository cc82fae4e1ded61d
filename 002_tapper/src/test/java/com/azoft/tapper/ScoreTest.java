/*
 * Plays the 002 program on the emulated phone until the game ends, enters a name on the game-over
 * Form, and checks the high score table in memory and in the "save" and "highscore" record stores.
 * Tests begin with Phone.start, which wipes the record stores. Phone.restart keeps them, so the
 * last part of the first test checks that the table persists across a new start. The third test
 * calls the table's rule methods on the live game object instead of playing.
 */
package com.azoft.tapper;

import static com.azoft.tapper.Pub.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Game over, name entry on the Form built in Tapper, and the high score table. */
public class ScoreTest {

    /**
     * Lists the record store names instead of opening one, so the check itself never creates the
     * store it looks for.
     */
    private static boolean stored(String name) throws Exception {
        return Arrays.asList(RecordStore.listRecordStores()).contains(name);
    }

    /** Every first cup of a round earns a tip, every second one falls off the bar. */
    private static void untilGameOver(Class next) {
        // The condition both acts and checks: each poll presses FIRE only while the canvas shows
        // state 0 and is not busy, so no press lands mid-animation; 60 s leaves room for every
        // life to be lost.
        Phone.waitUntil("the game ends", () -> {
            if (Phone.current() instanceof TapperCanvas && num("state") == 0 && !flag("busy")) {
                Phone.press(FIRE);
            }
            // Form is the screen when the score places in the table, MenuCanvas when it does not,
            // so each test passes the screen it expects.
            return next.isInstance(Phone.current());
        }, 60);
    }

    @Test
    public void gameOverDeletesTheSaveAndTheEnteredNameIsPlacedStoredAndShown() throws Exception {
        Phone.start();
        newGame();
        Phone.press(GAME_D);
        menu();
        Phone.press(FIRE);
        Phone.waitFor(TapperCanvas.class);
        assertTrue(stored("save"));
        untilGameOver(Form.class);
        int score = num("score");
        assertTrue(score > 0);
        assertEquals(0, num("lives"));
        // Losing the last life deletes the save, so there is nothing left to resume.
        assertFalse(stored("save"));
        ((TextField) ((Form) Phone.current()).get(0)).setString("Ann");
        Phone.command("OK");
        HighScoresCanvas table = (HighScoresCanvas) Phone.waitFor(HighScoresCanvas.class);
        assertEquals("Ann", ((String[]) Phone.field(table, "names"))[0]);
        assertEquals(score, ((int[]) Phone.field(table, "scores"))[0]);
        assertTrue(stored("highscore"));
        Phone.press(FIRE);
        // The menu is back to five items now that the save is gone.
        assertEquals(5, ((Object[]) Phone.field(menu(), "itemImages")).length);

        // DOWN then FIRE opens the second menu item, the high score table, which is read back from
        // the "highscore" store after the restart.
        Phone.restart();
        menu();
        Phone.press(DOWN);
        Phone.press(FIRE);
        table = (HighScoresCanvas) Phone.waitFor(HighScoresCanvas.class);
        assertEquals("[Ann, Giga, Drol, Mixa, VDGG]", Arrays.toString((String[]) Phone.field(table, "names")));
        assertEquals(score, ((int[]) Phone.field(table, "scores"))[0]);
    }

    @Test
    public void aScoreThatDoesNotPlaceReturnsToTheMenu() throws Exception {
        Phone.start();
        menu();
        // A phone whose table is full of high scores.
        Arrays.fill(game().highscoreScores, 100000);
        // Every row now holds 100000 and is stored, so after the restart no score from
        // untilGameOver can place.
        game().saveHighscores();
        Phone.restart();
        newGame();
        // With no rank to take, game over skips name entry and goes straight to the menu, leaving
        // the default names in place.
        untilGameOver(MenuCanvas.class);
        assertEquals("[Giga, Drol, Mixa, VDGG, Skilz jr.]", Arrays.toString(game().highscoreNames));
    }

    @Test
    public void highScorePositionAndInsertion() throws Exception {
        Phone.start();
        menu();
        TapperCanvas game = game();
        System.arraycopy(new int[] {900, 400, 400, 0, 0}, 0, game.highscoreScores, 0, 5);
        int[] scores = {0, 1, 399, 400, 401, 900, 901};
        // Rank is the first row holding a strictly lower score, else -1: 400 ties rows 1 and 2 and
        // lands below them at 3, 401 beats row 1, 0 beats nothing.
        int[] places = {-1, 3, 3, 3, 1, 1, 0};
        for (int i = 0; i < scores.length; i++) {
            game.score = scores[i];
            assertEquals("score " + scores[i], places[i], game.getHighscorePosition());
        }
        game.highscoreScores[3] = 1;
        game.highscoreScores[4] = 1;
        game.score = 1;
        // A score equal to the last row still does not place.
        assertEquals(-1, game.getHighscorePosition());

        // An empty name is placed like any other; the rows below move down and the last drops.
        game.score = 401;
        // Rank 1 takes the row and pushes rows 1 to 3 down one; the old row 4 (score 1) is
        // dropped.
        game.addHighscore(1, "");
        String placed = "[Giga, , Drol, Mixa, VDGG][900, 401, 400, 400, 1]";
        assertEquals(placed, Arrays.toString(game.highscoreNames) + Arrays.toString(game.highscoreScores));
        // The stored table reads back the same.
        Arrays.fill(game.highscoreNames, "x");
        Arrays.fill(game.highscoreScores, 7);
        assertTrue(game.loadHighscores());
        assertEquals(placed, Arrays.toString(game.highscoreNames) + Arrays.toString(game.highscoreScores));
    }
}
