/**
 * The per-side data of a team: its ratings, its first and end actor, formation, speeds and the boost
 * gauge.
 */
public final class UnitType {
    public int attack;
    public int defense;
    public int defenseDelay;
    public int attackDelay;
    public int firstActor;
    public int endActor;
    public int runSpeed;
    public int acceleration;
    public int deceleration;
    public int turnLimit;
    public int kickSpeed;
    public int passSpeed;
    public int powerRegen;
    public int tackleRange;
    public int passDelay;
    public int dribbleSpeed;
    public int sprintSpeed;
    public int reactionTime;
    public int formation;
    public int defenderCount;
    public int midfielderCount;
    public int forwardCount;
    /**
     * The tests read and set power and powerRegen by name, taking power to rise by powerRegen each
     * tick.
     */
    public int power;
    public int reach;
}
