import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Training played to its end with keys, as a player plays it: each tutorial step moves on to the next
 * when its task is done, "Training complete!" follows, and World Tour, Friendly and Arcade then show in
 * the main menu, also after a restart of the MIDlet.
 */
public class TrainingTest extends GameDriver {

    private static final String[] MENU = {"Training", "Records", "Teams", "Options", "Help", "About",
        "Exit game"};
    private static final String[] OPEN_MENU = {"World Tour", "Friendly", "Arcade", "Training", "Records",
        "Teams", "Options", "Help", "About", "Exit game"};

    @Test
    public void trainingPlayedToItsEndOpensWorldTourFriendlyAndArcade() throws Exception {
        assertArrayEquals(MENU, itemLabels());
        choose("Training");

        // run up the pitch, steering round the cones in front on their left
        step(101, 201, () -> steerTowards(-700000, actor(getInt("activeActor"), "posZ") > 2000000
                ? 2000000 : 1300000));
        // on to the halfway line
        step(201, 301, () -> steerTowards(0, -300000));
        // The key is pressed only in scene 302, not while a panel shows.
        step(301, 401, () -> pressIn(302, '5'));
        // shoot whenever our player has the ball, until he scores
        step(401, 501, () -> {
            if (getInt("ballCarrier") == getInt("activeActor")) {
                press('0');
                // The pause lets the shot travel before the next one is tried.
                sleep(1200);
            }
        });
        // the opponents attack by themselves
        step(501, 601, () -> sleep(100));
        step(601, 701, () -> pressIn(602, STAR));
        // chase the attacker and slide into him
        step(701, 801, () -> {
            int me = getInt("activeActor");
            double gap = Math.hypot(actor(8, "posX") - actor(me, "posX"),
                    actor(8, "posZ") - actor(me, "posZ"));
            // The slide is taken only within 350000 of actor 8 and with tackleTimer below 0;
            // otherwise the player keeps closing in.
            if (gap < 350000 && actor(me, "tackleTimer") < 0) {
                press('5');
            } else {
                steerTowards(actor(8, "posX"), actor(8, "posZ"));
            }
        });
        step(801, 901, () -> steerTowards(0, -300000));
        // a lob needs 0 held longer than a tap
        step(901, 1001, () -> {
            if (getInt("trainingScene") == 902 && getInt("ballCarrier") == getInt("activeActor")) {
                hold('0', 900);
            }
            sleep(100);
        });
        // bend the lob while it flies
        step(1001, 1601, () -> pressIn(1002, LEFT));

        waitFor(() -> (Boolean) get("dialogOpen"));
        assertTrue((String) get("savedWrapText"), ((String) get("savedWrapText")).startsWith("Training complete!"));
        assertEquals(1, ((byte[]) get("settings"))[9]);
        // Completion is saved to ropt as well, which makes the modes stay open after the restart
        // below.
        assertEquals(1, loadRecord("ropt")[9]);
        pressUntil(LEFT_SOFT, () -> !(Boolean) get("active") && menuId() == 0);
        assertArrayEquals(OPEN_MENU, itemLabels());

        restart();
        assertArrayEquals(OPEN_MENU, itemLabels());
    }

    /**
     * Closes the text panel of a tutorial step with OK, then repeats the player's action until the panel of
     * the next step shows. A failed try shows the step's own panel again, which is closed again.
     */
    private static void step(int panel, int next, Runnable action) {
        waitFor(() -> getInt("trainingScene") == panel && (Boolean) get("dialogOpen"));
        // Each step has 30 s.
        long end = System.currentTimeMillis() + 30000;
        // A step lasts while the scene's hundreds match the panel's; panel 401 covers scenes 401
        // to 499.
        while (getInt("trainingScene") / 100 == panel / 100) {
            assertTrue("training step " + panel + " did not end", System.currentTimeMillis() < end);
            if (getInt("trainingScene") == panel) {
                press(FIRE);
                // Up to 1 s is allowed for the panel to close, so fire is not pressed twice on it.
                long shown = System.currentTimeMillis() + 1000;
                while (getInt("trainingScene") == panel && System.currentTimeMillis() < shown) {
                    sleep(50);
                }
            } else {
                action.run();
            }
        }
        assertEquals(next, getInt("trainingScene"));
    }

    private static void pressIn(int scene, int key) {
        if (getInt("trainingScene") == scene) {
            press(key);
        }
        sleep(100);
    }

    /** Turns the controlled player towards (x, z) with short presses of left or right. */
    private static void steerTowards(int x, int z) {
        int me = getInt("activeActor");
        double wanted = Math.atan2(z - actor(me, "posZ"), x - actor(me, "posX"));
        // a full turn of heading is 1 << 25
        double turn = Math.IEEEremainder(wanted - actor(me, "heading") * Math.PI / (1 << 24), 2 * Math.PI);
        // Within 0.15 radians no key is pressed, so the player does not swing back and forth.
        if (Math.abs(turn) > 0.15) {
            hold(turn < 0 ? LEFT : RIGHT, 60);
        } else {
            sleep(60);
        }
    }

    private static int actor(int index, String field) {
        return field(((Object[]) get("actors"))[index], field);
    }
}
