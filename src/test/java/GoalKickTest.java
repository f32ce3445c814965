import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Our goal kick with no team-mate to receive it goes where the keeper aims. */
public class GoalKickTest extends GameDriver {

    @Test
    public void aGoalKickWithNoReceiverGoesWhereTheTakerAims() throws Exception {
        unlockModes();
        startFriendly();
        kickOff();
        // the loose ball, last touched by their player 10, rolls over our end line beside the goal
        set("lastTouchActor", 10);
        // Our end is at positive z, beyond 3100000; the ball is moving outward over the end line.
        putBall(1500000, 0, 3100000, 200000);
        waitFor(() -> getInt("matchState") == 4);
        int start = getInt("goalKickAngle");
        hold(LEFT, 600);
        waitFor(() -> getInt("goalKickAngle") != start);
        // our outfield players stand behind our goal line, so that no one can receive the kick
        Object[] actors = (Object[]) get("actors");
        for (int i = 1; i < 7; i++) {
            // Actors 1 to 6 are our outfield players; 3600000 puts them behind our goal line.
            setField(actors[i], "posZ", 3600000);
        }
        waitFor(() -> getInt("passTarget") == -1);
        // The angle's upper bits index the 512-entry sine table; adding 128, a quarter turn, gives
        // the cosine.
        int aim = getInt("goalKickAngle") >> 8;
        pressUntil('5', () -> getInt("matchState") == 0 && getInt("ballCarrier") == -1);
        assertEquals(-1, getInt("passReceiver")); // the kick went to no receiver
        short[] sin = (short[]) get("sinTable");
        long x = getInt("ballVelX");
        long z = getInt("ballVelZ");
        // the ball's direction is the aim's: (sin, cos) of the table index
        long along = x * sin[aim & 511] + z * sin[aim + 128 & 511];
        long across = x * sin[aim + 128 & 511] - z * sin[aim & 511];
        // The ball moves along the aim, with its sideways part under a twentieth of that.
        assertTrue("along " + along + " across " + across, along > 0 && Math.abs(across) < along / 20);
    }
}
