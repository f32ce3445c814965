import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] pngPalette;
    private static int pngWidth;
    private static int pngHeight;
    private static int pngBitDepth;
    private static boolean pngHasAlpha;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] inflateInput = new byte[11589];
    private static int inflateInputLength;
    private static byte[] inflateOutput = new byte[11589];
    private static int inflateOutputLength;
    private static int bitBuffer;
    private static int bitCount;
    private static Font font_2x = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static int canMoveResult = -1;
    private static int canMoveTarget = -1;
    private static Graphics grSaved = null;
    private static int scrollY = 0;
    private static int animClock = 0;
    private static int screnWidth = 176;
    private static int screnHeight = 220;
    private static int frameStartTime;
    private static int tickCount;
    private static int gameTime;
    private static int frameDelta;
    private static boolean alwaysShowHud;
    private static int keysHeld;
    private static int keysPressed;
    private static byte[] settings;
    private static short[] glyphWidths;
    private static boolean isPaused;
    private static int[] timers = new int[20];
    private static int timerCount = 0;
    private static Graphics g;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;
    private static int menuIndex;
    private static int menuTop;
    private static int menuCount;
    private static int menuTimer;
    private static int messageTimer;
    private static int messageId;
    private static int[] bandColors;
    private static int bandCount;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectZ;
    private static int[] effectTime;
    private static int[] effectType;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleZ;
    private static int introX;
    private static int introStage;
    private static int introFrame;
    private static int introTimer;
    private static AI[] players;
    private static int selectedPlayer;
    private static int pointerTarget;
    private static int matchClock;
    private static int matchPeriod;
    private static int gameMode;
    private static boolean hudHidden;
    private static int pointerShownAt;
    private static int restartType;
    private static int restartTimer;
    private static int restartPhase;
    private static int scoreHome;
    private static int scoreAway;
    private static int pointsCounter;
    private static byte weather;
    private static int[] bandData;
    private static int[] baseBandColors;
    private static int[] drawOrder;
    private static byte[] shirtRects;
    private static byte[] numberOffsets;
    private static byte[] spriteOffsets;
    private static int homeBadge;
    private static int awayBadge;
    private static int homeStripeColor;
    private static int awayStripeColor;
    private static int homeShirtColor;
    private static int awayShirtColor;
    private static int homeNumberStyle;
    private static int awayNumberStyle;
    private static int pointsTarget;
    private static int aimX;
    private static int aimZ;
    private static int introDelay;
    private static int ballX;
    private static int ballY;
    private static int ballZ;
    private static int controlledPlayer;
    private static int focusPlayer;
    private static int scalaX;
    private static int scalaY;
    private static UnitType[] units;
    private static int modeTimer;
    private static int highlightedPlayer;
    private static int ballHiddenFlag;
    private static int kickerIndex;
    private static int shotDelay;
    private static int playState;
    private static int playSubState;
    private static short[] sinTable;

    private static void fillScene()
    {
        if(weather == 2)
        {
            // Snow slowly tints the depth bands toward 13948116 as the match clock runs; the fade
            // weight is capped at 204.
            int fade = matchClock >> 18;
            if(fade > 204)
                fade = 204;
            for(int band = 0; band < bandCount; band++)
                bandColors[band + band + 1] = blendColor(baseBandColors[band + band + 1], 13948116, fade);
        }

        fillDepthColumns(bandData, bandColors);
        fillGradientBackground();
        drawTrack();

        for(int fx = 0; fx < 100; fx++)
            if(effectType[fx] != 0)
            {
                effectTime[fx] += frameDelta;
                int spr = 0;
                if(effectType[fx] == 1)
                {
                    // Type 1 runs four frames over 552 time units (138 each), then the effect is
                    // skipped; types 2 and 3 run two frames over 400 and 600.
                    spr = (effectTime[fx] << 2) / 552;
                    if(spr >= 4)
                        continue;
                    spr += 123;
                }
                if(effectType[fx] == 2)
                {
                    spr = (effectTime[fx] << 1) / 400;
                    if(spr >= 2)
                        continue;
                    spr += 127;
                }
                if(effectType[fx] == 3)
                {
                    spr = (effectTime[fx] << 1) / 600;
                    if(spr >= 2)
                        continue;
                    spr += 125;
                }
                projectPoint(effectX[fx], effectY[fx], effectZ[fx]);
                drawSprite(spr, scalaX, scalaY, 3, 0);
            }

        // pick animation frames for all players
        for(int j = 0; j < 14; j++)
        {
            AI player = players[j];
            int unit = players[j].unitIndex;

            // Indices 0 and 7 take goalkeeper frames; the other twelve take outfield frames chosen
            // by octant.
            if(j % 7 == 0)
            {
                int mir = 0;
                // Two-frame idle cycle: step is 0 for the first 250 units of each 500 and 1 for
                // the rest.
                int step = (player.angle % 500 << 1) / 500;
                if(controlledPlayer == j)
                    player.frame = (player.posZ > 0 ? 274 : 276) + step;
                else
                    player.frame = (player.posZ > 0 ? 270 : 272) + step;

                if(player.state == 7)
                    player.frame = unit + 280;
                else if(player.state == 2 || player.state == 4)
                {
                    player.frame = unit + 278;
                    int ballSide = ballZ > 0 ? 1 : 0;
                    int mirSign = player.velX < 0 ? 1 : 0;
                    // Mirror the dive sprite when the ball's side of the pitch matches the
                    // horizontal direction of motion.
                    if(ballSide == mirSign)
                        mir = 4;
                }
                else if(player.state == 5)
                {
                    player.frame = unit + 284;
                    int ballSide = ballZ > 0 ? 1 : 0;
                    int mirSign = player.velX < 0 ? 1 : 0;
                    if(ballSide == mirSign)
                        mir = 4;
                }
                else if(player.stunTimer > 0)
                    player.frame = unit + 282;
                player.flipState = mir;
            }
            else
            {
                int heading = player.heading;
                // Maps the heading to one of 8 octants (bits 22..24) after a half-octant shift of
                // 0x200000, so each octant is centred on its direction; the negation makes the
                // index run the other way round.
                int dir = -(heading - 0x200000) >> 22 & 7;
                int turn = dir - player.quadrant & 7;
                // only switch facing once the heading has moved clearly past the neighbouring octant
                int cDiff = heading - player.prevHeading;
                // Switch facing when the heading jumps by more than 0x200000, or unless it has
                // moved only one octant and stays within the hysteresis band. A one-octant step
                // clockwise (turn 1) with cDiff at or above 0x1F80000, or counter-clockwise (turn
                // 7) with cDiff at or below 0x80000, keeps the old quadrant, so the sprite does
                // not flicker at an octant border.
                if(abs(cDiff) > 0x200000 || (turn != 1 || cDiff < 0x1F80000) && (turn != 7 || cDiff > 0x80000))
                {
                    player.quadrant = dir;
                    player.prevHeading = heading;
                }

                int son = player.quadrant;
                if(playState == 1 && j == highlightedPlayer)
                    player.frame = 210;
                // Action playing overrides locomotion
                else if(player.attackTimer >= 0)
                    player.frame = son + 186;
                else if(player.guardTimer >= 0)
                    player.frame = son + 194;
                else if(player.stunTimer >= 0)
                    player.frame = son + 202;
                else if(player.deadTimer >= 0)
                    player.frame = 211;
                else
                    player.frame = son + 154 + ((player.angle % 800 << 2) / 800 << 3);
            }
        }

        // Draws scenery for the far side before the sorted sprites, and for the near side after
        // them, so players overlap the correct edge.
        drawRoadScene(-3276800);

        // goal posts
        int cs = (tickCount >> 4) % 3;
        g.setColor(0);
        projectPoint(-2293760, 0, -3276800);
        int sx1 = scalaX, sy1 = scalaY;
        projectPoint(-2293760, 420000, -3276800);
        g.drawLine(sx1, sy1, sx1, scalaY);
        drawSprite(cs + 143, sx1, scalaY, 20, 0);
        projectPoint(2293760, 0, -3276800);
        int sx2 = scalaX, sy2 = scalaY;
        projectPoint(2293760, 420000, -3276800);
        g.drawLine(sx2, sy2, sx2, scalaY);
        drawSprite(cs + 143, sx2, scalaY, 20, 0);
        projectPoint(2293760, 0, 3276800);
        int sx3 = scalaX, sy3 = scalaY;
        projectPoint(2293760, 420000, 3276800);
        g.drawLine(sx3, sy3, sx3, scalaY);
        drawSprite(cs + 143, sx3, scalaY, 20, 0);
        projectPoint(-2293760, 0, 3276800);
        int sx4 = scalaX, sy4 = scalaY;
        projectPoint(-2293760, 420000, 3276800);
        g.drawLine(sx4, sy4, sx4, scalaY);
        drawSprite(cs + 143, sx4, scalaY, 20, 0);

        // shot indicator arrow
        if(controlledPlayer >= 0 && controlledPlayer < 7 && (playState == 2 || playState == 3) && shotDelay < 0)
        {
            int tx = aimX;
            int lift = 0;
            int tz = aimZ;
            // Aim beyond a goal line is drawn as a crosshair on the goal plane; the overshoot past
            // the line becomes the height on the goal.
            if(abs(aimZ) > 3276800)
            {
                int goalZ;
                int ar;
                if(aimZ < -3276800)
                {
                    goalZ = -3276800;
                    ar = -aimZ - 3276800;
                }
                else
                {
                    goalZ = 3276800;
                    ar = aimZ - 3276800;
                }
                int nxD = 0, nzD = 0, nxS = 0, nzS = 0;
                projectPoint(tx, ar, goalZ);
                int cx = scalaX, cy = scalaY;
                drawSprite(294, cx, cy, 3, 0);
                drawSprite(292, cx, cy - 17, 3, 0);
                drawSprite(292, cx - 17, cy, 3, 3);
                drawSprite(292, cx, cy + 17, 3, 2);
                drawSprite(292, cx + 17, cy, 3, 1);
            }
            else
            {
                // Ring radius grows with the kick distance, one eighth of it, but never below
                // 131072.
                int radius = max(131072, approxDistance(aimX - players[kickerIndex].posX, aimZ - players[kickerIndex].posZ) >> 3);
                projectPoint(aimX, 0, aimZ);
                int cx = scalaX, cy = scalaY;
                drawSprite(293, cx, cy, 3, 0);
                projectPoint(tx + radius, 0, tz);
                int nxD = scalaX - cx, nzD = scalaY - cy;
                // Depth axis uses two-thirds of the radius so the ring looks flattened in
                // perspective.
                projectPoint(tx, 0, tz + (radius << 1) / 3);
                int nxS = scalaX - cx, nzS = scalaY - cy;
                drawSprite(289, cx - nxS, cy - nzS, 3, 0);
                drawSprite(290, cx - nxD, cy - nzD, 3, 4);
                drawSprite(291, cx + nxS, cy + nzS, 3, 0);
                drawSprite(290, cx + nxD, cy + nzD, 3, 0);
            }
        }

        // z-sort: shell sort of the draw order by depth (-1 is the ball)
        int[] gaps = {7, 3, 1};
        // Gaps 7, 3, 1 end with a plain insertion sort, so the 16 entries always end fully ordered
        // by depth, far to near.
        for(int gi = 0; gi < 3; gi++)
        {
            int gap = gaps[gi];
            for(int p = gap; p < 16; p++)
            {
                int q = p;
                int entry = drawOrder[p];
                int entryZ = entry >= 0 ? players[entry].posZ : entry == -1 ? ballZ : 0;
                int other;
                // Insertion step of the shell sort: shift deeper entries up by gap until one is
                // not deeper than entryZ. Entries below -1 sort at depth 0 on the first read, but
                // the loop update reads ballZ for any negative entry.
                for(int otherZ = (other = drawOrder[q - gap]) >= 0 ? players[other].posZ : other == -1 ? ballZ : 0; q >= gap && otherZ > entryZ; otherZ = (other = drawOrder[q - gap]) >= 0 ? players[other].posZ : ballZ)
                {
                    drawOrder[q] = other;
                    // Stop before q - gap would index below zero; entry is then stored at the
                    // current q.
                    if((q -= gap) < gap)
                        break;
                }
                drawOrder[q] = entry;
            }
        }

        for(int p = 0; p < 16; p++)
        {
            int entry = drawOrder[p];
            if(entry >= 0)
            {
                int j = entry;
                if(players[j].visible)
                {
                    projectPoint(players[j].posX, 0, players[j].posZ);
                    int sx = players[j].prevScreenX = scalaX;
                    int sy = players[j].prevScreenY = scalaY;

                    projectPoint(players[j].posX, players[j].posY, players[j].posZ);
                    players[j].screenX = scalaX;
                    players[j].screenY = scalaY;

                    if(gameMode == 4 && modeTimer < 500 && (j < 1 || j > 2))
                    {
                        drawSprite(98, sx, sy + 4, 33, 0);
                    }
                    else if(j % 7 == 0)
                    {
                        drawPlayerIcon(sx, sy);
                        if(j == selectedPlayer)
                            drawTargetArrow(sx, sy);
                        drawSprite(players[j].frame, players[j].screenX, players[j].screenY, 33, players[j].flipState);
                    }
                    else
                    {
                        // Each number style owns a block of 8 sprites starting at 212.
                        int numberBase = (j < 7 ? homeNumberStyle << 3 : awayNumberStyle << 3) + 212;
                        int shirtColor = j < 7 ? homeShirtColor : awayShirtColor;
                        int stripeColor = j < 7 ? homeStripeColor : awayStripeColor;
                        int frameIndex = players[j].frame - 154;
                        int flipping = 0;
                        int baseFrame = 154 + (frameIndex & 7);
                        int halfWidth = getFrameWidth(baseFrame) >> 1;
                        int spriteX = spriteOffsets[frameIndex << 1] + players[j].screenX - halfWidth;
                        int spriteY = spriteOffsets[(frameIndex << 1) + 1] + players[j].screenY - getFrameHeight(baseFrame);
                        int shirtX = shirtRects[frameIndex << 2] + spriteX;
                        byte shirtW = shirtRects[(frameIndex << 2) + 2];
                        int numberX = spriteX + numberOffsets[(frameIndex << 1) + 1];
                        int numberFrame = frameIndex;
                        // Frames 56 and up are mirrored when the ball is on the positive X side,
                        // so the sprite, shirt and number offsets are reflected about the anchor.
                        if(frameIndex >= 56 && ballX > 0)
                        {
                            spriteX = players[j].screenX + halfWidth - spriteOffsets[frameIndex << 1];
                            numberX = spriteX - numberOffsets[(frameIndex << 1) + 1];
                            shirtX = spriteX - shirtRects[frameIndex << 2] - shirtW;
                            // frameIndex is at least 56 in this branch, so numberFrame is always 4
                            // here.
                            numberFrame = frameIndex >= 56 ? 4 : 0;
                            flipping = 4;
                        }
                        else if(frameIndex > 56 && ballX <= 0)
                        {
                            numberFrame--;
                        }
                        drawPlayerIcon(sx, sy);
                        if(j == selectedPlayer)
                            drawTargetArrow(sx, sy);

                        // shirt body, then the stripe in the other colour
                        int swapColors = 0;
                        // Octant 4 swaps shirt and stripe colours.
                        if((frameIndex & 7) == 4)
                            swapColors = 1;
                        g.setColor(swapColors != 0 ? stripeColor : shirtColor);
                        g.fillRect(shirtX, shirtRects[(frameIndex << 2) + 1] + spriteY, shirtW, shirtRects[(frameIndex << 2) + 3]);
                        int stripeOffset = 0;
                        // Stripe width and offset depend on the frame's view angle: odd frames
                        // give three-quarters of the shirt width, others give half.
                        int stripeW = (frameIndex & 1) == 1 ? shirtW * 3 >> 2 : shirtW >> 1;
                        if((frameIndex & 3) >> 1 == 1)
                            stripeOffset = shirtW >> 2;
                        else if((frameIndex & 3) == 0)
                            stripeOffset = shirtW >> 1;
                        g.setColor(swapColors != 0 ? shirtColor : stripeColor);
                        g.fillRect(shirtX + stripeOffset, shirtRects[(frameIndex << 2) + 1] + spriteY, stripeW, shirtRects[(frameIndex << 2) + 3]);
                        drawSprite(players[j].frame, spriteX, spriteY, flipping == 0 ? 20 : 24, flipping);
                        // With settings[29] equal to 1 the numbers cycle over time, each player
                        // offset by two; otherwise they follow the body frame.
                        drawSprite(((settings[29] == 1 ? (gameTime >> 7) + (j << 1) : numberFrame) & 7) + numberBase,
                                   numberX, spriteY + numberOffsets[frameIndex << 1], 33, 0);
                    }
                }
            }
            else if(entry == -1)
            {
                if(playState == 0 && (controlledPlayer == 7 || controlledPlayer == 0))
                {
                    // ball held by the goalkeeper
                    int dx2 = 0;
                    // The held ball sits at mid-height of the keeper sprite, at the hands during a
                    // dive, or at the top when state is 7.
                    int dy2 = -getFrameHeight(players[7].frame) >> 1;
                    int anchor = 17;
                    if(players[7].state != 2 && players[7].state != 4)
                    {
                        if(players[7].state == 7)
                        {
                            dy2 = -getFrameHeight(players[7].frame);
                            anchor = 17;
                        }
                    }
                    else if(players[7].velX < 0)
                    {
                        dx2 = -getFrameWidth(players[7].frame) >> 1;
                        anchor = 6;
                    }
                    else
                    {
                        dx2 = getFrameWidth(players[7].frame) >> 1;
                        anchor = 10;
                    }
                    drawDirectionalSprite(players[7].screenX + dx2, players[7].screenY + dy2, anchor);
                }
                else if(playState != 0 || controlledPlayer != 0)
                {
                    if(playState != 5 || ballHiddenFlag != 1)
                    {
                        // ball shadow, then the ball
                        projectPoint(ballX, 0, ballZ);
                        drawSprite(122, scalaX, scalaY, 3, 0);
                        projectPoint(ballX, ballY, ballZ);
                        drawDirectionalSprite(scalaX, scalaY, 33);
                    }
                    // Side arrows at the ball's screen row are drawn only while a restart for unit
                    // 0 waits to begin.
                    if(controlledPlayer == -1 && restartType >= 0 && players[focusPlayer].unitIndex == 0 && restartTimer == 0 && restartPhase == 0 && (playState == 0 || gameMode == 4))
                    {
                        drawSprite(94, 10, scalaY, 6, 0);
                        drawSprite(95, 166, scalaY, 10, 0);
                    }
                }
            }
            else if(playState == 11)
            {
                // Intro walker uses the same 4-frame, 800-unit run cycle as outfield players.
                int animStep = (introTimer % 800 << 2) / 800 << 3;
                int frame = introFrame + animStep;
                projectPoint(introX, 0, 0);
                int sx = scalaX;
                int sy = scalaY;
                int frameIndex = frame - 154;
                int baseFrame = 154 + (frameIndex & 7);
                int spriteX = spriteOffsets[frameIndex << 1] + scalaX - (getFrameWidth(baseFrame) >> 1);
                int spriteY = spriteOffsets[(frameIndex << 1) + 1] + scalaY - getFrameHeight(baseFrame);
                drawPlayerIcon(sx, sy);
                int shirtX = shirtRects[frameIndex << 2] + spriteX;
                byte shirtW = shirtRects[(frameIndex << 2) + 2];
                g.setColor(0xFFFFFF);
                g.fillRect(shirtX, shirtRects[(frameIndex << 2) + 1] + spriteY, shirtW, shirtRects[(frameIndex << 2) + 3]);
                g.setColor(0);
                g.fillRect(shirtX + 2, shirtRects[(frameIndex << 2) + 1] + spriteY, shirtW - 4, shirtRects[(frameIndex << 2) + 3]);
                drawSprite(frame, spriteX, spriteY, 20, 0);
                int numberFrame = (frameIndex & 7) / 4;
                drawSprite(numberFrame + 268, spriteX + numberOffsets[(frameIndex << 1) + 1], spriteY + numberOffsets[frameIndex << 1], 33, 0);
            }
        }

        drawRoadScene(3276800);

        // rain (1) or snow (2)
        if(weather == 1 || weather == 2)
        {
            int change = frameDelta;
            int si, sj;
            int fall;
            if(weather == 1)
            {
                si = 13948116;
                sj = 12505301;
                fall = change << 12;
            }
            else
            {
                si = 0xFFFFFF;
                sj = 13948116;
                fall = change << 10;
            }

            for(int k = 0; k < 105; k++)
            {
                // Rain falls four times faster than snow (shift by 12 against 10); a particle
                // reaching the ground respawns at the top at a random X and Z.
                particleY[k] -= fall;
                if(particleY[k] <= 0)
                {
                    particleX[k] = -2580480 + nextRandom() % 5160960;
                    particleY[k] = 1680000;
                    particleZ[k] = -3686400 + nextRandom() % 7372800;
                }
                // Colour blend by fallen distance: height lost in 65536 units, times 256, divided
                // by 25 to form the weight.
                int depth = 1680000 - particleY[k] >> 16 << 8;
                g.setColor(blendColor(si, sj, depth / 25));
                projectPoint(particleX[k], particleY[k], particleZ[k]);
                if(weather == 1)
                {
                    g.fillRect(scalaX, scalaY, 1, 6);
                }
                else
                {
                    drawHLine(scalaX - 1, scalaY, scalaX + 2);
                    g.drawLine(scalaX, scalaY - 1, scalaX, scalaY + 1);
                }
            }
        }

        if(settings[14] == 1 && playState != 8 && playState != 5 && playState != 10 && playState != 9 && playState != 13
                && (playState != 11 || introStage >= 2 && introDelay < 0)
                && (playState != 0 || playSubState != 10))
        {
            if(gameMode != 4 || !hudHidden)
            {
                // match clock
                if(gameMode != 6 && gameMode != 4 && (matchPeriod >= 2 || matchClock < 45000000 || alwaysShowHud))
                {
                    int timePos = matchClock;
                    // After the second period starts, the clock shows time since 54000000, except
                    // in sub-state 9 of period 2.
                    if(matchPeriod >= 2 && (matchPeriod != 2 || playSubState != 9))
                        timePos -= 54000000;
                    // 600000 units per minute and 10000 per second, so 45000000 is 75 minutes.
                    int minutes = timePos / 600000;
                    int seconds = timePos / 10000 % 60;
                    String clock = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(':')
                            .append(seconds < 10 ? "0" : "").append(seconds).toString();
                    drawText(clock, 176 - measureText(clock) - 4, 4, 20);
                }

                // Points are shown once they pass a third of the target; the counter keeps 8
                // fractional bits.
                if(gameMode == 1 && (pointsCounter >> 8 > pointsTarget / 3 || alwaysShowHud))
                    drawText(new StringBuffer().append(pointsCounter >> 8).toString(), 172, 15, 24);

                // score with both badges
                if(gameMode != 4)
                {
                    drawSprite(homeBadge, 4, 4, 20, 0);
                    String score = new StringBuffer().append(scoreHome).append(" - ").append(scoreAway).toString();
                    int scoreWidth = measureText(score);
                    drawText(score, 22, 4, 20);
                    drawSprite(awayBadge, scoreWidth + 20 + 4, 4, 20, 0);
                }

                // gauge bar
                if(gameMode != 4 || modeTimer >= 200)
                {
                    g.setColor(0);
                    g.fillRect(4, 207, 30, 9);
                    int red = 0;
                    int green = 255;
                    if(units[0].gauge < 1024)
                    {
                        // Below 1024 the bar colour goes from dark yellow toward yellow; at 1024
                        // and above it is green.
                        red = 128 + (units[0].gauge >> 3);
                        green = 128 + (units[0].gauge >> 3);
                    }
                    g.setColor(red << 16 | green << 8);
                    // Fill width is 29 px scaled by gauge/1024; a gauge of 0 gives a negative
                    // width.
                    g.fillRect(5, 208, 29 * (units[0].gauge - 1) >> 10, 7);
                }
                if(gameMode != 4)
                {
                    drawSelectedName();
                }

                // minimap
                g.setColor(0xFFFFFF);
                g.drawRect(142, 172, 30, 44);
                g.drawLine(142, 194, 171, 194);
                for(int j = 0; j < 14; j++)
                    if(players[j].visible && (gameMode != 4 || j >= 1 && j <= 2 || modeTimer >= 500 && j == 8) && j != selectedPlayer)
                    {
                        g.setColor(j < 7 ? 0xFF0000 : 0x99);
                        g.fillRect(142 + mapToRowHeight(players[j].posX) - 1, 172 + mapToColumnWidth(players[j].posZ) - 1, 2, 2);
                    }
                // Index 0 fails this test, so selecting player 0 draws no cross.
                if(selectedPlayer > 0)
                {
                    g.setColor(0xFFFF00);
                    g.fillRect(142 + mapToRowHeight(players[selectedPlayer].posX) - 1 - 1, 172 + mapToColumnWidth(players[selectedPlayer].posZ) - 1, 4, 2);
                    g.fillRect(142 + mapToRowHeight(players[selectedPlayer].posX) - 1, 172 + mapToColumnWidth(players[selectedPlayer].posZ) - 1 - 1, 2, 4);
                }

                g.setColor(0xFFFFFF);
                g.fillRect(142 + mapToRowHeight(ballX) - 1, 172 + mapToColumnWidth(ballZ) - 1, 2, 2);
                if((playState == 3 || playState == 2) && controlledPlayer >= 0 && controlledPlayer < 7)
                {
                    g.setColor(16709227);
                    g.drawLine(142 + mapToRowHeight(ballX), 172 + mapToColumnWidth(ballZ), 142 + mapToRowHeight(aimX), 172 + mapToColumnWidth(aimZ));
                }

                // marker at the screen edge for a selected player who is off screen
                if(selectedPlayer != controlledPlayer && selectedPlayer % 7 != 0)
                {
                    int target = selectedPlayer;
                    // Adding 128 to the 512-entry sine table gives the cosine, a quarter turn
                    // ahead.
                    int offX = sinTable[(players[target].heading >> 16) + 128 & 0x1ff] << 3;
                    int offZ = sinTable[players[target].heading >> 16 & 0x1ff] << 3;
                    projectPoint(players[target].posX + offX, 0, players[target].posZ + offZ);
                    int edgeX = clamp(scalaX, 10, 166);
                    int edgeY = clamp(scalaY, 10, 210);
                    // The marker is drawn only when the projected point falls off screen, clamped
                    // 10 px inside the edges; the black copy 3 px lower acts as a shadow.
                    if(scalaX < 10 || scalaX > 166 || scalaY < 10 || scalaY > 210)
                    {
                        // Scales the player's box down to marker size.
                        int markW = (players[target].boxW << 6) / 249660;
                        int markH = (players[target].boxH << 6) / 249660;
                        int left = edgeX - (markW >> 1);
                        int top = edgeY - (markH >> 1);

                        g.setColor(0);
                        drawTriangle2(left, top + 3, markW, markH);

                        g.setColor(16709227);
                        drawTriangle2(left, top, markW, markH);
                    }
                }
            }
        }
        else if(playState == 0 && playSubState == 10)
            drawSelectedName();
        if(gameMode != 4 || modeTimer == 302)
            drawPointer();
    }

    /**
     * Draws an arrow at the pointer target, clamped to the screen. It shows only for 500 units
     * after pointerShownAt, or indefinitely while that is negative.
     */
    private static void drawPointer()
    {
        if(pointerTarget >= 0 && controlledPlayer >= 0 && controlledPlayer < 7 && (pointerShownAt < 0 || gameTime - pointerShownAt < 500))
        {
            int dir = 0;
            int dx = players[pointerTarget].screenX - players[controlledPlayer].screenX;
            int dy = players[pointerTarget].screenY - players[controlledPlayer].screenY;
            if(!isInsideRect(players[pointerTarget].screenX, players[pointerTarget].screenY, 4, 4, 167, 211))
            {
                // The edge is chosen by comparing the offset slope with the 176x220 screen aspect.
                if(abs(dx) * 220 > abs(dy) * 176)
                {
                    if(dx < 0) dir = 3;
                    else dir = 1;
                }
                else if(dy > 0)
                    dir = 2;
            }

            int px = clamp(players[pointerTarget].screenX, 4, 171);
            int py = clamp(players[pointerTarget].screenY, 4, 215);

            if(playState == 2 || playState == 3)
            {
                drawSprite(136, px, py, 3, dir);
            }
            else
            {
                // Sprite 137 marks a target that canMove rejects for the controlled unit's slot.
                if(canMove(pointerTarget, units[players[controlledPlayer].unitIndex].slot) == 0)
                    drawSprite(136, px, py, 3, dir);
                else
                    drawSprite(137, px, py, 3, dir);
            }
        }
    }

    /**
     * Draws the name centred at the bottom with its team badge; in states 5 and 0/10 it names the
     * focus player instead of the selection.
     */
    private static void drawSelectedName()
    {
        int index;
        if(playState != 5 && (playState != 0 || playSubState != 10))
            index = selectedPlayer;
        else
            index = focusPlayer;
        String str = players[index].name;
        if(players[index].marked == 1)
            str = new StringBuffer().append(str).append(" *").toString();
        // Centres the text, a 16 px badge and a 6 px gap on the 88 px screen midline.
        int x2 = 88 - (measureText(str) + 6 + 16) / 2;
        drawSprite(index < 7 ? homeBadge : awayBadge, x2, 216, 36, 0);
        drawText(str, x2 + 16 + 3, 216, 36);
    }
}
