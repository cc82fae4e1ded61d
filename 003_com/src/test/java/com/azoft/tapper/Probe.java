package com.azoft.tapper;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Reads what the started 003 program holds, and presses its keys, for this part's tests. */
final class Probe {

    static final int LEVEL = 0, IDLE = 0, TAPPING = 3, LEFT_BAR = 4;

    /** Reads a field, private ones too. */
    static Object get(Object o, String name) throws Exception {
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }

    static int num(Object o, String name) throws Exception {
        Object v = get(o, name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static Phone.Condition is(Object o, String name, int value) {
        return () -> num(o, name) == value;
    }

    static TapperGame engine() throws Exception {
        return (TapperGame) get(Phone.midlet(), "engine");
    }

    static GameState customer(TapperGame g, int row, int seat) throws Exception {
        return ((GameState[][]) get(g, "customers"))[row][seat];
    }

    /** How many slots of a lane in cupStates or coinStates hold the value. */
    static int count(TapperGame g, String table, int row, int value) throws Exception {
        int n = 0;
        for (int slot : ((int[][]) get(g, table))[row]) {
            n += slot == value ? 1 : 0;
        }
        return n;
    }

    static int player(TapperGame g, int slot) throws Exception {
        return ((Player[]) get(g, "players"))[slot].getState();
    }

    static Command[] items(MenuScreen m) throws Exception {
        return (Command[]) get(m, "menuCommands");
    }

    static Command selected(MenuScreen m) throws Exception {
        return items(m)[num(m, "selected")];
    }

    /** The command with this label on the screen now, or null. */
    static Command command(Displayable d, String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector) m.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        return null;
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

    /** Phone.waitUntil with a limit in seconds. */
    static void await(String what, long seconds, Phone.Condition condition) {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not yet
            }
            Phone.sleep(20);
        }
        throw new AssertionError("timed out waiting until " + what);
    }

    static void awaitPlay(TapperGame g) {
        await("play", 10, () -> num(g, "state") == LEVEL && num(g, "busy") == 0);
    }

    static void awaitCustomer(TapperGame g, int row, long seconds, int state, int minX) {
        await("customer in lane " + row + " is " + state, seconds,
            () -> customer(g, row, 0).score == state && customer(g, row, 0).speed >= minX);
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
        int key = ((Canvas) Phone.current()).getKeyCode(gameAction);
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(key);
        try {
            await(what, 10, until);
        } finally {
            access.keyReleased(key);
        }
    }

    /** UP or DOWN, then waits until the barman stands in the new lane. */
    static void lane(TapperGame g, int gameAction, int row) throws Exception {
        press(gameAction);
        await("lane " + row, 5, is(g, "currentRow", row));
        awaitPlay(g);
    }

    /** FIRE, then waits until the barman has filled and sent the cup. */
    static void pour(TapperGame g) throws Exception {
        int row = num(g, "currentRow");
        press(Canvas.FIRE);
        await("cup sent", 5, () -> num(g, "freeSlot") == -1 && count(g, "cupStates", row, 0) + count(g, "cupStates", row, 6) > 0);
        awaitPlay(g);
    }
}
