import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] imageData;

    private static int readPos;

    private static int readLen;

    private static boolean paused;

    private static byte[] iendTag = "IEND".getBytes();

    private static byte[] idatTag = "IDAT".getBytes();

    private static short[][] palettes;

    private static byte[] buffer = new byte[4096];

    private static byte[] pngBuffer = new byte[11589];

    private static int angleStep;
    private static int lifetimeFrames;
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
    private static int count;

    private static int clipY = 0;

    private static int screenWidth = 176;

    private static boolean autoPlay;

    private static int blinkTime;

    private static int lives;
    private static int cursorX4;
    private static int averageDelta;

    private static int startTime;
    private static byte[] settings;
    private static byte[] blockTypes;
    private static int[] angleTable;
    private static boolean loadFailed;
    private static byte collisionFlag;
    private static DataInputStream dataIn;
    private static int[] counters = new int[20];

    private static boolean fading;

    private static int[] ammo = new int[5];

    private static int[] ammoMax = new int[5];

    private static int ammoIndex;

    private static int[] cameraTable;

    private static int bodyCount;

    private static int[] laneWidths;

    private static int[] laneWidth;

    private static int[] laneSpeed;

    private static int[] laneState;

    private static int[] laneTimer;

    private static int animPhase;

    private static int[] particleX;

    private static int[] frameIndices;

    private static int[] frameDelays;

    private static Actor[] actors;
    private static int activeActor;
    private static int frameAccum;

    private static int autoFireFlag;

    private static int gameTicks;

    private static int fouls;
    private static int dialogX;
    private static int gameMode;
    private static int kickAngle;
    private static boolean effectsOn;

    private static int cursorAnim;
    private static int dragTarget;

    private static int dragMode;

    private static int boostTime;

    private static int dragY;

    private static int accelX;
    private static int accelY;
    private static int alarmTime;

    private static int cpuWins;
    private static int goalsA;
    private static int lastHitTime;

    private static boolean dialogOpen;

    private static int audioTimer;
    private static boolean hasSelection;

    private static int comboTimer;
    private static int comboMultiplier;
    private static int comboStep;

    private static int colorR;
    private static int colorG;
    private static int colorB;

    private static int elapsedMs;

    private static byte keyCode2;

    private static byte keyState;

    private static int[] posX;

    private static int[] posY;

    private static byte[] spriteData;

    private static int[] frameIndices2;
    private static int[] laneStartY;
    private static int[] health;
    private static int[] drawOrder;
    private static int[] noteLens;
    private static int[] distances;

    private static byte[] glyphMetrics;
    private static byte[] glyphOffsets;
    private static byte[] ambientData;

    private static int menuPage;
    private static int menuDepth;

    private static int colorA1;
    private static int colorB1;
    private static int channelA;
    private static int channelB;
    private static int channelC;
    private static int levelB;

    private static int boardWidth;
    private static int boardHeight;

    private static int dragX;
    private static int dragY2;

    private static boolean audioReady;
    private static int lastEvent;
    private static boolean audioMuted;
    private static int ambientPos;
    private static int ambientLen;

    private static int ballX;
    private static int ballY;
    private static int ballZ;
    private static int velocityX;
    private static int offsetX;
    private static int headingZ;
    private static int activeTarget;
    private static int focusAltId;
    private static int dropTimer;
    private static int pendingSelect;

    private static UnitType[] unitTypes;

    private static int animFrame;

    private static int animTimer;
    private static int currentTrack;
    private static int cellSize;
    private static int servingIndex;

    private static int difficulty3;

    private static short[] sinTable;

    private static void relocateActor(int actorIndex) {
        int ballXLocal = ballX;
        int ballZLocal = ballZ;
        int angle = actors[actorIndex].angle;
        // The second team works in mirrored coordinates.
        if (actors[actorIndex].team == 1) {
            ballXLocal = -ballXLocal;
            ballZLocal = -ballZLocal;
            angle = angle + 0x1000000;
        }
        int teamIndex = actors[actorIndex].team;
        boolean flag = false;
        int touchTargetX = 0;
        int touchTargetY = 0;
        int angleAdjustment2;
        // The kick length depends on how far the ball sits from this team's end in mirrored
        // coordinates; deep balls fall through to a fixed-length clearance.
        if (ballZLocal > 0) {
            int reach = ballZLocal + 0x320000;
            touchTargetX = ballXLocal + (sinFixed(angle + 0x800000) >> 6) * (reach >> 8);
            touchTargetY = ballZLocal + (sinFixed(angle) >> 6) * (reach >> 8);
            angleAdjustment2 = (reach + 0x8C0000) / 10;
        } else if (ballZLocal > -1802240) {
            int reach = ballZLocal + 0x320000;
            touchTargetX = ballXLocal + (sinFixed(angle + 0x800000) >> 6) * (reach >> 8);
            touchTargetY = ballZLocal + (sinFixed(angle) >> 6) * (reach >> 8);
            angleAdjustment2 = (reach + 0x640000) / 10;
        } else {
            flag = false;
            for (int j = 0; j < 5 && !flag; j++) {
                int index;
                // Team-relative member: the team's first index plus 1..6, so the keeper slot at
                // firstIndex is never picked; the pick must also differ from the mover and lie
                // inside the deep rectangle.
                if ((index = unitTypes[teamIndex].firstIndex + 1 + (nextRandom() % 6)) != actorIndex
                        && isInsideRect(actors[index].x, actors[index].z, -1321205, -3276800, 2642411, 1081344)) {
                    flag = true;
                    touchTargetX = actors[index].x;
                    touchTargetY = actors[index].z;
                }

            }

            // When five random tries find no teammate in the rectangle, aim at a random point of
            // that same rectangle instead.
            if (!flag) {
                touchTargetX = -1321205 + nextRandom() % 2642411;
                touchTargetY = -3276800 + nextRandom() % 1081344;
            }

            angleAdjustment2 = 0xC0000;
            flag = true;
        }
        // Map the chosen target back from mirrored to real coordinates before moving, so both
        // teams share one moveTowards path.
        if (actors[actorIndex].team == 1) {
            touchTargetX = -touchTargetX;
            touchTargetY = -touchTargetY;
        }

        moveTowards(actorIndex, angleAdjustment2, touchTargetX, touchTargetY);
        int nearest = findNearestActor(actorIndex, touchTargetX, touchTargetY);
        // Only the clearance branch sets flag, so only then is the receiver recorded in lastEvent.
        if (flag) {
            lastEvent = nearest;
        }

    }

    private static void beginMove(int actorIndex, int dx, int dy, int dz) {
        velocityX = dx;
        offsetX = dy;
        headingZ = dz;
        setTarget(-1);
        int l;
        // Clamp the divisor to at least 1 so a zero horizontal vector cannot divide by zero in the
        // normalisation below.
        if ((l = approxDistance(dx, dz) >> 8) < 1) {
            l = 1;
        }
        int dxNorm = (dx << 8) / l;
        int dyNorm = (dy << 8) / l;
        int dzNorm = (dz << 8) / l;
        // A kick stronger than half the team's maximum power plays the heavier sound 30; weaker
        // kicks play 29.
        if (l > unitTypes[actors[actorIndex].team].maxPower >> 1) {
            playSound(30, 1);
        } else {
            playSound(29, 1);
        }
        actors[actorIndex].kickTimer = 300;
        // Place the ball 768 fixed units ahead of the kicker along the normalised direction, plus
        // one step of velocity, so it starts clear of the kicker.
        ballX = actors[actorIndex].x + (dxNorm >> 8) * 768 + velocityX;
        ballY = actors[actorIndex].y + (dyNorm >> 8) * 768 + offsetX;
        ballZ = actors[actorIndex].z + (dzNorm >> 8) * 768 + headingZ;
        kickAngle = actors[actorIndex].angle;
        lastHitTime = elapsedMs;
        dialogOpen = false;
    }

    private static void moveTowards(
            int unitIndex, int length, int targetX, int targetY) {
        int halfLen = length >> 1;
        int dx = targetX - actors[unitIndex].x;
        int dy = targetY - actors[unitIndex].z;
        int lift = sqrtFixed((halfLen >> 8) * 25 >> 8) << 8;
        int distToTarget;
        // Floor the distance at 0x50000 so very short passes still get a usable launch power and
        // the division below stays bounded.
        if ((distToTarget = approxDistance(dx, dy)) < 0x50000) {
            distToTarget = 0x50000;
        }

        int power = 156 * (distToTarget >> 8) >> 8;
        int relSin;
        // Skip the kick when the vertical term is too small to divide by or the target is
        // practically on top of the kicker.
        if (abs(relSin = -25 * (lift >> 8)) < 256 || abs(distToTarget) < 0x10000) {
            return;
        }
        // relSin is negative, so the negated power divided by it yields a positive drive factor.
        int driveFactor = (0 - power << 8) / (relSin >> 8);
        int ux = (dx >> 8) * (driveFactor >> 8) / (distToTarget >> 8 >> 8);
        int uy = (dy >> 8) * (driveFactor >> 8) / (distToTarget >> 8 >> 8);
        int speed = approxDistance(ux, uy) >> 8;
        int maxSpeed = unitTypes[actors[unitIndex].team].maxPower >> 8;
        // Scale both components by the same ratio so the direction is kept while the speed is
        // capped at the team's maximum power.
        if (speed > maxSpeed) {
            ux = ux * maxSpeed / speed;
            uy = uy * maxSpeed / speed;
        }

        // Vertical lift is boosted by half again; the horizontal components pass in the x and z
        // slots of beginMove.
        beginMove(unitIndex, ux, lift * 3 / 2, uy);
    }

    private static void chooseDirection(int toTeamIndex, boolean flag) {
        int angleAdjustment;
        int targetX;
        angleAdjustment = 450232;
        if (actors[toTeamIndex].team == 0) {
            targetX = -3276800;
            if (flag) {
                // For team 0 with flag set, the sign flips when the actor is far left, or when
                // actor 7 is on the right and this actor is not far right.
                if (actors[toTeamIndex].x < -600310 || (actors[7].x > 0 && actors[toTeamIndex].x < 600310)) {
                    angleAdjustment = -angleAdjustment;
                }
            } else if (!isLeftOfEdge(toTeamIndex, 0, targetX)) {
                angleAdjustment = -angleAdjustment;
            }
        } else {
            targetX = 3276800;
            if (flag) {
                if (actors[toTeamIndex].x < -600310 || (actors[0].x > 0 && actors[toTeamIndex].x < 600310)) {
                    angleAdjustment = -angleAdjustment;
                }
            } else if (isLeftOfEdge(toTeamIndex, 0, targetX)) {
                angleAdjustment = -angleAdjustment;
            }
        }
        // The random spread widens as accuracy drops: range (130 - accuracy) << 10, shifted down
        // by 66560 to centre it roughly on zero.
        angleAdjustment = angleAdjustment + (nextRandom() % (130 - unitTypes[actors[toTeamIndex].team].accuracy << 10) - 66560);
        int dampener = unitTypes[actors[toTeamIndex].team].maxPower;
        int distance = approxDistance(ballX, targetX - ballZ);
        int dot = dotProduct(actors[toTeamIndex].dirX, actors[toTeamIndex].dirZ, angleAdjustment - ballX, targetX - ballZ);
        // Floor the distance at 0x10000 so the division producing factor cannot blow up or divide
        // by zero.
        if (distance < 0x10000) {
            distance = 0x10000;
        }

        int factor;
        // The factor is floored at 256 so the random range factor * 6 in the spread below is never
        // zero.
        if ((factor = (dot << 8) / (distance >> 7) + 0x8000) < 256) {
            factor = 256;
        }

        // Power is scaled by (128 + factor/512)/256; for example factor 0x8000 gives 192/256,
        // three quarters of the maximum.
        dampener = dampener * (128 + factor / 512) >> 8;
        int randomOffset2 = angleAdjustment + (nextRandom() % (factor * 6) - factor * 3);
        rotateActor(toTeamIndex, randomOffset2, targetX);
        steerActor(toTeamIndex, randomOffset2, targetX, dampener);
    }

    private static int findNearestActor(int from, int targetX, int targetZ) {
        int closest = -1;
        int minStart;
        int maxEnd;
        int teamIndex = actors[from].team;
        // Team 0 uses actors 0..6 and team 1 uses 7..13; index 0 and 7 (i % 7 == 0) are excluded
        // from the search.
        if (teamIndex == 0) {
            minStart = 0;
        } else {
            minStart = 7;
        }

        maxEnd = minStart + 7;
        int closestDist = 0x7FFFFFFF;
        for (int i = minStart; i < maxEnd; i++) {
            int currentDist;
            if (actors[i].active && i != from && i % 7 != 0 && (currentDist = approxDistance(actors[i].x - targetX, actors[i].z - targetZ)) < closestDist) {
                closest = i;
                closestDist = currentDist;
            }

        }

        // When no candidate is found closest stays -1, and -1 % 7 is -1 in Java, so this branch
        // still runs with -1 and would index out of range.
        if (closest % 7 != 0) {
            setActorState(closest, 5);
        }

        return closest;
    }

    private static void startMoveTo(int actorIndex, int dx, int dz, int angle) {
        // Only the actor that currently holds the ball may start a move.
        if (actorIndex != activeTarget) {
            return;
        }
        // The first random draw is discarded.
        nextRandom();
        velocityX = (dx >> 8) * (angle >> 8);
        headingZ = (dz >> 8) * (angle >> 8);
        // Vertical speed is half the power plus a random share of it, halved again by the shift
        // order: (angle>>1) + ((rand % angle) >> 1).
        offsetX = (angle >> 1) + nextRandom() % angle >> 1;
        actors[actorIndex].kickTimer = 300;
        kickAngle = actors[actorIndex].angle;
        ballX = actors[actorIndex].x + (dx >> 8) * 768 + velocityX;
        ballY = actors[actorIndex].y + offsetX;
        ballZ = actors[actorIndex].z + (dz >> 8) * 768 + headingZ;
        setTarget(-1);
        if (angle > unitTypes[actors[actorIndex].team].maxPower >> 1) {
            playSound(30, 1);
        } else {
            playSound(29, 1);
        }

        lastHitTime = elapsedMs;
        dialogOpen = false;
    }

    private static void steerActor(int actorIndex, int targetX, int targetZ, int speed) {
        int dx = targetX - actors[actorIndex].x;
        int dz = targetZ - actors[actorIndex].z;
        int remaining;
        // Nothing happens when the target is within 256 fixed units, which also keeps the
        // normalisation divisor nonzero.
        if ((remaining = lengthFixed(dx, dz)) > 256) {
            startMoveTo(actorIndex, (dx << 8) / (remaining >> 8), (dz << 8) / (remaining >> 8), speed);
            kickAngle = actors[actorIndex].angle;
        }

    }

    private static void resetState() {
        headingZ = 0;
        offsetX = 0;
        velocityX = 0;
        ballZ = 0;
        ballY = 0;
        ballX = 0;
        dropTimer = 0;
        activeTarget = -1;
        focusAltId = -1;
        pendingSelect = -1;
        // Units are rebuilt before positions are reset, so resetPositions sees fresh unit data.
        initUnits();
        ambientPos = -1;
        ambientLen = 0;
        resetPositions();
        dragTarget = -1;
        dragMode = -1;
        boostTime = -1;
        cursorAnim = 0;

        // Both teams return to the default scale of 1024.
        UnitType firstType = unitTypes[0];
        unitTypes[1].scale = 1024;
        firstType.scale = 1024;

        accelY = 0;
        accelX = 0;
        dragY = 0;
        effectsOn = false;
        audioTimer = -1;
        audioReady = false;
        lastEvent = -1;
        hasSelection = false;
        lastHitTime = -1;
        alarmTime = -1;

    }

    private static void loadLevel() {
        int level = menuPage;
        int l2 = menuDepth;

        byte[] mapData = readByteBlock(0, 2672, 666, (byte[]) null);
        int offset = level * 18;
        byte bgHue, bgSat, bgLum;

        // Level 0 takes its home colours from settings rather than the map table; each map record
        // is 18 bytes long.
        if (level == 0) {
            bgHue = settings[11];
            bgSat = settings[12];
            bgLum = settings[13];

        } else {
            bgHue = mapData[offset + 3];
            bgSat = mapData[offset + 4];
            bgLum = mapData[offset + 5];

        }
        channelC = mapData[offset] % 7;
        colorA1 = readColor(offset + 6);
        channelA = readColor(offset + 9);
        initPlanet(0, settings[10], bgHue, bgSat, bgLum);

        openBlock(17 + level);
        int i;
        try {
            for (i = 0; i < 7; i++) {
                actors[i].name = dataIn.readUTF();
            }
        } catch (IOException e) {
        }
        closeResource();

        offset = l2 * 18;
        int awayHue = mapData[offset + 3];
        int awaySat = mapData[offset + 4];
        int awayLum = mapData[offset + 5];

        // In modes 1 and 3 the away colours are brightened once cellSize reaches 36: each step of
        // 36 adds 320/256 to the multiplier.
        if (gameMode == 1 || gameMode == 3) {
            int k = cellSize / 36;
            if (k > 0) {
                k = (k * 320);
                awayHue = (awayHue * k) >> 8;
                awaySat = (awaySat * k) >> 8;
                awayLum = (awayLum * k) >> 8;

            }

        }

        levelB = mapData[offset] % 7;
        colorB1 = readColor(offset + 12);
        channelB = readColor(offset + 15);
        initPlanet(1, mapData[offset + 2], awayHue, awaySat, awayLum);

        openBlock(17 + l2);
        try {
            for (i = 7; i < 14; i++) {
                actors[i].name = dataIn.readUTF();
            }
        } catch (IOException e) {
        }
        closeResource();

        // resetState runs only after both teams' names and colours are loaded.
        resetState();
        servingIndex = 0;

        byte[] array = readByteBlock(0, 4310, 21, (byte[]) null);
        byte kitNumber = settings[18];
        byte size = settings[19];
        colorR = array[kitNumber * 3];
        colorG = array[kitNumber * 3 + 1];
        colorB = array[kitNumber * 3 + 2];
        // The kit colour is offset by an entry three slots past size in the same table.
        colorR += array[(size + 3) * 3];
        colorG += array[(size + 3) * 3 + 1];
        colorB += array[(size + 3) * 3 + 2];
        goalsA = 0;
        cpuWins = 0;
        animFrame = 0;
        animTimer = 0;

        gameTicks = 0;
        frameAccum = 0;
        for (i = 0; i < 14; i++) {
            actors[i].tally = 0;
            actors[i].active = true;
        }

        int width = boardWidth;
        int height = boardHeight;

        // dialogX is inversely proportional to the board width; mode 1 overrides it with 300.
        dialogX = 54000000 / width;
        fouls = 0;
        if (gameMode == 1) {
            dialogX = 300;
            comboTimer = width;
            comboMultiplier = height << 8;
            // comboStep spreads thirty times the scaled height across the width, e.g. height 100
            // and width 200 give 25600*30/200 = 3840.
            comboStep = comboMultiplier * 30 / width;
        }

    }

    private static void initGame(final int width, final int height) {
        audioMuted = true;
        autoFireFlag = 1;
        posX = readIntBlock(0, 3412, 216, (int[]) null);
        spriteData = readByteBlock(0, 3374, 38, (byte[]) null);
        frameIndices2 = readIntBlock(0, 3628, 112, (int[]) null);
        glyphMetrics = readByteBlock(0, 3846, 232, (byte[]) null);
        glyphOffsets = readByteBlock(0, 4078, 116, (byte[]) null);
        ambientData = readByteBlock(0, 4194, 116, (byte[]) null);
        posY = new int[posX.length];
        actors = new Actor[14];
        for (int i2 = 0; i2 < 14; i2++) {
            actors[i2] = new Actor();
        }

        unitTypes = new UnitType[2];
        unitTypes[0] = new UnitType();
        unitTypes[1] = new UnitType();
        int[] stripeSpacing = {16, 8, 4};
        int[] stripeColors = readIntBlock(0, 3750, 96, (int[]) null);
        if (gameMode == 2) {
            keyCode2 = settings[18];
            keyState = settings[19];
        } else if (gameMode == 4) {
            keyCode2 = 0;
            keyState = 0;
        } else {
            if (gameMode >= 5) {
                byte[] trackData;
                // Track data holds two bytes per track: keyCode2 then keyState.
                keyCode2 = (trackData = readByteBlock(0, 2606, 66, (byte[]) null))[currentTrack << 1];
                keyState = trackData[(currentTrack << 1) + 1];
                // Stored value 4 means random, choosing 0, 1 or 3; 2 is remapped to 3 so it is
                // never selected here.
                if (keyState == 4) {

                    keyState = (byte) (nextRandom() % 3);
                    if (keyState == 2) {
                        keyState++;
                    }
                }
            } else {
                keyCode2 = (byte) (nextRandom() % 3);
                keyState = (byte) (nextRandom() % 4);
            }
        }
        // Each (keyCode2, keyState) pair picks two consecutive entries: keyState*2 + keyCode2*8.
        int n = (keyState << 1) + (keyCode2 << 2 << 1);
        int k = stripeColors[n];
        int offset2 = stripeColors[n + 1];
        int l = stripeSpacing[keyCode2];
        // Enough stripes to cover the visible strip plus two extra; spacing 16 gives 2 + 7 = 9
        // stripes.
        bodyCount = 2 + 118 / l;
        cameraTable = new int[bodyCount << 1];
        laneStartY = new int[bodyCount];
        health = new int[bodyCount << 1];
        int j1 = -64;
        // Alternating stripes, each entry holding a position and a colour.
        for (int i3 = 0; i3 < bodyCount; i3++) {
            cameraTable[i3 + i3] = j1 << 16;
            cameraTable[i3 + i3 + 1] = (i3 & 1) == 1 ? offset2 : k;
            health[i3 + i3] = j1 << 16;
            health[i3 + i3 + 1] = (i3 & 1) == 1 ? offset2 : k;
            laneStartY[i3] = j1 << 16;
            j1 += l;
        }

        laneWidths = new int[100];
        laneWidth = new int[100];
        laneSpeed = new int[100];
        laneState = new int[100];
        laneTimer = new int[100];
        animPhase = 0;
        // Particle arrays exist only for keyState 1 and 2; other code must not touch them
        // otherwise.
        if (keyState == 1 || keyState == 2) {
            particleX = new int[105];
            frameIndices = new int[105];
            frameDelays = new int[105];
            for (int i3 = 0; i3 < 105; i3++) {
                particleX[i3] = -2580480 + nextRandom() % (2580480 * 2);
                frameIndices[i3] = nextRandom() % 1680000;
                frameDelays[i3] = -3686400 + nextRandom() % (3686400 * 2);
            }
        }

        drawOrder = new int[16];
        for (int i3 = 0; i3 < 14; i3++) {
            drawOrder[i3] = i3;
        }

        // The two extra draw-order slots hold the negative markers -1 and -2 alongside the 14
        // actors.
        drawOrder[14] = -1;
        drawOrder[15] = -2;
        noteLens = new int[14];
        distances = new int[14];
        for (int i3 = 0; i3 < 14; i3++) {
            noteLens[i3] = i3;
        }
        // The board size must be stored before loadLevel, which reads it.
        boardWidth = width;
        boardHeight = height;
        loadLevel();
    }

    private static boolean shouldSwitchTurn(int bodyIndex) {
        // Re-evaluate only when time has moved back past bodyIndex or auto fire is off; either way
        // the tick is recorded.
        if (gameTicks > bodyIndex || autoFireFlag != 1) {
            gameTicks = bodyIndex;
            // Near the centre line the turn always switches; otherwise only when the ball is on
            // the side matching the focused actor's team.
            if (abs(ballZ) < 1638400) {
                return true;
            }
            boolean on0 = false;
            if (actors[focusAltId].team == 0) {
                on0 = true;
            }
            boolean ballOnLeft = false;
            if (ballZ > 0) {
                ballOnLeft = true;
            }
            if (on0 == ballOnLeft) {
                return true;
            }
        }
        return false;
    }

    private static void setTarget(int targetIndex) {
        activeTarget = targetIndex;
        cursorAnim = -1;
        dragMode = -1;
        dragTarget = -1;
    }

    private static void selectNextActor() {
        if (activeActor % 7 == 0) {
            setStateOnly(activeActor, 1);
        } else {
            if (actors[activeActor].attachedIndex >= 0) {
                setActorState(activeActor, 7);
            } else {
                if (actors[activeActor].followIndex >= 0) {
                    setActorState(activeActor, 8);
                } else {
                    setActorState(activeActor, 6);
                }
            }
        }
        audioReady = false;
        int nextActor = activeActor;
        // In difficulty 2 and 3, distances are sorted from the drag point, so ball coordinates are
        // swapped in temporarily and restored after.
        if (difficulty3 == 3 || difficulty3 == 2) {
            int bx = ballX;
            int bz = ballZ;
            ballX = dragX;
            ballZ = dragY2;
            sortByDistance();
            int i = 0;
            int n2 = 0;
            // Skip the current actor and the keeper slot 0; this assumes the sorted list holds
            // another candidate.
            do {
                n2 = noteLens[i++];
            } while (n2 == activeActor || n2 == 0);
            nextActor = n2;
            ballX = bx;
            ballZ = bz;
        } else {
            boolean foundExclusiveWinner = false;
            // Prefer a teammate on the opposite side of the opponent's facing line from the
            // current actor.
            if (activeTarget >= 7) {
                boolean left1 = dotProduct(actors[activeActor].x - actors[activeTarget].x, actors[activeActor].z - actors[activeTarget].z, actors[activeTarget].dirX, actors[activeTarget].dirZ) < 0;
                for (int n = 0; n < 14 / 2; n++) {
                    int k = noteLens[n];
                    if (activeTarget >= 7 && k != activeActor && k != 0 &&
                            (left1 != (dotProduct(actors[k].x - actors[activeTarget].x, actors[k].z - actors[activeTarget].z, actors[k].dirX, actors[activeTarget].dirZ) < 0))) {
                        nextActor = k;
                        foundExclusiveWinner = true;
                        break;
                    }
                }
            }
            if (!foundExclusiveWinner) {
                for (int n = 0; n < 14 / 2; n++) {
                    int k = noteLens[n];
                    if (k != activeActor && k != 0 && k != activeActor && k != 0) {
                        nextActor = k;
                        break;
                    }
                }
            }
        }
        activeActor = nextActor;
    }

    private static void rotateActor(int actorIndex, int targetX, int targetY) {
        final int ROTATION_STEP = 1 << 18;
        int step = -ROTATION_STEP;
        boolean wasLeft = true;
        int currentAngle = actors[actorIndex].angle;
        // Turn one way until the side test flips, then back the other way.
        for (int m = 0; m < 2; m++) {
            // The loop stops once the side test changes, so a target that is never crossed would
            // loop forever.
            while (wasLeft == isLeftOfEdge(actorIndex, targetX, targetY)) {
                currentAngle += step;
                // Cosine is read as sine shifted a quarter turn (128 of 512 table entries).
                actors[actorIndex].dirX = sinTable[(currentAngle >> 16) + 128 & 0x1FF] << 2;
                actors[actorIndex].dirZ = sinTable[(currentAngle >> 16) & 0x1FF] << 2;
            }

            step = ROTATION_STEP;
            wasLeft = false;
        }

        actors[actorIndex].angle = currentAngle;
        actors[actorIndex].velX = (actors[actorIndex].dirX >> 8) * (actors[actorIndex].speed >> 8);
        actors[actorIndex].velZ = (actors[actorIndex].dirZ >> 8) * (actors[actorIndex].speed >> 8);
    }

    private static void setActorState(int actorIndex, int state) {
        switch (state) {
            case 2: {
                // Re-entering state 2 or 3 keeps the existing run target.
                if (actors[actorIndex].state == 2 || actors[actorIndex].state == 3) {
                    break;
                }
                if (nextRandom() % 3 == 0) {
                    actors[actorIndex].targetX = -600310 + nextRandom() % 1200620;
                } else {
                    int bX = -2162688;
                    actors[actorIndex].targetX = bX + (nextRandom() % 655360);
                    if (actors[actorIndex].x > 0) {
                        actors[actorIndex].targetX = -actors[actorIndex].targetX;
                    }
                }

                actors[actorIndex].targetZ = 2293760;
                if (actors[actorIndex].team == 0) {
                    actors[actorIndex].targetZ = -actors[actorIndex].targetZ;
                }

                break;
            }
            case 4: {
                actors[actorIndex].targetX = actors[actorIndex].homeX;
                actors[actorIndex].targetZ = actors[actorIndex].homeZ;
                break;
            }
            default:
                break;
        }
        // Only states 2 and 3 keep the moving flag.
        if (state != 2 && state != 3) {
            actors[actorIndex].moving = false;
        }
        actors[actorIndex].state = state;
        actors[actorIndex].stateTimer = 0;
        actors[actorIndex].stateStep = 0;
    }

    private static void setStateOnly(int actorIndex, int state) {
        actors[actorIndex].state = state;
        actors[actorIndex].stateTimer = 0;
        actors[actorIndex].stateStep = 0;
    }

    private static boolean isBlocked(int actorIndex) {
        int offset;
        int myTeam = actors[actorIndex].team;
        if (myTeam == 0) {
            offset = 0;
        } else {
            offset = 7;
        }
        // A free ball held by a teammate or an opposing keeper never blocks this actor.
        if (activeTarget >= 0 && actors[activeTarget].followIndex < 0 && actors[activeTarget].attachedIndex < 0) {
            if (actors[activeTarget].team == myTeam) {
                return false;
            }
            if (activeTarget % 7 == 0) {
                return false;
            }
        }

        int enemy;
        // The nearest actor of the team is always blocked; the second only when it is on the ball
        // side or the nearest is engaged.
        if ((enemy = noteLens[offset]) == actorIndex) {
            return true;
        }
        if (noteLens[offset + 1] == actorIndex) {

            boolean on0 = false;
            if (myTeam == 0) {
                on0 = true;
            }
            boolean left = false;
            if (actors[enemy].z < ballZ) {
                left = true;
            }

            if (on0 == left || actors[enemy].attachedIndex >= 0 || actors[enemy].followIndex >= 0) {
                return true;
            }
        }
        if (enemy % 7 != 0) {
            return false;
        }
        return false;
    }
}
