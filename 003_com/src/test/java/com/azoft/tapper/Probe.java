package com.azoft.tapper;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

/** Reads what the started 003 program holds, and presses its keys, for this part's tests. */
final class Probe {

    static final int LEVEL = 0, WALKING = 0, DRINKING = 3, LEFT_BAR = 4;

    static int num(Object o, String name) throws Exception {
        Object v = Phone.field(o, name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static Phone.Condition is(Object o, String name, int value) {
        return () -> num(o, name) == value;
    }

    static TapperGame engine() throws Exception {
        return (TapperGame) Phone.field(Phone.midlet(), "engine");
    }

    static GameState customer(TapperGame g, int row, int seat) throws Exception {
        return ((GameState[][]) Phone.field(g, "customers"))[row][seat];
    }

    /** How many slots of a lane in cupStates or coinStates hold the value. */
    static int count(TapperGame g, String table, int row, int value) throws Exception {
        int n = 0;
        for (int slot : ((int[][]) Phone.field(g, table))[row]) {
            n += slot == value ? 1 : 0;
        }
        return n;
    }

    static int player(TapperGame g, int slot) throws Exception {
        return ((Player[]) Phone.field(g, "players"))[slot].getState();
    }

    static Command[] items(MenuScreen m) throws Exception {
        return (Command[]) Phone.field(m, "menuCommands");
    }

    static Command selected(MenuScreen m) throws Exception {
        return items(m)[num(m, "selected")];
    }

    /** Waits until the program has handled the keys and commands sent so far (one event queue). */
    static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Phone.midlet()).callSerially(() -> done.countDown());
        assertTrue("events handled", done.await(10, TimeUnit.SECONDS));
    }

    static void press(int gameAction) throws InterruptedException {
        Phone.pressAction(gameAction);
        settle();
    }

    static void key(int keyCode) throws InterruptedException {
        Phone.press(keyCode);
        settle();
    }

    static void command(Command command) throws InterruptedException {
        Phone.command(command);
        settle();
    }

    static void awaitPlay(TapperGame g) {
        Phone.waitUntil("play", () -> num(g, "state") == LEVEL && num(g, "busy") == 0, 10);
    }

    static void awaitCustomer(TapperGame g, int row, long seconds, int state, int minX) {
        Phone.waitUntil("customer in lane " + row + " is " + state,
            () -> customer(g, row, 0).state == state && customer(g, row, 0).x >= minX, seconds);
    }

    /** Starts the program afresh and picks New game. */
    static TapperGame newGame() throws Exception {
        Phone.start();
        Phone.waitFor(MenuScreen.class);
        Phone.pressAction(Canvas.FIRE);
        TapperGame g = (TapperGame) Phone.waitFor(TapperGame.class);
        awaitPlay(g);
        return g;
    }

    /** Holds a direction key down until the condition holds. */
    static void hold(int gameAction, String what, Phone.Condition until) {
        Phone.hold(((Canvas) Phone.current()).getKeyCode(gameAction), what, until, 10);
    }

    /** UP or DOWN, then waits until the barman stands in the new lane. */
    static void lane(TapperGame g, int gameAction, int row) throws Exception {
        press(gameAction);
        Phone.waitUntil("lane " + row, is(g, "currentRow", row), 5);
        awaitPlay(g);
    }

    /** FIRE, then waits until the barman has filled and sent the cup. */
    static void pour(TapperGame g) throws Exception {
        int row = num(g, "currentRow");
        press(Canvas.FIRE);
        Phone.waitUntil("cup sent", () -> num(g, "freeSlot") == -1 && count(g, "cupStates", row, 0) + count(g, "cupStates", row, 6) > 0, 5);
        awaitPlay(g);
    }
}
