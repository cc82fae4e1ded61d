/*
 * Plays the 003 program through Probe, whose press, key and command helpers wait until the event
 * queue has handled each input, and whose field reads go through reflection. Each test starts
 * afresh with newGame. The tests cover lane moves and scoring, empty cups and tips, the end of the
 * bonus, pause and the sound key, save and resume, and losing every life through to name entry.
 * Customer states are compared against Probe's WALKING, DRINKING and LEFT_BAR.
 */
package com.azoft.tapper;

import static com.azoft.tapper.Probe.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 3 to 7 of shared/JOBS.md: play, pause, sound, save and resume, game over and name entry. */
public class GameJobsTest {

    @Test
    public void lanesWalkingServingPointsAndNextLevel() throws Exception {
        TapperGame g = newGame();
        assertEquals(1, g.level);
        // The barman starts in lane 1; UP from 0 reaches 2 and DOWN from 2 reaches 0, so lane
        // moves wrap over the three lanes.
        lane(g, Canvas.UP, 0);
        lane(g, Canvas.UP, 2);
        lane(g, Canvas.DOWN, 0);
        lane(g, Canvas.DOWN, 1);
        hold(Canvas.LEFT, "walked left", () -> num(g, "barmanX") < 100);
        // Settling first makes sure the release has been handled before the position is sampled;
        // an unchanged value 200 ms later shows the barman moves only while the key is held.
        settle();
        int stop = num(g, "barmanX");
        Phone.sleep(200);
        assertEquals("stops on release", stop, num(g, "barmanX"));
        hold(Canvas.RIGHT, "back at the tap", is(g, "barmanX", 126));
        int tune = player(g, 2);
        pour(g);
        Phone.waitUntil("customer pushed out", is(customer(g, 1, 0), "state", LEFT_BAR), 5);
        // Serving lane 1's customer pushes him out for 100 points.
        assertEquals(100, g.score);
        lane(g, Canvas.UP, 0);
        pour(g);
        lane(g, Canvas.UP, 2);
        pour(g);
        Phone.waitUntil("next level", is(g, "level", 2), 10);
        // Serving lanes 0 and 2 adds 225 more, and clearing all three lanes moves to level 2 with
        // no life lost.
        assertEquals(100 + 50 + 175, g.score);
        assertEquals(3, g.lives);
        assertTrue("next-level tune played", tune != player(g, 2));
        assertEquals("level 2 seats two in lane 1", WALKING, customer(g, 1, 1).state);
        // In level 2, lane 1 has a second seat walking in, while seat 1 of lane 0 is empty (-1).
        assertEquals(-1, customer(g, 0, 1).state);
    }

    @Test
    public void emptyCupsAndTipsArePickedUp() throws Exception {
        TapperGame g = newGame();
        Field drops = TapperGame.class.getDeclaredField("dropRandom");
        drops.setAccessible(true);
        drops.set(g, new Random(0)); // tips are random: with this seed the first drinker leaves a coin (500)
        lane(g, Canvas.UP, 0);
        pour(g);
        lane(g, Canvas.UP, 2);
        pour(g);
        lane(g, Canvas.UP, 1);
        // Sending the cup while the lane-1 customer is at x 40 or more lets him catch it and begin
        // drinking.
        awaitCustomer(g, 1, 25, WALKING, 40);
        pour(g);
        awaitCustomer(g, 1, 5, DRINKING, 0);
        Phone.waitUntil("tip and empty cup", () -> count(g, "coinStates", 1, 0) == 1 && count(g, "cupStates", 1, 1) == 1, 5);
        // 225 comes from lanes 0 and 2; lane 1's customer has not yet been pushed out.
        assertEquals(225, g.score);
        // The barman is still at the tap in lane 1, so the returning cup is caught without a key
        // press and adds 50.
        Phone.waitUntil("empty cup caught", is(g, "score", 225 + 50), 15);
        assertEquals(0, count(g, "cupStates", 1, 1));
        // The coin lies down the bar, so the barman walks left to reach it and collect 500.
        hold(Canvas.LEFT, "tip picked up", is(g, "score", 225 + 50 + 500));
        assertEquals(3, g.lives);
    }

    @Test
    public void theBonusEndsOnTheDrunksLastDanceFrameAndPlayGoesOn() throws Exception {
        TapperGame g = newGame();
        // Seat 0 of row 1 is the drunk: 6 dance frames, 4 waiting frames.
        GameState drunk = customer(g, 1, 0);
        // Keys reach this moment only by chance, so the fields are set directly: the last of the
        // six dance frames with the bonus already active.
        drunk.elapsed = 0;
        drunk.frame = 5;
        drunk.state = 5; // dancing
        Phone.set(g, "bonusElapsed", 15999);
        Phone.set(g, "bonusActive", 1);
        Phone.waitUntil("the bonus ends", is(g, "bonusActive", 0), 10);
        // Once the bonus is off, the drunk is back on one of his waiting frames 0 to 3.
        assertTrue("the drunk waits on one of his 4 frames", drunk.frame < 4);
        long at = g.lastTime;
        // A lastTime more than 500 ms later shows the game loop kept running after the bonus.
        Phone.waitUntil("play goes on", () -> g.lastTime > at + 500, 10);
    }

