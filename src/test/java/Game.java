import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator without a window, as DESIGN.md section 6 describes. */
public class Game {

    static final String JAD = "src/main/jad/SpidermanPursuit.jad";
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** How long any wait for the game's own work may take: enough for a machine whose cores are all busy. */
    static final long BUDGET = 180000;

    /** Starts the MIDlet with the given JAD and returns the GameEngine once the loop runs. */
    static Object start(String jad) throws Exception {
        // An in-memory record store, so each start begins with no saved scores or progress.
        final String[] args = {"--rms", "memory", "--propertiesjad", jad, "SpidermanPursuit"};
        Thread host = new Thread(() -> Headless.main(args));
        // Daemon, so the host thread never keeps the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + BUDGET;
        while (System.currentTimeMillis() < end) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals("SpidermanPursuit")) {
                Object canvas = get(midlet, "canvas");
                // The engine is returned only once the canvas shows and has built it.
                if (canvas != null && ((Displayable) canvas).isShown() && get(canvas, "engine") != null) {
                    return get(canvas, "engine");
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Presses and releases the key, each once the game has taken the one before and stepped on. */
    static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Looked up on every press, so it follows the MIDlet most recently started.
        Object engine = get(get(MIDletBridge.getCurrentMIDlet(), "canvas"), "engine");
        display.keyPressed(key);
        handled(display, engine);
        display.keyReleased(key);
        // The release is waited for too, so keyReleased has run before the next key.
        handled(display, engine);
    }

    /** Waits until the host has handed the game every key so far and the game has run a step after them, or has ended. */
    static void handled(DisplayAccess display, Object engine) throws Exception {
        CountDownLatch passed = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so its run means earlier keys were
        // handed on.
        display.getDisplay().callSerially(passed::countDown);
        long end = System.currentTimeMillis() + BUDGET;
        // Stops waiting as soon as the loop has ended, since nothing would count down then.
        while (running(engine) && !passed.await(5, TimeUnit.MILLISECONDS)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the key was not handed on");
            }
        }
        waitForStep(engine);
    }

