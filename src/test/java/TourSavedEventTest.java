import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A saved World Tour event resumes on its own track in the region that holds it, and in no other. */
public class TourSavedEventTest extends GameDriver {

    // the first track of each region: Amateur 0-7, Professional 8-18, World Class 19-32
    private static final int[] FIRST = {0, 8, 19};

    @Test
    public void aSavedEventResumesInItsOwnRegion() {
        unlockModes();
        // 30 stars open all three regions
        set("settings", 22, (byte) 30);
        choose("World Tour");
        pressUntil(FIRE, () -> menuId() == 10);
        // a league of Amateur, and the first tracks of Professional and World Class
        int[][] saves = {{1, 1}, {2, 8}, {3, 19}};
        for (int[] save : saves) {
            int region = save[0];
            int track = save[1];
            enterRegion(region);
            while (getInt("currentTrack") != track) {
                int from = getInt("currentTrack");
                // One step at a time: each trip must end (screen 2) before the next key.
                pressUntil(from < track ? RIGHT : LEFT, () -> getInt("currentTrack") != from);
                waitFor(() -> getInt("tourScreen") == 2);
            }
            // fire opens the league (after the question whether to drop another saved event)
            pressUntil(FIRE, () -> getInt("tourScreen") == 4 || getInt("tourScreen") == 16);
            // Screen 16 asks about the other saved event; fire answers it. The first save has no
            // other event, so it goes straight to 4.
            if (getInt("tourScreen") == 16) {
                pressUntil(FIRE, () -> getInt("tourScreen") == 4);
            }
            // the second round, as after a round played; Back then saves the league
            set("roundIndex", 2);
            pressUntil(RIGHT_SOFT, () -> getInt("tourScreen") == 2);
            // settings[30] holds the saved track plus one; track 8 stores 9.
            assertEquals(track + 1, ((byte[]) get("settings"))[30]);
            leaveRegion();
            // Only the saved event's region opens on that track; every other region opens on its
            // first track.
            for (int other = 1; other <= 3; other++) {
                enterRegion(other);
                assertEquals("track " + track + " seen from region " + other,
                        other == region ? track : FIRST[other - 1], getInt("currentTrack"));
                leaveRegion();
            }
        }
    }

    /** Walks the map to the region and zooms in with fire. */
    private static void enterRegion(int region) {
        waitFor(() -> getInt("tourScreen") == 1);
        while (getInt("tourTier") != region) {
            int now = getInt("tourTier");
            // Only right is pressed, so a region below the current one is reached by the map
            // wrapping round.
            pressUntil(RIGHT, () -> getInt("tourTier") != now);
        }
        pressUntil(FIRE, () -> getInt("tourScreen") != 1);
        waitFor(() -> getInt("tourScreen") == 2);
    }

    private static void leaveRegion() {
        pressUntil(RIGHT_SOFT, () -> getInt("tourScreen") != 2);
        waitFor(() -> getInt("tourScreen") == 1);
    }
}
