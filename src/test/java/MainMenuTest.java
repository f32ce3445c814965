import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start-up to the main menu, its submenus, an option saved, the statistics page and a Training
 * match that pauses. The tests share the one running game, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends GameDriver {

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
        assertEquals(1 - before, loadRecord("ropt")[1]);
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
}
