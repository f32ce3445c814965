import static org.junit.Assert.assertTrue;

import java.util.function.IntPredicate;

import org.junit.Test;

/**
 * A ball that a player does not take comes off him from where it was, at its own height: a high
 * ball off an outfield player who cannot head it, and a ball parried by a keeper who has dived.
 */
public class BallContactTest extends GameDriver {

    @Test
    public void aReboundAndAParryKeepTheBallsHeight() {
        unlockModes();
        startFriendly();
        kickOff();
        Object[] actors = (Object[]) get("actors");
        // 6 units high (too high to take, too low to head), towards their player 10 at 2.5 units a
        // tick: it comes back at an eighth of that speed
        int height = ballHeightAfter(actors[10], () -> { }, 393216, 160000,
                heading -> heading < 0 && heading > -40000);
        // 393216 is 6 units of 65536; staying above 360000 shows the ball was neither dropped nor
        // headed.
        assertTrue("height " + height, height > 360000);
        // 2 units high, towards their keeper, who has just landed from a dive (state 4): parried
        height = ballHeightAfter(actors[7], () -> {
            setField(actors[7], "state", 4);
            setField(actors[7], "stateTime", 0);
        }, 131072, -160000, heading -> heading > 0 && heading < 20000);
        assertTrue("height " + height, height < 160000);
    }

    /**
     * Puts the free ball (fields set) 5 units in front of the player, once prepared, at this
     * height, moving towards him at this speed, until its new speed shows that it came off him;
     * its height then.
     */
    private static int ballHeightAfter(Object player, Runnable prepare, int height, int speed,
            IntPredicate cameOff) {
        int[] seen = new int[1];
        waitFor(() -> {
            prepare.run();
            // Starting speed * 2 away puts the ball 320000 from the player, about 5 units of
            // 65536.
            putBall(field(player, "posX"), height, field(player, "posZ") - speed * 2, speed);
            // Up to 300 ms per try; waitFor places the ball again after each miss, within its 30
            // s.
            for (int i = 0; i < 300; i++) {
                if (cameOff.test(getInt("ballVelZ"))) {
                    seen[0] = getInt("ballY");
                    return true;
                }
                sleep(1);
            }
            return false;
        });
        return seen[0];
    }
}
