import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Main menu > Teams browses the 37 teams with left and right (arrows, 4 and 6), wrapping at both ends. */
public class TeamsTest extends GameDriver {

    @Test
    public void leftAndRightBrowseTheTeamsAndWrap() {
        choose("Teams");
        assertEquals(13, menuId());
        assertTeam(0, "Walker");

        // Left from team 0 wraps to the last team, 36, of the 37.
        assertKeyShowsTeam(LEFT, 36, "Essomba");
        // Key 6, like right, wraps from team 36 back to 0.
        assertKeyShowsTeam('6', 0, "Walker");
        assertKeyShowsTeam(RIGHT, 1, "Harris");
        assertKeyShowsTeam('4', 0, "Walker");
    }

    private static void assertKeyShowsTeam(int key, int team, String keeper) {
        pressUntil(key, () -> getInt("homeTeamId") == team);
        assertTeam(team, keeper);
    }

    /** The team the screen draws (homeTeamId) and the first of the squad it lists, the keeper. */
    private static void assertTeam(int team, String keeper) {
        waitFor(5000, () -> getInt("homeTeamId") == team);
        // The squad list is waited for separately from homeTeamId, with its own 5 s limit.
        waitFor(5000, () -> keeper.equals(((String[]) get("playerNames"))[0]));
    }
}