    /** Waits until the game loop has run a whole step that began after this call, unless the game has ended. */
    static void waitForStep(Object engine) throws Exception {
        long end = System.currentTimeMillis() + BUDGET;
        // Two changes of frameTime: the first may end a step already under way, and the second
        // ends one that began after this call.
        for (int changes = 0; changes < 2; changes++) {
            // frameTime is static on the engine class and read boxed, so equals compares values.
            Object frame = get(engine.getClass(), "frameTime");
            while (running(engine) && frame.equals(get(engine.getClass(), "frameTime"))) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the game loop stands still");
                }
                Thread.sleep(5);
            }
        }
    }

    /** Waits until the field reads the wanted value. */
    static void waitFor(Object target, String field, Object wanted) throws Exception {
        long end = System.currentTimeMillis() + BUDGET;
        while (!wanted.equals(get(target, field))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + get(target, field) + ", not " + wanted);
            }
            Thread.sleep(40);
        }
    }

    /** Waits until the engine has entered the state (its entry step has run), so that keys count. */
    static void waitForState(Object engine, int state) throws Exception {
        waitFor(engine, "state", state);
        // lastState matching too means the state's entry step has run.
        waitFor(engine, "lastState", state);
        waitForStep(engine);
    }

    /** Fire through the logos, choose the language with that many presses of down, wait for the main menu. */
    static void toMainMenu(Object engine, int language) throws Exception {
        // The state numbers are passed in this order: 11, 3, 1, 2, then 4 with the main menu.
        waitForState(engine, 11);
        press(FIRE);
        waitForState(engine, 3);
        waitForMenu(engine);
        for (int i = 0; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForState(engine, 1);
        press(FIRE);
        waitForState(engine, 2);
        press(FIRE);
        waitForState(engine, 4);
        waitForMenu(engine);
    }

    /** Waits until the game has made the menu of its state, so that keys reach it. */
    static Object waitForMenu(Object engine) throws Exception {
        return waitFor(engine, "menu");
    }

    /** Waits until the field holds an object, and returns it. */
    static Object waitFor(Object target, String field) throws Exception {
        long end = System.currentTimeMillis() + BUDGET;
        while (get(target, field) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + field);
            }
            Thread.sleep(20);
        }
        return get(target, field);
    }

    /** Moves the current menu's selection to item index and fires it. */
    static void choose(Object engine, int index) throws Exception {
        Object menu = waitForMenu(engine);
        // Moves one press at a time and rereads the selection each time, so no wrapping is
        // assumed.
        while ((Integer) get(menu, "m_selection") != index) {
            press((Integer) get(menu, "m_selection") < index ? DOWN : UP);
        }
        press(FIRE);
    }

    /** Collects the URLs the MIDlet asks the phone to open. */
    static List<String> urlRequests() {
        final List<String> urls = new ArrayList<>();
        // Each call adds a listener that is never removed, so later starts still feed earlier
        // lists.
        Message.addListener((level, title, text, throwable) -> {
            if (text != null && text.contains("http")) {
                // Keeps the message from its first "http" on.
                urls.add(text.substring(text.indexOf("http")));
            }
        });
        return urls;
    }

    /** Waits until the game has ended: the MIDlet destroyed and its loop stopped. */
    static void waitForEnd(Object engine) throws Exception {
        long end = System.currentTimeMillis() + BUDGET;
        while (running(engine)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop still runs");
            }
            Thread.sleep(50);
        }
    }

    /** True while the game loop runs. */
    static boolean running(Object engine) throws Exception {
        // The canvas clears loop in stop(), which hideNotify calls once the game has ended.
        return get(get(engine, "canvas"), "loop") != null;
    }

    static final int[] CHEAT = {51, 56, 54, 55, 53, 52, 54, 52};
    /** The key that answers each ball kind, 1 to 5. */
    static final int[] ANSWER = {0, FIRE, UP, DOWN, LEFT, RIGHT};

    /** From the main menu into world (0-based) of story mode or endless mode, until its beats run. */
    static Object playWorld(Object engine, int world, boolean endless) throws Exception {
        press(FIRE);
        if (endless) {
            press(DOWN);
        }
        press(FIRE);
        for (int i = 0; i < world; i++) {
            press(DOWN);
        }
        press(FIRE);
        // Story worlds below 5 take two more fire presses. Story worlds from 5 and endless worlds
        // below 5 take one. Endless worlds from 5 take none.
        if (!endless || world < 5) {
            press(FIRE);
        }
        if (!endless && world < 5) {
            press(FIRE);
        }
        waitFor(engine, "state", 6);
        Object level = waitFor(engine, "level");
        waitFor(level, "state", 2);
        return level;
    }

    /** The unjudged ball due first, or -1. */
    static int nextBall(Object level) throws Exception {
        boolean[] used = (boolean[]) get(level, "slotState");
        int[] code = (int[]) get(level, "slotStateCode");
        long[] deadline = (long[]) get(level, "slotDeadline");
        int next = -1;
        for (int i = 0; i < used.length; i++) {
            // A used slot with code 0 is not yet judged. The one with the earliest deadline wins.
            if (used[i] && code[i] == 0 && (next == -1 || deadline[i] < deadline[next])) {
                next = i;
            }
        }
        return next;
    }

    /** Waits until a ball is due, and returns its slot. */
    static int waitForBall(Object level) throws Exception {
        int slot;
        long end = System.currentTimeMillis() + BUDGET;
        while ((slot = nextBall(level)) == -1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no ball came");
            }
            Thread.sleep(5);
        }
        return slot;
    }

    /** Waits for the next ball and, offset ms from its deadline, presses key (0: the key it asks for). */
    static int answerNextBall(Object level, int key, long offset) throws Exception {
        int slot = waitForBall(level);
        // Deadlines are compared with System.currentTimeMillis. A negative offset presses early.
        long at = ((long[]) get(level, "slotDeadline"))[slot] + offset;
        while (System.currentTimeMillis() < at) {
            Thread.sleep(1);
        }
        press(key != 0 ? key : ANSWER[((int[]) get(level, "slotKind"))[slot]]);
        return slot;
    }

    /** The pixels of the game's screen, painted as the canvas paints it. */
    static int[] screen(Object engine) throws Exception {
        // 176 by 220 matches the pixel indexing the tests use.
        Image image = Image.createImage(176, 220);
        // Painted on the event thread, like the canvas's own paint.
        onEventThread(() -> call(engine, "paint", image.getGraphics()));
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    /** A class of the game, as MicroEmulator's MIDlet class loader holds it. */
    static Class<?> type(Object engine, String name) throws Exception {
        // A class named from the test's own loader would differ from the game's, so fields and
        // casts would not match.
        return engine.getClass().getClassLoader().loadClass(name);
    }

    static String text(Object engine, int id) throws Exception {
        return (String) onEventThread(() -> call(get(engine, "canvas"), "getText", id));
    }

    /** Runs the job on the host's event thread, where the game paints and reads its texts, and returns its result. */
    static Object onEventThread(Callable<Object> job) throws Exception {
        FutureTask<Object> task = new FutureTask<>(job);
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(task);
        return task.get(BUDGET, TimeUnit.MILLISECONDS);
    }

    static Object get(Object target, String name) throws Exception {
        // A Class target reads a static field. Otherwise superclasses are searched too.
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
        // Unlike get, looks only at fields declared by the exact class.
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
            // Takes the first method with this name and argument count. Overloads of equal count
            // are not told apart.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
