import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A Friendly: teams and a match setting chosen, the match played to full time, and each choice of
 * the result panel (Rematch, Change teams, Main menu); each team's power fills at its own rate, the
 * goal's panel moves on however its timer runs out; the match length played is the one shown,
 * and the statistics page counts the matches and each goal once. The tests share the one running
 * game, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendlyTest extends GameDriver {

    @Test
    public void a_teamsAndASettingChosenTheMatchIsPlayedToItsResultPanel() {
        unlockModes();
        choose("Friendly");
        assertEquals(9, menuId());
        pressUntil('3', () -> getInt("homeTeamId") == 1);
        pressUntil(LEFT, () -> getInt("awayTeamId") == 11);
        byte[] settings = (byte[]) get("settings");
        // Bytes 15 and 16 hold the home and away team and are saved to "ropt" when the settings
        // screen opens.
        assertEquals(1, settings[15]);
        assertEquals(11, settings[16]);
        pressUntil(FIRE, () -> menuId() == 16);
        assertEquals(1, loadRecord("ropt")[15]);
        assertEquals(11, loadRecord("ropt")[16]);

        // Match length, the second row of the settings screen: 2 minutes to 3
        startWithMatchLength(1);
        // the formation help is shown before the first Friendly only
        waitFor(() -> (Boolean) get("active") && getInt("matchState") == 16);
        // Byte 17 is the match length setting; setting 1 plays 180000 ms, three minutes.
        assertEquals(1, loadRecord("ropt")[17]);
        assertEquals(2, getInt("gameMode"));
        assertEquals(180000, getInt("matchLength"));
        assertEquals(1, getInt("homeTeamId"));
        assertEquals(11, getInt("awayTeamId"));
        // Each Fire scrolls the walk-on panel a row. Waiting on the row change means a dropped
        // press is repeated, never counted.
        while (getInt("matchState") == 16) {
            int row = getInt("panelScrollRow");
            pressUntil(FIRE, () -> getInt("matchState") != 16 || getInt("panelScrollRow") != row);
        }
        playToResultPanel();
        String[] labels = (String[]) get("labels");
        int[] options = (int[]) get("menuOptions");
        // chooseResult's indices follow this order: 0 Main menu, 1 Change teams, 2 Rematch.
        assertArrayEquals(new String[] {"Main menu", "Change teams", "Rematch"},
                new String[] {labels[options[0]], labels[options[1]], labels[options[2]]});
    }

    @Test
    public void b_rematchPlaysTheSameTeamsAgainEachFillingItsPowerAtItsOwnRate() {
        chooseResult(2, () -> getInt("matchState") == 15);
        assertTrue((Boolean) get("active"));
        assertEquals(0, getInt("goalsA"));
        assertEquals(0, getInt("gameTicks"));
        assertEquals(1, getInt("homeTeamId"));
        assertEquals(11, getInt("awayTeamId"));
        kickOff();
        // both power bars emptied (set, as after a sprint each) fill by their own team's rate
        Object[] teams = (Object[]) get("unitTypes");
        int homeRate = field(teams[0], "powerRegen");
        int awayRate = field(teams[1], "powerRegen");
        // Equal rates would make the tick comparison below prove nothing.
        assertTrue(homeRate != awayRate);
        setField(teams[0], "power", 0);
        setField(teams[1], "power", 0);
        waitFor(() -> field(teams[0], "power") > 500);
        // Both bars start from 0 together, so power / rate is the ticks each has filled: rates 5
        // and 7 at 510 and 714 both give 102. A difference of 2 allows for the read between the
        // two fields.
        int homeTicks = field(teams[0], "power") / homeRate;
        int awayTicks = field(teams[1], "power") / awayRate;
        assertTrue(homeTicks + " ticks, " + awayTicks, Math.abs(homeTicks - awayTicks) <= 2);
        putBallInGoal(-1);
        // the goal's panel, held in, moves on when its timer lands exactly on zero (set so here)
        waitFor(() -> getInt("matchState") == 13 && getInt("bannerStage") == 0);
        set("bannerTimer", 0);
        waitFor(1000, () -> getInt("bannerStage") == 1);
        playOnToResultPanel();
    }

    @Test
    public void c_changeTeamsGoesBackToTheTeamsAndAFiveMinuteMatchPlaysFiveMinutes() {
        chooseResult(1, () -> !(Boolean) get("active") && menuId() == 9);
        // Depth 1 is the teams screen, one step below the main menu.
        assertEquals(1, getInt("menuDepth"));
        assertEquals(1, getInt("homeTeamId"));
        assertEquals(11, getInt("awayTeamId"));
        pressUntil(FIRE, () -> menuId() == 16);
        // Match length: 3 minutes to 5
        startWithMatchLength(2);
        waitFor(() -> (Boolean) get("active") && getInt("matchState") == 15);
        // Setting 2 plays 300000 ms, five minutes.
        assertEquals(300000, getInt("matchLength"));
        playToResultPanel();
    }

    @Test
    public void d_mainMenuAndTheStatisticsCountTheMatchesAndEachGoalOnce() {
        chooseResult(0, () -> !(Boolean) get("active") && menuId() == 0);
        choose("Records");
        choose("Statistics");
        assertEquals(15, menuId());
        String[] lines = (String[]) get("lineTexts");
        // Three matches, a, b and c, each won 1-0 by putBallInGoal(-1): three goals and none
        // conceded, with the goal behind the held panel in b counted once.
        assertEquals("Matches: 3", lines[1]);
        assertEquals("Won: 3", lines[2]);
        assertEquals("Goals scored: 3", lines[5]);
        assertEquals("Goals conceded: 0", lines[6]);
    }

    /** On the settings screen: one step right on Match length (its second row) to this setting, then Start. */
    private static void startWithMatchLength(int setting) {
        pressUntil(DOWN, () -> getInt("choiceCursor") == 1);
        pressUntil(RIGHT, () -> ((byte[]) get("settings"))[17] == setting);
        pressUntil(UP, () -> getInt("choiceCursor") == 0);
        pressUntil(FIRE, () -> (Boolean) get("active"));
    }

    /** From the formation screen before kick-off: Ready, Skip the walk-on, kick off, a goal, full time. */
    private static void playToResultPanel() {
        waitFor(() -> getInt("matchState") == 15);
        kickOff();
        putBallInGoal(-1);
        playOnToResultPanel();
    }

    /** After the goal: kick off again and play to full time, to the result panel. */
    private static void playOnToResultPanel() {
        kickOff();
        // the first half over (matchPeriod counts the periods) and the clock near full time
        set("matchPeriod", 1);
        set("gameTicks", 53900000);
        waitFor(() -> getInt("matchState") == 8);
        // any key closes the full time banner ('1' does nothing on the choices that follow)
        pressUntil('1', () -> !(Boolean) get("refereeCallActive"));
        waitFor(() -> getInt("messageTimer") < 0);
        assertEquals(3, getInt("choiceCount"));
    }

    /** Moves to the result panel's choice and takes it, until the game shows what follows. */
    private static void chooseResult(int choice, BooleanSupplier then) {
        // One DOWN per step, waiting for each change so that a dropped key is not counted; a
        // cursor that never reaches the choice fails in pressUntil's 30 s wait.
        while (getInt("choiceCursor") != choice) {
            int cursor = getInt("choiceCursor");
            pressUntil(DOWN, () -> getInt("choiceCursor") != cursor);
        }
        pressUntil(FIRE, then);
    }
}
