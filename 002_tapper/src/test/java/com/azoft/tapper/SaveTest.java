/*
 * Tests 002's GAME_D save and Resume with three lanes of customers and 002's field names.
 * saveWithGameD takes a snapshot on the display thread together with the key. The snapshot is
 * compared after the first save, and after a second save followed by a restart. Both times Resume
 * is fired into play.
 */
package com.azoft.tapper;

import static com.azoft.tapper.Pub.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** GAME_D saves into the "save" record; the menu then offers Resume, also after a restart. */
public class SaveTest {

    /**
     * Only these fields and the customers' walk fields are compared. Sprites, timings and
     * tipReward are left out.
     */
    private static final String[] SAVED = {"score", "lives", "level", "barmanAction", "currentLane", "actionTime",
        "barmanX", "barmanY", "busy", "pendingIndex", "cupStates", "cupTimers", "cupX", "cupFrame",
        "activeCup", "brokenLane", "brokenIndex", "coinX", "coinTypes"};

    /** Every field the save record holds, as text. */
    private static String saved() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < SAVED.length; i++) {
            // deepToString on a one-element array prints nested arrays by content, not by
            // identity.
            text.append(Arrays.deepToString(new Object[] {Phone.field(game(), SAVED[i])}));
        }
        for (int lane = 0; lane < 3; lane++) {
            for (int i = 0; i < 5; i++) {
                Customer c = customer(lane, i);
                text.append(Arrays.toString(new long[] {c.elapsed, c.state, c.remaining, c.x, c.y, c.frame,
                    c.cupIndex, c.delayIndex}));
            }
        }
        return text.toString();
    }

    /** Saves with GAME_D and returns the game as it was then, read on the game's own thread. */
    private static String saveWithGameD() {
        String[] atSave = new String[1];
        // Reading the state and handling GAME_D in one callSerially call means no game frame falls
        // between the snapshot and the save.
        Display.getDisplay(Phone.midlet()).callSerially(() -> {
            atSave[0] = saved();
            game().keyPressed(GAME_D);
        });
        // Returns only once the menu shows Resume, so callers find the save finished.
        menuWithResume();
        return atSave[0];
    }

    private static void menuWithResume() {
        assertEquals(6, ((Object[]) Phone.field(menu(), "itemImages")).length);
        assertEquals(5, selected());
    }

    @Test
    public void gameDSavesAndResumeContinuesTheSameGameAlsoAfterRestart() throws Exception {
        Phone.start();
        newGame();
        pour();
        lane(UP, 0);
        pour();
        String atSave = saveWithGameD();
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("save"));
        assertEquals(atSave, saved());
        // Six items wrap both ways.
        Phone.press(RIGHT);
        // From Resume at 5, RIGHT wraps to 0, and LEFT then wraps back to 5.
        assertEquals(0, selected());
        Phone.press(LEFT);
        assertEquals(5, selected());
        Phone.press(FIRE);
        Phone.waitFor(TapperCanvas.class);
        ready();

        // A second save, made from the resumed game, is checked after a restart this time.
        atSave = saveWithGameD();
        Phone.restart();
        menuWithResume();
        assertEquals(atSave, saved());
        Phone.press(FIRE);
        Phone.waitFor(TapperCanvas.class);
        ready();
        // lane(UP, 0) put the barman in lane 0 before the first save, so the lane survives both
        // saves and the restart.
        assertEquals(0, num("currentLane"));
    }
}
