package com.azoft.tapper;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Reads 002's game state for the tests, holds keys down and fires commands by their label. */
final class Pub {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int KEY1 = 49, GAME_C = 55, GAME_D = 57;
    /** Where the save record holds customers (36 bytes each), cups (16) and coins (8), lane by lane. */
    static final int CUSTOMERS = 41, CUPS = 581, COINS = 1077;

    private Pub() {
    }

    static Object get(Object o, String name) {
        try {
            Field f;
            try {
                f = o.getClass().getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                f = o.getClass().getSuperclass().getDeclaredField(name);
            }
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static TapperCanvas game() {
        return (TapperCanvas) get(Phone.midlet(), "game");
    }

    static int num(String name) {
        return ((Number) get(game(), name)).intValue();
    }

    static boolean flag(String name) {
        return ((Boolean) get(game(), name)).booleanValue();
    }

    static Customer customer(int lane, int slot) {
        return ((Customer[][]) get(game(), "customers"))[lane][slot];
    }

    static int selected() {
        return ((Integer) get(Phone.current(), "selectedItem")).intValue();
    }

    static void until(String what, Phone.Condition condition, long seconds) {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Phone.sleep(20);
        }
    }

    static void untilNum(String name, int value) {
        until(name + " is " + value, () -> num(name) == value, 20);
    }

    /** Fires the current screen's command with this label, as its soft key would. */
    static void command(String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(Phone.current());
        for (int i = 0; i < all.size(); i++) {
            if (((Command) all.elementAt(i)).getLabel().equals(label)) {
                Phone.command((Command) all.elementAt(i));
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + Phone.current());
    }

    /** Waits until the phone's screen shows the colour at x, y. */
    static void shows(int x, int y, int rgb) {
        until("colour " + Integer.toHexString(rgb) + " at " + x + "," + y, () -> (((BufferedImage) ((J2SEMutableImage)
                DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff) == rgb,
                10);
    }

    /** Waits until the menu is on screen and painted, so it takes keys. */
    static MenuCanvas menu() {
        MenuCanvas menu = (MenuCanvas) Phone.waitFor(MenuCanvas.class);
        shows(10, 40, 0x965a1e);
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
        until("play", () -> num("state") == 0 && !flag("moving"), 30);
    }

    /** Fills a cup in the barman's lane and waits until he has sent it. */
    static void pour() {
        Phone.press(FIRE);
        until("the cup is sent", () -> !flag("moving") && num("activeCup") == -1, 20);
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
        return ((Player[]) get(game(), "players"))[i];
    }

    static void hold(int keyCode, String what, Phone.Condition condition) {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(keyCode);
        until(what, condition, 20);
        access.keyReleased(keyCode);
        Phone.sleep(100);
    }
}