    @Test
    public void pauseAndSoundKey() throws Exception {
        TapperGame g = newGame();
        Phone.waitUntil("music plays", () -> player(g, 0) == Player.STARTED, 5);
        // KEY_NUM1 toggles sound, both in the game and in the stored options, and the music player
        // in slot 0 follows.
        key(Canvas.KEY_NUM1);
        assertFalse(g.soundOn || savedSound());
        Phone.waitUntil("music stops", () -> player(g, 0) != Player.STARTED, 5);
        key(Canvas.KEY_NUM1);
        assertTrue(g.soundOn && savedSound());
        Phone.waitUntil("music again", () -> player(g, 0) == Player.STARTED, 5);

        press(Canvas.GAME_C);
        assertTrue(g.paused);
        GameState c = customer(g, 2, 0);
        // elapsed and 1000 times x are summed into one value, so a change in either time or
        // position shows.
        long at = c.elapsed + 1000 * c.x;
        Phone.sleep(500);
        assertEquals("frozen while paused", at, c.elapsed + 1000 * c.x);
        key(Canvas.KEY_NUM1);
        // The number key is ignored while paused, so sound stays on.
        assertTrue("only GAME_C acts in pause", g.soundOn);
        press(Canvas.GAME_C);
        assertFalse(g.paused);
        Phone.sleep(500);
        assertNotEquals("runs again", at, c.elapsed + 1000 * c.x);
    }

    private static boolean savedSound() throws Exception {
        // Opening with create set to false makes a missing "options" store throw, so the check
        // cannot pass without a save; the first byte of record 1 is non-zero when sound is on.
        RecordStore rs = RecordStore.openRecordStore("options", false);
        boolean on = rs.getRecord(1)[0] != 0;
        rs.closeRecordStore();
        return on;
    }

    @Test
    public void saveGoesToMenuAndResumeContinuesAlsoAfterRestart() throws Exception {
        TapperGame g = newGame();
        pour(g);
        Phone.waitUntil("customer pushed out", is(customer(g, 1, 0), "state", LEFT_BAR), 5);
        lane(g, Canvas.UP, 0);
        // The second round restarts the phone before resuming, so the resumed game must come from
        // the record store, not from memory.
        for (int restart = 0; restart < 2; restart++) {
            press(Canvas.GAME_D);
            MenuScreen menu = (MenuScreen) Phone.waitFor(MenuScreen.class);
            assertEquals(6, items(menu).length);
            // Leaving through GAME_D adds Resume, making six items, and selects it.
            assertSame(MenuScreen.resumeCommand, selected(menu));
            if (restart == 1) {
                Phone.restart();
                Phone.waitFor(MenuScreen.class);
            }
            press(Canvas.FIRE);
            assertSame(engine(), Phone.waitFor(TapperGame.class));
            g = engine();
            assertFalse(g.paused);
            // Joined into one string so a failure shows every value: score 100, 3 lives, level 1,
            // lane 0, and lane 1's customer still gone.
            assertEquals(100 + "/" + 3 + "/" + 1 + "/" + 0 + "/" + LEFT_BAR, g.score + "/" + g.lives + "/" + g.level
                + "/" + num(g, "currentRow") + "/" + customer(g, 1, 0).state);
            awaitPlay(g);
        }
    }

    @Test
    public void livesAreLostUntilGameOverThenTheNameGoesIntoTheTable() throws Exception {
        TapperGame g = newGame();
        // Saving and resuming first puts a save on the store, so game over has one to delete.
        press(Canvas.GAME_D);
        Phone.waitFor(MenuScreen.class);
        press(Canvas.FIRE);
        awaitPlay((TapperGame) Phone.waitFor(TapperGame.class));
        int tune = player(g, 1);
        pour(g);
        Phone.waitUntil("served", is(g, "score", 100), 5);
        pour(g);
        // A second cup in lane 1 with no customer runs off the bar and costs a life.
        Phone.waitUntil("life lost to a cup nobody took", is(g, "lives", 2), 10);
        assertTrue("lost-life tune played", tune != player(g, 1));
        Phone.waitUntil("life lost to a customer at the tap", is(g, "lives", 1), 40);
        awaitPlay(g);
        lane(g, Canvas.UP, 0);
        awaitCustomer(g, 0, 25, WALKING, 40);
        pour(g);
        awaitCustomer(g, 0, 5, DRINKING, 0);
        // Leaving lane 0 while its customer drinks leaves his empty cup uncaught, which takes the
        // last life.
        lane(g, Canvas.DOWN, 1);
        Phone.waitUntil("name entry", () -> Phone.current() instanceof NameEntryCanvas, 30);
        NameEntryCanvas entry = (NameEntryCanvas) Phone.current();
        assertEquals("last life lost to an empty cup nobody caught", 0, g.lives);
        // -2 picks capitals, '2' gives A, three taps of '5' give L, '0' adds a 0, and -8 deletes
        // it, leaving "AL".
        for (int k : new int[] {-2, '2', '5', '5', '5', '0', -8}) {
            key(k);
        }
        assertEquals("AL", entry.getText());
        command(NameEntryCanvas.okCommand);
        for (int restart = 0; restart < 2; restart++) {
            HighScoresScreen table = (HighScoresScreen) Phone.waitFor(HighScoresScreen.class);
            String[] names = (String[]) Phone.field(table, "names");
            assertEquals("AL/100/Ace", names[0] + "/" + ((int[]) Phone.field(table, "scores"))[0] + "/" + names[1]);
            if (restart == 0) {
                Phone.restart();
                // After the restart the menu has five items, because game over removed the save;
                // DOWN and FIRE open the table again.
                assertEquals("the save went with the last life", 5, items((MenuScreen) Phone.waitFor(MenuScreen.class)).length);
                press(Canvas.DOWN);
                press(Canvas.FIRE);
            }
        }
    }
}
