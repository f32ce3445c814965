import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help > Controls, Help > Game modes and About open their text pages; down and up scroll them. */
public class HelpTest extends GameDriver {

    @Test
    public void helpAndAboutOpenTextPagesThatScroll() {
        choose("Help");
        choose("Controls");
        assertPageScrolls(12, "Run: your player always runs");
        choose("Game modes");
        assertPageScrolls(14, "Training: learn the controls");
        // Back from the Help menu (7) returns to the main menu (0), where About is chosen next.
        pressUntil(RIGHT_SOFT, () -> menuId() == 0);

        // About (with the credits appended) fits on one page, so down leaves it where it is
        choose("About");
        assertPageShown(3, "A football game for your phone.");
        String[] lines = (String[]) get("lineTexts");
        // The credits are wrapped after the About text, so the last wrapped line is the last
        // credit line.
        assertEquals("Thank you for playing!", lines[getInt("wrapLineCount") - 1]);
        press(DOWN);
        // Down must have been handled before textScroll is read; otherwise a 0 could only mean the
        // key was not taken yet.
        waitFor(5000, () -> getInt("keyQueueLength") == 0);
        assertEquals(0, get("textScroll"));
        pressUntil(RIGHT_SOFT, () -> menuId() == 0);
    }

    private static void assertPageShown(int menu, String start) {
        assertEquals(menu, menuId());
        waitFor(5000, () -> String.valueOf(((String[]) get("lineTexts"))[0]).startsWith(start));
        assertEquals(0, get("textScroll"));
    }

    /** The page shows this text at the top; down scrolls it on, up back. */
    private static void assertPageScrolls(int menu, String start) {
        assertPageShown(menu, start);
        // Down is repeated until the page moves, so each scrolling page must be longer than the
        // screen.
        pressUntil(DOWN, () -> getInt("textScroll") > 0);
        pressUntil(UP, () -> getInt("textScroll") == 0);
        pressUntil(RIGHT_SOFT, () -> menuId() == 7);
    }
}
