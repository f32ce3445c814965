import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** An Arcade run that makes the high-score table ends on that table, with the name entered. */
public class HighScoreEntryTest extends GameDriver {

    @Test
    public void aRunThatMakesTheTableEndsOnItsHighScoresPage() {
        unlockModes();
        choose("Arcade");
        choose("Golden Goal");
        press(LEFT_SOFT); // the Golden Goal intro, shown the first time
        kickOff();
        // a score above every default row, set to reach the table quickly
        set("baseScore", 9000000);
        putBallInGoal(1);
        waitFor(() -> getInt("gameStage") == 4);
        pressUntil(LEFT_SOFT, () -> (Boolean) get("textEntryActive"));
        press('2');
        press('2');
        sleep(1200);
        pressUntil('3', () -> "BD".equals(get("playerName")));
        pressUntil(LEFT_SOFT, () -> menuId() == 4);
        assertEquals(0, getInt("actionMode"));
        String table = new String(loadRecord("4200"), StandardCharsets.ISO_8859_1);
        assertTrue(table, table.contains("BD"));
        pressUntil(RIGHT_SOFT, () -> menuId() != 4);
        assertEquals(0, menuId());
        assertEquals(0, getInt("activeMenu"));

        // the next match's pause menu is the pause menu
        choose("Training");
        waitFor(() -> (Boolean) get("active"));
        int time = getInt("gameTime");
        waitFor(() -> getInt("gameTime") > time + 500);
        pressUntil(RIGHT_SOFT, () -> menuId() == 2);
        assertArrayEquals(new String[] {"Resume", "Options", "Help", "Restart match"}, itemLabels());
    }
}
