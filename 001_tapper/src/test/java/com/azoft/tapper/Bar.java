package com.azoft.tapper;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Reads 001's game state for the tests and presses keys. Keys reach the screen through the
 * emulator's event queue, so a test waits for a key's effect instead of asserting at once. Game
 * time runs at a fraction of the wall clock under MicroEmulator, so the waits are long.
 */
final class Bar {

    static final int SOFT1 = -6, SOFT2 = -7, SOFT3 = -5, SEND = -10;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int KEY1 = 49, GAME_C = 55, GAME_D = 57;

    private Bar() {
    }

    static Object get(Object o, String name) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static int num(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    static TapperCanvas game() {
        return (TapperCanvas) get(Phone.midlet(), "game");
    }

    static int num(String name) {
        return num(game(), name);
    }

    static boolean flag(String name) {
        return ((Boolean) get(game(), name)).booleanValue();
    }

    static Patron patron(int lane) {
        return ((Patron[][]) get(game(), "patrons"))[lane][0];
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
                throw new AssertionError("timed out waiting until " + what + "; screen: " + Phone.current());
            }
            Phone.sleep(20);
        }
    }

    /** Presses a key and waits until the effect shows. */
    static void press(int keyCode, String what, Phone.Condition effect) {
        Phone.press(keyCode);
        until(what, effect, 10);
    }

    /** Waits until the phone's screen shows the colour at x, y. */
    static void shows(int x, int y, int rgb) {
        until("colour " + Integer.toHexString(rgb) + " at " + x + "," + y, () -> {
            BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice()
                    .getDeviceDisplay().getDisplayImage()).getImage();
            return (screen.getRGB(x, y) & 0xffffff) == rgb;
        }, 10);
    }

    /** From the menu with New game selected: starts a game and waits for the barman to be free. */
    static void newGame() {
        Phone.waitFor(MainMenuCanvas.class);
        Phone.press(SEND);
        Phone.waitFor(TapperCanvas.class);
        ready();
    }

    /** Waits until play runs and the barman takes keys. */
    static void ready() {
        until("play", () -> num("gameState") == 0 && !flag("busy"), 60);
    }

    static void hold(int keyCode, String what, Phone.Condition condition) {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(keyCode);
        until(what, condition, 30);
        access.keyReleased(keyCode);
        until("the barman stands", () -> num("barmanState") == 0, 10);
    }

    static void toLane(int lane, int keyCode) {
        while (num("currentLane") != lane) {
            int from = num("currentLane");
            press(keyCode, "the barman changes lane", () -> num("currentLane") != from);
            ready();
        }
    }

    /** Pours a cup in the barman's lane and waits until it slides. */
    static void pour() {
        int[] lane = ((int[][]) get(game(), "cupStates"))[num("currentLane")];
        int free = 0;
        while (lane[free] != -1) {
            free++;
        }
        int slot = free;
        Phone.press(FIRE);
        until("a cup is poured", () -> lane[slot] != -1 && !flag("busy"), 30);
    }

    /** Counts the cups in the given state over all lanes. */
    static int cups(int state) {
        int[][] cups = (int[][]) get(game(), "cupStates");
        int n = 0;
        for (int r = 0; r < cups.length; r++) {
            for (int i = 0; i < cups[r].length; i++) {
                n += cups[r][i] == state ? 1 : 0;
            }
        }
        return n;
    }
}
