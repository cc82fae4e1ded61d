package com.azoft.tapper;

import static com.azoft.tapper.Pub.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Play on 002's TapperCanvas: lanes, walking, serving, cups, lives, levels, pause and sound. */
public class PlayTest {

    /** Changes whenever a customer's clock or place changes. */
    private static long motion() {
        long sum = 0;
        for (int lane = 0; lane < 3; lane++) {
            sum += customer(lane, 0).elapsed + 1000L * customer(lane, 0).x;
        }
        return sum;
    }

    private static void untilTune(int tune) {
        Phone.waitUntil("tune " + tune + " plays", () -> Phone.field(game(), "currentPlayer") == player(tune) && player(tune).getState() == Player.STARTED, 20);
    }

    @Test
    public void servingEveryLaneClearsTheLevelLanesWrapTheBarmanWalksAndMissedCupsCost() throws Exception {
        Phone.start();
        newGame();
        assertEquals(1, num("currentLane"));
        // Each customer is served near the door, pushed out and tips by his type.
        pour();
        lane(UP, 0);
        pour();
        lane(UP, 2);
        pour();
        untilNum("score", 75 + 50 + 100);
        untilTune(1);
        untilNum("level", 2);
        assertEquals(3, num("lives"));
        ready();
        lane(DOWN, 2);
        lane(DOWN, 0);
        int tap = num("barmanX");
        hold(LEFT, "the barman walks left", () -> num("barmanX") < tap - 10);
        assertEquals(0, num("barmanAction"));
        int left = num("barmanX");
        Phone.sleep(300);
        assertEquals(left, num("barmanX"));
        hold(RIGHT, "the barman walks back to the tap", () -> num("barmanX") == tap);
        // The second cup finds no thirsty customer and falls off the bar.
        pour();
        pour();
        untilTune(2);
        untilNum("lives", 2);
        assertEquals(2, num("level"));
    }

    @Test
    public void tipsAndEmptyCupsOnTheBarAndACustomerAtTheTap() throws Exception {
        Phone.start();
        newGame();
        // Under the barman at the tap of lane 1 lie coins (500) and cash (1000), and an empty cup
        // comes near him; in lane 0 an empty cup slides toward a tap with nobody there.
        resumeEdited(new int[] {COINS + 40, 90, COINS + 44, 0, COINS + 48, 100, COINS + 52, 1,
            CUPS + 160, 1, CUPS + 172, 80, CUPS, 1, CUPS + 12, 0});
        untilNum("score", 50 + 500 + 1000);
        assertEquals(-1, ((int[][]) Phone.field(game(), "coinTypes"))[1][0]);
        untilNum("lives", 2);
        // A customer a step from the tap reaches it.
        resumeEdited(new int[] {CUSTOMERS + 10 * 36 + 16, 74});
        untilNum("lives", 1);
        assertEquals(1550, num("score"));
        assertEquals(1, num("level"));
    }

    @Test
    public void gameCPausesWithTheOverlayAndResumes() throws Exception {
        Phone.start();
        newGame();
        Phone.press(GAME_C);
        assertTrue(flag("paused"));
        Phone.shows(88, 94, 0xc8c8fa);
        long still = motion();
        Phone.press(FIRE);
        Phone.press(UP);
        Phone.sleep(1000);
        assertEquals(still, motion());
        assertFalse(flag("busy"));
        assertEquals(1, num("currentLane"));
        Phone.press(GAME_C);
        assertFalse(flag("paused"));
        long before = motion();
        Phone.waitUntil("play goes on", () -> motion() != before, 10);
    }

    @Test
    public void key1TogglesTheSoundAndSavesIt() throws Exception {
        Phone.start();
        newGame();
        untilTune(0);
        Phone.press(KEY1);
        assertFalse(game().soundOn);
        // With sound off neither the music nor the lost-life tune starts.
        pour();
        pour();
        untilNum("lives", 2);
        assertTrue(player(0).getState() != Player.STARTED);
        assertTrue(player(2).getState() != Player.STARTED);
        Phone.restart();
        assertFalse(game().soundOn);
        newGame();
        Phone.sleep(500);
        assertTrue(player(0).getState() != Player.STARTED);
        Phone.press(KEY1);
        assertTrue(game().soundOn);
        untilTune(0);
    }
}
