import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * Starts AppMidlet in MicroEmulator's headless mode, as the host does, and drives the game with key
 * events through GameScreen's keyPressed/keyReleased. The tests share the one running game, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int FIRE = -5;
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    private static GameScreen screen;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // the system class loader, so that this test sees the same GameScreen class as the host
        Headless.main(new String[] {"--usesystemclassloader", "AppMidlet"});
        waitFor(() -> get("instance") != null);
        screen = (GameScreen) get("instance");
        // answers the start-up sound question and passes the intro with the left soft key
        waitFor(() -> {
            if (menuId() == 0 && menuItemCount() > 0) {
                return true;
            }
            press(LEFT_SOFT);
            return false;
        });
    }

    @Test
    public void a_mainMenuShowsItsItemsAndKeysOpenSubmenusAndBack() {
        assertArrayEquals(new String[] {"Training", "Records", "Teams", "Options", "Help", "About",
                "Exit game"}, itemLabels());

        press(DOWN);
        press(DOWN);
        press(DOWN);
        waitFor(() -> (Integer) get("menuCursor") == 3);
        press(FIRE);
        waitFor(() -> menuId() == 6);
        assertArrayEquals(new String[] {"Sound", "Vibration", "Backlight", "Match info",
                "Reset all progress"}, itemLabels());

        press(RIGHT_SOFT);
        waitFor(() -> menuId() == 0);
        press(DOWN);
        waitFor(() -> (Integer) get("menuCursor") == 4);
        press(FIRE);
        waitFor(() -> menuId() == 7);
        assertArrayEquals(new String[] {"Controls", "Game modes"}, itemLabels());
        press(RIGHT_SOFT);
        waitFor(() -> menuId() == 0);
        press(UP);
        waitFor(() -> (Integer) get("menuCursor") == 3);
    }

    @Test
    public void b_optionToggleIsSavedToTheRecordStore() throws Exception {
        // from the main menu's Options (cursor 3) to Vibration, the second item of menu 6
        press(FIRE);
        waitFor(() -> menuId() == 6);
        press(DOWN);
        waitFor(() -> (Integer) get("menuCursor") == 1);
        byte before = ((byte[]) get("settings"))[1];
        press(FIRE);
        waitFor(() -> ((byte[]) get("settings"))[1] != before);
        Method loadRecord = GameScreen.class.getDeclaredMethod("loadRecord", String.class);
        loadRecord.setAccessible(true);
        assertEquals(1 - before, ((byte[]) loadRecord.invoke(null, "ropt"))[1]);
        press(RIGHT_SOFT);
        waitFor(() -> menuId() == 0);
    }

    @Test
    public void b_recordsShowTheStatisticsPage() {
        // from the main menu's Options (cursor 3) up to Records
        press(UP);
        press(UP);
        waitFor(() -> (Integer) get("menuCursor") == 1);
        press(FIRE);
        waitFor(() -> menuId() == 11);
        assertArrayEquals(new String[] {"High scores", "Statistics", "Reset high scores"}, itemLabels());
        press(DOWN);
        waitFor(() -> (Integer) get("menuCursor") == 1);
        press(FIRE);
        waitFor(() -> menuId() == 15);
        String[] lines = (String[]) get("itemNames");
        assertEquals("Time played: 0:00:00", lines[0]);
        press(RIGHT_SOFT);
        waitFor(() -> menuId() == 11);
        press(RIGHT_SOFT);
        waitFor(() -> menuId() == 0);
    }

    @Test
    public void c_trainingStartsAMatchThatRunsAndPausesToThePauseMenu() {
        press(UP);
        waitFor(() -> (Integer) get("menuCursor") == 0);
        press(FIRE);
        waitFor(() -> (Boolean) get("active"));
        assertEquals(4, get("gameMode"));
        int time = (Integer) get("gameTime");
        waitFor(() -> (Integer) get("gameTime") > time + 500);

        press(RIGHT_SOFT);
        waitFor(() -> menuId() == 2);
        assertArrayEquals(new String[] {"Resume", "Options", "Help", "Restart match"}, itemLabels());
        press(FIRE);
        waitFor(() -> (Boolean) get("active"));
    }

    private static void press(int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
        sleep(150);
    }

    private static int menuId() {
        int[] stack = (int[]) get("menuStack");
        int active = (Integer) get("activeMenu");
        return active < 0 || stack == null ? -1 : stack[active];
    }

    private static int menuItemCount() {
        return (Integer) get("menuItemCount");
    }

    private static String[] itemLabels() {
        short[] data = (short[]) get("dataTable");
        String[] labels = (String[]) get("labels");
        int[] items = (int[]) get("menuItems");
        String[] result = new String[menuItemCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = labels[data[546 + items[i] * 4 + 3]];
        }
        return result;
    }

    private static Object get(String name) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(100);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
