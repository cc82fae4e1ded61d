/*
 * Saves a running 001 game with GAME_D. The test then checks that the menu returns with six items
 * and Resume selected, that a "save" record store exists, and that the game state matches a
 * snapshot both after the save and after a restart. saved() turns the listed TapperCanvas fields
 * and all 20 patrons' walk fields into one string, so two moments compare with one assertEquals.
 */
package com.azoft.tapper;

import static com.azoft.tapper.Bar.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** GAME_D saves into the "save" record; the menu offers Resume, also after a restart. */
public class SaveTest {

    /**
     * Only these fields and the patrons' walk fields go into the snapshot. Sprites, timings and
     * points are not compared.
     */
    private static final String[] SAVED = {"score", "lives", "level", "barmanState", "currentLane", "stateTime",
        "barmanX", "barmanY", "busy", "savedIndex", "cupFrame", "fillingCup", "hitRow", "hitColumn",
        "cupStates", "cupTimers", "cupPosX", "coinX", "coinType"};

    /** Every field the save record holds, as text. */
    private static String saved() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < SAVED.length; i++) {
            // deepToString on a one-element array prints nested int arrays by content, where
            // toString would print their identity.
            text.append(Arrays.deepToString(new Object[] {Phone.field(game(), SAVED[i])}));
        }
        Patron[][] patrons = (Patron[][]) Phone.field(game(), "patrons");
        for (int lane = 0; lane < 4; lane++) {
            for (int i = 0; i < 5; i++) {
                Patron p = patrons[lane][i];
                text.append(Arrays.toString(new long[] {p.stateTime, p.state, p.remaining, p.x, p.y, p.frame,
                    p.cupIndex, p.delayIndex}));
            }
        }
        return text.toString();
    }

    private static MainMenuCanvas menuWithResume() {
        MainMenuCanvas menu = (MainMenuCanvas) Phone.waitFor(MainMenuCanvas.class);
        assertEquals(6, ((Object[]) Phone.field(menu, "itemImages")).length);
        assertEquals(5, num(menu, "selectedIndex"));
        return menu;
    }

    @Test
    public void gameDSavesAndResumeContinuesTheSameGameAlsoAfterRestart() throws Exception {
        Phone.start();
        newGame();
        pour();
        toLane(0, UP);
        pour();
        toLane(1, DOWN);
        // The state is read and GAME_D handled in one go on the game's own thread.
        String[] atSave = new String[1];
        Display.getDisplay(Phone.midlet()).callSerially(() -> {
            atSave[0] = saved();
            // keyPressed is called in the same serial call as saved(), so no game frame runs
            // between the snapshot and the save.
            game().keyPressed(GAME_D);
        });
        MainMenuCanvas menu = menuWithResume();
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("save"));
        // Saving leaves the in-memory game unchanged, so it still equals the snapshot.
        assertEquals(atSave[0], saved());

        // Six items wrap too.
        press(RIGHT, "wrap to New game", () -> num(menu, "selectedIndex") == 0);
        // LEFT from 0 wraps to 5, Resume.
        press(LEFT, "wrap to Resume", () -> num(menu, "selectedIndex") == 5);
        Phone.press(SEND);
        Phone.waitFor(TapperCanvas.class);
        assertFalse(flag("paused"));

        Phone.restart();
        menuWithResume();
        // After the restart the fields were loaded from the save record before any frame runs, so
        // they equal the snapshot.
        assertEquals(atSave[0], saved());
        Phone.press(53);
        Phone.waitFor(TapperCanvas.class);
        // Once frames run, the resumed game drifts from the snapshot, which shows it really plays
        // on.
        Phone.waitUntil("the resumed game plays on", () -> !saved().equals(atSave[0]), 30);
    }
}
