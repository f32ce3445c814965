import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] imageData;
    private static int imageOffset;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean imageReady;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static int chunkLength;
    private static byte[] resourceData = new byte[11589];
    private static Image[] images = new Image[358];
    private static int angleStep;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static int count;
    private static int selectedIndex = -1;
    private static int hoverIndex = -1;
    private static int scrollOffset = 0;
    private static int screenWidth = 176;
    private static int elapsedTicks;
    private static int blinkTime;
    private static int dialogTimer;
    private static int lastTick;
    private static int frameCount;
    private static byte[] configBytes;
    private static byte collisionFlag;
    private static int[] counters = new int[20];
    private static int cameraY;
    private static int autoMode;
    private static int cameraY2;
    private static int bulletCount;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewMode;
    private static Actor[] actors;
    private static int activeActor;
    private static int fouls;
    private static int gameMode;
    private static int aimAngle;
    private static int fxTimer;
    private static int boostTime;
    private static int accelX;
    private static int accelY;
    private static int dragY;
    private static int alarmTime;
    private static int goalsA;
    private static int cpuWins;
    private static int foulerIndex;
    private static int startX;
    private static int startY;
    private static boolean hasSelection;
    private static boolean bounceFlag;
    private static int colorR;
    private static int colorG;
    private static int colorB;
    private static int elapsedMs;
    private static byte keyCode2;
    private static byte keyState;
    private static int boardX;
    private static int boardY;
    private static boolean audioReady;
    private static int audioTimer;
    private static int ballX;
    private static int ballY;
    private static int ballZ;
    private static int velocityX;
    private static int offsetX;
    private static int headingZ;
    private static int activeTarget;
    private static int focusAltId;
    private static int dropTimer;
    private static int prevBallX;
    private static int prevBallY;
    private static int prevBallZ;
    private static int pendingSelect;
    private static long shadowMask;
    private static UnitType[] unitTypes;
    private static int keyCode;
    private static int nextLevel;
    private static boolean hintShown;
    private static int aimIndex;
    private static int difficulty;
    private static boolean lastSide;
    private static boolean choiceDone;
    private static int difficulty3;
    private static int loadChecksum;
    private static int aCounter;
    private static int bCounter;
    private static short[] sinTable;

    /**
     * Advances every active actor by one 30-unit tick, then moves the ball, resolves the field
     * boundaries, separates or tackles overlapping players and lets players take the ball. The
     * method returns early when a tackle is judged a foul, so the remaining pair and ball checks
     * are skipped for that tick.
     */
    private static void updateSprites() {
        for (int idx = 0; idx < 14; idx++) {
            if (actors[idx].active) {
                if (actors[idx].stunTimer >= 0)
                    actors[idx].stunTimer -= 30;
                if (actors[idx].cooldown >= 0) {
                    // The cooldown threshold grows with colorB. With colorB = 0 it is 1600 * 192
                    // >> 9 = 600, and with colorB = 64 it is 1600 * 256 >> 9 = 800. Above the
                    // threshold the actor keeps bouncing; below it the actor is released while the
                    // cooldown still runs down.
                    if (actors[idx].cooldown >= (1600 * (128 + 32 + 32 + colorB)) >> 9) {
                        applyUnitBounce(idx, unitTypes[actors[idx].team].reach);
                    } else
                        releaseActor(idx);
                    actors[idx].cooldown -= 30;
                }
                if (actors[idx].lockTimer >= 0) {
                    // releaseActor is called on every tick while lockTimer is non-negative, so a
                    // locked actor keeps being released until the timer drops below zero.
                    releaseActor(idx);
                    actors[idx].lockTimer -= 30;
                }
                if (actors[idx].spinTimer >= 0)
                    actors[idx].spinTimer -= 30;
                if (actors[idx].flashTimer >= 0)
                    actors[idx].flashTimer -= 30;
                // Indices 0 and 7 skip steering, so their velocity is left as set elsewhere. Only
                // their travelled distance is counted, taken from the current velocity.
                if (idx % 7 != 0) {
                    actors[idx].angle += actors[idx].angularVel;
                    if (actors[idx].angularVel > 0) {
                        // Spin decays toward zero by 100000 per tick and is clamped at zero, so
                        // the sign never flips from the decay alone.
                        actors[idx].angularVel -= 100000;
                        if (actors[idx].angularVel < 0)
                            actors[idx].angularVel = 0;
                    } else if (actors[idx].angularVel < 0) {
                        actors[idx].angularVel += 100000;
                        if (actors[idx].angularVel > 0)
                            actors[idx].angularVel = 0;
                    }
                    if (actors[idx].spinTimer >= 0)
                        actors[idx].angle = (aimAngle * 3 + actors[idx].angle * 5) >> 3;
                    // The angle's high 16 bits index a 512-entry sine table. Adding 128, a quarter
                    // turn, gives the cosine, and "& 511" wraps negative and overflowing angles.
                    // The addition binds tighter than "&", so the offset is applied before
                    // masking.
                    actors[idx].dirX = sinTable[(actors[idx].angle >> 16) + 128 & 511] << 2;
                    actors[idx].dirZ = sinTable[(actors[idx].angle >> 16) & 511] << 2;
                    // Both factors are shifted down by 8 before multiplying to keep the product
                    // within int range.
                    actors[idx].velX = (actors[idx].dirX >> 8) * (actors[idx].speed >> 8);
                    actors[idx].velZ = (actors[idx].dirZ >> 8) * (actors[idx].speed >> 8);
                    actors[idx].stepCount += (actors[idx].speed >> 8);
                } else
                    actors[idx].stepCount += (abs(actors[idx].velX) + abs(actors[idx].velZ)) >> 8;
                // Gravity is applied only while the actor is airborne or moving vertically. A
                // grounded actor at rest is left alone.
                if (actors[idx].posY != 0 || actors[idx].velY != 0)
                    actors[idx].velY -= 5000;
                actors[idx].posX += actors[idx].velX;
                actors[idx].posY += actors[idx].velY;
                actors[idx].posZ += actors[idx].velZ;
                if (activeTarget == idx) {
                    int dist = approxDistance(actors[idx].velX, actors[idx].velZ);
                    dropTimer += (dist / 800);
                }
                if (actors[idx].posY < 0) {
                    actors[idx].posY = 0;
                    actors[idx].velY = 0;
                }
                if (difficulty3 == 0) {
                    actors[idx].posX = clamp(actors[idx].posX, -2293760, 2293760);
                    actors[idx].posZ = clamp(actors[idx].posZ, -3276800, 3276800);
                    // coarse pitch cell, kept as a bit mask so distant pairs skip the collision test
                    int colX = 1 + actors[idx].posX * 6 / 4587521;
                    int colZ = 1 + actors[idx].posZ * 6 / 6553601;
                    int newKey = (colZ << 3) + colX;
                    if (newKey != actors[idx].cellKey) {
                        actors[idx].hitMask = 49 << ((colZ + colX) - 2);
                        actors[idx].cellKey = newKey;
                    }
                }
            }
        }
        // The previous ball position is saved before the ball moves, because the goal-net checks
        // below compare the old and new positions.
        prevBallX = ballX;
        prevBallY = ballY;
        prevBallZ = ballZ;
        // Ball physics and boundary resolution are skipped entirely when difficulty3 is 13 or 11.
        if (difficulty3 != 13 && difficulty3 != 11) {
            if (activeTarget < 0) {
                ballX += velocityX;
                ballY += offsetX;
                ballZ += headingZ;
                velocityX += accelX;
                headingZ += accelY;
                int dist = approxDistance(velocityX, headingZ);
                if (ballY == 0)
                    dropTimer += (dist / 800);
                else
                    dropTimer += (dist / 1200);
                int oldX = velocityX;
                int oldY = offsetX;
                int oldZ = headingZ;
                int prevX = velocityX;
                int prevY = offsetX;
                int prevZ = headingZ;
                int qy = prevY;
                int qx = prevX;
                int qz = oldZ;
                int ry = oldY;
                int rx = oldX;
                // All three factor pairs come from the same velocity before this tick's update, so
                // dot is the squared speed, pre-shifted to avoid overflow.
                int dot = (rx >> 8) * (qx >> 8) + (ry >> 8) * (qy >> 8) + (qz >> 8) * (prevZ >> 8);
                // Friction rescales the velocity vector to length "remain". For speeds of 255 or
                // less the horizontal velocity is zeroed instead, which also avoids dividing by
                // zero in dist >> 8.
                if (dist > 255) {
                    int residual = dist;
                    if (ballY == 0 && offsetX == 0)
                        residual -= (400 * (128 + colorG)) >> 7;
                    int remain = residual - ((dot * 1000) >> 16);
                    if (remain < 256)
                        remain = 0;
                    velocityX = (velocityX >> 4) * (remain >> 4) / (dist >> 8);
                    offsetX = (offsetX >> 4) * (remain >> 4) / (dist >> 8);
                    headingZ = (headingZ >> 4) * (remain >> 4) / (dist >> 8);
                } else
                    velocityX = headingZ = 0;
                if (ballY != 0 || offsetX != 0) {
                    // Gravity is 3200 per tick, partly offset by dragY.
                    offsetX -= 3200;
                    offsetX += dragY;
                    if (ballY < 0) {
                        hasSelection = false;
                        ballY = 0;
                        // On landing the vertical speed is reversed and scaled by (128 + colorR) /
                        // 256. Bounces below 12800 are dropped to 0 so the ball settles instead of
                        // jittering. The horizontal speed keeps 7/8 of its value.
                        offsetX = -(offsetX * (128 + colorR)) >> 8;
                        if (offsetX < 12800)
                            offsetX = 0;
                        velocityX = velocityX * 7 >> 3;
                        headingZ = headingZ * 7 >> 3;
                        if (keyState == 1)
                            enqueueEvent(ballX, ballY, ballZ, 2);
                        if (keyState == 0 && keyCode2 == 2)
                            enqueueEvent(ballX, ballY, ballZ, 3);
                    }
                }
            } else {
                // A held ball sits 512 units times the direction ahead of the holder's feet and
                // takes the holder's velocity, so it is re-placed on every tick instead of
                // integrated.
                ballX = actors[activeTarget].posX + ((actors[activeTarget].dirX >> 8) << 9);
                ballY = 0;
                ballZ = actors[activeTarget].posZ + ((actors[activeTarget].dirZ >> 8) << 9);
                velocityX = actors[activeTarget].velX;
                offsetX = 0;
                headingZ = actors[activeTarget].velZ;
            }
            resolve: {
                // ball outside the field bounds
                if (!isInsideRect(ballX, ballZ, -2293760, -3276800, 4587520, 6553600)) {
                    // In mode 4 with no level pending, leaving the field starts a transition
                    // picked from keyCode. The fallback rounds keyCode down to its hundred and
                    // adds 1, so 402 becomes 401.
                    if (gameMode == 4 && nextLevel < 0) {
                        if (nextLevel < 0)
                            if (keyCode == 1003)
                                startTransition(1601, 1000, false);
                            else if (keyCode == 1002)
                                startTransition(1001, 1000, true);
                            else if (ballZ < -3276800 && ballX > -600310 && ballX < 600310 && ballY < 560000 && keyCode == 402 && hintShown)
                                startTransition(501, 1000, true);
                            else
                                startTransition(keyCode - keyCode % 100 + 1, 1000, true);
                    } else if (loadChecksum < 0 && difficulty3 == 0 && !(gameMode == 4 && nextLevel >= 0)) {
                        // A goal or goal-line case needs the ball to be past an end line and still
                        // moving outward.
                        if (headingZ < 0 && ballZ < -3276800 || headingZ > 0 && ballZ > 3276800) {
                            if (ballX > -665846 && ballX < 665846 && ballY < 625536) {
                                // inside the goal mouth
                                if (ballX > -600310 && ballX < 600310 && ballY < 560000) {
                                    int side = 0;
                                    if (ballZ < 0)
                                        side = 1;
                                    int winner;
                                    // A ball past the negative-z end is a goal for side 0, scored
                                    // into goalsA. Serving goes to the side that conceded.
                                    if ((winner = 1 - side) == 0) {
                                        goalsA++;
                                        aCounter++;
                                        stopSound();
                                        playSound(26, 1);
                                    } else {
                                        cpuWins++;
                                        bCounter++;
                                        playSound(27, 1);
                                    }
                                    aimIndex = -1;
                                    int serveSide;
                                    difficulty = serveSide = 1 - winner;
                                    // Modes 6, 1 and 3 continue the match with phase 8; every
                                    // other mode leaves for scene 13.
                                    if (gameMode != 6 && gameMode != 1 && gameMode != 3) {
                                        goToScene(13);
                                        break resolve;
                                    }
                                    startPhase(8, 1000);
                                    break resolve;
                                }
                                // ball hit the goal frame: deflect it in a random direction once
                                if (!bounceFlag) {
                                    bounceFlag = true;
                                    int nextZ = headingZ;
                                    int nextX;
                                    // A low ball deflects its horizontal x speed, while a ball at
                                    // crossbar height deflects its vertical speed instead.
                                    if (ballY < 560000)
                                        nextX = velocityX;
                                    else
                                        nextX = offsetX;
                                    int choice;
                                    // The seven cases are the axis reflections and the
                                    // quarter-turn swaps of the (x, z) pair.
                                    switch (choice = nextRandom() % 7) {
                                        case 0:
                                            nextX = -nextX;
                                            break;
                                        case 1:
                                            nextZ = -nextZ;
                                            break;
                                        case 2:
                                            nextX = -nextX;
                                            nextZ = -nextZ;
                                            break;
                                        case 3: {
                                            int swapTmp = nextX;
                                            nextX = nextZ;
                                            nextZ = swapTmp;
                                            break;
                                        }
                                        case 4: {
                                            int swapTmp = nextX;
                                            nextX = -nextZ;
                                            nextZ = swapTmp;
                                            break;
                                        }
                                        case 5: {
                                            int swapTmp = nextX;
                                            nextX = nextZ;
                                            nextZ = -swapTmp;
                                            break;
                                        }
                                        case 6: {
                                            int swapTmp = nextX;
                                            nextX = -nextZ;
                                            nextZ = -swapTmp;
                                            break;
                                        }
                                    }
                                    if (ballY < 560000)
                                        velocityX = nextX;
                                    else
                                        offsetX = nextX;
                                    headingZ = nextZ;
                                    break resolve;
                                }
                            }
                            int focusOwner = 0;
                            if (actors[focusAltId].team == 0)
                                focusOwner = 1;
                            int sideZ = 0;
                            if (ballZ < 0)
                                sideZ = 1;
                            // When the ball went over the end line, the value derived from
                            // focusAltId's team is compared against the end the ball left by.
                            // Equal values start phase 4; otherwise phase 2 starts with the end
                            // stored in lastSide.
                            if (focusOwner == sideZ) {
                                startPhase(4, 1000);
                            } else {
                                boolean side = ballZ > 0;
                                boolean sideCopy = side;
                                lastSide = side;
                                startPhase(2, 1000);
                            }
                            setBallHolder(-1);
                        } else if (ballX < -2293760 || ballX > 2293760) {
                            if (ballX < 0)
                                boardX = -2293760;
                            else
                                boardX = 2293760;
                            boardY = ballZ;
                            setBallHolder(-1);
                            startPhase(1, 1000);
                        }
                    } else {
                        // keep the ball on its side of the goal net
                        int prevAbsZ = abs(prevBallZ);
                        int absZ = abs(ballZ);
                        if (isInsideRect(prevBallX, prevAbsZ, -600310, 3276800, 1200620, 131072)) {
                            if (prevBallY < 560000) {
                                // A ball that started inside the net and tries to leave through
                                // the side or the roof is held inside just under the limits and
                                // stopped.
                                if (!isInsideRect(ballX, absZ, -600310, 3276800, 1200620, 131072) || ballY >= 560000) {
                                    ballX = clamp(ballX, -600309, 600309);
                                    ballZ = clamp(ballZ, -3407871, 3407871);
                                    ballY = clamp(ballY, 0, 559999);
                                    offsetX = 0;
                                    headingZ = 0;
                                    velocityX = 0;
                                }
                            } else if (ballY < 560000) {
                                // A ball that started above the crossbar cannot drop into the net
                                // through its roof, so it is lifted back and its vertical speed is
                                // reversed and halved.
                                ballY = 560001;
                                offsetX = -offsetX >> 1;
                            }
                        } else if (isInsideRect(ballX, absZ, -600310, 3276800, 1200620, 131072)
                                && (prevBallX < -600310 || prevBallX > 600310 || prevAbsZ > 3407872)) {
                            if (prevBallX < -600310)
                                ballX = -600311;
                            if (prevBallX > 600310)
                                ballX = 600311;
                            if (prevBallZ < -3407872)
                                ballZ = -3407873;
                            if (prevBallZ > 3407872)
                                ballZ = 3407873;
                            headingZ = 0;
                            offsetX = 0;
                            velocityX = 0;
                        }
                        // Crossing the back wall at 3538944 below 262144 height undoes the move
                        // and reverses z at half speed.
                        if (prevAbsZ < 3538944 && absZ >= 3538944 && ballY < 262144) {
                            ballX -= velocityX;
                            ballY -= offsetX;
                            ballZ -= headingZ;
                            headingZ = -headingZ >> 1;
                        }
                    }
                } else {
                    bounceFlag = false;
                    // The ball gets the same coarse cell mask as the players, so only players
                    // sharing a cell test against it.
                    int colX = 1 + ballX * 6 / 4587521;
                    int colZ = 1 + ballZ * 6 / 6553601;
                    int newKey = (colZ << 3) + colX;
                    if (newKey != pendingSelect) {
                        shadowMask = 49 << ((colZ + colX) - 2);
                        pendingSelect = newKey;
                    }
                }
            }
            if (difficulty3 == 0) {
                for (int idx = 0; idx < 14; idx++) {
                    if (actors[idx].active) {
                        int team = actors[idx].team;
                        for (int other = idx + 1; other < 14; other++) {
                            // The masks are compared before anything else so that pairs in
                            // unrelated cells skip the distance work. Each unordered pair is
                            // visited once because other starts at idx + 1.
                            if ((actors[idx].hitMask & actors[other].hitMask) != 0L && actors[other].active) {
                                int leftX = actors[idx].posX - 0x10000;
                                int leftZ = actors[idx].posZ - 0x10000;
                                int rightX = actors[other].posX - 0x10000;
                                int rightZ = actors[other].posZ - 0x10000;
                                int sizeA = 0x20000;
                                int sizeB = 0x20000;
                                int bZ = rightZ;
                                int bX = rightX;
                                int sizeC = 0x20000;
                                int sizeD = 0x20000;
                                int aZ = leftZ;
                                int aX = leftX;
                                int overlap = 0;
                                // This is an axis-aligned box test with 0x20000 sides centred on
                                // each player. The tighter distance test follows, and the dist >
                                // 256 check also keeps the later divisions by dist >> 8 from being
                                // zero.
                                if ((aX + sizeD) > bX && (aZ + sizeC) > bZ && aX < (bX + sizeB) && aZ < (bZ + sizeA))
                                    overlap = 1;
                                if (overlap != 0) {
                                    int sepX = actors[other].posX - actors[idx].posX;
                                    int sepZ = actors[other].posZ - actors[idx].posZ;
                                    int dist;
                                    if ((dist = approxDistance(sepX, sepZ)) < 0x20000 && dist > 256) {
                                        int first = -1;
                                        int second = -1;
                                        // The tackler is the one with a running cooldown against a
                                        // player who is not locked. If neither qualifies, the pair
                                        // is just pushed apart.
                                        if (actors[idx].cooldown >= 0 && actors[other].lockTimer < 0) {
                                            first = idx;
                                            second = other;
                                        } else if (actors[other].cooldown >= 0 && actors[idx].lockTimer < 0) {
                                            first = other;
                                            second = idx;
                                        }
                                        // a tackle: may knock the other player down or be called a foul
                                        if (first >= 0 && alarmTime < 0 && fouls < 4) {
                                            vibrate(150);
                                            if (gameMode == 4) {
                                                if (second == 8) {
                                                    setActorState(8, 8);
                                                    actors[8].lockTimer = 2400;
                                                    actors[first].cooldown >>= 1;
                                                    activeTarget = activeActor;
                                                    startTransition(801, 1000, false);
                                                }
                                            } else {
                                                int wA = 0;
                                                if (first < 7)
                                                    wA = 1;
                                                int wB = 0;
                                                if (second < 7)
                                                    wB = 1;
                                                // Players below index 7 form one side, so sameSide
                                                // is 1 for players from opposite sides.
                                                int sameSide = wA ^ wB;
                                                int needHit = 0;
                                                if (sameSide != 0 && ((gameMode != 2 || configBytes[20] == 1)
                                                        && actors[first].cooldown > 800) && first != activeTarget
                                                        && (activeTarget < 0 || activeTarget == second
                                                        || actors[second].team != actors[activeTarget].team)) {
                                                    if (second != activeTarget)
                                                        needHit = 1;
                                                    if (second % 7 == 0) {
                                                        needHit = 1;
                                                        choiceDone = true;
                                                    }
                                                    int dotVal;
                                                    int dotScaled;
                                                    if ((dotScaled = ((dotVal = dotProduct(actors[first].dirX,
                                                            actors[first].dirZ, actors[second].dirX, actors[second].dirZ)) + 65536) >> 1) > 63000) {
                                                        needHit = 1;
                                                        if ((nextRandom() & 31) > 8)
                                                            choiceDone = true;
                                                    } else {
                                                        int excess;
                                                        // A steeper angle beyond the tackler team's strength
                                                        // * 100 gives a chance of a foul of about excess /
                                                        // 65536. The chance of choiceDone is about a quarter
                                                        // of that.
                                                        if (dotScaled >= 0 && (excess = dotScaled - unitTypes[actors[first].team].strength * 100) > 0) {
                                                            int rnd1 = nextRandom() & (char) -1;
                                                            int rnd2 = nextRandom() & (char) -1;
                                                            if (rnd1 > 65536 - excess)
                                                                needHit = 1;
                                                            if (needHit != 0 && (rnd2 > (65536 - (excess / 4))))
                                                                choiceDone = true;
                                                        }
                                                    }
                                                }
                                                if (activeTarget == second) {
                                                    // The holder loses the ball with a random nudge of
                                                    // ±16384 horizontally and a random upward speed.
                                                    velocityX += (nextRandom() & 0x7fff) - 16384;
                                                    headingZ += (nextRandom() & 0x7fff) - 16384;
                                                    offsetX = nextRandom() & 0x7fff;
                                                    setBallHolder(-1);
                                                }
                                                // Indices 0 and 7 are never knocked down.
                                                if (second % 7 != 0) {
                                                    setActorState(second, 8);
                                                    actors[second].lockTimer = 2400;
                                                }
                                                if (needHit != 0) {
                                                    alarmTime = dialogTimer + 2000;
                                                    foulerIndex = first;
                                                    startX = actors[second].posX;
                                                    startY = actors[second].posZ;
                                                    // Returning here ends the whole tick, so the
                                                    // remaining pairs and ball pickups wait for the next
                                                    // call.
                                                    return;
                                                }
                                                // A tackle that is not a foul halves the tackler's
                                                // cooldown.
                                                actors[first].cooldown >>= 1;
                                                if (actors[first].team == 0)
                                                    playSound(32, 1);
                                            }
                                        } else {
                                            // push the two players apart
                                            int wA;
                                            int wB;
                                            if (gameMode == 4) {
                                                int sA = 0;
                                                if (idx == 1 || idx == 2)
                                                    sA = 1;
                                                int sB = 0;
                                                if (other == 1 || other == 2)
                                                    sB = 1;
                                                if (sA == sB) {
                                                    // Equal weights split the push evenly. At a distance
                                                    // of 0x10000 each side moves 0x8000 weight toward
                                                    // separation.
                                                    wB = wA = 65536 - (dist >> 1);
                                                } else {
                                                    // In mode 4, when the two players differ in index 1
                                                    // or 2, only one of them is pushed, by the full
                                                    // overlap. The player at index 1 or 2 is the one
                                                    // pushed; the other stays in place.
                                                    wB = 0x20000 - dist;
                                                    wA = 0;
                                                    if (idx == 1 || idx == 2) {
                                                        int swapW = wB;
                                                        wB = 0;
                                                        wA = swapW;
                                                    }
                                                }
                                            } else
                                                wB = wA = 65536 - (dist >> 1);
                                            actors[other].posX += (sepX >> 4) * (wB >> 4) / (dist >> 8);
                                            actors[other].posZ += (sepZ >> 4) * (wB >> 4) / (dist >> 8);
                                            actors[idx].posX -= (sepX >> 4) * (wA >> 4) / (dist >> 8);
                                            actors[idx].posZ -= (sepZ >> 4) * (wA >> 4) / (dist >> 8);
                                        }
                                    }
                                }
                            }
                        }
                        int dist;
                        if (activeTarget != idx && (actors[idx].hitMask & shadowMask) != 0L) {
                            if (idx % 7 == 0 || actors[idx].lockTimer < 0) {
                                // The ball must be vertically within the player's reach, from
                                // 65536 below the feet to 0xA0000 above.
                                if ((ballY - 65536) < (actors[idx].posY + 0x80000 + 0x20000)
                                        && (ballY + 65536) > actors[idx].posY) {
                                    if ((dist = approxDistance(ballX - actors[idx].posX, ballZ - actors[idx].posZ)) < 0x30000) {
                                        boostTime = -1;
                                        hasSelection = false;
                                        // goalkeeper: catch the ball or parry it
                                        if (idx % 7 == 0) {
                                            if (activeTarget < 0 && ballY > 0)
                                                vibrate(50);
                                            aimIndex = -1;
                                            focusAltId = idx;
                                            hasSelection = false;
                                            int limitY = team == 0 ? 2195456 : -3276800;
                                            actors[idx].glow = elapsedMs;
                                            // Keepers of kind 2 or 4 parry the ball instead of
                                            // catching it, either by random chance or when the
                                            // ball is outside the catch box in front of their
                                            // goal.
                                            if ((actors[idx].kind == 2 || actors[idx].kind == 4)
                                                    && ((nextRandom() / 2817057 & 7) >= 5
                                                    || !isInsideRect(ballX, ballZ, -600310, limitY, 1200620, 1081344))) {
                                                ballX -= velocityX;
                                                ballY -= headingZ;
                                                ballZ -= headingZ;
                                                velocityX = abs(headingZ) >> 1;
                                                if (actors[idx].velX < 0)
                                                    velocityX = -velocityX;
                                                headingZ = abs(headingZ >> 4);
                                                if (ballZ > 0)
                                                    headingZ = -headingZ;
                                            } else {
                                                setBallHolder(idx);
                                                if (activeTarget < 7)
                                                    activeActor = activeTarget;
                                                audioTimer = -1;
                                                audioReady = false;
                                            }
                                            // Ball-contact sounds are spaced at least 500 apart by
                                            // fxTimer.
                                            if (dialogTimer - fxTimer > 500) {
                                                fxTimer = dialogTimer;
                                                playSound(28, 1);
                                            }
                                            // "continue" skips the outfield pickup logic below for
                                            // keepers.
                                            continue;
                                        }
                                        if (activeTarget < 0) {
                                            focusAltId = idx;
                                            if (ballY >= (actors[idx].posY + 262144) || (gameMode == 4 && idx != 1 && idx != 2)) {
                                                // ball too high to take: header if the player can jump, else rebound
                                                if (actors[idx].posY == 0 && actors[idx].velY == 0
                                                        && ballY >= (actors[idx].posY + 524288)) {
                                                    int target = idx;
                                                    activeTarget = target;
                                                    int savedY = ballY;
                                                    chooseDirection(target, true);
                                                    ballY = savedY + offsetX;
                                                    velocityX >>= 1;
                                                    headingZ >>= 1;
                                                    int offset;
                                                    // The vertical speed is randomised to between -|v|/2
                                                    // and |v|/2. nextRandom() % offset divides by zero
                                                    // if offsetX is 0.
                                                    offsetX = -((offset = abs(offsetX)) >> 1) + (nextRandom() % offset);
                                                    actors[target].spinTimer = -1;
                                                    actors[target].velY = 60000;
                                                } else {
                                                    ballX -= velocityX;
                                                    ballY -= headingZ;
                                                    ballZ -= headingZ;
                                                    velocityX = -velocityX >> 3;
                                                    if (offsetX > 0)
                                                        offsetX >>= 3;
                                                    headingZ = -headingZ >> 3;
                                                }
                                            } else {
                                                setBallHolder(idx);
                                                focusAltId = idx;
                                                actors[idx].glow = elapsedMs;
                                                if (activeTarget < 7)
                                                    activeActor = activeTarget;
                                                // When audioReady is set for this player, the ball
                                                // is played on at once instead of being trapped.
                                                if (audioReady && audioTimer == idx) {
                                                    chooseDirection(idx, true);
                                                    vibrate(50);
                                                } else if (dialogTimer - fxTimer > 500) {
                                                    fxTimer = dialogTimer;
                                                    if (team == 0)
                                                        playSound(37, 1);
                                                    else if (team == 1 && focusAltId < 7)
                                                        playSound(38, 1);
                                                }
                                                audioTimer = -1;
                                                audioReady = false;
                                            }
                                        } else if (gameMode != 4 && (activeTarget < 0
                                                || (dist < 0x20000 && activeTarget % 7 != 0 && actors[activeTarget].team != actors[idx].team))) {
                                            // ball stolen from an opponent
                                            setBallHolder(idx);
                                            focusAltId = idx;
                                            if (activeTarget < 7)
                                                activeActor = activeTarget;
                                            ballX = actors[activeTarget].posX + ((actors[activeTarget].dirX >> 8) << 9);
                                            ballY = 0;
                                            ballZ = actors[activeTarget].posZ + ((actors[activeTarget].dirZ >> 8) << 9);
                                            velocityX = actors[activeTarget].velX;
                                            offsetX = 0;
                                            headingZ = actors[activeTarget].velZ;
                                            if (dialogTimer - fxTimer > 500) {
                                                fxTimer = dialogTimer;
                                                if (team == 0)
                                                    playSound(37, 1);
                                                else
                                                    playSound(38, 1);
                                                vibrate(50);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
