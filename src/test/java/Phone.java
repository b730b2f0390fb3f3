/*
 * Runs the game inside the test JVM through MicroEmulator's headless launcher and gives tests
 * three kinds of access: key input through hold and press, reads and calls of the game's static
 * members by "Class.member" name through the MIDlet's own class loader, and polling waits with
 * await, awaitState and awaitNode. The one MIDlet lives in a static field. start must run before
 * any read or key call, and only quit followed by restart launches a new one. Every key event is
 * followed by flush, so the emulator's event thread has delivered it before the test goes on.
 */
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts pirates3 in MicroEmulator's headless launcher inside the test's JVM (one game per JVM:
 * surefire forks a JVM per test class) and presses its keys as a player would. The game is loaded
 * by microemu's own MIDlet class loader, as on the phone (it rewrites the game's resource reads
 * to the MIDlet's files), so its state is read here by name: get("GameEngine.state").
 */
public final class Phone {
    /**
     * The keypad digits are sent as their characters, so '5' and '8' are passed straight to hold
     * beside these negative codes.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * Null until start, and again after restart clears it. All reflection loads the game's classes
     * through this MIDlet's class loader.
     */
    private static MIDlet midlet;

    private Phone() {
    }

    /** Starts the game; extra emulator arguments (e.g. --propertiesjad F) go before the MIDlet. */
    public static MIDlet start(String... args) throws Exception {
        if (midlet == null) {
            // Five fixed entries, the caller's arguments, then the MIDlet name in the last slot.
            // With no arguments that is 6 entries, the name at index 5; with "--propertiesjad F"
            // it is 8 entries.
            String[] all = new String[args.length + 6];
            String[] head = { "--resizableDevice", "176", "208", "--logCallLocation", "false" };
            System.arraycopy(head, 0, all, 0, head.length);
            System.arraycopy(args, 0, all, head.length, args.length);
            all[all.length - 1] = "pirates3";
            Headless.main(all);
            // Read back from MIDletBridge after the launch, so later calls reach the running game.
            midlet = MIDletBridge.getCurrentMIDlet();
            // Waits until the launch's queued events have run before the first key can be sent.
            flush();
        }
        return midlet;
    }

    /** Leaves the game from the main menu through the exit confirmation; the MIDlet ends. */
    public static void quit() throws Exception {
        press(SOFT_RIGHT);
        awaitNode("exitConfirmItem");
        press('8');                                          // "Yes"
        press('5');
        await("the MIDlet to end", 5000, new Condition() {
            public boolean holds() {
                // The MIDlet counts as ended once the game's thread has stopped.
                return !((Thread) get("GameEngine.gameThread")).isAlive();
            }
        });
    }

    /** From play: the pause menu, Quit, "Yes"; back on the main menu. */
    public static void quitLevel() throws Exception {
        press(SOFT_RIGHT);
        awaitNode("pauseItem");
        press('8', 2);                                       // Quit
        press('5');
        awaitNode("quitConfirmItem");
        press('8');                                          // "Yes"
        press('5');
        awaitNode("mainItem");
    }

    /** Starts the game again after quit(): a new MIDlet, in a new class loader. */
    public static MIDlet restart(String... args) throws Exception {
        // Clearing the field lets start launch again instead of returning the old MIDlet.
        midlet = null;
        return start(args);
    }

    /** A static field of the game's, named "Class.field". */
    public static Object get(String name) {
        try {
            int dot = name.indexOf('.');
            // Class.forName uses the MIDlet's loader, because the game's classes are not visible
            // to the test's own loader. Before start the null MIDlet fails here and comes back as
            // IllegalArgumentException.
            Class<?> c = Class.forName(name.substring(0, dot), true, midlet.getClass().getClassLoader());
            java.lang.reflect.Field f = c.getDeclaredField(name.substring(dot + 1));
            // Opens private fields too; get(null) reads a static field and fails for an instance
            // field.
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    public static int i(String name) {
        // Works for any numeric field, widening or narrowing it to int.
        return ((Number) get(name)).intValue();
    }

    public static boolean z(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    /** Calls a static method of the game's with int arguments. */
    public static Object call(String name, Object... args) {
        try {
            int dot = name.indexOf('.');
            Class<?> c = Class.forName(name.substring(0, dot), true, midlet.getClass().getClassLoader());
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                // Takes the first declared method with the same name and argument count;
                // Method.invoke unboxes Integer arguments for int parameters.
                if (m.getName().equals(name.substring(dot + 1)) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** Returns when microemu's event thread has run everything queued so far. */
    public static void flush() throws InterruptedException {
        // Two rounds: runnables queued while the first round ran are also done before the second
        // latch counts down.
        for (int i = 0; i < 2; i++) {
            final CountDownLatch latch = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    latch.countDown();
                }
            });
            // A latch that stays closed for 5 s fails the test instead of hanging it.
            if (!latch.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("event thread stuck");
            }
        }
    }

    /** Holds the key down for the given time, then lets it go. */
    public static void hold(int key, long millis) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        da.keyPressed(key);
        // The flush after each key event makes sure the event thread has delivered it before the
        // sleep starts timing.
        flush();
        Thread.sleep(millis);
        da.keyReleased(key);
        flush();
        // The 120 ms gap keeps the next press from reaching the same tick as this release.
        Thread.sleep(120);
    }

    /** A press long enough for one game tick (a tick lasts at least 100 ms) to see it. */
    public static void press(int key) throws Exception {
        hold(key, 250);
    }

    public static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds; fails the test when it does not within the time. */
    public static void await(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms. On timeout the message includes the game's state at that moment.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + i("GameEngine.state") + ")");
            }
            Thread.sleep(20);
        }
    }

    public static void awaitState(int state, long millis) throws Exception {
        final int s = state;
        await("state " + state, millis, new Condition() {
            public boolean holds() {
                // Both must hold in one poll: the state matches and nextState reads 0xFF. While
                // nextState holds anything else, the wait goes on.
                return i("GameEngine.state") == s && i("GameEngine.nextState") == 0xFF;
            }
        });
    }

    /** Waits until the menu (state 1, or the pause menu, 5) shows the node, its panel open. */
    public static void awaitNode(final String node) throws Exception {
        await("menu node " + node, 10000, new Condition() {
            public boolean holds() {
                // The node must be current and MenuList.state 0, so a key is never sent while the
                // menu is still moving.
                return (i("GameEngine.state") == 1 || i("GameEngine.state") == 5) && i("MenuList.currentNode") == i("MenuList." + node) && i("MenuList.state") == 0;
            }
        });
    }
}
