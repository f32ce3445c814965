import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts AppMidlet in MicroEmulator's headless mode as the host starts it (its own MIDlet class
 * loader, record stores in files under a new home folder of this JVM), and drives the running game
 * with key events through GameScreen's keyPressed/keyReleased. Each test class runs in a fresh JVM
 * (Surefire's reuseForks=false), so it starts from a fresh install; test classes extend it, and the
 * MIDlet starts before their tests.
 */
public abstract class GameDriver {

    /**
     * Key codes as the host's display hands them on: negative for directions and soft keys,
     * characters for digits and the star key.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int STAR = '*';

    /**
     * GameScreen loaded through the MIDlet's own class loader. A GameScreen from the test's class
     * path would be another class with its own static fields, so get and set would miss the
     * running game.
     */
    private static Class<?> game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        start();
    }

    /** Starts the MIDlet on a fresh install and answers the start-up questions up to the main menu. */
    static void start() throws Exception {
        // user.home is set once per JVM, before the first start, so a restart keeps the same
        // record store files.
        if (game == null) {
            System.setProperty("user.home", Files.createTempDirectory("football-home").toString());
        }
        // "--rms file" keeps record stores as files under user.home.
        Headless.main(new String[] {"--rms", "file", "--appclasspath",
                new File("target/classes").getAbsolutePath(), "AppMidlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("AppMidlet"));
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
        // instance is set once GameScreen is constructed; until then the game's fields are not
        // ready to read.
        waitFor(() -> get("instance") != null);
        // answers the start-up sound question and passes the intro with the left soft key
        waitFor(() -> {
            // The left soft key is pressed about every 250 ms, 150 in press and 100 in waitFor,
            // until the main menu shows items.
            if (menuId() == 0 && menuItemCount() > 0) {
                return true;
            }
            press(LEFT_SOFT);
            return false;
        });
    }

    /** Ends the running MIDlet as the host does and starts it again: its classes load anew. */
    static void restart() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // start must not see the old MIDlet as current, or it would load GameScreen from the old
        // class loader.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        start();
    }

    /** Opens World Tour, Friendly and Arcade through the game's own unlock, as Training's end does. */
    static void unlockModes() {
        // initSave(true) is invoked by reflection, the call that opens the modes.
        call("initSave", new Class<?>[] {boolean.class}, true);
        // the main menu is rebuilt when it is shown again
        choose("Options");
        pressUntil(RIGHT_SOFT, () -> menuId() == 0);
    }

    /** Main menu > Friendly with the teams and match settings as they stand, to the match's first screen. */
    static void startFriendly() {
        choose("Friendly");
        pressUntil(FIRE, () -> menuId() == 16);
        pressUntil(FIRE, () -> (Boolean) get("active"));
    }

    /** Fire through the pre-match screens (tally, formation help and screen, walk-on) to the kick-off. */
    static void kickOff() {
        while (!((Boolean) get("active") && getInt("matchState") == 0)) {
            boolean wasActive = (Boolean) get("active");
            int state = getInt("matchState");
            // Waiting for either value to change lets each pre-match screen take one press,
            // repeated only if dropped.
            pressUntil(FIRE, () -> (Boolean) get("active") != wasActive || getInt("matchState") != state);
        }
    }

    /**
     * Puts the free ball just behind the goal line at the end of this sign (-1 theirs, 1 ours),
     * moving outward, until the game's own goal check counts the goal.
     */
    static void putBallInGoal(int end) {
        // The total is compared, so a goal at either end ends the wait.
        int goals = getInt("goalsA") + getInt("goalsB");
        waitFor(() -> {
            if (getInt("goalsA") + getInt("goalsB") > goals) {
                return true;
            }
            // For end -1: z = -3300000 and velZ = -20000. The ball is placed again every 100 ms
            // until the game counts the goal.
            putBall(0, 0, end * 3300000, end * 20000);
            return false;
        });
    }

    /** Puts the free ball (fields set) at x, y, z, moving along z at this speed and not rising. */
    static void putBall(int x, int y, int z, int speed) {
        set("ballCarrier", -1);
        set("ballX", x);
        set("ballY", y);
        set("ballVelY", 0);
        set("ballVelX", 0);
        set("ballZ", z);
        set("ballVelZ", speed);
    }

    static void press(int key) {
        // A hold of 0 ms presses and releases at once; the 150 ms after it gives the game a frame
        // to act.
        hold(key, 0);
        sleep(150);
    }

    /**
     * Presses the key, again after a second while the condition does not hold: a key pressed while a
     * screen loads or the match changes state (setMatchState ends with resetKeys) can be dropped, and
     * so can one that lands while handleKeys empties its queue.
     */
    static void pressUntil(int key, BooleanSupplier condition) {
        waitFor(() -> {
            press(key);
            // Ten checks 100 ms apart: about a second after each press before pressing again.
            for (int i = 0; i < 10; i++) {
                if (condition.getAsBoolean()) {
                    return true;
                }
                sleep(100);
            }
            return false;
        });
    }

    /** Presses a key for ms milliseconds, through the display as the host hands on key events. */
    static void hold(int key, long ms) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        sleep(ms);
        display.keyReleased(key);
    }

    static int menuId() {
        int[] stack = (int[]) get("menuStack");
        int active = (Integer) get("menuDepth");
        // -1 while no menu is on the stack or before the stack exists.
        return active < 0 || stack == null ? -1 : stack[active];
    }

    static int menuItemCount() {
        return (Integer) get("menuItemCount");
    }

    static String[] itemLabels() {
        short[] data = (short[]) get("dataTable");
        String[] labels = (String[]) get("labels");
        int[] items = (int[]) get("menuItems");
        String[] result = new String[menuItemCount()];
        for (int i = 0; i < result.length; i++) {
            // From short 546, dataTable holds four shorts per menu item, the fourth being its
            // label number: item 2 reads data[557].
            result[i] = labels[data[546 + items[i] * 4 + 3]];
        }
        return result;
    }

    /** Moves the menu cursor to the item with this label without opening it. */
    static void select(String label) {
        String[] items = itemLabels();
        // The first item with this label is taken.
        int target = java.util.Arrays.asList(items).indexOf(label);
        assertTrue(label + " not in " + java.util.Arrays.toString(items), target >= 0);
        while (getInt("menuCursor") != target) {
            press(getInt("menuCursor") < target ? DOWN : UP);
        }
    }

    /** Opens an item that asks first: the question, its label with "?", shows. */
    static void openPrompt(String label) {
        select(label);
        pressUntil(FIRE, () -> (Boolean) get("confirmPromptShown"));
        assertEquals(label + "?", get("currentText"));
    }

    /** Opens the item with this label in the menu shown, from wherever its cursor stands. */
    static void choose(String label) {
        int menu = menuId();
        select(label);
        pressUntil(FIRE, () -> menuId() != menu || (Boolean) get("active"));
    }

    static Object get(String name) {
        try {
            // getDeclaredField reaches GameScreen's own fields, private ones included; get(null)
            // reads only static ones.
            Field field = game.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String name) {
        // Number covers the int, short and byte fields alike.
        return ((Number) get(name)).intValue();
    }

    /** Sets a static field of the game, or one element of an array field. */
    static void set(String name, Object value) {
        try {
            Field field = game.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, int index, Object value) {
        // Array.set unwraps the value, which must match the element type, a Byte for a byte[].
        Array.set(get(name), index, value);
    }

    /** Calls a static method of the game, as its own code calls it. */
    static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method method = game.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An int field of a game object (Actor, UnitType). */
    static int field(Object object, String name) {
        try {
            // getField finds only public fields, and getInt takes only those it can widen to int.
            return object.getClass().getField(name).getInt(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets an int field of a game object. */
    static void setField(Object object, String name, int value) {
        try {
            object.getClass().getField(name).setInt(object, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] loadRecord(String name) {
        return (byte[]) call("loadRecord", new Class<?>[] {String.class}, name);
    }

    static void waitFor(BooleanSupplier condition) {
        waitFor(30000, condition);
    }

    static void waitFor(long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked first, so one already true returns without sleeping; the
        // timeout is checked only after a false result.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(100);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
