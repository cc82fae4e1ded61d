/*
 * Tests GAME_C pause and the key-1 sound toggle in a running 001 game. Pause is judged by
 * motion(), a sum over the four lanes' first patrons, and by the barman ignoring keys. Sound is
 * judged by the state of the first Player and by the first byte of the "options" record.
 */
package com.azoft.tapper;

import static com.azoft.tapper.Bar.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The pause and sound keys of 001's TapperCanvas. */
public class PauseSoundTest {

    /** Changes whenever the patrons' clocks or places change. */
    private static long motion() {
        long sum = 0;
        for (int lane = 0; lane < 4; lane++) {
            sum += patron(lane).stateTime + 1000L * patron(lane).x;
        }
        return sum;
    }

    private static Player player(int i) {
        return ((Player[]) Phone.field(game(), "players"))[i];
    }

    @Test
    public void gameCPausesWithTheOverlayAndResumes() throws Exception {
        Phone.start();
        newGame();
        press(GAME_C, "paused", () -> flag("paused"));
        Phone.shows(88, 110, 0xffffff);
        long still = motion();
        // While paused, FIRE must not start a pour and UP must not move the barman off lane 1,
        // where a new game starts him.
        Phone.press(FIRE);
        Phone.press(UP);
        Phone.sleep(1000);
        assertEquals(still, motion());
        assertEquals(0, num("barmanState"));
        assertEquals(1, num("currentLane"));
        press(GAME_C, "resumed", () -> !flag("paused"));
        Phone.waitUntil("play goes on", () -> motion() != still, 20);
    }

    @Test
    public void key1TogglesTheMusicAndSavesIt() throws Exception {
        Phone.start();
        newGame();
        // Player 0 is the music, so it must be STARTED after a new game with sound on.
        Phone.waitUntil("the music plays", () -> player(0).getState() == Player.STARTED, 10);
        assertNotNull(player(1));
        assertNotNull(player(2));
        for (int run = 0; run < 2; run++) {
            boolean on = run == 1;
            press(KEY1, "sound " + on, () -> flag("soundEnabled") == on);
            RecordStore options = RecordStore.openRecordStore("options", false);
            // The stored byte is 1 for on and 0 for off. It is already written right after the key
            // takes effect.
            assertEquals(on ? 1 : 0, options.getRecord(1)[0]);
            options.closeRecordStore();
            // The sleep gives the player time to start or stop before its state is checked.
            Phone.sleep(1000);
            assertEquals(on, player(0).getState() == Player.STARTED);
        }
    }
}
