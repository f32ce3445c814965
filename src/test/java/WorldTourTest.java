import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * World Tour in the Amateur region: the Golden Goal of track 0 won gives its star, saved in `ropt`;
 * Back from the map after that match returns to the main menu; the trip to track 1 zooms out from
 * the map's zoom; the league of track 1 left at its table after round 1 is saved in `komplex` and resumes at that
 * table after a restart of the MIDlet. The tests share the one running game, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTourTest extends GameDriver {

    @Test
    public void a_eventWonGivesItsStarsSavedInRopt() throws Exception {
        unlockModes();
        choose("World Tour");
        // The first World Tour visit opens menu 17 before the map (10).
        assertEquals(17, menuId());
        pressUntil(FIRE, () -> menuId() == 10);
        waitFor(() -> getInt("tourScreen") == 1);

        // fire on the Amateur region zooms in at its first event, track 0 (Golden Goal, 1 star)
        pressUntil(FIRE, () -> getInt("tourScreen") != 1);
        waitFor(() -> getInt("tourScreen") == 2);
        assertEquals(0, getInt("currentTrack"));
        pressUntil(FIRE, () -> getInt("tourScreen") == 9);
        kickOff();
        assertEquals(6, getInt("gameMode"));
        set("goalsA", 1); // our goal, which ends a Golden Goal match
        waitFor(() -> getInt("matchState") == 8);
        pressUntil(FIRE, () -> !(Boolean) get("active"));

        byte[] settings = (byte[]) get("settings");
        assertEquals(1, settings[22]);
        // Bit 0 of settings[24] is set by winning track 0.
        assertEquals(1, settings[24] & 1);
        assertEquals(1, loadRecord("ropt")[22]);
        // the skill points screen: the one point spent, OK goes back to the region's events
        assertEquals(12, getInt("tourScreen"));
        // Right spends stars until none are left.
        pressUntil(RIGHT, () -> getInt("unspentStars") == 0);
        pressUntil(FIRE, () -> getInt("tourScreen") == 2);
    }

    @Test
    public void b_backFromTheMapAfterATourMatchReturnsToTheMainMenu() {
        // the map came after the intro pages, and then a match: Back leaves the region, then the map
        pressUntil(RIGHT_SOFT, () -> getInt("tourScreen") != 2);
        waitFor(() -> getInt("tourScreen") == 1);
        // Back goes to the main menu (0) with an empty stack, not to menu 17.
        pressUntil(RIGHT_SOFT, () -> menuId() != 10);
        assertEquals(0, menuId());
        assertEquals(0, getInt("menuDepth"));
        // the game still answers keys: World Tour opens the map again, at the region's next event
        choose("World Tour");
        assertEquals(10, menuId());
        waitFor(() -> getInt("tourScreen") == 1);
        pressUntil(FIRE, () -> getInt("tourScreen") != 1);
        waitFor(() -> getInt("tourScreen") == 2);
    }

    @Test
    public void c_leagueLeftAtItsTableResumesThereAfterRestart() throws Exception {
        // right walks to track 1, the Amateur league of 4 teams; the trip's zoom starts from the
        // map's (880), seen with the trip held at its start (its length set long, then restored)
        pressUntil(RIGHT, () -> getInt("currentTrack") == 1);
        int trip = getInt("travelDuration");
        set("travelDuration", 100000000);
        sleep(300);
        assertEquals(3, getInt("tourScreen"));
        assertEquals(880, getInt("mapZoom"));
        set("travelDuration", trip);
        waitFor(() -> getInt("tourScreen") == 2);
        pressUntil(FIRE, () -> getInt("tourScreen") == 4);
        kickOff();
        assertEquals(8, getInt("gameMode"));
        set("gameTicks", 26900000); // the clock near half time
        // matchState 9 is the half-time break; fire starts play again (0).
        waitFor(() -> getInt("matchState") == 9);
        pressUntil(FIRE, () -> getInt("matchState") == 0);
        set("gameTicks", 53900000); // the clock near full time, and our goal
        set("goalsA", 1);
        waitFor(() -> getInt("matchState") == 8);
        // The table screen, 14, after round 1.
        pressUntil(FIRE, () -> getInt("matchState") == 14);
        assertEquals(2, getInt("roundIndex"));
        int teams = getInt("entrantCount");
        // Only the first entrantCount teams are compared; tableRecords is cloned, as the same
        // array changes with the game.
        short[] order = Arrays.copyOf((short[]) get("entrantTeams"), teams);
        int[] points = ((int[]) get("tableRecords")).clone();

        // Quit at the table
        pressUntil(RIGHT_SOFT, () -> !(Boolean) get("active"));
        // Track 1 is saved as 2, its number plus one.
        assertEquals(2, ((byte[]) get("settings"))[30]);
        assertEquals(2, loadRecord("ropt")[30]);
        byte[] save = loadRecord("komplex");
        assertNotNull(save);
        assertEquals(1, save[0]);
        assertEquals(2, save[1]);

        restart();
        choose("World Tour");
        assertEquals(10, menuId());
        waitFor(() -> getInt("tourScreen") == 1);
        pressUntil(FIRE, () -> getInt("tourScreen") != 1);
        waitFor(() -> getInt("tourScreen") == 2);
        // the saved league is also the region's first event not won, so pickTrack lands on it either way
        assertEquals(1, getInt("currentTrack"));
        pressUntil(FIRE, () -> (Boolean) get("active"));
        // The resumed league opens on its table (14) at the same round, with the same teams and
        // points.
        waitFor(() -> getInt("matchState") == 14);
        assertEquals(8, getInt("gameMode"));
        assertEquals(2, getInt("roundIndex"));
        assertArrayEquals(order, Arrays.copyOf((short[]) get("entrantTeams"), teams));
        assertArrayEquals(points, (int[]) get("tableRecords"));
    }
}
