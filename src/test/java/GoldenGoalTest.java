import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Arcade > Golden Goal: the intro the first time, a goal scored wins the level and adds its points,
 * the next level is the next opponent, and a goal conceded ends the run with "Game over".
 */
public class GoldenGoalTest extends GameDriver {

    @Test
    public void goalScoredWinsTheLevelAndGoalConcededEndsTheRun() throws Exception {
        unlockModes();
        choose("Arcade");
        assertArrayEquals(new String[] {"Golden Goal", "Penalty Shootout"}, itemLabels());
        choose("Golden Goal");
        assertEquals(18, menuId());
        pressUntil(FIRE, () -> (Boolean) get("active"));
        // Byte 7 of the settings becomes 1 once the intro has been shown.
        assertEquals(1, ((byte[]) get("settings"))[7]);
        assertEquals(1, getInt("gameMode"));
        // The opponent of each level, in order: level 0 meets grid[0].
        byte[] grid = (byte[]) get("challengeOpponents");
        // level 1: the tally of the first opponent
        waitFor(() -> getInt("matchState") == 12 && getInt("gameStage") == 1);
        assertEquals(0, getInt("challengeLevel"));
        assertEquals(grid[0], getInt("awayTeamId"));

        kickOff();
        // the ball is put (fields set) behind their goal line, in the goal mouth, moving on: the
        // game's own ball code counts the goal and ends the match
        putBallInGoal(-1);
        waitFor(() -> getInt("goalsA") == 1);
        // Stage 2 is passed on the way; stage 3 is "Well done!", 4 is "Game over".
        waitFor(() -> getInt("matchState") == 8 && getInt("gameStage") != 2);
        assertEquals(0, getInt("goalsB"));
        assertEquals(3, getInt("gameStage"));
        // "Well done!": the points left on the goal clock stay as they were at the goal
        int bonus = getInt("goalBonus") >> 8;
        assertTrue(bonus > 0 && bonus < 5000);
        pressUntil(FIRE, () -> getInt("matchState") != 8);
        // level 2: the tally of the next opponent
        waitFor(() -> getInt("matchState") == 12 && getInt("gameStage") == 1);
        assertEquals(1, getInt("challengeLevel"));
        // Each level won adds 5000 plus the bonus.
        assertEquals(5000 + bonus, getInt("baseScore"));
        assertEquals(grid[1], getInt("awayTeamId"));

        kickOff();
        // the ball is put behind our own goal line the same way
        putBallInGoal(1);
        waitFor(() -> getInt("goalsB") == 1);
        waitFor(() -> getInt("matchState") == 8 && getInt("gameStage") != 2);
        // "Game over"
        assertEquals(4, getInt("gameStage"));
        // A conceded goal adds nothing to the score.
        assertEquals(5000 + bonus, getInt("baseScore"));
        // the score is below the table's last row (15500): no name entry, back to the main menu
        pressUntil(FIRE, () -> !(Boolean) get("active"));
        waitFor(() -> menuId() == 0);
        assertEquals(false, get("textEntryActive"));
    }
}
