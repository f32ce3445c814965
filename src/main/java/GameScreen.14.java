import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] colorTable;
    private static int spawnCount;
    private static int count;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] buffer = new byte[4096];
    private static int tickCount;
    private static byte[][] resourceBlocks;
    private static Player player;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static int frameCounter;
    private static int selectedIndex = -1;
    private static int animTick2;
    private static int bonusIncrement;
    private static boolean arrowsVisible;
    private static int frameCount;
    private static byte[] settings;
    private static short[] lookupTable;
    private static String[] labels = new String[166];
    private static Graphics graphics2;
    private static boolean frameReady = false;
    private static boolean isRunning;
    private static DataInputStream recordReader;
    private static int cameraX;
    private static boolean boss;
    private static boolean confirmed;
    private static int cameraY;
    private static int drag;
    private static int autoMode;
    private static int lineHeight;
    private static int listTop;
    private static int activeMenu;
    private static int activeTicks;
    private static int animPhase;
    private static int bonus;
    private static int loadedTable;
    private static int[] fadeTable;
    private static String[] highNames;
    private static int bonus2;
    private static int camY;
    private static int scrollStep;
    private static int scrollLimit;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int barX;
    private static int anchorY;
    private static int anchorX;
    private static int contentWidth;
    private static int barPosition;
    private static byte[] tileData;
    private static int stateTimer;
    private static int stateValue;
    private static int gameMode;
    private static int comboMultiplier;
    private static int menuPage;
    private static int menuDepth;
    private static short[] animFrames;
    private static short[] animDelays;
    private static int animFrame2;
    private static int projScale;
    private static int animCounter;
    private static int pointAx;
    private static int dragX2;
    private static int dragY3;
    private static int dragging;
    private static short[] cardAttrs;
    private static short[] cardIndex;
    private static int currentTrack;
    private static int combo;
    private static int difficulty2;
    private static int deathTimer;
    private static int respawnTimer;
    private static int deckSize;
    private static short[] costs;
    private static boolean[] flipFlags;
    private static int clearedCount;
    private static int dealIndex;
    private static int cardValue;
    private static boolean hasNext;
    private static boolean dirty;
    private static boolean found;
    private static int flashIndex;
    private static int flashPos;
    private static int currentNode;
    private static boolean isFlashDone;
    private static int deadlineTime;
    private static int currentLevelNumber;
    private static int hintCount;
    private static int gameStage;
    private static byte[] gridData;
    private static int[] hitCards;
    private static int[] hitFlags;
    private static int[] hitOrder;
    private static int cardCount;
    private static int columnIndex;
    private static int closedCount;
    private static int kickPower;
    private static int sceneId;
    private static int buttonX;
    private static int buttonY;
    private static int actionMode;
    private static boolean scoresChanged;
    private static short[] sinTable;
    private static byte[] cachedData;

    private static void placeCard() {
        // Points are granted only on the first clear of a track; a repeat clear just returns to
        // combo state 2.
        if (!isSaveBitSet(currentTrack)) {
            found = true;
            // Save bits for tracks start at settings byte 24, one bit per track; e.g. track 10 is
            // bit 2 of byte 25.
            int offset = 24 + currentTrack / 8;
            byte bits = settings[offset];
            int mask = 1 << currentTrack % 8;
            settings[offset] = (byte) (bits | mask);
            byte total = settings[22];
            cardValue = cardAttrs[cardIndex[currentTrack] + 1];
            // Crossing the 10 or the 30 point total in this step raises hasNext; a single card
            // that jumps past both thresholds still sets it once.
            if (total < 10 && total + cardValue >= 10 || total < 30 && total + cardValue >= 30) {
                hasNext = true;
            }

            int newTotal = total + cardValue;
            // The running total is stored as a byte, so it wraps once it goes past 127.
            settings[22] = (byte) newTotal;
            settings[23] = (byte) cardValue;
            saveOptions();
            resetTrack();
        } else {
            combo = 2;
        }

        short type;
        // Card types 0 and 1 also load their track after the save work is done.
        if ((type = cardAttrs[cardIndex[currentTrack]]) == 0 || type == 1) {
            loadTrack();
        }

    }

    private static void resolveMatches() {
        // Pairs slot i with its mirror slot deckSize-1-i; slot 0 and its mirror are skipped, and
        // an odd deck leaves its middle slot unpaired.
        for (int i = 1; i < deckSize / 2; ++i) {
            short home = costs[i];
            short away = costs[deckSize - 1 - i];
            // Each team record in cachedData is 18 bytes long; bytes 3, 4 and 5 are read here as
            // the stats that make up its strength.
            int homeBase = home * 18;
            int awayBase = away * 18;
            int[] homeStats = new int[3];
            int[] awayStats = new int[3];
            homeStats[0] = cachedData[homeBase + 5];
            homeStats[1] = cachedData[homeBase + 3];
            homeStats[2] = cachedData[homeBase + 4];
            awayStats[0] = cachedData[awayBase + 5];
            awayStats[1] = cachedData[awayBase + 3];
            awayStats[2] = cachedData[awayBase + 4];
            int homeStrength = homeStats[0] + homeStats[1] - awayStats[2];
            int awayStrength = awayStats[0] + awayStats[1] - homeStats[2];
            int totalStrength = homeStrength + awayStrength;
            // Chances are fixed-point shares of 1024 of the summed strength; e.g. strengths 6 and
            // 2 give 768 and 256. A summed strength of zero makes this divide throw.
            int homeChance = (homeStrength << 10) / totalStrength;
            int awayChance = (awayStrength << 10) / totalStrength;
            // The base goal count is chance times total strength shifted down by 15, so with
            // strengths 6 and 2 both teams start at 0 goals.
            int homeScore = homeChance * totalStrength >> 15;
            int awayScore = awayChance * totalStrength >> 15;
            // A random draw of 0..1023 above the team's chance adds a goal, so the weaker side is
            // the likelier one to get this extra goal.
            if (nextRandom() % 1024 > homeChance) {
                ++homeScore;
            }

            if (nextRandom() % 1024 > awayChance) {
                ++awayScore;
            }

            // When combo is 8, a draw is never left standing; a coin flip adds the deciding goal.
            if (combo == 8 && homeScore == awayScore) {
                if (nextRandom() % 1000 < 500) {
                    ++homeScore;
                } else {
                    ++awayScore;
                }
            }

            // A tied score that is left standing marks the away slot as the winner.
            if (homeScore > awayScore) {
                flipFlags[i] = true;
                flipFlags[deckSize - 1 - i] = false;
            } else {
                flipFlags[i] = false;
                flipFlags[deckSize - 1 - i] = true;
            }

            adjustCardScores(home, away, homeScore, awayScore);
        }

    }

    private static void advanceCard(int step) {
        int previousTrack = currentTrack;
        currentTrack += step;
        short fromNode = cardAttrs[cardIndex[previousTrack] + 3];
        short toNode = cardAttrs[cardIndex[currentTrack] + 3];
        pointAx = animDelays[fromNode << 1];
        dragX2 = animDelays[(fromNode << 1) + 1];
        dragY3 = animDelays[toNode << 1];
        dragging = animDelays[(toNode << 1) + 1];
        // The difference between node coordinates is shifted right by 8 before squaring, which
        // keeps the squared distance within int range.
        int dx = (animDelays[fromNode << 1] - animDelays[toNode << 1]) >> 8;
        int dy = (animDelays[(fromNode << 1) + 1] - animDelays[(toNode << 1) + 1]) >> 8;
        respawnTimer = isqrt(dx * dx + dy * dy);
        // Short hops are made three times longer, so a travel time never falls between 501 and
        // 1500 unless it was already that long; e.g. a distance of 400 becomes 1200.
        if (respawnTimer <= 500) {
            respawnTimer *= 3;
        }

        combo = 3;
        deathTimer = animTick2;
        short entry = cardIndex[currentTrack];
        short type;
        if ((type = cardAttrs[entry]) == 0 || type == 1) {
            loadTrack();
        }

    }

    /**
     * Returns progress from start as a share of 1024, clamped to 1024 once duration has passed or
     * when duration is 0; e.g. 250 ticks into 1000 gives 256.
     */
    private static int computeRatio(int start, int duration) {
        if (animTick2 - start <= duration && duration != 0) {
            return ((animTick2 - start) << 10) / duration;
        } else {
            return 1024;
        }
    }

    /**
     * Blends a toward b with t out of 1024; t = 0 yields a and t = 1024 yields b.
     */
    private static int lerp(int a, int b, int t) {
        return (a * (1024 - t) + b * t) >> 10;
    }

    private static int getCardType() {
        short entry = cardIndex[currentTrack];
        return cardAttrs[entry];
    }

    private static void drawCardStrip(int y) {
        graphics2.setColor(8026746);
        drawHLine(0, 184, 176);
        graphics2.setColor(13948116);
        graphics2.fillRect(0, 185, 176, 12);
        // The strip scrolls one pixel per 32 ticks, and cells are 43 pixels wide; index starts at
        // the first cell that is partly visible.
        int offset = -(animTick2 >> 5);
        int index = -offset / 43;
        int x = offset % 43 - 43;
        while (x < 176) {
            short team = costs[index % deckSize];
            drawSprite(team, x, 186, 20, 0);
            // labels[66] packs three-character team codes end to end, indexed by team number.
            drawText(labels[66].substring(team * 3, team * 3 + 3), x + 19, 186, 20);
            x += 43;
            index++;
        }
    }

    private static void renderScene2() {
        int[] typeLabels = new int[]{95, 96, 87, 98, 97};
        if (combo == 0) {
            return;
        }
        if (combo == 18) {
            boss = false;
            graphics2.setColor(10605605);
            graphics2.fillRect(0, 0, 176, 220);
            // Background rows are 18 pixels tall and scroll down one pixel per 16 ticks; starting
            // one row above the screen hides the gap at the top.
            int rowY = (animTick2 >> 4) % 18 - 18;
            int row = 0;

            while (rowY < 220) {
                int phase = (animTick2 >> 2) + (row << 4);
                // sinTable has 512 entries scaled by 2^14, so this swings the edge sprites by up
                // to 28 pixels; the right edge runs a quarter turn out of phase.
                int leftX = sinTable[phase & 511] * 28 >> 14;
                int rightX = 176 + (sinTable[(phase + 128) & 511] * 28 >> 14);
                drawSprite(47, leftX, rowY, 20, 0);
                drawSprite(47, leftX, rowY, 24, 4);
                drawSprite(47, rightX, rowY, 20, 0);
                drawSprite(47, rightX, rowY, 24, 4);
                rowY += 18;
                ++row;
            }

            int spriteY;
            if ((spriteY = 220 - (flashPos >> 16) - 24) > -24) {
                drawSprite(46, 88, spriteY, 33, 0);
            }

            if (!isFlashDone) {
                graphics2.setColor(16777215);
                drawMenuItems(0, 5, 220 - (flashPos >> 16), flashIndex);
            }

            drawSoftKeys(89, -1);
            // flashPos is 16.16 fixed point; the top 16 bits give the scroll offset in pixels.
            flashPos += bonusIncrement << 10;
            // Once the list has scrolled 235 pixels, the next entry is shown and 15 pixels' worth
            // (983040 = 15 << 16) is taken back off.
            if (!isFlashDone && (flashPos >> 16) >= 235) {
                ++flashIndex;
                if (flashIndex >= camY) {
                    isFlashDone = true;
                    currentNode = animTick2;
                }

                flashPos -= 983040;
            }

            // Three seconds after the last entry, the scene moves on through dispatchAction.
            if (isFlashDone && animTick2 - currentNode >= 3000) {
                dispatchAction(13, 1);
            }

        } else {
            if (combo != 4 && combo != 8) {
                if (combo == 9 || combo == 11 || combo == 10) {
                    drawTeamSelect();
                    buttonX = 89;
                    buttonY = 44;
                    return;
                }

                if (combo == 7) {
                    drawCardTable();
                    return;
                }

                if (combo == 12) {
                    drawTeamSelect();
                    return;
                }

                if (combo == 3) {
                    if (animTick2 > deathTimer + respawnTimer) {
                        combo = 2;
                        projScale = -dragY3;
                        animCounter = -dragging;
                        animFrame2 = 880;
                    } else {
                        int ratio = computeRatio(deathTimer, respawnTimer);
                        projScale = -lerp(pointAx, dragY3, ratio);
                        animCounter = -lerp(dragX2, dragging, ratio);
                        if (respawnTimer > 800) {
                            // The zoom dips along a half sine during travel, and it dips deeper on
                            // trips over 800 ticks.
                            animFrame2 = lerp(880, 498, (sinTable[ratio / 4 & 511] >> 5) + 512);
                        } else {
                            animFrame2 = lerp(880, 752, (sinTable[ratio / 4 & 511] >> 5) + 512);
                        }
                    }
                } else if (combo == 5) {
                    if (animTick2 > deathTimer + 1000) {
                        combo = 2;
                        projScale = -dragY3;
                        animCounter = -dragging;
                        animFrame2 = 880;
                    } else {
                        int ratio = computeRatio(deathTimer, 1000);
                        projScale = -lerp(pointAx, dragY3, ratio);
                        animCounter = -lerp(dragX2, dragging, ratio);
                        animFrame2 = lerp(117, 880, ratio);
                    }
                } else if (combo == 6) {
                    if (animTick2 > deathTimer + 1000) {
                        combo = 1;
                        projScale = -dragY3;
                        animCounter = -dragging;
                        animFrame2 = 117;
                    } else {
                        int ratio = computeRatio(deathTimer, 1000);
                        projScale = -lerp(pointAx, dragY3, ratio);
                        animCounter = -lerp(dragX2, dragging, ratio);
                        animFrame2 = lerp(880, 117, (sinTable[ratio / 8] >> 5) << 1);
                    }
                } else if (combo == 2) {
                    animFrame2 = 880;
                } else if (combo == 1) {
                    animFrame2 = 117;
                }

                String header = null;
                if (combo == 2 || combo == 3 || combo == 5 || combo == 6) {
                    header = labels[19 + difficulty2 - 1];
                }

                drawHeader(true, header);
                setClipRect(0, 30, 176, 166);
                // animFrames holds a vertex count, then x,y pairs, then a triangle count, then
                // three vertex indices per triangle.
                short vertexCount = animFrames[0];
                short triangleCount = animFrames[(vertexCount << 1) + 1];
                int pos = (vertexCount << 1) + 2;
                graphics2.setColor(15395562);

                for (int i = 0; i < triangleCount; ++i) {
                    short vertex = animFrames[pos++];
                    int x1 = projectX(vertex);
                    int y1 = projectY(vertex);
                    vertex = animFrames[pos++];
                    int x2 = projectX(vertex);
                    int y2 = projectY(vertex);
                    vertex = animFrames[pos++];
                    int x3 = projectX(vertex);
                    int y3 = projectY(vertex);
                    // skip triangles lying wholly beyond one edge of the screen
                    boolean visible;
                    if ((x1 >= 0 || x2 >= 0 || x3 >= 0) && (y1 >= 0 || y2 >= 0 || y3 >= 0) && (x1 <= 176 || x2 <= 176 || x3 <= 176) && (y1 <= 220 || y2 <= 220 || y3 <= 220)) {
                        visible = true;
                    } else {
                        visible = false;
                    }

                    if (visible) {
                        // The color is forced fully opaque, since DirectGraphics reads the top
                        // byte as alpha.
                        DirectUtils.getDirectGraphics(graphics2).fillTriangle(x1, y1, x2, y2, x3, y3, graphics2.getColor() & 16777215 | -16777216);
                    }
                }

                for (int i = 0; i < 33; ++i) {
                    short entry = cardIndex[i];
                    short type = cardAttrs[entry];
                    short region = cardAttrs[entry + 2];
                    short node = cardAttrs[entry + 3];
                    int x = 88 + ((animDelays[node << 1] + projScale) * animFrame2 >> 15);
                    // Positions are centred vertically inside the 166-pixel clip area below the
                    // header; the same offset is used in projectY so that markers line up with the
                    // mesh.
                    int y = 196 - (166 - getFontHeight(0) - 24) / 2 + ((animDelays[(node << 1) + 1] + animCounter) * animFrame2 >> 15);
                    if (region == difficulty2) {
                        if (combo == 2 && currentTrack == i) {
                            int icon;
                            if (type != 0 && type != 1) {
                                if (type == 3) {
                                    icon = 44;
                                } else if (type == 2) {
                                    icon = 45;
                                } else {
                                    icon = 43;
                                }
                            } else {
                                icon = 42;
                            }

                            if (isSaveBitSet(i)) {
                                drawSprite(38, x, y, 3, 0);
                                // settings[30] holds the blinking track plus one; that track's
                                // icon is drawn only while arrowsVisible is set.
                                if (settings[30] - 1 != i || arrowsVisible) {
                                    drawSprite(icon, x, y, 3, 0);
                                }
                            } else {
                                drawSprite(39, x, y, 3, 0);
                                if (settings[30] - 1 != i || arrowsVisible) {
                                    drawSprite(icon, x, y, 3, 0);
                                }
                            }

                            if (type > 1) {
                                drawSprite(cardAttrs[entry + 4], x, y + 9 + 2, 17, 0);
                            }
                        } else if (isSaveBitSet(i)) {
                            if (settings[30] - 1 != i || arrowsVisible) {
                                drawSprite(40, x, y, 3, 0);
                            }
                        } else if (settings[30] - 1 != i || arrowsVisible) {
                            drawSprite(41, x, y, 3, 0);
                        }
                    }
                }

                String title = "";
                if (combo == 1) {
                    int[] targets = new int[]{19, 38, 33};
                    int[] ranges = new int[]{0, 8, 19, 33};
                    int points = 0;

                    // ranges marks the first track of each difficulty, so difficulty2 must be 1 to
                    // 3, matching the targets array.
                    for (int i = ranges[difficulty2 - 1]; i < ranges[difficulty2]; ++i) {
                        if (isSaveBitSet(i)) {
                            points += cardAttrs[cardIndex[i] + 1];
                        }
                    }

                    String progress = (new StringBuffer()).append(points).append(" / ").append(targets[difficulty2 - 1]).toString();
                    int x = 88 - (measureText(progress) + 3 + 11) / 2;
                    int iconOffset = 0;
                    if (points == 0) {
                        iconOffset = 1;
                    }

                    drawSprite(107 - iconOffset, x, 57, 6, 0);
                    x += 14;
                    drawText(progress, x, 57, 6);
                    title = labels[19 + difficulty2 - 1];
                } else if (combo == 2) {
                    short entry = cardIndex[currentTrack];
                    if (!isSaveBitSet(currentTrack)) {
                        drawSprite(106, 87, 57, 10, 0);
                    } else {
                        drawSprite(107, 87, 57, 10, 0);
                    }

                    graphics2.setColor(16777215);
                    drawText((new StringBuffer()).append(cardAttrs[entry + 1]).toString(), 89, 57, 6);
                    if (getCardType() == 1 || getCardType() == 0) {
                        drawCardStrip(184);
                    }
                }

                if (combo == 3 || combo == 2) {
                    short entry = cardIndex[currentTrack];
                    short labelIndex = cardAttrs[entry + 4];
                    if (cardAttrs[entry] != 1 && cardAttrs[entry] != 0) {
                        title = labels[typeLabels[cardAttrs[entry]]];
                    } else {
                        title = labels[labelIndex];
                    }
                }

                graphics2.setColor(11739431);
                if (combo == 2 || combo == 1) {
                    drawFontText(0, replaceArg(labels[93], title, 1), 88, 51, 33);
                }

                setClipRect(0, 0, 176, 220);
                if (combo == 16) {
                    buttonX = 40;
                    buttonY = 41;
                    drawPanel();
                } else if (combo == 1 && dirty || combo == 13 || combo == 14) {
                    drawPanel();
                    buttonX = 89;
                    buttonY = -1;
                    if (combo == 1 && dirty) {
                        buttonX = -1;
                        buttonY = 44;
                    }
                } else if (combo != 3) {
                    buttonX = 43;
                    buttonY = 44;
                }

            } else {
                drawTeamSelect();
                buttonX = 89;
                if (clearedCount == 1) {
                    buttonY = 44;
                } else {
                    buttonY = 94;
                }

            }
        }
    }

    private static int projectX(int index) {
        return 88 + ((animFrames[(index << 1) + 1] + projScale) * animFrame2 >> 15);
    }

    private static int projectY(int index) {
        return 196 - (166 - getFontHeight(0) - 24) / 2 + ((animFrames[(index << 1) + 2] + animCounter) * animFrame2 >> 15);
    }

    private static void revealCard() {
        found = true;
        if (!isSaveBitSet(currentTrack)) {
            combo = 13;
            drawMessage(labels[121]);
        } else {
            combo = 2;
        }

    }

    private static void offerHint() {
        dirty = false;
        byte total = settings[22];
        int missing = 0;
        if (difficulty2 == 2) {
            // At difficulties 2 and 3 the hint reports how many points are still missing to reach
            // 10 or 30; at difficulty 1 no hint is shown.
            missing = 10 - total;
        } else if (difficulty2 == 3) {
            missing = 30 - total;
        }

        if (missing > 0) {
            String message = replaceArg(labels[33], (new StringBuffer()).append(missing).toString(), 1);
            drawMessage(message);
            dirty = true;
        }

    }

    private static void drawPanel() {
        int x = panelX;
        int y = panelY;
        int width = panelWidth;
        int height = panelHeight;
        graphics2.setColor(16777215);
        graphics2.fillRect(x, y, width, height);
        graphics2.setColor(0);
        graphics2.drawRect(x, y, width, height);
        drawMenuItems(contentWidth, barX, anchorY, barPosition);
        boolean canScrollUp = false;
        if (barPosition > 0) {
            canScrollUp = true;
        }

        boolean canScrollDown = false;
        if (barPosition < scrollLimit) {
            canScrollDown = true;
        }

        drawScrollArrows(canScrollUp, canScrollDown);
    }

    private static void selectCard(int cardIndex) {
        short type = cardAttrs[cardIndex];
        playSound(1, 1);
        if (type == 0) {
            // Type 0 deals a fresh hand unless this track is the blinking one, in which case it
            // goes straight to the card table.
            if (settings[30] - 1 != currentTrack) {
                allocHitBuffers(deckSize);

                for (int i = 0; i < deckSize; ++i) {
                    addHit(costs[i]);
                }

                gameMode = 8;
                combo = 4;
            } else {
                combo = 7;
                gameMode = 8;
                confirmed = true;
            }

            dealIndex = deckSize - 1;
            setTeams(0, costs[deckSize - 1], 3);
        } else if (type == 1) {
            combo = 8;
            gameMode = 9;
            allocHitBuffers(deckSize);

            for (int i = 0; i < deckSize; ++i) {
                addHit(costs[i]);
            }

            resolveMatches();
            setTeams(0, costs[deckSize - 1], 3);
        } else if (type == 2) {
            combo = 9;
            dealIndex = 0;
            setTeams(0, cardAttrs[cardIndex + 4], 3);
        } else if (type == 3) {
            combo = 11;
            dealIndex = 0;
            setTeams(0, cardAttrs[cardIndex + 4], 3);
        } else if (type == 4) {
            combo = 10;
            dealIndex = 0;
            setTeams(0, cardAttrs[cardIndex + 4], 3);
        }

        stopSound();
        playSound(9 + difficulty2 - 1, 0);
    }

    private static void drawMessage(String message) {
        drawTextBox(0, message, 5, 36, 166, 157, 5, 5, 15, true);
    }

    private static void initRound() {
        deadlineTime = 0;
        hintCount = 0;
        gridData = readByteBlock(0, 3338, 36, (byte[]) null);
        menuPage = 0;
        menuDepth = gridData[0];
        updateRound();
    }

    private static void updateRound() {
        if (gameMode == 1) {
            setTeams(menuPage, menuDepth, 3);
            showScene(12);
            gameStage = 1;
        } else if (gameMode == 3) {
            resetGame();
        }
    }

    private static void handleKey(int key) {
        if (matchesKey(key, 196612)) {
            if (sceneId == 12) {
                stopSound();
                if (gameMode == 1) {
                    showScene(11);
                }

                gameStage = 2;
                return;
            }

            if (gameStage == 3) {
                if (gameMode == 1) {
                    // Mode 1 adds 5000 plus comboMultiplier scaled down by 256; other modes give
                    // 1000 plus a bonus that falls by 1000 for each 2 points of kickPower, floored
                    // at zero.
                    deadlineTime += 5000 + (comboMultiplier >> 8);
                } else {
                    int timeBonus;
                    if ((timeBonus = 5000 - (kickPower / 2 - 1) * 1000) < 0) {
                        timeBonus = 0;
                    }

                    deadlineTime += timeBonus + 1000;
                }

                ++hintCount;
                // The next level is picked from the 36-entry grid cyclically.
                menuDepth = gridData[hintCount % 36];
                loadLevel();
                updateRound();
            }

            if (gameStage == 4) {
                // Mode 1 uses score table 0, and every other mode uses table 1.
                int table = 1 - (gameMode == 1 ? 1 : 0);
                int score = deadlineTime;
                if (loadedTable != table || fadeTable == null) {
                    loadRecords(table);
                }

                int rank = -1;
                for (int i = 0; i < 10; ++i) {
                    // A score enters the table only if it is strictly above a stored score; ties
                    // rank below the existing entries.
                    if (score > fadeTable[i]) {
                        rank = i;
                        break;
                    }
                }

                currentLevelNumber = rank + 1;
                if (currentLevelNumber > 0) {
                    gameStage = 5;
                    String name = promptText(labels[142], (String) null, 148, 8);
                    int newScore = deadlineTime;
                    int rounds = hintCount;
                    if (loadedTable != table || fadeTable == null) {
                        loadRecords(table);
                    }

                    // the table holds 5 int columns and 2 name columns of 10 rows each
                    int inserted = -1;
                    for (int row = 0; row < 10; ++row) {
                        if (newScore > fadeTable[row]) {
                            // Rows from the insertion point through row 8 shift down one place in
                            // every column, and row 9 drops out.
                            for (int from = 8; from >= row; --from) {
                                for (int column = 0; column < 5; ++column) {
                                    fadeTable[from + 1 + column * 10] = fadeTable[from + column * 10];
                                }

                                for (int column = 0; column < 2; ++column) {
                                    highNames[from + 1 + column * 10] = highNames[from + column * 10];
                                }
                            }

                            fadeTable[row] = newScore;
                            // Columns are score, position, rounds, time in seconds and a tie flag,
                            // each at an offset of 10 times the column.
                            fadeTable[row + 10] = row;
                            fadeTable[row + 20] = rounds;
                            fadeTable[row + 30] = (int) (System.currentTimeMillis() / 1000L);
                            fadeTable[row + 40] = 0;
                            highNames[row] = name;
                            highNames[row + 10] = "";
                            inserted = row;
                            break;
                        }
                    }

                    if (inserted >= 0) {
                        // renumber the positions; flagged rows tied with the row above share its position
                        int position = 1;
                        int lastScore = -1;

                        for (int row = 0; row < 10; ++row) {
                            if (fadeTable[row] == lastScore && fadeTable[row + 40] != 0) {
                                fadeTable[row + 10] = position;
                            } else {
                                fadeTable[row + 10] = row + 1;
                                position = row + 1;
                                lastScore = fadeTable[row];
                            }
                        }

                        saveRecords();
                    }

                    activeMenu = 4;
                    actionMode = table;
                    scoresChanged = true;
                }

                updateProgress();
            }

        }
    }

    private static void allocHitBuffers(int size) {
        hitCards = new int[size];
        hitFlags = new int[size];
        hitOrder = new int[size];
        cardCount = 0;
        columnIndex = 0;
        closedCount = 0;
    }

    private static void freeHitBuffers() {
        hitCards = null;
        hitFlags = null;
        hitOrder = null;
    }

    private static void addHit(int card) {
        // Throws once more cards are added than the size given to allocHitBuffers.
        hitCards[cardCount] = card;
        hitFlags[cardCount] = 0;
        ++cardCount;
        sortCards();
    }
}
