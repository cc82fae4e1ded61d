/*
 * Exercises the 003 rules on engine objects and canvases directly instead of through play: ranking
 * and inserting high scores, then checking they persist across a restart; saving and loading the
 * full game state, compared field by field; and multi-tap name entry on NameEntryCanvas instances
 * built here. Rank and insertion work like 002's: a score places at the first row it strictly
 * beats.
 */
package com.azoft.tapper;

import static com.azoft.tapper.Probe.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;

/** The rules the jobs rest on: high score rank and insertion, the save record, multi-tap names. */
public class RulesTest {

    @Test
    public void highScoreRankAndInsertion() throws Exception {
        Phone.start();
        Phone.waitFor(MenuScreen.class);
        TapperGame g = engine();
        System.arraycopy(new int[] {900, 500, 500, 20, 10}, 0, g.highscoreScores, 0, 5);
        // With 900, 500, 500, 20, 10: 10 ties the last row and does not place, 11 takes row 4, 500
        // lands below both 500s at 3, and 901 takes the top.
        int[][] rankOf = {{0, -1}, {10, -1}, {11, 4}, {500, 3}, {501, 1}, {901, 0}};
        for (int[] r : rankOf) {
            g.score = r[0];
            assertEquals("rank of " + r[0], r[1], g.findHighscoreRank());
        }
        String[] names = {"Neo", "Top", "Mid"};
        int[] scores = {700, 20000, 600};
        for (int i = 0; i < 3; i++) {
            g.score = scores[i];
            // 700 takes rank 1, then 20000 rank 0, then 600 rank 3; each insertion drops the last
            // row, so Bolt's first 500 survives and the second falls off.
            g.insertHighscore(g.findHighscoreRank(), names[i]);
        }
        for (int restart = 0; restart < 2; restart++) {
            // The first round checks memory and the second checks the table read back after the
            // restart.
            assertEquals("[20000, 900, 700, 600, 500]", Arrays.toString(g.highscoreScores));
            assertEquals("[Top, Ace, Neo, Mid, Bolt]", Arrays.toString(g.highscoreNames));
            Phone.restart();
            Phone.waitFor(MenuScreen.class);
            g = engine();
        }
    }

    private static String saved(TapperGame g) throws Exception {
        // Builds one text dump of the engine fields the save covers and of all 15 customers, three
        // lanes of five seats (row i/5, seat i%5), so two states compare with a single equals
        // call; deepToString prints nested arrays such as cupStates by content.
        StringBuilder s = new StringBuilder();
        for (String f : ("score lives level action currentRow actionTime barmanX barmanY busy pendingIndex cupStates"
            + " cupTimers cupPosX cupFrame freeSlot hitRow hitColumn coinX coinStates").split(" ")) {
            Object v = Phone.field(g, f);
            s.append(f).append('=').append(v instanceof Object[] ? Arrays.deepToString((Object[]) v) : v).append('\n');
        }
        for (int i = 0; i < 15; i++) {
            for (String f : "elapsed state remaining x y frame cupIndex delayIndex".split(" ")) {
                s.append(Phone.field(customer(g, i / 5, i % 5), f)).append(' ');
            }
            s.append('\n');
        }
        return s.toString();
    }

    @Test
    public void theSaveRecordReadsBackIntoTheSameGame() throws Exception {
        TapperGame g = newGame();
        awaitCustomer(g, 2, 5, WALKING, 3);
        pour(g);
        lane(g, Canvas.UP, 0);
        hold(Canvas.LEFT, "walked", () -> num(g, "barmanX") < 110);
        Phone.waitUntil("cup on its way", () -> count(g, "cupStates", 1, 0) == 1, 3);
        // Pausing freezes the moment, so the dump taken next matches what saveGame writes.
        press(Canvas.GAME_C);
        String before = saved(g);
        assertTrue(before, before.contains("currentRow=0") && before.contains("busy=false"));
        g.saveGame();
        // newGame must change the dump, otherwise a loadGame that did nothing would still pass.
        g.newGame();
        assertFalse(before.equals(saved(g)));
        assertTrue(g.loadGame());
        assertEquals(before, saved(g));
        assertTrue("a loaded game waits for GAME_C", g.paused);
    }

    /**
     * The last command the typed canvas sent to its listener.
     */
    private static Command heard;

    /** Types on a fresh name entry: digits, # and * as keys, U/L the case keys, < > D C the -3 -4 -8 -7 keys. */
    private static NameEntryCanvas typed(String keys) {
        NameEntryCanvas c = new NameEntryCanvas(new String[] {"A", "B", "C"}, new int[] {3, 2, 1}, 1, 5);
        c.setCommandListener((command, d) -> heard = command);
        for (char k : keys.toCharArray()) {
            // Letters stand for key codes: '<' is -3, '>' -4, 'D' -8, 'C' -7, 'U' -2 and 'L' -1.
            c.keyPressed(k == '<' ? -3 : k == '>' ? -4 : k == 'D' ? -8 : k == 'C' ? -7 : k == 'U' ? -2 : k == 'L' ? -1 : k);
        }
        return c;
    }

    @Test
    public void multiTapNameEntry() throws Exception {
        Phone.start();
        // Repeated taps cycle a key's letters and then its digit ("U2222" gives 2, a fifth tap
        // wraps to A); a new key starts a new letter; '<' inserts before the cursor; D deletes the
        // last letter and C the one before the cursor; "#" makes the next letter lower case; text
        // stops at 12 letters.
        String[][] cases = {
            {"U2", "A"}, {"U22", "B"}, {"U2222", "2"}, {"U22222", "A"}, {"U23", "AD"}, {"U233", "AE"},
            {"U1", "."}, {"U11111", "1"}, {"U0", "0"}, {"U*", "*"}, {"U2#3", "Ad"}, {"L2", "a"}, {"L2U3", "aD"},
            {"U234D", "AD"}, {"U23<4", "AGD"}, {"U23<<4>>5", "GADJ"}, {"U2DD", ""}, {"U23<C", "D"},
            {"U2D3", "D"}, {"U234567892345678", "ADGJMPTWADGJ"}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], typed(c[0]).getText());
        }
        NameEntryCanvas c = typed("U2");
        // 1.6 s is past the 1.5 s limit, so the second '2' starts a new letter instead of turning
        // A into B.
        Thread.sleep(1600);
        c.keyPressed('2');
        assertEquals("after 1.5 s a key starts a new letter", "AA|", c.getTextParts());
        c.commandAction(NameEntryCanvas.okCommand, c);
        assertSame(NameEntryCanvas.backCommand, heard);
    }
}
