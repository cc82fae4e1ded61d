package com.azoft.tapper;

import static com.azoft.tapper.Bar.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * One game from New game to the high score table. Game time runs at a fraction of the wall
 * clock here, so the play job and the game over job share this one game instead of two.
 */
public class GameTest {

    private static final int WHITE = 0xffffff, BARMAN = 0x2050c0, BACK = 0x3a2410, PAGE = 0x283c1e;

    private static boolean store(String name) {
        return Arrays.asList(RecordStore.listRecordStores()).contains(name);
    }

    private static int tips(int[] coins) {
        int sum = 0;
        for (int i = 0; i < coins.length; i++) {
            sum += coins[i] == -1 ? 0 : coins[i] == 0 ? 500 : 1000;
        }
        return sum;
    }

    private static void tune(int i) {
        Phone.waitUntil("tune " + i + " plays", () -> {
            Player tune = ((Player[]) Phone.field(game(), "players"))[i];
            return Phone.field(game(), "currentPlayer") == tune && tune.getState() == Player.STARTED;
        }, 60);
    }

    private static void livesLeft(int lives) {
        Phone.waitUntil(lives + " lives left", () -> num("lives") == lives || Phone.current() instanceof NameEntryCanvas, 60);
    }

    private static void scoreIs(int points) {
        Phone.waitUntil("score " + points, () -> num("score") == points, 60);
    }

    @Test
    public void playLosesEveryLifeThenNameEntryAndTable() throws Exception {
        Phone.start();
        newGame();
        // A saved game, for the last life to delete.
        Phone.press(GAME_D);
        Phone.waitFor(MainMenuCanvas.class);
        Phone.press(SEND);
        Phone.waitFor(TapperCanvas.class);
        ready();

        // Lanes wrap both ways; LEFT/RIGHT walk while held, RIGHT stops at the tap.
        int[] keys = {UP, UP, DOWN, DOWN};
        int[] lanes = {0, 3, 0, 1};
        for (int i = 0; i < keys.length; i++) {
            int lane = lanes[i];
            press(keys[i], "lane " + lane, () -> num("currentLane") == lane);
            ready();
        }
        int tap = num("barmanX");
        hold(LEFT, "the barman walks left", () -> num("barmanX") < tap - 10);
        int left = num("barmanX");
        Phone.sleep(300);
        assertEquals(left, num("barmanX"));
        hold(RIGHT, "the barman walks back to the tap", () -> num("barmanX") == tap);

        // Patrons far enough in are pushed back less than their distance, drink and send the
        // empty cup back; some leave a tip.
        Phone.waitUntil("patrons of lanes 0 and 1 are in", () -> patron(0).x > 40 && patron(1).x > 40, 120);
        pour();
        toLane(0, UP);
        pour();
        Phone.waitUntil("both empty cups slide back", () -> cups(1) == 2, 60);
        int[][] coins = (int[][]) Phone.field(game(), "coinType");
        int lane = tips(coins[1]) > 0 ? 1 : 0;
        int score = num("score") + 50 + tips(coins[lane]);
        toLane(lane, DOWN);
        hold(LEFT, "the barman walks into the empty cup and the tips", () -> num("score") == score);
        assertEquals("[-1, -1, -1, -1, -1]", Arrays.toString(coins[lane]));
        // The other lane's empty cup reaches its tap uncaught.
        tune(1);
        livesLeft(2);
        Phone.shows(15, 201, BARMAN);
        Phone.shows(25, 201, BACK);

        // Serving every lane clears the level.
        ready();
        assertTrue(patron(0).x < 5);
        for (int i = 1; i < 5; i++) {
            toLane(i % 4, DOWN);
            pour();
        }
        scoreIs(score + 50 + 75 + 125 + 150);
        Phone.shows(153, 9, WHITE);
        tune(2);
        Phone.waitUntil("level 2", () -> num("level") == 2, 60);

        // Two cups in a row: the patron takes the first, the second slides off the counter.
        for (int lives = 1; lives >= 0; lives--) {
            ready();
            toLane(0, UP);
            pour();
            pour();
            livesLeft(lives);
        }
        NameEntryCanvas entry = (NameEntryCanvas) Phone.waitFor(NameEntryCanvas.class);
        Phone.shows(5, 30, PAGE);
        assertFalse(store("save"));
        int points = num("score");
        Phone.press(50);
        Phone.press(52);
        Phone.waitUntil("a name is typed", () -> entry.getText().length() == 2, 10);
        String name = entry.getText();
        Phone.press(SOFT1);
        HighScoreCanvas table = (HighScoreCanvas) Phone.waitFor(HighScoreCanvas.class);
        Phone.shows(5, 30, PAGE);
        String names = Arrays.toString(new String[] {name, "Giga", "Drol", "Mixa", "VDGG"});
        String scores = Arrays.toString(new int[] {points, 0, 0, 0, 0});
        assertEquals(names, Arrays.toString((String[]) Phone.field(table, "names")));
        assertEquals(scores, Arrays.toString((int[]) Phone.field(table, "scores")));

        Phone.restart();
        Phone.press(RIGHT);
        Phone.press(SEND);
        table = (HighScoreCanvas) Phone.waitFor(HighScoreCanvas.class);
        assertEquals(names, Arrays.toString((String[]) Phone.field(table, "names")));
        assertEquals(scores, Arrays.toString((int[]) Phone.field(table, "scores")));
    }

    @Test
    public void theBonusEndsOnTheDrunksLastDanceFrameAndPlayGoesOn() throws Exception {
        Phone.start();
        newGame();
        // Patron 0 of lane 1 is the drunk: 6 dance frames, 4 wait frames.
        Patron drunk = patron(1);
        drunk.stateTime = 0;
        drunk.frame = 5;
        drunk.state = 5;
        Phone.set(game(), "bonusTimer", 15999);
        Phone.set(game(), "bonusActive", 1);
        Phone.waitUntil("the bonus ends", () -> num("bonusActive") == 0, 10);
        assertTrue("the drunk waits on one of his 4 frames", drunk.frame < 4);
        long runs = (Long) Phone.field(game(), "frameCount");
        Phone.waitUntil("play goes on", () -> (Long) Phone.field(game(), "frameCount") > runs + 10, 10);
    }
}
