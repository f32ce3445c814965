import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The formation screen before a Friendly's kick-off opens on the team's formation; Ready keeps it. */
public class FormationScreenTest extends GameDriver {

    @Test
    public void theFormationScreenOpensOnTheTeamsFormationAndReadyKeepsIt() {
        // Byte 10 of the settings holds the formation, 3 on a fresh install.
        byte formation = ((byte[]) get("settings"))[10];
        assertEquals(3, formation); // 2-2-2, stored at the first start
        unlockModes();
        startFriendly();
        // the formation help, shown the first time
        pressUntil(FIRE, () -> getInt("matchState") == 15);
        assertEquals(formation, getInt("formationIndex"));

        pressUntil(LEFT_SOFT, () -> getInt("matchState") != 15); // Ready
        assertEquals(formation, ((byte[]) get("settings"))[10]);
        // The choice also reaches the saved "ropt" record at the same index, so it outlasts a
        // restart.
        assertEquals(formation, loadRecord("ropt")[10]);
    }
}
