/*
 * Checks 001's high score logic directly on the TapperCanvas the started program builds:
 * findHighScorePosition for a row of scores against a fixed table, then insertHighScore and a
 * reload from storage.
 */
package com.azoft.tapper;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Where a result goes in 001's high score table, and what inserting it does. */
public class HighScoreTest {

    @Test
    public void positionIsBelowEqualScoresAndInsertionShiftsDownAndIsStored() throws Exception {
        Phone.start();
        TapperCanvas game = Bar.game();
        int[] table = {500, 300, 300, 100, 50};
        System.arraycopy(table, 0, game.highScores, 0, 5);
        int[] points = {0, 600, 500, 300, 120, 51, 50, 40};
        // Worked: 300 ties the two 300s, so it goes to place 3, below them. 50 ties the last entry
        // and gets -1, like 0 and 40.
        int[] places = {-1, 0, 1, 3, 3, 4, -1, -1};
        for (int i = 0; i < points.length; i++) {
            game.score = points[i];
            assertEquals("points " + points[i], places[i], game.findHighScorePosition());
        }
        game.score = 300;
        game.insertHighScore(3, "New");
        String names = "[Giga, Drol, Mixa, New, VDGG]";
        String scores = "[500, 300, 300, 300, 100]";
        assertEquals(names, Arrays.toString(game.highScoreNames));
        assertEquals(scores, Arrays.toString(game.highScores));
        // Spoiling the scores in memory shows that loadHighScores reads them back from the record
        // store.
        Arrays.fill(game.highScores, 7);
        assertTrue(game.loadHighScores());
        assertEquals(names, Arrays.toString(game.highScoreNames));
        assertEquals(scores, Arrays.toString(game.highScores));
    }
}
