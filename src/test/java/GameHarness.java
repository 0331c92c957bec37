/*
 * start must run first: it boots the emulator and records the MIDlet's class loader, and every
 * later type lookup needs that loader. The field and method helpers search a class and its
 * superclasses by name, for statics or for an instance. The key helpers press, wait and release
 * through the emulator's display. play chains these into menu navigation, waiting on
 * GameCanvas.state after each step.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts cMIDlet in MicroEmulator without a display, through its MIDlet class loader and with the
 * record store in memory, as org.microemu.app.Headless does. The game's classes live in that
 * loader, so their statics are read and written by name through reflection. Keys go through the
 * host's display, with the codes GameCanvas.mapKeyCode reads.
 */
class GameHarness {
    /**
     * Passed unchanged to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    /**
     * Set by start. Before that it is null, and Class.forName with a null loader uses the
     * bootstrap loader, which cannot see the game's classes.
     */
    static ClassLoader loader;

    static void start() throws Exception {
        // Set before the emulator starts, so AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "cMIDlet" });
        // The wait's result is ignored; if no MIDlet appears within 10 s, the next line throws a
        // NullPointerException.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the game and waits for the main menu. */
    static void startToMenu() throws Exception {
        start();
        waitFor(() -> getInt("GameCanvas", "state") == 4, 30000);
    }

    static int state() throws Exception {
        return getInt("GameCanvas", "state");
    }

    /** An int field of the player's sprite. */
    static int player(String name) throws Exception {
        return getInt(get("GameCanvas", "player"), name);
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Field field(Class<?> c, String name) throws Exception {
        // Walks up the superclasses so that inherited fields Actor2 does not declare, such as x
        // and priority, are found. The first class declaring the name wins.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(String cls, String name) throws Exception {
        // get(null) reads a static field.
        return field(type(cls), name).get(null);
    }

    static int getInt(String cls, String name) throws Exception {
        // Going through Number lets byte, short and int fields all be read as int.
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    static Object get(Object obj, String name) throws Exception {
        return field(obj.getClass(), name).get(obj);
    }

    static int getInt(Object obj, String name) throws Exception {
        return ((Number) get(obj, name)).intValue();
    }

    /**
     * Field.set only unboxes and widens, so the value's type must fit the field; that is why
     * Actor2Test passes (byte) 17 for priority.
     */
    static void set(Object obj, String name, Object value) throws Exception {
        field(obj.getClass(), name).set(obj, value);
    }

    static Object call(Object obj, String name, Object... args) throws Exception {
        // Matches on name and argument count only and takes the first method found, starting from
        // the runtime class. Among overloads with the same count, the pick follows
        // getDeclaredMethods order, which is not specified.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(obj, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls a static method of a game class on the game thread's classes. */
    static Object callStatic(String cls, String name, Object... args) throws Exception {
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The shots (Beams) on the canvas that owner fired, in slot order. */
    static List<Object> shotsOf(Object owner) throws Exception {
        List<Object> shots = new ArrayList<>();
        for (Object e : (Object[]) get("GameCanvas", "entities")) {
            // The owner is compared by identity.
            if (e != null && e.getClass().getName().equals("Beam") && get(e, "owner") == owner) {
                shots.add(e);
            }
        }
        return shots;
    }

    /** Holds a key for ms milliseconds, long enough for the game's frames to see it. */
    static void hold(int key, long ms) throws Exception {
        // The condition never holds, so holdUntil always waits the full ms.
        holdUntil(key, () -> false, ms);
    }

    static void press(int key) throws Exception {
        hold(key, 250);
    }

    /** Holds a key until the condition holds or ms milliseconds pass, and tells which. */
    static boolean holdUntil(int key, Callable<Boolean> condition, long ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        boolean met = waitFor(condition, ms);
        // The release always follows the wait. The 200 ms pause then lets the game's frames see
        // the release before the next key.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(200);
        return met;
    }

    /** Moves the cursor of the menu on screen down to entry, after its first frame has set it. */
    static void cursorTo(int entry) throws Exception {
        Thread.sleep(300);
        while (getInt("GameCanvas", "menuCursor") != entry) {
            // After each press the loop waits up to 3 s for the cursor to change, so one press is
            // never read twice.
            int from = getInt("GameCanvas", "menuCursor");
            press(DOWN);
            waitFor(() -> getInt("GameCanvas", "menuCursor") != from, 3000);
        }
    }

    /**
     * Starts a mission at a difficulty, from the main menu or from play through the pause menu,
     * and leaves its briefing. saveData offers the difficulty and unlocks the mission for it.
     */
    static void play(int mission, int difficulty) throws Exception {
        waitFor(() -> state() == 0 || state() == 4, 10000); // a death's respawn ends first
        if (state() == 0) {
            press(SOFT_RIGHT);
            press(DOWN);
            press(FIRE); // pause menu: main menu
        }
        expect(() -> state() == 4, 5000);
        byte[] save = (byte[]) get("GameCanvas", "saveData");
        // saveData[0] holds one more than the highest difficulty offered, and saveData[mission-1]
        // one more than the highest difficulty that mission is open for. max keeps values that are
        // already higher. For mission 1 both lines write index 0.
        save[0] = (byte) Math.max(save[0], difficulty + 1);
        save[mission - 1] = (byte) Math.max(save[mission - 1], difficulty + 1);
        press(FIRE);
        expect(() -> state() == 12, 5000);
        cursorTo(difficulty);
        press(FIRE);
        expect(() -> state() == 5, 5000);
        cursorTo(mission - 1);
        press(FIRE);
        expect(() -> state() == 8, 10000);
        press(FIRE); // the whole page at once
        press(FIRE); // leaves the briefing
        expect(() -> state() == 0, 5000);
    }

    /** Waits for the condition, and fails the test when it does not come in time. */
    static void expect(Callable<Boolean> condition, long ms) throws Exception {
        if (!waitFor(condition, ms)) {
            throw new AssertionError();
        }
    }

    /**
     * Polls every 50 ms and checks once more after the deadline, so a condition that turns true in
     * the last gap still counts. Exceptions thrown by the condition propagate to the caller.
     */
    static boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.call();
    }
}
