import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Arcade > Penalty Shootout: our penalty scored when keeper and target stand apart, theirs saved by
 * diving to the shot's side, the shootout decided 1-0 and its points added for the next level.
 */
public class PenaltyShootoutTest extends GameDriver {

    @Test
    public void penaltyScoredAndPenaltySavedWinTheShootout() throws Exception {
        unlockModes();
        choose("Arcade");
        assertArrayEquals(new String[] {"Golden Goal", "Penalty Shootout"}, itemLabels());
        choose("Penalty Shootout");
        waitFor(() -> (Boolean) get("active") && getInt("matchState") == 10);
        assertEquals(3, getInt("gameMode"));
        assertEquals(0, getInt("challengeLevel"));

        // the tally ("Level 1"), then our penalty: Ready, and shoot when the target is away from
        // the keeper (they swap sides every 350 ms)
        pressUntil(FIRE, () -> getInt("matchState") == 5 && getInt("penaltyStage") == 0);
        assertEquals(1, getInt("shootoutKickCount"));
        pressUntil(FIRE, () -> getInt("penaltyStage") == 1);
        // Zero is pressed only within 100 ms after a swap, and only if penaltyTimer is unchanged
        // across the check, so the sides cannot swap between the reading and the press; the 350 ms
        // between swaps leaves room for the shot.
        waitFor(() -> {
            int swapped = getInt("penaltyTimer");
            boolean apart = !get("keeperDivesRight").equals(get("shotTargetRight"));
            if (apart && swapped == getInt("penaltyTimer") && getInt("gameTime") - swapped < 100) {
                press('0');
            }
            return getInt("penaltyStage") != 1;
        });
        waitFor(() -> getInt("matchState") == 10);
        // One kick taken and scored leaves homeShootoutBits at 1.
        assertEquals("our penalty scored", 1, getInt("homeShootoutBits"));

        // their penalty: Ready, and dive to the side of their shot before it is taken
        pressUntil(FIRE, () -> getInt("matchState") == 5 && getInt("penaltyStage") == 0);
        assertEquals(2, getInt("shootoutKickCount"));
        pressUntil(FIRE, () -> getInt("penaltyStage") == 2);
        // The side is read from shotTargetRight before the shot is taken, and the key is repeated
        // until the dive is chosen.
        pressUntil((Boolean) get("shotTargetRight") ? RIGHT : LEFT, () -> (Boolean) get("diveChosen"));
        waitFor(() -> getInt("matchState") == 10);
        assertEquals("their penalty saved", 0, getInt("awayShootoutBits"));
        assertEquals(1, getInt("homeShootoutBits"));

        // 1-0 after a round each: the shootout is won, and its points go to the next level
        pressUntil(FIRE, () -> getInt("matchState") == 8 && getInt("gameStage") != 2);
        assertEquals(3, getInt("gameStage"));
        assertEquals(1, getInt("goalsA"));
        assertEquals(0, getInt("goalsB"));
        pressUntil(FIRE, () -> getInt("matchState") == 10);
        waitFor(() -> getInt("challengeLevel") == 1);
        // 1000 for the level and 5000 for winning it in the first round
        assertEquals(6000, getInt("baseScore"));
        // The next level's shootout starts again from no kicks.
        assertEquals(0, getInt("shootoutKickCount"));
    }
}
