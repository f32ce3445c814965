/**
 * One player on the pitch: position, motion, AI state and timers, drawing state. The ball is kept in
 * GameScreen's own fields.
 */
public final class Actor {
    /**
     * GameDriver reads and sets posX, posZ, state and stateTime by name through reflection with
     * getInt and setInt. These must stay public int fields under these names for the tests to run.
     */
    public int posX;
    public int posY;
    public int posZ;
    public int velX;
    public int velY;
    public int velZ;
    public int dirX;
    public int dirZ;
    public int heading;
    public int speed;
    public int angularVel;
    public int team;
    public boolean active;
    /**
     * BallContactTest sets a keeper's state to 4 with stateTime 0 and expects the game to treat
     * him as just landed from a dive.
     */
    public int state;
    public int stateTime;
    public int stateStep;
    public int homeX;
    public int homeZ;
    public int formationX;
    public int formationZ;
    public int attackX;
    public int attackZ;
    public int zoneHalfWidth;
    public int zoneHalfDepth;
    public int role;
    public int targetX;
    public int targetZ;
    public boolean turning;
    public int tackleTimer;
    public int stunTimer;
    public int boostTimer;
    public int kickTimer;
    public int spinTimer;
    public int touchTime;
    public int stepCount;
    public int frame;
    public int flipState;
    public int quadrant;
    public int prevHeading;
    public int screenX;
    public int screenY;
    public int markerX;
    public int markerY;
    public String name;
    public int bookings;
    public long hitMask;
    public int cellKey;
    public int nextTime;
    public int timer;
    public int lapCount;
    public int drift;
    public int animFrame;
}
