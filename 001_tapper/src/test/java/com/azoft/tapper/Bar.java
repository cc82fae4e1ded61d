package com.azoft.tapper;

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

    static int num(Object o, String name) {
        return ((Number) Phone.field(o, name)).intValue();
    }

    static TapperCanvas game() {
        return (TapperCanvas) Phone.field(Phone.midlet(), "game");
    }

    static int num(String name) {
        return num(game(), name);
    }

    static boolean flag(String name) {
        return ((Boolean) Phone.field(game(), name)).booleanValue();
    }

    static Patron patron(int lane) {
        return ((Patron[][]) Phone.field(game(), "patrons"))[lane][0];
    }

    /** Presses a key and waits until the effect shows. */
    static void press(int keyCode, String what, Phone.Condition effect) {
        Phone.press(keyCode);
        Phone.waitUntil(what, effect, 10);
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
        Phone.waitUntil("play", () -> num("gameState") == 0 && !flag("busy"), 60);
    }

    static void hold(int keyCode, String what, Phone.Condition condition) {
        Phone.hold(keyCode, what, condition, 30);
        Phone.waitUntil("the barman stands", () -> num("barmanState") == 0, 10);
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
        int[] lane = ((int[][]) Phone.field(game(), "cupStates"))[num("currentLane")];
        int free = 0;
        while (lane[free] != -1) {
            free++;
        }
        int slot = free;
        Phone.press(FIRE);
        Phone.waitUntil("a cup is poured", () -> lane[slot] != -1 && !flag("busy"), 30);
    }

    /** Counts the cups in the given state over all lanes. */
    static int cups(int state) {
        int[][] cups = (int[][]) Phone.field(game(), "cupStates");
        int n = 0;
        for (int r = 0; r < cups.length; r++) {
            for (int i = 0; i < cups[r].length; i++) {
                n += cups[r][i] == state ? 1 : 0;
            }
        }
        return n;
    }
}
