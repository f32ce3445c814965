import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * An Arcade run that makes the high-score table ends on that table, with the name entered in its
 * place; after Reset high scores the run is ranked against its own table's rows.
 */
public class HighScoreEntryTest extends GameDriver {

    @Test
    public void aRunThatMakesTheTableEndsOnItsHighScoresPage() {
        // Arcade shows in the main menu only after the modes are unlocked.
        unlockModes();
        choose("Records");
        choose("High scores");
        pressUntil(RIGHT_SOFT, () -> menuId() == 11);
        openPrompt("Reset high scores");
        // Yes puts both tables back to their default rows, so the run's place is known in advance.
        pressUntil(LEFT_SOFT, () -> !(Boolean) get("confirmPromptShown"));
        pressUntil(RIGHT_SOFT, () -> menuId() == 0);
        choose("Arcade");
        choose("Golden Goal");
        press(LEFT_SOFT); // the Golden Goal intro, shown the first time
        kickOff();
        // a score between the Golden Goal table's first two rows (200000, 179500), set to reach the
        // table quickly
        set("baseScore", 190000);
        putBallInGoal(1);
        waitFor(() -> getInt("gameStage") == 4);
        pressUntil(LEFT_SOFT, () -> (Boolean) get("textEntryActive"));
        assertEquals(2, getInt("highScorePlace"));
        // Two presses of 2 give B; the pause lets that letter stand, so 3 then starts a new letter
        // and is pressed until it reaches D.
        press('2');
        press('2');
        sleep(1200);
        pressUntil('3', () -> "BD".equals(get("playerName")));
        pressUntil(LEFT_SOFT, () -> menuId() == 4);
        assertEquals(0, getInt("shownScoreTable"));
        // The name must be in record 4200 itself, not only on the screen.
        String table = new String(loadRecord("4200"), StandardCharsets.ISO_8859_1);
        assertTrue(table, table.contains("BD"));
        String[] rows = (String[]) get("lineTexts");
        assertEquals("1. Ace  200000  Lv 30", rows[0]);
        assertEquals("2. BD  190000  Lv 0", rows[1]);
        pressUntil(RIGHT_SOFT, () -> menuId() != 4);
        // After the table, Back goes to the main menu with an empty menu stack, not back into the
        // finished run.
        assertEquals(0, menuId());
        assertEquals(0, getInt("menuDepth"));

        // the next match's pause menu is the pause menu
        choose("Training");
        waitFor(() -> (Boolean) get("active"));
        int time = getInt("gameTime");
        waitFor(() -> getInt("gameTime") > time + 500);
        // The pause menu must be Training's, with no items left over from the Arcade run.
        pressUntil(RIGHT_SOFT, () -> menuId() == 2);
        assertArrayEquals(new String[] {"Resume", "Options", "Help", "Restart match"}, itemLabels());
    }
}
