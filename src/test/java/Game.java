import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator without a window, as DESIGN.md section 6 describes. */
public class Game {

    static final String JAD = "src/main/jad/SpidermanPursuit.jad";
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet with the given JAD and returns the GameEngine once the loop runs. */
    static Object start(String jad) throws Exception {
        final String[] args = {"--rms", "memory", "--propertiesjad", jad, "SpidermanPursuit"};
        Thread host = new Thread(() -> Headless.main(args));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals("SpidermanPursuit")) {
                Object canvas = get(midlet, "canvas");
                if (canvas != null && get(canvas, "engine") != null) {
                    return get(canvas, "engine");
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(120);
    }

    /** Waits until the field reads the wanted value. */
    static void waitFor(Object target, String field, Object wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!wanted.equals(get(target, field))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + get(target, field) + ", not " + wanted);
            }
            Thread.sleep(40);
        }
    }

    /** Fire through the logos, choose the language with that many presses of down, wait for the main menu. */
    static void toMainMenu(Object engine, int language) throws Exception {
        waitFor(engine, "state", 11, 5000);
        press(FIRE);
        waitFor(engine, "state", 3, 3000);
        waitForMenu(engine);
        for (int i = 0; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(engine, "state", 1, 3000);
        press(FIRE);
        waitFor(engine, "state", 2, 3000);
        press(FIRE);
        waitFor(engine, "state", 4, 3000);
        waitForMenu(engine);
    }

    /** Waits until the game has made the menu of its state, so that keys reach it. */
    static Object waitForMenu(Object engine) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (get(engine, "menu") == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no menu");
            }
            Thread.sleep(20);
        }
        return get(engine, "menu");
    }

    /** The pixels of the game's screen, painted as the canvas paints it. */
    static int[] screen(Object engine) throws Exception {
        Image image = Image.createImage(176, 220);
        call(engine, "paint", image.getGraphics());
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    /** A class of the game, as MicroEmulator's MIDlet class loader holds it. */
    static Class<?> type(Object engine, String name) throws Exception {
        return engine.getClass().getClassLoader().loadClass(name);
    }

    static String text(Object engine, int id) throws Exception {
        return (String) call(get(engine, "canvas"), "getText", id);
    }

    static Object get(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
