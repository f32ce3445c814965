/*
 * Drives one running game through GameDriver key presses, then reads its fields by name to check
 * menu ids, cursor positions and item labels. JUnit runs the methods in name order, and each one
 * starts where the previous one left the game, mostly back on the main menu with the cursor on
 * Options. So a change to where one test ends can break the tests after it.
 */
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

        select("Options");
        // FIRE is pressed until menu 6 shows, so a key the game drops while busy is simply sent
        // again.
        pressUntil(FIRE, () -> menuId() == 6);
        assertArrayEquals(new String[] {"Sound", "Vibration", "Backlight", "Match info",
                "Reset all progress"}, itemLabels());

        pressUntil(RIGHT_SOFT, () -> menuId() == 0);
        // Help is index 4 of the main menu, read back from the game instead of counted from
        // presses.
        pressUntil(DOWN, () -> (Integer) get("menuCursor") == 4);
        pressUntil(FIRE, () -> menuId() == 7);
        assertArrayEquals(new String[] {"Controls", "Game modes"}, itemLabels());
        pressUntil(RIGHT_SOFT, () -> menuId() == 0);
        // Leaving the cursor on Options (index 3) is where the next tests expect to begin.
        pressUntil(UP, () -> (Integer) get("menuCursor") == 3);
    }

    @Test
    public void b_optionToggleIsSavedToTheRecordStore() throws Exception {
        // from the main menu's Options (cursor 3) to Vibration, the second item of menu 6
        pressUntil(FIRE, () -> menuId() == 6);
        pressUntil(DOWN, () -> (Integer) get("menuCursor") == 1);
        // settings index 1 is the Vibration toggle; its old byte is kept so the wait ends on any
        // change.
        byte before = ((byte[]) get("settings"))[1];
        pressUntil(FIRE, () -> ((byte[]) get("settings"))[1] != before);
        // 1 - before assumes a 0/1 flag: before 0 expects 1 in the saved "ropt" record.
        assertEquals(1 - before, loadRecord("ropt")[1]);
        pressUntil(RIGHT_SOFT, () -> menuId() == 0);
    }

    @Test
    public void b_recordsShowTheStatisticsPage() {
        // from the main menu's Options (cursor 3) up to Records
        select("Records");
        pressUntil(FIRE, () -> menuId() == 11);
        assertArrayEquals(new String[] {"High scores", "Statistics", "Reset high scores"}, itemLabels());
        pressUntil(DOWN, () -> (Integer) get("menuCursor") == 1);
        pressUntil(FIRE, () -> menuId() == 15);
        String[] lines = (String[]) get("lineTexts");
        // A new game has played no time yet, so the first statistics line shows zero.
        assertEquals("Time played: 0:00:00", lines[0]);
        pressUntil(RIGHT_SOFT, () -> menuId() == 11);
        pressUntil(RIGHT_SOFT, () -> menuId() == 0);
    }

    @Test
    public void c_trainingStartsAMatchThatRunsAndPausesToThePauseMenu() {
        pressUntil(UP, () -> (Integer) get("menuCursor") == 0);
        pressUntil(FIRE, () -> (Boolean) get("active"));
        assertEquals(4, get("gameMode"));
        int time = (Integer) get("gameTime");
        // Waiting past 500 more of gameTime proves the clock runs before the pause.
        waitFor(() -> (Integer) get("gameTime") > time + 500);

        pressUntil(RIGHT_SOFT, () -> menuId() == 2);
        assertArrayEquals(new String[] {"Resume", "Options", "Help", "Restart match"}, itemLabels());
        // FIRE on the first item, Resume, makes the match active again.
        pressUntil(FIRE, () -> (Boolean) get("active"));
    }
}
