import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Options > Reset all progress asks first: No keeps the progress, Yes clears it in the game and in the
 * record store `ropt`, and World Tour, Friendly and Arcade leave the main menu.
 */
public class ResetProgressTest extends GameDriver {

    @Test
    public void resetAllProgressAsksThenClearsTheProgressAndHidesTheModes() throws Exception {
        // progress as a completed Training (settings[9]) and a tour with 12 stars (settings[22]) and
        // won events (settings[24]) leave it; the game's own Vibration toggle saves it to `ropt`
        set("settings", 9, (byte) 1);
        set("settings", 22, (byte) 12);
        set("settings", 24, (byte) 5);
        choose("Options");
        select("Vibration");
        // Record ropt does not exist until the first save, hence the null check.
        pressUntil(FIRE, () -> loadRecord("ropt") != null && loadRecord("ropt")[22] == 12);
        // the game reads the progress back at start-up
        restart();
        assertArrayEquals(new String[] {"World Tour", "Friendly", "Arcade", "Training", "Records", "Teams",
                "Options", "Help", "About", "Exit game"}, itemLabels());
        choose("Options");

        openPrompt("Reset all progress");
        // The right soft key answers No; the progress must stay both in the game and in ropt.
        pressUntil(RIGHT_SOFT, () -> !(Boolean) get("confirmPromptShown"));
        assertProgress(1, 12, 5, (byte[]) get("settings"));
        assertProgress(1, 12, 5, loadRecord("ropt"));

        openPrompt("Reset all progress");
        // The left soft key answers Yes.
        pressUntil(LEFT_SOFT, () -> !(Boolean) get("confirmPromptShown"));
        assertProgress(0, 0, 0, (byte[]) get("settings"));
        assertProgress(0, 0, 0, loadRecord("ropt"));
        // After Yes the Options menu (6) stays open.
        assertEquals(6, menuId());
        pressUntil(RIGHT_SOFT, () -> menuId() == 0);
        // With Training no longer completed, only the starting items are left.
        assertArrayEquals(new String[] {"Training", "Records", "Teams", "Options", "Help", "About",
                "Exit game"}, itemLabels());
    }

    private static void assertProgress(int training, int stars, int wonEvents, byte[] settings) {
        assertEquals(training, settings[9]);
        assertEquals(stars, settings[22]);
        assertEquals(wonEvents, settings[24]);
    }
}
