import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] colorTable;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] pngData = new byte[11589];
    private static int pngOffset;
    private static int pngLength;
    private static byte[] pngBuffer = new byte[11589];
    private static int pngPosition;
    private static PlayerListener playerListener = new PlayerEventHandler();
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int pendingKey = -1;
    private static int lastKey = -1;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipWidth = 176;
    private static int clipHeight = 220;
    private static int cursorX3;
    private static int animTick2;
    private static int elapsedTicks;
    private static int bonusIncrement;
    private static boolean arrowsVisible;
    private static byte[] resourceData;
    private static boolean showLoading;
    private static int cursorIndex;
    private static String[] labels = new String[166];
    private static boolean[] flags = new boolean[111];
    private static int anchorX = 0;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Graphics drawGraphics;
    private static boolean isRunning = false;
    private static boolean frameReady;
    private static boolean active;
    private static boolean flash;
    private static boolean firstFrame;
    private static boolean clearScreen;
    private static AppMidlet midlet;
    private static GameScreen instance;
    private static int currentLevel;
    private static int cursorX;
    private static int activeMenu;
    private static int cameraY2;
    private static int bonus;
    private static int[] fadeTable;
    private static int helpPage;
    private static int deadlineTime;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int anchorX2;
    private static int anchorY;
    private static int barX;
    private static int barPosition;
    private static String playerName;
    private static String footer;
    private static boolean exitRequested;
    private static int bulletVx;
    private static int bulletVy;
    private static boolean blinkCursor;
    private static int[] cameraTable;
    private static int animPhase;
    private static int holdTicks;
    private static int bossState;
    private static Actor[] actors;
    private static int activeActor;
    private static int fouls;
    private static int gameMode;
    private static int startX;
    private static int startY;
    private static int comboMultiplier;
    private static int[] laneStartY;
    private static int deckIndex;
    private static int deckValue;
    private static int boardX;
    private static int boardY;
    private static int hintTimer;
    private static int chargeTimer;
    private static int ballX;
    private static int ballZ;
    private static int velocityX;
    private static int headingZ;
    private static int activeTarget;
    private static int screenX;
    private static int screenY;
    private static int keyCode;
    private static int animSpeed;
    private static int animCount;
    private static int currentTrack;
    private static int clearedCount;
    private static int dealIndex;
    private static int baseScore;
    private static int currentLevelNumber;
    private static int cellSize;
    private static int gameStage;
    private static int countdown;
    private static int[] cardIds;
    private static int[] gridG;
    private static int aimAngle2;
    private static int phase;
    private static int aimIndex;
    private static int holdTimer;
    private static boolean flipNext;
    private static boolean bonusFlagA;
    private static boolean bonusFlagB;
    private static boolean bonusFlagC;
    private static int bitMode;
    private static byte kickX;
    private static byte cpuDie;
    private static int kickPower;
    private static byte choiceType;
    private static int hasKeyA;
    private static int hasKeyB;
    private static int difficulty3;
    private static int buttonX;
    private static int buttonY;
    private static int dragY4;

    public final void paint(Graphics graphics) {
        // Any key held over from before this frame is dropped at the start of every paint call,
        // including calls that return early.
        pendingKey = -1;
        if (!isRunning) {
            return;
        }
        // Consuming the flag here means a repaint with no new frame requested does nothing beyond
        // the early return, so the back buffer is composed at most once per request.
        isRunning = false;
        // The direct-graphics wrapper is fetched for the back buffer but its result is not kept;
        // all drawing below goes through drawGraphics, which is the back buffer's Graphics.
        DirectUtils.getDirectGraphics(backGraphics);
        drawGraphics = backGraphics;
        if (flash) {
            if (showLoading) {
                // Message box with 1 to 3 animated dots
                String message = labels[57];
                // Dot count cycles 1, 2, 3 with cursorIndex, e.g. cursorIndex 4 gives 1 + 4 % 3 =
                // 2 dots.
                for (int dot = 0; dot < 1 + cursorIndex % 3; dot++) {
                    message = new StringBuffer().append(message).append('.').toString();
                }
                cursorIndex++;
                int textW;
                // The box is sized from the label with three dots, so it keeps one width while the
                // dots animate; it adds a quarter margin, e.g. text 80 px wide gives an 80 + 20 =
                // 100 px box.
                int boxWidth = (textW = textWidth(0, new StringBuffer().append(labels[57]).append("...").toString())) + (textW >> 2);
                int height = smallFont.getHeight();
                // Box is two text lines tall and vertically centred on y 110 of the 176x220
                // screen.
                int boxY = 110 - (height >> 1) - height;
                drawGraphics.setColor(0);
                // The black rectangle is offset one pixel left and two down from the grey box,
                // giving a drop shadow.
                drawGraphics.fillRect(88 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                drawGraphics.setColor(7829367);
                drawGraphics.fillRect(88 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                drawGraphics.setColor(16777215);
                drawGraphics.drawRect(88 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                // The text is left-aligned at the left edge of the three-dot width, so adding dots
                // grows it to the right without shifting its start.
                drawText(0, message, 88 - (textWidth(0, new StringBuffer().append(labels[57]).append("...").toString()) >> 1), 110, 36);
                // The loading box is drawn once per request; the next flash frame draws the
                // backdrop unless showLoading is set again.
                showLoading = false;
            } else {
                drawBackdrop();
            }
        } else if (exitRequested) {
            if (clearScreen) {
                renderScene();
            }
            drawGraphics.setColor(16777215);
            drawGraphics.fillRect(0, 60, 176, 77);
            drawGraphics.setColor(11739431);
            drawGraphics.fillRect(0, 59, 176, 2);
            drawGraphics.fillRect(0, 136, 176, 2);
            drawText(0, footer, 88, 66, 17);
            drawGraphics.setColor(0);
            drawText(0, replaceArg(labels[146], new StringBuffer().append(currentLevelNumber).toString(), 1), 88, 82, 17);
            drawText(0, labels[147], 88, 98, 17);
            drawGraphics.drawRect(5, 113, 165, 16);
            String displayName = playerName;
            // The underscore cursor shows while blinkCursor is on, and always once more than 1000
            // ticks have passed since bulletVx was stored.
            if (blinkCursor || animTick2 - bulletVx > 1000) {
                displayName = new StringBuffer().append(displayName).append('_').toString();
            }
            drawText(0, displayName, 88, 114, 17);
            drawSoftKeys(89, 149);
        } else if (!active) {
            drawFrame();
        } else {
            switch (difficulty3) {
                case 0:
                case 7:
                    if (activeTarget != -1 && difficulty3 != 7) {
                        if (activeTarget >= 7) {
                            animSpeed = ballX;
                            animCount = ballZ;
                            if (gameMode == 4) {
                                animCount += actors[activeTarget].dirY << 2;
                            }
                        } else {
                            int scale = 1792;
                            if (actors[activeActor].elevation >= 0) {
                                // Scale grows linearly with elevation in 1/1024 units: 0 gives
                                // 1792, 1024 gives 1792 + 3584 = 5376. Negative elevation keeps
                                // the base 1792.
                                scale = 1792 + 3584 * actors[activeActor].elevation / 1024;
                            }
                            // stepY adds 12/256 of the scale, e.g. 1792 + 84 = 1876.
                            int stepY = scale + scale * 12 / 256;
                            animSpeed = ballX + (actors[activeActor].dirX * 1280 >> 8);
                            // The final value is shifted down by 65536, one whole unit in 16.16
                            // fixed point.
                            animCount = (animCount = ballZ + (actors[activeActor].dirY * stepY >> 8)) - 65536;
                        }
                    } else {
                        // With no active target the camera looks 20 velocity or heading steps
                        // ahead of the ball.
                        animSpeed = ballX + velocityX * 20;
                        animCount = ballZ + headingZ * 20;
                    }
                    renderScene();
                    break;
                case 1:
                    animSpeed = ballX;
                    animCount = ballZ;
                    renderScene();
                    if (phase < 7) {
                        projectPoint(boardX, 0, boardY);
                        int tipX = screenX;
                        int tipY = screenY;
                        // The sine angle is shifted into the upper bits; adding 8388608 offsets
                        // the phase so this reads as the cosine partner of dy.
                        int dx = sinFixed((aimAngle2 << 8) + 8388608) << 6 >> 6;
                        int dy = sinFixed(aimAngle2 << 8) << 6 >> 6;
                        int tx = -dx << 1;
                        int ty = -dy << 1;
                        // (px, py) is the aim direction rotated a quarter turn and cut to one
                        // sixth, giving the half-width of the triangle base.
                        int px = dy / 6;
                        int py = -dx / 6;
                        drawGraphics.setColor(16709227);
                        // Direction marker
                        DirectUtils.getDirectGraphics(drawGraphics)
                                .drawTriangle(tipX + (tx - px) / 1024, tipY + (ty - py) / 1024, tipX + (tx + px) / 1024,
                                tipY + (ty + py) / 1024, tipX + tx / 768, tipY + ty / 768,
                                drawGraphics.getColor() & 0xffffff | 0xff000000);
                        drawPointer();
                    }
                    break;
                case 2:
                    renderScene();
                    drawPointer();
                    break;
                case 3:
                    renderScene();
                    break;
                case 4:
                    renderScene();
                    break;
                case 5:
                    {
                        int roll;
                        if (aimIndex == 1) {
                            // Every 350 ticks one or both bonus flags flip, each outcome with
                            // one-third chance by the roll range.
                            if (elapsedTicks - holdTimer >= 350) {
                                if ((roll = nextRandom() % 3000) < 1000) {
                                    bonusFlagB = !bonusFlagB;
                                    bonusFlagC = !bonusFlagC;
                                } else if (roll < 2000) {
                                    bonusFlagB = !bonusFlagB;
                                } else {
                                    bonusFlagC = !bonusFlagC;
                                }
                                holdTimer = elapsedTicks;
                            }
                            drawGraphics.setColor(199778);
                            drawGraphics.fillRect(0, 0, 176, 220);
                            fillDepthColumns(laneStartY, cameraTable);
                            fillGradientBackground();
                            drawTrack();
                            drawBackground(0, cameraTable[0] >> 16, 2);
                            projectPoint(-600310, 420000, -3276800);
                            int left = screenX;
                            int top = screenY;
                            projectPoint(600310, 0, -3276800);
                            int right = screenX;
                            int bottom = screenY;
                            drawTiledLayer(153, left, top, right - left, (bottom - top) * 6 / 7, 0, 0);
                            int lineY = top + (bottom - top) * 6 / 7;
                            drawGraphics.setColor(13355979);
                            drawGraphics.drawLine(left, lineY, right, lineY);
                            drawGraphics.setColor(10526880);
                            drawGraphics.drawLine(left, top, left, bottom);
                            drawGraphics.drawLine(left, top, right, top);
                            drawGraphics.drawLine(right, top, right, bottom);
                            // The frame is drawn three times, each one pixel further in and down,
                            // to give a bevelled edge in three shades.
                            left--;
                            right--;
                            top++;
                            drawGraphics.setColor(14147056);
                            drawGraphics.drawLine(left, top, left, bottom);
                            drawGraphics.drawLine(left, top, right, top);
                            drawGraphics.drawLine(right, top, right, bottom);
                            left--;
                            right--;
                            top++;
                            drawGraphics.setColor(16777215);
                            drawGraphics.drawLine(left, top, left, bottom);
                            drawGraphics.drawLine(left, top, right, top);
                            drawGraphics.drawLine(right, top, right, bottom);
                            projectPoint(bonusFlagB ? -200103 : 200103, 0, -3276800);
                            drawPlayerIcon(screenX, screenY);
                            drawSprite(272, screenX, screenY, 33, 0);
                            projectPoint(bonusFlagC ? -200103 : 200103, 0, -3276800);
                            drawSprite(142, screenX, screenY - 14, 33, 0);
                            // Z is forced negative so the ball is projected on the same side as
                            // the goal at -3276800 whichever half it came from.
                            projectPoint(ballX, 0, -abs(ballZ));
                            drawSprite(138, screenX, screenY, 3, 0);
                        } else {
                            renderScene();
                            if (aimIndex == 0) {
                                drawPanel();
                                drawSoftKeys(148, -1);
                            }
                            if ((aimIndex == 2 || aimIndex == 3) && (kickPower & 1) == 0 && !bonusFlagA) {
                                projectPoint(0, 0, ballZ > 0 ? 2555904 : -2555904);
                                drawSprite(94, 10, screenY, 6, 0);
                                drawSprite(95, 166, screenY, 10, 0);
                            }
                        }
                        if (aimIndex != 0) {
                            drawSelectedName();
                        }
                        break;
                    }
                case 6:
                    {
                        animSpeed = startX;
                        animCount = startY;
                        renderScene();
                        updateStageAnimation();
                        break;
                    }
                case 8:
                {
                    renderScene();
                    if (gameMode == 1 || gameMode == 3) {
                        if (gameStage == 1) {
                            clearScreen = true;
                            drawTeamSelect();
                            drawSoftKeys(89, -1);
                        }
                        if (gameStage == 3 || gameStage == 4) {
                            drawGraphics.setColor(16777215);
                            drawGraphics.fillRect(0, 68, 176, 61);
                            drawGraphics.setColor(11739431);
                            drawGraphics.fillRect(0, 67, 176, 2);
                            drawGraphics.fillRect(0, 128, 176, 2);
                            drawText(0, gameStage == 3 ? labels[142] : labels[150], 88, 74, 17);
                            drawGraphics.setColor(0);
                            String label = labels[145];
                            // In mode 1 the label steps with countdown: below 2000 one text, 2000
                            // to 3999 another, from 4000 the default.
                            if (gameMode == 1 && gameStage == 3 && countdown < 4000) {
                                if (countdown >= 2000) {
                                    label = labels[144];
                                } else {
                                    label = labels[143];
                                }
                            }
                            drawText(0, label, 88, 90, 17);
                            String prefix = "";
                            String text;
                            if (gameStage == 3) {
                                int extra = 0;
                                int pay;
                                if (gameMode == 1) {
                                    if (countdown > 4000) {
                                        countdown = 4000;
                                    }
                                    if (countdown < 2000) {
                                        // Mode 1 payout rises 5000 over the first 2000 of
                                        // countdown, then by comboMultiplier/256 over the next
                                        // 2000; countdown is clamped at 4000. Example: countdown
                                        // 1000 gives baseScore + 2500.
                                        pay = baseScore + countdown * 5000 / 2000;
                                    } else {
                                        pay = baseScore + 5000 + (countdown - 2000) * (comboMultiplier >> 8) / 2000;
                                    }
                                } else {
                                    if (countdown > 2000) {
                                        countdown = 2000;
                                    }
                                    int cap;
                                    // Other modes cap the rise by kickPower: kickPower 2 gives
                                    // 5000 + 1000 = 6000, and each further 2 takes 1000 off, never
                                    // below 1000.
                                    if ((cap = 5000 - (kickPower / 2 - 1) * 1000) < 0) {
                                        cap = 0;
                                    }
                                    cap += 1000;
                                    pay = baseScore + countdown * cap / 2000;
                                }
                                text = new StringBuffer().append(prefix).append(pay).toString();
                                // Each painted frame advances the counter, so the shown payout
                                // animates upward until its clamp.
                                countdown += bonusIncrement;
                            } else {
                                text = new StringBuffer().append(prefix).append(baseScore).toString();
                            }
                            drawText(0, text, 88, 106, 17);
                            drawSoftKeys(89, -1);
                        }
                    } else if (!updateStageAnimation()) {
                        int textId;
                        if (hasKeyA == 1) {
                            textId = 122;
                        } else if (hasKeyB == 1) {
                            textId = 124;
                        } else {
                            textId = 123;
                        }
                        boolean special = false;
                        // Mode 8 only needs a cleared deck and a zero first card; modes 5 to 7 and
                        // 9 also need the track's save bit unset and hasKeyA, and mode 9 a cleared
                        // deck.
                        if (gameMode >= 5 && !isSaveBitSet(currentTrack) && hasKeyA == 1 && (gameMode <= 7 || gameMode == 9 && clearedCount == dealIndex) || gameMode == 8 && clearedCount == dealIndex && cardIds[gridG[0]] == 0) {
                            special = true;
                        }
                        boolean isSpecial = special;
                        // 219 minus the font height, halved, centres the choice box vertically on
                        // the screen.
                        drawChoice(textId, true, true, isSpecial, choiceType, 219 - getFontHeight(1024) >> 1);
                        drawSoftKeys(43, 91);
                        // Scroll arrows only appear when there are more choices than fit, with
                        // dragY4 ranging 0 to choiceType - 1.
                        if (choiceType > hintTimer) {
                            boolean canScrollUp = false;
                            if (dragY4 > 0) {
                                canScrollUp = true;
                            }
                            boolean canScrollDown = false;
                            if (dragY4 < choiceType - 1) {
                                canScrollDown = true;
                            }
                            drawScrollArrows(canScrollUp, canScrollDown);
                        }
                    }
                    break;
                }
                case 9:
                    renderScene();
                    if (!updateStageAnimation()) {
                        int textId;
                        if (fouls == 1) {
                            textId = 137;
                        } else if (fouls == 2 || fouls == 3) {
                            textId = 102;
                        } else {
                            textId = 98;
                        }
                        drawChoice(textId, true, true, false, 2, 219 - getFontHeight(1024) >> 1);
                        drawSoftKeys(43, 91);
                        if (choiceType > hintTimer) {
                            boolean canScrollUp = false;
                            if (dragY4 > 0) {
                                canScrollUp = true;
                            }
                            boolean canScrollDown = false;
                            if (dragY4 < choiceType - 1) {
                                canScrollDown = true;
                            }
                            drawScrollArrows(canScrollUp, canScrollDown);
                        }
                    }
                    break;
                case 10:
                    renderScene();
                    if (gameMode == 3 || gameMode == 7 || fouls == 4) {
                        String label = labels[98];
                        if (gameMode == 3) {
                            label = replaceArg(labels[100], new StringBuffer().append(cellSize + 1).toString(), 1);
                        }
                        if (bitMode != 0) {
                            if (flipNext) {
                                label = labels[130];
                            } else if ((kickPower & 1) == 1) {
                                label = labels[131];
                            } else {
                                label = labels[132];
                            }
                        }
                        String text = label;
                        int titleY = 53;
                        drawGraphics.setColor(16777215);
                        drawGraphics.fillRect(0, 70, 176, 77);
                        drawGraphics.setColor(11673638);
                        drawGraphics.fillRect(0, 71, 176, 2);
                        drawGraphics.fillRect(0, 144, 176, 2);
                        drawText(0, text, 88, 76, 17);
                        int barY = 94;
                        drawScoreBox(25, barY, 126, 41);
                        int lanes;
                        // kickPower holds count in its upper bits and a side in bit 0; lanes
                        // rounds up for odd values. More than 5 lanes drops one round from both
                        // the count and the kickX and cpuDie bitmasks.
                        if ((lanes = (kickPower & 1) == 1 ? (kickPower >> 1) + 1 : kickPower >> 1) > 5) {
                            lanes--;
                            kickPower -= 2;
                            kickX >>= 1;
                            cpuDie >>= 1;
                            bitMode = 2;
                        }
                        int blink = 0;
                        // Toggle flips every 256 ticks, blinking the newest mark of the side given
                        // by bit 0 of kickPower.
                        if ((elapsedTicks >> 8 & 1) != 0) {
                            blink = 1;
                        }
                        int toggle = blink;
                        int leftValue;
                        int rightRaw;
                        if ((kickPower & 1) != 0) {
                            int bit = 0;
                            if ((kickPower & 1) != 0) {
                                bit = 1;
                            }
                            leftValue = (toggle & bit) != 0 ? lanes : max(lanes - 1, 0);
                            rightRaw = kickPower >> 1;
                        } else {
                            leftValue = lanes;
                            int bit = 0;
                            if ((kickPower & 1) == 0) {
                                bit = 1;
                            }
                            rightRaw = (toggle & bit) != 0 ? kickPower >> 1 : max((kickPower >> 1) - 1, 0);
                        }
                        int rightValue = rightRaw;
                        barY += 10;
                        drawSprite(deckIndex, 25, barY, 6, 0);
                        // labels[66] is read as fixed three-character codes, one per index.
                        drawLabel(labels[66].substring(deckIndex * 3, deckIndex * 3 + 3), 43, barY, 6);
                        drawCheckbox(73, barY, kickX, leftValue);
                        barY += 19;
                        drawSprite(deckValue, 25, barY, 6, 0);
                        drawLabel(labels[66].substring(deckValue * 3, deckValue * 3 + 3), 43, barY, 6);
                        drawCheckbox(73, barY, cpuDie, rightValue);
                    }
                    drawSoftKeys(89, -1);
                    break;
                case 11:
                    renderScene();
                    if (bossState >= 2 && chargeTimer < 0) {
                        break;
                    }
                    drawAimGauge(-55, 55);
                    drawSoftKeys(119, 91);
                    break;
                case 12:
                {
                    drawTeamSelect();
                    if (gameMode == 1) {
                        buttonX = 89;
                        buttonY = 91;
                    }
                    drawSoftKeys(buttonX, buttonY);
                    break;
                }
                case 13:
                    renderScene();
                    if (gameMode != 1 && gameMode != 7 && gameMode != 3) {
                        drawAimGauge(-55, 55);
                    }
                    drawSoftKeys(89, -1);
                    break;
                case 14:
                    drawCardTable();
                    drawSoftKeys(89, clearedCount < dealIndex ? 94 : -1);
                    break;
                case 15:
                    drawLineupPanel();
                    drawSoftKeys(148, 91);
                    break;
                case 16:
                {
                    drawHeader(true, labels[69]);
                    drawGraphics.setColor(0);
                    drawMenuItems(barX, anchorX2, anchorY, barPosition);
                    boolean canScrollUp = false;
                    if (barPosition > 0) {
                        canScrollUp = true;
                    }
                    boolean canScrollDown = false;
                    if (barPosition < deadlineTime) {
                        canScrollDown = true;
                    }
                    drawScrollArrows(canScrollUp, canScrollDown);
                    int offset = 0;
                    if (barPosition < deadlineTime) {
                        offset = 1;
                    }
                    drawSoftKeys(offset + 89, 91);
                    break;
                }
                default:
                    renderScene();
                    break;
            }
            if (gameMode == 4) {
                // Only keyCode values ending in 01 open the overlay menu in mode 4.
                if (keyCode % 100 == 1) {
                    int px = panelX;
                    int py = panelY;
                    int pw = panelWidth;
                    int ph = panelHeight;
                    drawGraphics.setColor(16777215);
                    drawGraphics.fillRect(px, py, pw, ph);
                    drawGraphics.setColor(0);
                    drawGraphics.drawRect(px, py, pw, ph);
                    drawMenuItems(barX, anchorX2, anchorY, barPosition);
                    boolean canScrollUp = false;
                    if (barPosition > 0) {
                        canScrollUp = true;
                    }
                    boolean canScrollDown = false;
                    if (barPosition < deadlineTime) {
                        canScrollDown = true;
                    }
                    drawScrollArrows(canScrollUp, canScrollDown);
                    int offset = 0;
                    if (barPosition < deadlineTime) {
                        offset = 1;
                    }
                    drawSoftKeys(offset + 89, -1);
                }
                if (activeTarget >= 0 && arrowsVisible) {
                    int flip = 0;
                    int icon = -1;
                    // keyCode 102 shows left/right arrows; codes ending in 02 otherwise pick one
                    // icon under the actor, clamped to the 220 px bottom.
                    switch (keyCode) {
                        case 102:
                            flip = 1;
                            break;
                        case 202:
                            icon = 101;
                            break;
                        case 302:
                        case 602:
                            icon = 100;
                            break;
                        case 402:
                        case 702:
                        case 902:
                            icon = 99;
                            break;
                        default:
                            break;
                    }
                    int actorX = actors[activeActor].screenX;
                    int actorY = actors[activeActor].screenY;
                    if (flip != 0 && activeTarget >= 0) {
                        drawSprite(94, actorX - 29, actorY - 10, 10, 0);
                        drawSprite(95, actorX + 29, actorY - 10, 6, 0);
                    }
                    if (icon >= 0) {
                        drawSprite(icon, actorX, min(220, actorY + 28), 33, 0);
                    }
                }
            }
            // Mode 7 reads actors[activeTarget] with no -1 check, so activeTarget must be a valid
            // index whenever arrows are visible in that mode.
            if (arrowsVisible && difficulty3 == 7 && actors[activeTarget].state == 0) {
                drawSprite(100, actors[activeTarget].markerX, actors[activeTarget].markerY + 6, 17, 0);
            }
            // The full-redraw request is consumed only after a normal game frame has been drawn.
            clearScreen = false;
        }
        // Everything above draws into the off-screen image; only this call touches the screen
        // Graphics, anchored top-left (20 = TOP|LEFT).
        graphics.drawImage(backBuffer, 0, 0, 20);
        // waitForFrame spins on this flag, so it must be set after the back buffer is copied out,
        // on every path that gets past the isRunning check.
        frameReady = true;
    }

    /**
     * Forces one frame in the loading/backdrop mode and blocks until paint has produced it. It
     * only runs when a frame has already completed, so it never waits before the first frame.
     */
    private static void waitForFrame() {
        if (!frameReady) {
            return;
        }
        firstFrame = false;
        // Setting flash makes paint take the loading-box or backdrop branch instead of the game
        // screen.
        flash = true;
        instance.refreshScreen();
        // Busy-wait with yield until paint sets frameReady again; the loop only ends if paint
        // reaches its last line.
        do {
            try {
                Thread.yield();
            }
            catch (Exception ex) {
            }
        }
        while (!frameReady);
        flash = false;
        // Asks the next normal frame to redraw the whole scene, since the flash frame overwrote
        // the back buffer.
        clearScreen = true;
    }

    /**
     * Returns true whenever platformRequest does not throw, whether or not the platform needs the
     * application to exit first; only when it asks for that is exitApp called.
     */
    private static boolean openUrl(String url) {
        try {
            if (midlet.platformRequest(url)) {
                exitApp();
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
}
