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
        waitFor(() -> (Boolean) get("active") && getInt("difficulty3") == 10);
        assertEquals(3, getInt("gameMode"));
        assertEquals(0, getInt("challengeLevel"));

        // the tally ("Level 1"), then our penalty: Ready, and shoot when the target is away from
        // the keeper (they swap sides every 350 ms)
        pressUntil(FIRE, () -> getInt("difficulty3") == 5 && getInt("aimIndex") == 0);
        assertEquals(1, getInt("kickPower"));
        pressUntil(FIRE, () -> getInt("aimIndex") == 1);
        waitFor(() -> {
            int swapped = getInt("holdTimer");
            boolean apart = !get("bonusFlagB").equals(get("bonusFlagC"));
            if (apart && swapped == getInt("holdTimer") && getInt("gameTime") - swapped < 100) {
                press('0');
            }
            return getInt("aimIndex") != 1;
        });
        waitFor(() -> getInt("difficulty3") == 10);
        assertEquals("our penalty scored", 1, getInt("kickX"));

        // their penalty: Ready, and dive to the side of their shot before it is taken
        pressUntil(FIRE, () -> getInt("difficulty3") == 5 && getInt("aimIndex") == 0);
        assertEquals(2, getInt("kickPower"));
        pressUntil(FIRE, () -> getInt("aimIndex") == 2);
        pressUntil((Boolean) get("bonusFlagC") ? RIGHT : LEFT, () -> (Boolean) get("bonusFlagA"));
        waitFor(() -> getInt("difficulty3") == 10);
        assertEquals("their penalty saved", 0, getInt("cpuDie"));
        assertEquals(1, getInt("kickX"));

        // 1-0 after a round each: the shootout is won, and its points go to the next level
        pressUntil(FIRE, () -> getInt("difficulty3") == 8 && getInt("gameStage") != 2);
        assertEquals(3, getInt("gameStage"));
        assertEquals(1, getInt("goalsA"));
        assertEquals(0, getInt("goalsB"));
        pressUntil(FIRE, () -> getInt("difficulty3") == 10);
        waitFor(() -> getInt("challengeLevel") == 1);
        // 1000 for the level and 5000 for winning it in the first round
        assertEquals(6000, getInt("baseScore"));
        assertEquals(0, getInt("kickPower"));
    }
}
