import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The pause menu of a Friendly: Resume, a formation change that the team then plays, and Restart
 * match with its No and Yes.
 */
public class PauseMenuTest extends GameDriver {

    @Test
    public void pauseMenuResumesChangesTheFormationAndRestartsTheMatch() throws Exception {
        // Friendly shows in the main menu only after the modes are unlocked.
        unlockModes();
        startFriendly();
        assertEquals(120000, getInt("matchLength")); // the 2 minutes that the settings show first
        kickOff();
        // a goal, to see Restart match clear it
        set("goalsA", 1);

        pressUntil(RIGHT_SOFT, () -> menuId() == 2 && !(Boolean) get("active"));
        assertArrayEquals(new String[] {"Resume", "Formation", "Options", "Help", "Restart match"},
                itemLabels());
        int ticks = getInt("gameTicks");
        sleep(300);
        // The tick count staying the same over 300 ms shows the paused clock is stopped.
        assertEquals(ticks, getInt("gameTicks"));
        choose("Resume");
        waitFor(() -> getInt("gameTicks") > ticks);

        pressUntil(RIGHT_SOFT, () -> menuId() == 2);
        choose("Formation");
        assertEquals(8, menuId());
        int from = getInt("formationIndex");
        assertEquals(from, field(team(), "formation"));
        // The ten formations wrap, so from 9 the next is 0.
        int to = (from + 1) % 10;
        pressUntil(RIGHT, () -> getInt("formationIndex") == to);
        pressUntil(FIRE, () -> menuId() == 2);
        // The formation is kept in settings[10] and saved to ropt at once.
        assertEquals(to, ((byte[]) get("settings"))[10]);
        assertEquals(to, loadRecord("ropt")[10]);
        choose("Resume");
        // The pause lets the resumed match apply the new formation to the team.
        sleep(300);
        assertEquals(to, field(team(), "formation"));
        // the lines of the formation's name ("2-1-3": defenders-midfielders-forwards) are the
        // team's lines, and players 1 to 6 take their roles (1, 2, 3) line by line
        String[] lines = ((String[]) get("labels"))[107 + to].split("-");
        // For "2-1-3" the expected roles of actors 1 to 6 are {1, 1, 2, 3, 3, 3}; actor 0 is not
        // checked.
        int[] roles = new int[6];
        int player = 0;
        for (int line = 0; line < 3; line++) {
            for (int i = 0; i < Integer.parseInt(lines[line]); i++) {
                roles[player++] = line + 1;
            }
        }
        assertEquals(Integer.parseInt(lines[0]), field(team(), "defenderCount"));
        assertEquals(Integer.parseInt(lines[1]), field(team(), "midfielderCount"));
        assertEquals(Integer.parseInt(lines[2]), field(team(), "forwardCount"));
        Object[] actors = (Object[]) get("actors");
        int[] played = new int[6];
        for (int i = 0; i < 6; i++) {
            played[i] = field(actors[i + 1], "role");
        }
        assertArrayEquals(roles, played);

        pressUntil(RIGHT_SOFT, () -> menuId() == 2);
        openPrompt("Restart match");
        // No keeps the match paused, with its goal.
        pressUntil(RIGHT_SOFT, () -> !(Boolean) get("confirmPromptShown"));
        assertEquals(2, menuId());
        assertFalse((Boolean) get("active"));
        assertEquals(1, getInt("goalsA"));
        // Fire on Restart match opens the question again, and the next fire answers Yes.
        pressUntil(FIRE, () -> (Boolean) get("confirmPromptShown"));
        pressUntil(FIRE, () -> (Boolean) get("active") && getInt("matchState") == 15);
        // A restart clears the score and the clock but keeps the chosen formation.
        assertEquals(0, getInt("goalsA"));
        assertEquals(0, getInt("gameTicks"));
        assertEquals(to, field(team(), "formation"));
        assertEquals(to, getInt("formationIndex"));
    }

    /** The home team's UnitType. */
    private static Object team() {
        return ((Object[]) get("unitTypes"))[0];
    }
}
