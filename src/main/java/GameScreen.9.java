import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] colorTable;
    private static int frameCounter;
    private static int frameCount;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] buffer = new byte[4096];
    private static byte[] tileData = new byte[11589];
    private static int lineHeight;
    private static int frameCount2;
    private static byte[][] frameData;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Font largeFont = Font.getFont(64, 1, 0);
    private static int count;
    private static int selectedIndex = -1;
    private static int hoverIndex = -1;
    private static int screenHeight = 220;
    private static int cursorX3;
    private static int animTick2;
    private static int elapsedTicks;
    private static int frameDelta;
    private static boolean arrowsVisible;
    private static int blinkTime;
    private static boolean gameOver;
    private static int moveSpeed;
    private static int lives;
    private static int startTime;
    private static byte[] settings;
    private static short[] dataTable;
    private static byte collisionFlag;
    private static boolean canMove;
    private static int cursorIndex;
    private static DataInputStream dataIn;
    private static boolean firstRun = true;
    private static String[] labels = new String[166];
    private static int[] counters = new int[20];
    private static boolean dirty2;
    private static Graphics backGraphics;
    private static Graphics graphics2;
    private static int[] cooldowns = new int[11];

    private static Actor[] actors;
    private static int activeActor;
    private static int fouls;
    private static int gameMode;
    private static int goalsA;
    private static int cpuWins;
    private static int elapsedMs;
    private static int[] noteLens;
    private static int[] distances;
    private static int deckIndex;
    private static int deckValue;
    private static int ambientPos;
    private static int hintTimer;
    private static int chargeTimer;
    private static int sfxId;
    private static byte chargeLevel;
    private static int ballX;
    private static int ballZ;
    private static int activeTarget;
    private static UnitType[] unitTypes;
    private static int keyCode;
    private static short[] cardAttrs;
    private static short[] cardIndex;
    private static int currentTrack;
    private static byte choiceType;
    private static int difficulty3;
    private static int dragX3;
    private static int dragY4;
    private static int[] errorStack;

    private static void applySteer(int index, int targetX, int targetZ) {
        int turnLimit = unitTypes[actors[index].typeIndex].turnLimit;
        if (isLeftOfEdge(index, targetX, targetZ)) {
            // The steer changes by 220000 per call and is clamped to ±turnLimit of the actor's
            // unit type.
            actors[index].steer -= 220000;
            if (actors[index].steer < -turnLimit) {
                actors[index].steer = -turnLimit;
            }
        } else {
            actors[index].steer += 220000;
            if (actors[index].steer > turnLimit) {
                actors[index].steer = turnLimit;
            }
        }
    }

    private static void moveActor(int index, int targetX, int targetZ) {
        boolean turning = false;
        int dx = targetX - actors[index].posX;
        int dz = targetZ - actors[index].posZ;
        // The two vectors are scaled down by 256 before multiplying so the product stays in int
        // range. A negative dot means the target is behind the current velocity, so the actor
        // slows down instead of speeding up.
        int dot = (dx >> 8) * (actors[index].velX >> 8)
                + (dz >> 8) * (actors[index].velZ >> 8);
        if (dot < 0) {
            turning = true;
        }
        if (!turning && activeTarget == index) {
            // Looks ahead by 8 times the unit heading vector to test the field bounds of ±2293760
            // in X and ±3276800 in Z.
            int futureX = actors[index].posX + (8 * actors[index].dirX);
            int futureZ = actors[index].posZ + (8 * actors[index].dirZ);
            // heading out of the field bounds: turn back towards the middle
            if (futureX < -2293760 || futureX > 2293760 || futureZ < -3276800
                    || futureZ > 3276800) {
                actors[index].turnRate = 0;
                if (futureZ < actors[index].posZ) {
                    // The turn target is halfway between the actor's Z and the goal line it is
                    // heading towards. For example, with posZ = 3000000 heading +Z, the target is
                    // (3000000+3276800)>>1 = 3138400.
                    actors[index].turnTarget = (actors[index].posZ - 3276800) >> 1;
                } else {
                    actors[index].turnTarget = (actors[index].posZ + 3276800) >> 1;
                }
                actors[index].turning = true;
                turning = true;
            }
        }
        applySteer(index, targetX, targetZ);
        if (turning) {
            decelerate(index);
        } else {
            tryAccelerate(index);
        }
    }

    private static void tryAccelerate(int index) {
        boolean trapped = false;
        // In gameMode 4, some actors are held still, depending on their index and on keyCode. Any
        // actor outside 1, 2 and 8 is always held. Held actors decelerate instead of accelerating.
        if (gameMode == 4) {
            if (index < 1) {
                trapped = true;
            }
            if (index > 2 && index != 8) {
                trapped = true;
            }
            if (index == 1) {
                if (keyCode < 500) {
                    if (keyCode >= 302) {
                        trapped = true;
                    }
                } else if (activeActor != 1) {
                    trapped = true;
                }
            }
            if (index == 2 && keyCode < 303) {
                trapped = true;
            }
            if (index == 8 && (keyCode < 500 || keyCode >= 800)) {
                trapped = true;
            }
        }
        if (trapped) {
            decelerate(index);
            return;
        }
        int maxSpeed = unitTypes[actors[index].typeIndex].maxSpeed;
        if (actors[index].boost >= 0) {
            // A non-negative boost raises the top speed by boost*18000/1024. For example, a boost
            // of 512 adds 9000.
            maxSpeed += (actors[index].boost * (18000)) / 1024;
        }
        actors[index].speed += unitTypes[actors[index].typeIndex].accel;
        if (actors[index].speed > maxSpeed) {
            actors[index].speed = maxSpeed;
        }
    }

    private static void decelerate(int index) {
        actors[index].speed -= unitTypes[actors[index].typeIndex].decel;
        if (actors[index].speed < 0) {
            actors[index].speed = 0;
        }
    }

    private static void clampSpeed(int index, int minSpeed) {
        // In gameMode 4 with keyCode 302, the actor fully decelerates instead of easing towards
        // minSpeed. Otherwise the speed drops by 1200 per call and never goes below minSpeed.
        if (gameMode == 4 && keyCode == 302) {
            decelerate(index);
        } else {
            if (actors[index].speed > minSpeed) {
                actors[index].speed -= 1200;
            }
            if (actors[index].speed < minSpeed) {
                actors[index].speed = minSpeed;
            }
        }
    }

    private static void steerLeft(int index) {
        // For type 0, steering is mirrored: left lowers velX and right raises it, and the reverse
        // holds for the other type. A velocity still pointing the opposite way is zeroed first, so
        // the turn takes effect at once.
        if (actors[index].typeIndex == 0) {
            if (actors[index].velX > 0) {
                actors[index].velX = 0;
            }
            actors[index].velX -= unitTypes[actors[index].typeIndex].accel;
        } else {
            if (actors[index].velX < 0) {
                actors[index].velX = 0;
            }
            actors[index].velX += unitTypes[actors[index].typeIndex].accel;
        }
        updateHeading(index);
    }

    private static void steerRight(int index) {
        if (actors[index].typeIndex == 0) {
            if (actors[index].velX < 0) {
                actors[index].velX = 0;
            }
            actors[index].velX += unitTypes[actors[index].typeIndex].accel;
        } else {
            if (actors[index].velX > 0) {
                actors[index].velX = 0;
            }
            actors[index].velX -= unitTypes[actors[index].typeIndex].accel;
        }
        updateHeading(index);
    }

    private static void updateHeading(int index) {
        int type = actors[index].typeIndex;
        int dist = approxDistance(actors[index].velX, actors[index].velZ);
        int maxDist = unitTypes[actors[index].typeIndex].maxRange;
        // A near-zero velocity resets the actor to rest, facing its default direction for its
        // type: type 0 faces -Z and the other type faces +Z.
        if (dist < 256) {
            actors[index].dirX = 0;
            actors[index].dirZ = type == 0 ? -65536 : 65536;
            actors[index].heading = type == 0 ? (384 << 16) : (128 << 16);
            actors[index].speed = 0;
            actors[index].velX = 0;
            actors[index].velZ = 0;
        } else {
            if (dist > maxDist) {
                actors[index].speed = maxDist;
            } else {
                actors[index].speed = dist;
            }
            // The heading unit vector is in 16.16 fixed point. dist must be at least 256 here, or
            // dist >> 8 is 0. The branch above makes sure of that.
            actors[index].dirX = (actors[index].velX << 8) / (dist >> 8);
            actors[index].dirZ = (actors[index].velZ << 8) / (dist >> 8);
            actors[index].heading = type == 0 ? (384 << 16) : (128 << 16);
            // Over the range limit, the velocity is rebuilt from the capped speed and the unit
            // direction, so the length of the velocity equals maxRange.
            if (dist > maxDist) {
                actors[index].velX = (actors[index].speed >> 8) * (actors[index].dirX >> 8);
                actors[index].velZ = (actors[index].speed >> 8) * (actors[index].dirZ >> 8);
            }
        }
    }

    // Counts opposing actors that could cut off a pass from the ball to this actor.
    private static int countBlockers(int index, int range) {
        int first, last;
        int type = actors[index].typeIndex;
        if (type == 0) {
            first = 7;
            last = 14;
        } else {
            first = 0;
            last = 7;
        }
        int blockers = 0;
        // The range 7..13 is the opposite team for type 0, and 0..6 is the opposite team for any
        // other type. Dead actors never count, because canReach returns true for them.
        for (int other = first; other < last; other++) {
            if (!canReach(other, ballX, ballZ, actors[index].posX,
                    actors[index].posZ, range)) {
                blockers++;
            }
        }
        return blockers;
    }

    private static boolean canReach(int index, int originX, int originZ, int targetX, int targetZ, int reach) {
        if (!actors[index].alive) {
            return true;
        }
        int dx = targetX - originX;
        int dz = targetZ - originZ;
        int vx = dx;
        int vz = dz;
        int ox = actors[index].posX - originX;
        int oz = actors[index].posZ - originZ;
        // An actor farther from the origin than the target lies beyond the pass and cannot block
        // it. The lengths are compared with lengthFixed, while approxDistance is used below.
        if (lengthFixed(ox, oz) > lengthFixed(vx, vz)) {
            return true;
        }
        int dist = approxDistance(vx, vz);
        // A pass shorter than 256 is treated as zero length. Without this exit, dist >> 8 would be
        // 0 and the divisions below would divide by zero.
        if (dist < 256) {
            return true;
        }
        // These give the unit direction of the pass in 16.16 fixed point: the vector shifted up by
        // 8, divided by the length shifted down by 8. For example, a vector of (3<<16, 0) with a
        // length of 3<<16 gives nx = 65536, which is 1.0.
        int nx = (vx << 8) / (dist >> 8);
        int nz = (vz << 8) / (dist >> 8);
        // A negative projection means the actor stands behind the origin and cannot cut the pass
        // off.
        int dot = (ox >> 8) * (nx >> 8) + (oz >> 8) * (nz >> 8);
        if (dot < 0) {
            return true;
        }
        int perpDist = approxDistance((dot >> 8) * (nx >> 8) - ox, (dot >> 8) * (nz >> 8) - oz);
        // The discriminant mixes the squared reach, scaled down by 16, with 50 times the distance
        // along the line, also scaled down by 16. A negative result means the pass is treated as
        // unreachable for this actor, so it does not block.
        int disc = (reach >> 4) * (reach >> 4) - 50 * (dot >> 4);
        if (disc < 0) {
            return true;
        }
        int rootVal = isqrt(disc);
        // Intercept test: the pass is cut off when this actor's sideways gap to the pass line,
        // weighted by the mean of reach and the root term, is smaller than its distance along the
        // line times its maximum speed. Both sides are scaled down by 256 so the products stay
        // within int range.
        if ((perpDist >> 8) * ((rootVal + reach) >> 1) < (dot >> 8) * unitTypes[actors[index].typeIndex].maxSpeed) {
            return false;
        }
        return true;
    }

    /**
     * Counts the steps needed for a decaying step size, starting at start, to add up to limit. A
     * limit of 0 or less returns 0.
     */
    private static int countSteps(int limit, int start) {
        int step = start;
        int sum = 0;
        int steps = 0;
        while (sum < limit) {
            steps++;
            sum += step;
            // Each step loses a drag of step² * 1000 >> 16 on the >>8-scaled value. If the speed
            // falls to zero or below before the sum reaches limit, the target is never reached and
            // -1 is returned.
            if ((step -= (step >> 8) * (step >> 8) * (1000) >> 16) <= 0) {
                return -1;
            }
        }
        return steps;
    }

    private static int findNearest(int side, int exclude, int x, int z) {
        int first, last;
        if (side == 0) {
            first = 1;
            last = 7;
        } else {
            first = 8;
            last = 14;
        }
        int best = Integer.MAX_VALUE;
        int bestIndex = -1;
        for (int j = first; j < last; j++) {
            if (actors[j].alive) {
                int dx = actors[j].posX - x;
                int dz = actors[j].posZ - z;
                int dist = dotProduct(dx, dz, dx, dz);
                // The exclude check happens after the distance test, so an excluded nearer actor
                // is simply skipped. The result is -1 when no live actor other than exclude is
                // found. Index 0 and index 7 are never searched.
                if (dist < best && j != exclude) {
                    best = dist;
                    bestIndex = j;
                }
            }
        }
        return bestIndex;
    }

    private static int findNearestTo(int side) {
        return findNearest(side, -1, ballX, ballZ);
    }

    private static boolean tryIntercept(int index, boolean preferForward) {
        int reach = unitTypes[actors[index].typeIndex].reach;
        nextRandom();
        // The first nextRandom call discards a value, which keeps the random sequence aligned. The
        // threshold falls between 800001 and 1000000 only if nextRandom is non-negative.
        int threshold = 1000000 - nextRandom() % 200000;
        int type = actors[index].typeIndex;
        int ownGoalZ = type == 0 ? -3276800 : 3276800;
        // The score starts higher the closer the actor is to ownGoalZ. Each opponent that could
        // cut the shot off costs 1500000, which in practice rules the shot out.
        int score = 3276800 - lengthFixed(actors[index].posX, actors[index].posZ - ownGoalZ);
        score += reach * 10;
        for (int other = unitTypes[1 - type].firstActor; other < unitTypes[1 - type].endActor; other++) {
            if (!canReach(other, actors[index].posX, actors[index].posZ, 0, ownGoalZ, reach)) {
                score -= 1500000;
            }
        }
        for (int other = unitTypes[type].firstActor; other < unitTypes[type].endActor; other++) {
            boolean belowTeam = type == 0;
            boolean belowAi = actors[other].posZ < actors[index].posZ;
            if (belowTeam == belowAi) {
                score -= 100000;
            }
        }
        if (!preferForward) {
            // Without preferForward the score is halved, so shooting becomes much less likely.
            score /= 2;
        }
        if (score > threshold) {
            chooseDirection(index, true);
            setActorState(index, 6);
            return true;
        }
        return false;
    }

    // Picks the best-placed teammate to pass to, if any scores high enough.
    private static boolean tryAssign(int index, boolean preferForward) {
        int type = actors[index].typeIndex;
        int base = type == 0 ? 0 : 7;
        int end = base + 7;
        // Index 0 and index 7, which hold index % 7 == 0, skip the per-type cooldown. Every other
        // actor must wait unitTypes[type].cooldown ms since lastTime.
        if (index % 7 != 0 && elapsedMs - actors[index].lastTime < unitTypes[type].cooldown) {
            return false;
        }
        int bestIndex = -1;
        int bestValue = 0;
        for (int k = base; k < end; k++) {
            if (k == index) {
                continue;
            }
            boolean needBoost = preferForward;
            int dx = actors[k].posX - actors[index].posX;
            int dz = actors[k].posZ - actors[index].posZ;
            int dist = approxDistance(dx, dz);
            int dot = (dx >> 8) * (actors[index].dirX >> 8)
                    + (dz >> 8) * (actors[index].dirZ >> 8);
            int score;
            // The distance is clamped to 256 so that dist >> 8 is never 0 in the division below.
            if (dist < 256) {
                dist = 256;
            }
            score = (dot << 8) / (dist >> 8);
            boolean ownSide = actors[index].typeIndex == 0;
            boolean otherSide = actors[k].posZ < actors[index].posZ;
            if (ownSide == otherSide) {
                score += 50000;
            }
            if (countBlockers(k, unitTypes[actors[index].typeIndex].sight) > 0) {
                score -= 60000;
            }
            if (needBoost) {
                score += 30000;
            }
            int value = score;
            if (score > bestValue) {
                bestIndex = k;
                bestValue = value;
            }
        }
        // The best score must reach at least 90000. A score of zero or less never qualifies,
        // because bestValue starts at 0.
        if (bestValue < 90000) {
            bestIndex = -1;
        }
        if (bestIndex >= 0) {
            moveUnitTowards(index, bestIndex);
            if (index % 7 == 0) {
                setStateOnly(index, 1);
            } else {
                setActorState(index, 6);
            }
            return true;
        }
        return false;
    }

    // Shell sort of each team's actor order by distance to the ball.
    private static void sortByDistance() {
        int[] gaps = {7, 3, 1};
        // Squared distances to the ball come from dotProduct(dx, dz, dx, dz). Large offsets can
        // overflow int.
        for (int actor = 0; actor < 14; actor++) {
            if (actors[actor].alive) {
                int dx = actors[actor].posX - ballX;
                int dz = actors[actor].posZ - ballZ;
                distances[actor] = dotProduct(dx, dz, dx, dz);
            } else {
                distances[actor] = Integer.MAX_VALUE;
            }
        }
        for (int side = 0; side < 2; side++) {
            int base = side == 0 ? 0 : 7;
            for (int gapIndex = 0; gapIndex < 3; gapIndex++) {
                int gap = gaps[gapIndex];
                for (int pos = gap; pos < 7; pos++) {
                    int cur = pos;
                    // noteLens holds actor indices, seven per team: 0..6 for side 0 and 7..13 for
                    // side 1. Each gap pass is an insertion sort by distances. Dead actors sort
                    // last because their distance is Integer.MAX_VALUE.
                    int item = noteLens[base + pos];
                    int itemDist = distances[item];
                    while (true) {
                        int prevIdx = noteLens[base + cur - gap];
                        int prevDist = distances[prevIdx];
                        // The cur < gap test comes after reading noteLens[base + cur - gap], so
                        // when pos >= gap the index is always in range. The second check below
                        // stops the walk before cur - gap goes negative.
                        if (cur < gap || prevDist <= itemDist) {
                            break;
                        }
                        noteLens[base + cur] = prevIdx;
                        cur -= gap;
                        if (cur < gap) {
                            break;
                        }
                    }
                    noteLens[base + cur] = item;
                }
            }
        }
    }

    private static boolean checkCooldown(int index) {
        if (elapsedTicks < actors[index].nextTime) {
            return false;
        }
        int delay;
        // Actors with index % 7 == 0 are always ready again on the next check. Other actors wait
        // altDelay when their type equals ambientPos, and spawnDelay otherwise.
        if (index % 7 == 0) {
            delay = 0;
        } else if (actors[index].typeIndex == ambientPos) {
            delay = unitTypes[actors[index].typeIndex].altDelay;
        } else {
            delay = unitTypes[actors[index].typeIndex].spawnDelay;
        }
        actors[index].nextTime = elapsedTicks + delay;
        return true;
    }

    private static void updateTarget(int index) {
        int type = actors[index].typeIndex;
        int targetIndex = activeTarget;
        if (targetIndex >= 0) {
            if (actors[targetIndex].typeIndex != type || targetIndex % 7 == 0) {
                targetIndex = -1;
            }
        }
        if (targetIndex < 0) {
            if (difficulty3 == 0 && type == ambientPos) {
                // Operator precedence makes this (x + cornerX) >> 1, the midpoint.
                actors[index].drawX = actors[index].x + actors[index].cornerX >> 1;
                actors[index].drawY = actors[index].y + actors[index].cornerY >> 1;
            } else {
                int offsetY = 0;
                int leftY1 = actors[1].y;
                int leftY2 = actors[6].y;
                if (type == 0) {
                    if (ballZ > leftY1) {
                        offsetY = ballZ - leftY1;
                        if (leftY1 + offsetY > 3276800) {
                            offsetY = 3276800 - leftY1;
                        }
                    } else if (ballZ + (512 << 11) < leftY2) {
                        offsetY = ballZ + (512 << 11) - leftY2;
                    }
                }
                int rightY1 = actors[8].y;
                int rightY2 = actors[13].y;
                if (type == 1) {
                    if (ballZ < rightY1) {
                        offsetY = ballZ - rightY1;
                        if (rightY1 + offsetY < -3276800) {
                            offsetY = -3276800 - rightY1;
                        }
                    } else if (ballZ - (512 << 11) > rightY2) {
                        offsetY = ballZ - (512 << 11) - rightY2;
                    }
                }
                actors[index].drawX = actors[index].x;
                actors[index].drawY = actors[index].y + offsetY;
                if (actors[index].variant == 1 && unitTypes[type].category == 2) {
                    actors[index].drawX >>= 1;
                }
            }
            // Scales drawX by 30/32. For example, 1000000 becomes 937500. drawY is kept within
            // ±3080192.
            actors[index].drawX = actors[index].drawX * 30 >> 5;
            actors[index].drawY = clamp(actors[index].drawY, -3080192, 3080192);
        } else {
            // The target's progress between y and cornerY is scaled to 0..256 after a shift of 64.
            // The result is clamped, and then used to place this actor the same fraction along its
            // own x→corner line. A cornerY - y smaller than 256 would divide by zero.
            int offset = (actors[targetIndex].posZ - actors[targetIndex].y)
                    / (actors[targetIndex].cornerY - actors[targetIndex].y >> 8);
            offset += 64;
            if (offset < 0) {
                offset = 0;
            }
            if (offset > 256) {
                offset = 256;
            }
            actors[index].drawX = actors[index].x + (offset * (actors[index].cornerX - actors[index].x) >> 8);
            actors[index].drawY = actors[index].y + (offset * (actors[index].cornerY - actors[index].y) >> 8);
            actors[index].drawY += type == 0 ? -200000 : 200000;
        }
    }

    private static void startCharge(int sfx) {
        chargeLevel = -1;
        chargeTimer = 2048;
        sfxId = sfx;
    }

    private static void updateCharge() {
        if (chargeTimer > 0) {
            chargeTimer -= frameDelta;
        }
        // The charge state moves from -1 to 0 to 1 to 2 each time chargeTimer runs out. Level 0
        // lasts sfxId ms and level 1 lasts 2048 ms. At 2 it stops, and drawCharge hides the bar.
        if (chargeLevel < 2 && chargeTimer < 0) {
            if (++chargeLevel == 0) {
                chargeTimer = sfxId;
            } else if (chargeLevel == 1) {
                chargeTimer = 2048;
            }
        }
    }

    private static void drawCharge(int posX, int posY) {
        if (chargeLevel == 2) {
            return;
        }
        int barY = 55;
        if (chargeLevel < 0 && chargeTimer > 0) {
            barY = lerpByte(-55, 55, chargeTimer >> 3);
        } else if (chargeLevel > 0 && chargeTimer > 0) {
            barY = lerpByte(55, -55, chargeTimer >> 3);
        }
        boolean compact = false;
        if (fouls != 0 || difficulty3 == 13) {
            compact = true;
        }
        drawMenuPanel(-1, true, compact, false, 0, barY);
    }

    private static void handleDrag(int key) {
        if (matchesKey(key, 131072)) {
            dragY4--;
        }
        if (matchesKey(key, 131074)) {
            dragY4++;
        }
        // Wraps the selection within 0..choiceType-1. choiceType must not be zero, or the modulo
        // throws. The window start dragX3 then moves just enough to keep dragY4 visible.
        if (dragY4 < 0) {
            dragY4 += choiceType;
        }
        dragY4 %= choiceType;
        while (dragX3 > dragY4) {
            dragX3--;
        }
        while (dragX3 + min(choiceType, hintTimer) <= dragY4) {
            dragX3++;
        }
    }

    private static void drawMenuPanel(int index, boolean showBorder,
            boolean showScore, boolean showExtra, int hintCount, int panelY) {
        int height = 3;
        if (index >= 0) {
            height += 18;
        }
        height += 15 + 5;
        if (showExtra) {
            height += 15;
        }
        if (hintCount > 0) {
            height += getFontHeight(0) * hintCount + 3;
        }
        hintTimer = hintCount;
        // Drops hint rows until the panel fits within 220 minus one line. hintTimer is left
        // holding the number of rows that fit, and both the drawing loop and handleDrag read it.
        while (height > 220 - getFontHeight(0)) {
            height -= getFontHeight(0);
            hintTimer--;
        }
        int y = panelY - (height >> 1);
        graphics2.setColor(0x00FFFFFF);
        graphics2.fillRect(0, y - 3, 176, height + 6);
        graphics2.setColor(0xB22026);
        graphics2.fillRect(0, y - 2, 176, 2);
        graphics2.fillRect(0, y - 3 + height + 3, 176, 2);
        y += 3;
        if (index >= 0) {
            drawLabel(0, labels[index], 88, y, 17);
            y += 18;
        }
        boolean scoreMode = showScore;
        int rowY = y;
        String scoreText;
        scoreText = "";
        if (scoreMode) {
            scoreText = new StringBuffer().append(scoreText).append(goalsA)
                    .append(" - ").append(cpuWins).toString();
        } else {
            scoreText = new StringBuffer().append(scoreText).append('-')
                    .toString();
        }
        // labels[66] holds fixed three-character codes, indexed by deckIndex and deckValue. The
        // string must be at least 3*(index+1) long.
        String leftLabel = labels[66].substring(deckIndex * 3, deckIndex * 3 + 3);
        String rightLabel = labels[66].substring(deckValue * 3, deckValue * 3 + 3);
        measureText(scoreText);
        int rightWidth = measureText(rightLabel);
        int totalWidth = 50 + measureText(leftLabel) + measureText(scoreText) + rightWidth;
        rowY += 4;
        drawPanel(88 - totalWidth / 2, rowY, totalWidth, 9);
        drawSprite(deckIndex, 88 - totalWidth / 2, rowY, 16 + 4, 0);
        drawText(leftLabel, 88 - totalWidth / 2 + 16 + 3, rowY, 16 + 4);
        drawText(scoreText, 88, rowY, 17);
        drawText(rightLabel, 88 + totalWidth / 2, rowY, 24);
        drawSprite(deckValue, 88 + totalWidth / 2 - rightWidth - 3, rowY, 24, 0);
        rowY += 9 + 8;
        y += 15 + 5;
        if (showExtra) {
            String cardText = new StringBuffer().append(
                    cardAttrs[cardIndex[currentTrack] + 1]).toString();
            int cardX = 88 - (measureText(cardText) + 3 + 11 >> 1);
            drawSprite(107, cardX, y + 4, 6, 0);
            cardX += 7 * 2;
            drawText(cardText, cardX, y + 4, 6);
            y += 12;
        }
        if (hintCount > 0) {
            int rowEnd = dragX3 + min(hintTimer, hintCount);
            for (int row = dragX3; row < rowEnd; row++) {
                if (row == dragY4) {
                    graphics2.setColor(0xFF8400);
                    graphics2.fillRect(0, y, 176, getFontHeight(0));
                    graphics2.setColor((255) << 16 | (255) << 8 | 255);
                    drawLabel(0, labels[errorStack[row]], 88, y, 17);
                } else {
                    graphics2.setColor((255) << 16 | (255) << 8 | 255);
                    graphics2.fillRect(0, y, 176, getFontHeight(0));
                    graphics2.setColor(0x00000000);
                    drawLabel(0, labels[errorStack[row]], 88, y, 17);
                }
                y += row == rowEnd - 1 ? getFontHeight(0) + 3 : getFontHeight(0);
            }
            return;
        }
    }
}
