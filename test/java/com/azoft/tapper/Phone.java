package com.azoft.tapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import unnamed.iMidlet;

/**
 * Test helper shared by the three parts: starts the part's unnamed.iMidlet in MicroEmulator
 * headless inside the test JVM, as a phone starts it, and reads the screen and presses keys.
 * Record stores are files under user.home (set per module by surefire), so they outlive a restart.
 */
public final class Phone {

    private static final long TIMEOUT_SECONDS = 10;

    private Phone() {
    }

    /** Starts the part with no record stores, as on a new phone. */
    public static iMidlet start() throws Exception {
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        return restart();
    }

    /** Starts the part again, keeping the record stores that an earlier start left. */
    public static iMidlet restart() throws Exception {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "unnamed.iMidlet"});
        waitUntil("a screen shows", new Condition() {
            public boolean holds() {
                return midlet() != null && current() != null;
            }
        });
        return midlet();
    }

    /** The running iMidlet, or null once it has ended. */
    public static iMidlet midlet() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m instanceof iMidlet ? (iMidlet) m : null;
    }

    public static Displayable current() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    /** Waits until the current screen is of the given class and returns it. */
    public static Displayable waitFor(final Class screen) {
        waitUntil(screen.getName() + " shows", new Condition() {
            public boolean holds() {
                return screen.isInstance(current());
            }
        });
        return current();
    }

    /** Presses and releases a key by its key code, then gives the game a moment to react. */
    public static void press(int keyCode) {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(keyCode);
        access.keyReleased(keyCode);
        sleep(100);
    }

    /** Presses the key that the current canvas maps to a game action (Canvas.UP, FIRE, ...). */
    public static void pressAction(int gameAction) {
        press(((javax.microedition.lcdui.Canvas) current()).getKeyCode(gameAction));
    }

    /** Fires a command of the current screen, as its soft key would. */
    public static void command(Command command) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, current());
        sleep(100);
    }

    /** The current screen's command with this label, or null. */
    public static Command commandLabelled(String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(current());
        for (int i = 0; i < all.size(); i++) {
            if (((Command) all.elementAt(i)).getLabel().equals(label)) {
                return (Command) all.elementAt(i);
            }
        }
        return null;
    }

    /** Fires the current screen's command with this label, as its soft key would. */
    public static void command(String label) throws Exception {
        Command command = commandLabelled(label);
        if (command == null) {
            throw new AssertionError("no command " + label + " on " + current());
        }
        command(command);
    }

    /** Holds a key down until the condition holds, then releases it. */
    public static void hold(int keyCode, String what, Condition condition, long seconds) {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(keyCode);
        try {
            waitUntil(what, condition, seconds);
        } finally {
            access.keyReleased(keyCode);
        }
    }

    /** Waits until the phone's screen shows the colour (0xRRGGBB) at x, y. */
    public static void shows(final int x, final int y, final int rgb) {
        waitUntil("colour " + Integer.toHexString(rgb) + " at " + x + "," + y, new Condition() {
            public boolean holds() {
                return (((BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                        .getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff) == rgb;
            }
        });
    }

    /** Reads a field of the game, private ones and those of superclasses too. */
    public static Object field(Object o, String name) {
        try {
            return declared(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field of the game, for a moment of play that keys reach only by chance. */
    public static void set(Object o, String name, Object value) throws IllegalAccessException {
        declared(o, name).set(o, value);
    }

    private static Field declared(Object o, String name) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitUntil(String what, Condition condition) {
        waitUntil(what, condition, TIMEOUT_SECONDS);
    }

    public static void waitUntil(String what, Condition condition, long seconds) {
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
                throw new AssertionError("timed out waiting until " + what + "; screen: " + current());
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteTree(children[i]);
            }
        }
        file.delete();
    }
}
