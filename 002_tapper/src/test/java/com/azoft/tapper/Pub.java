package com.azoft.tapper;

import java.nio.ByteBuffer;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/** Reads 002's game state for the tests and holds keys down. */
final class Pub {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int KEY1 = 49, GAME_C = 55, GAME_D = 57;
    /** Where the save record holds customers (36 bytes each), cups (16) and coins (8), lane by lane. */
    static final int CUSTOMERS = 41, CUPS = 581, COINS = 1077;

    private Pub() {
    }

    static TapperCanvas game() {
        return (TapperCanvas) Phone.field(Phone.midlet(), "game");
    }

    static int num(String name) {
        return ((Number) Phone.field(game(), name)).intValue();
    }

    static boolean flag(String name) {
        return ((Boolean) Phone.field(game(), name)).booleanValue();
    }

    static Customer customer(int lane, int slot) {
        return ((Customer[][]) Phone.field(game(), "customers"))[lane][slot];
    }

    static int selected() {
        return ((Integer) Phone.field(Phone.current(), "selectedItem")).intValue();
    }

    static void untilNum(String name, int value) {
        Phone.waitUntil(name + " is " + value, () -> num(name) == value, 20);
    }

    /** Waits until the menu is on screen and painted, so it takes keys. */
    static MenuCanvas menu() {
        MenuCanvas menu = (MenuCanvas) Phone.waitFor(MenuCanvas.class);
        Phone.shows(10, 40, 0x965a1e);
        return menu;
    }

    /** From the menu: selects New game, fires it and waits until the barman takes keys. */
    static TapperCanvas newGame() {
        menu();
        while (selected() != 0) {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
        Phone.waitFor(TapperCanvas.class);
        ready();
        return game();
    }

    /** Waits until a round plays and the barman is free. */
    static void ready() {
        Phone.waitUntil("play", () -> num("state") == 0 && !flag("busy"), 30);
    }

    /** Fills a cup in the barman's lane and waits until he has sent it. */
    static void pour() {
        Phone.press(FIRE);
        Phone.waitUntil("the cup is sent", () -> !flag("busy") && num("activeCup") == -1, 20);
    }

    /** Moves the barman to the lane with the given key and waits until he takes keys again. */
    static void lane(int keyCode, int lane) {
        Phone.press(keyCode);
        ready();
        org.junit.Assert.assertEquals(lane, num("currentLane"));
    }

    /**
     * Saves with GAME_D, puts each value into the save record at its offset, as a phone could hold
     * it, then starts the program again and resumes that game.
     */
    static void resumeEdited(int[] offsetsAndValues) throws Exception {
        ready();
        Phone.press(GAME_D);
        menu();
        RecordStore save = RecordStore.openRecordStore("save", false);
        byte[] record = save.getRecord(1);
        for (int i = 0; i < offsetsAndValues.length; i += 2) {
            ByteBuffer.wrap(record).putInt(offsetsAndValues[i], offsetsAndValues[i + 1]);
        }
        save.setRecord(1, record, 0, record.length);
        save.closeRecordStore();
        Phone.restart();
        menu();
        Phone.press(FIRE);
        Phone.waitFor(TapperCanvas.class);
        ready();
    }

    static Player player(int i) {
        return ((Player[]) Phone.field(game(), "players"))[i];
    }

    static void hold(int keyCode, String what, Phone.Condition condition) {
        Phone.hold(keyCode, what, condition, 20);
        Phone.sleep(100);
    }
}
