import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/**
 * Records > High scores shows the Golden Goal and Penalty tables (left/right switch), and Reset high
 * scores asks first: No keeps a saved row, Yes restores the default rows.
 */
public class HighScoresTest extends GameDriver {

    @Test
    public void highScoresShowBothTablesAndResetRestoresTheDefaultRows() throws Exception {
        choose("Records");
        choose("High scores");
        waitFor(() -> menuId() == 4);
        // a fresh install shows the default rows, Golden Goal first (record 4200)
        waitFor(5000, () -> "10. Ace  15500  Lv 3".equals(row(9)));
        assertEquals(0, getInt("shownScoreTable"));
        assertEquals("1. Ace  200000  Lv 30", row(0));
        assertDefaultNames();
        assertEquals("Ace 200000", firstRow("4200"));
        // Right switches from the Golden Goal table (0) to the Penalty table (1).
        pressUntil(RIGHT, () -> getInt("shownScoreTable") == 1);
        // the Penalty table (record 4201)
        waitFor(5000, () -> "10. Ace  15000  Lv 5".equals(row(9)));
        assertEquals(1, getInt("shownScoreTable"));
        assertEquals("1. Ace  150000  Lv 32", row(0));
        assertDefaultNames();
        assertEquals("Ace 150000", firstRow("4201"));
        pressUntil(LEFT, () -> "1. Ace  200000  Lv 30".equals(row(0)));
        assertEquals(0, getInt("shownScoreTable"));
        // The page is left on the Penalty table, so reopening High scores below shows that table
        // and its Zed row.
        pressUntil(RIGHT, () -> getInt("shownScoreTable") == 1);
        pressUntil(RIGHT_SOFT, () -> menuId() == 11);

        // a first row "Zed" with 160000 is saved into the Penalty record by the game's own table code
        call("loadRecords", new Class<?>[] {int.class}, 1);
        ((String[]) get("highNames"))[0] = "Zed";
        ((int[]) get("highScores"))[0] = 160000;
        call("saveRecords", new Class<?>[0]);
        choose("High scores");
        waitFor(5000, () -> "1. Zed  160000  Lv 32".equals(row(0)));
        pressUntil(RIGHT_SOFT, () -> menuId() == 11);

        // Reset high scores asks first; No keeps the tables
        openPrompt("Reset high scores");
        // The right soft key answers No.
        pressUntil(RIGHT_SOFT, () -> !(Boolean) get("confirmPromptShown"));
        assertEquals(11, menuId());
        assertEquals("Zed 160000", firstRow("4201"));

        // Yes restores the default rows of both tables
        openPrompt("Reset high scores");
        // The left soft key answers Yes, and resets both records, not only the one shown.
        pressUntil(LEFT_SOFT, () -> !(Boolean) get("confirmPromptShown"));
        assertEquals("Ace 150000", firstRow("4201"));
        assertEquals("Ace 200000", firstRow("4200"));
        choose("High scores");
        waitFor(5000, () -> "1. Ace  150000  Lv 32".equals(row(0)));
        assertDefaultNames();
    }

    private static String row(int index) {
        return ((String[]) get("lineTexts"))[index];
    }

    private static void assertDefaultNames() {
        // Rows are copied once, so the checks and the failure message see the same ten rows.
        String[] rows = Arrays.copyOf((String[]) get("lineTexts"), 10);
        for (int i = 0; i < 10; i++) {
            assertTrue(Arrays.toString(rows), rows[i].startsWith((i + 1) + ". Ace  "));
        }
    }

    /** Name and score of the first row of a saved table: 50 ints (scores first), then 20 names. */
    private static String firstRow(String record) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadRecord(record)));
        // The first int is the score of row 1; the 49 other scores are skipped, 196 bytes, to
        // reach the first name.
        int score = in.readInt();
        in.skipBytes(49 * 4);
        return in.readUTF() + " " + score;
    }
}
