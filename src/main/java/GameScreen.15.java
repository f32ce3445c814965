import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] decodedPixels;
    private static int decodeWidth;
    private static int decodeHeight;
    private static int decodePos;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static int chunkLength;
    private static byte[] resourceBuffer = new byte[11589];
    private static boolean[] flagTable;
    private static int resourceOffset;
    private static byte[][] byteTables;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static int pendingIndex = -1;
    private static int pendingValue = -1;
    private static int frameCounter = 0;
    private static int elapsedTicks;
    private static int bonusIncrement;
    private static int screenState;
    private static int menuSelection;
    private static int[] quadValues = new int[4];
    private static byte[] mapBytes;
    private static byte[] layoutBytes;
    private static int[] valueTable;
    private static byte currentByte;
    private static String[] labels = new String[166];
    private static int[] slotValues = new int[20];
    private static int subState = 0;
    private static boolean pausedFlag;
    private static Graphics graphics2;
    private static int viewLeft;
    private static int viewTop;
    private static int jiggleTimer;
    private static int stageTimer;
    private static int stageStep;
    private static int menuIndex;
    private static int menuCount;
    private static int scrollX;
    private static int scrollY;
    private static int panX;
    private static int panY;
    private static int panTargetX;
    private static int panTargetY;
    private static int matchClock;
    private static int homeGoals;
    private static int awayGoals;
    private static int resultIndex;
    private static byte[] saveData;
    private static Actor[] actors;
    private static int activeActor;
    private static int aimAngle;
    private static int fouls;
    private static int gameMode;
    private static int boostTime;
    private static int accelX;
    private static int accelY;
    private static boolean effectsOn;
    private static int flashAlpha;
    private static int startX;
    private static int startY;
    private static boolean hasSelection;
    private static int cursorX2;
    private static int cursorY;
    private static int[] noteLens;
    private static int dragX;
    private static int dragY2;
    private static int audioTimer;
    private static int ballX;
    private static int ballY;
    private static int ballZ;
    private static int velocityX;
    private static int offsetX;
    private static int headingZ;
    private static int activeTarget;
    private static int focusAltId;
    private static UnitType[] unitTypes;
    private static int animSpeed;
    private static int animCount;
    private static int clearedCount;
    private static int dealIndex;
    private static int difficulty1;
    private static int[] cardIds;
    private static int[] cardScores;
    private static int[] gridG;
    private static int cardCount;
    private static int columnIndex;
    private static int closedCount;
    private static int aimAngle2;
    private static int phase;
    private static int lockTarget;
    private static int aimIndex;
    private static int bossActorId;
    private static int previousSlot;
    private static int holdTimer;
    private static int leftSlot;
    private static int rightSlot;
    private static boolean flipNext;
    private static boolean bonusFlagA;
    private static boolean bonusFlagB;
    private static boolean bonusFlagC;
    private static int bitMode;
    private static byte kickX;
    private static byte cpuDie;
    private static int kickPower;
    private static int angle;
    private static int currentSprite;
    private static int shuffleCount;
    private static int shuffleSeed;
    private static int difficulty3;
    private static short[] sinTable;
    private static boolean errorShown;

    // Insertion sort by points (wins * 3 + draws); entry 0 moves behind others on a tie.
    private static void sortCards() {
        for (int i = 0; i < cardCount; i++) {
            // Each pass appends index i and then bubbles it upward, so gridG always holds a
            // permutation of 0..cardCount-1 sorted by points.
            gridG[i] = i;
            // Points are wins times 3 plus draws, read from the 3-bit fields at bits 13 and 8. The
            // second clause also moves entry 0 toward the back on a tie, so tied rows keep entry 0
            // behind the others.
            for (int j = i; j > 0 && ((((cardScores[gridG[j - 1]] >> 13) & 7) * 3 + ((cardScores[gridG[j - 1]] >> 8) & 7) < ((cardScores[gridG[j]] >> 13) & 7) * 3 + ((cardScores[gridG[j]] >> 8) & 7)) || (gridG[j - 1] == 0 && (((cardScores[gridG[j - 1]] >> 13) & 7) * 3 + ((cardScores[gridG[j - 1]] >> 8) & 7)) == (((cardScores[gridG[j]] >> 13) & 7) * 3 + ((cardScores[gridG[j]] >> 8) & 7)))); j--) {
                int g = gridG[j - 1];
                gridG[j - 1] = gridG[j];
                gridG[j] = g;
            }
        }
    }

    // Score layout: wins from bit 13, draws from bit 8, losses from bit 5, plus a low counter.
    private static void adjustCardScores(int card1, int card2, int points1, int points2) {
        int idx1 = 0;
        int idx2 = 0;
        int g1 = 0;
        int g2 = 0;
        int g3 = 0;
        int g4 = 0;
        // If a card id is not found, its index stays 0 and entry 0 gets the points.
        for (int i = 0; i < cardCount; i++) {
            if (cardIds[i] == card1) {
                idx1 = i;
            }
            if (cardIds[i] == card2) {
                idx2 = i;
            }
        }
        // A draw gives both sides 256 plus 1. Otherwise the winner gets 8192 plus 3 and the loser
        // gets 32.
        if (points1 == points2) {
            g1 = 256;
            g3 = 1;
            g2 = 256;
            g4 = 1;
        } else if (points1 > points2) {
            g2 = 8192;
            g3 = 32;
            g4 = 3;
        } else {
            g2 = 32;
            g1 = 8192;
            g3 = 3;
        }
        // The first card gets g2 + g4: 8192 plus 3 on a win (one win and 3 in the low counter),
        // 256 plus 1 on a draw, and 32 on a loss. A fourth win would reach 32768 and a ninth draw
        // would carry into bit 11, since each field is only three bits wide.
        cardScores[idx1] += g2 + g4;
        cardScores[idx2] += g1 + g3;
        sortCards();
    }

    private static void drawCardTable() {
        int[] menuItemDefs = {106, 103, 104, 105};
        int[] offsets = {80, 104, 122, 140, 158};
        drawHeader(true, labels[95]);
        graphics2.setColor(11739431);
        drawTextWithFont(0, replaceArg(labels[93], labels[menuItemDefs[columnIndex]], 1), 88, 36, 17);
        // Each row is 17 pixels tall. At most 8 rows are shown, so the table is at most 136 pixels
        // high.
        int tableHeight = cardCount * 17;
        if (cardCount > 8) {
            tableHeight = 136;
        }
        int cardHeight = 59;
        int textY = 59 + abs(0) / 2;
        graphics2.setColor(13948116);
        graphics2.drawRect(20, 55, 135, tableHeight);
        for (int column = 0; column < 4; column++) {
            int lineX = offsets[column] - 3;
            graphics2.drawLine(lineX, 55, lineX, 55 + tableHeight);
        }
        graphics2.setColor(13948116);
        // columnIndex runs from 0 to 3 and indexes offsets[columnIndex + 1], so offsets needs five
        // entries.
        graphics2.fillRect(offsets[columnIndex] - 3, 56, offsets[columnIndex + 1] - offsets[columnIndex], tableHeight - 1);
        // closedCount is the scroll offset. It shows rows closedCount to closedCount+7 in sorted
        // order.
        for (int row = closedCount; row < cardCount && row < closedCount + 8; row++) {
            int entry = gridG[row];
            // Card id 0 is drawn with a highlighted background.
            if (cardIds[entry] == 0) {
                graphics2.setColor(16756224);
                graphics2.fillRect(20, cardHeight - 4, 136, 17);
                graphics2.setColor(13369344);
                graphics2.fillRect(offsets[columnIndex] - 3, cardHeight - 4, offsets[columnIndex + 1] - offsets[columnIndex] + 1, 17);
            }
            if (row > 0) {
                graphics2.setColor(13948116);
                drawHLine(20, cardHeight - 4, 155);
            }
            drawText(new StringBuffer().append(row + 1).toString(), 23, textY, 20);
            drawSprite(cardIds[entry], 35, cardHeight, 20, 0);
            // labels[66] holds one 3-character code per card id, so the slice starts at id * 3.
            drawText(labels[66].substring(cardIds[entry] * 3, (cardIds[entry] * 3) + 3), 53, textY, 20);
            drawText(new StringBuffer().append(((cardScores[entry] >> 13) & 7) * 3 + ((cardScores[entry] >> 8) & 7)).toString(), 89, textY, 17);
            drawText(new StringBuffer().append((cardScores[entry] >> 13) & 7).toString(), 110, textY, 17);
            drawText(new StringBuffer().append((cardScores[entry] >> 8) & 7).toString(), 128, textY, 17);
            drawText(new StringBuffer().append((cardScores[entry] >> 5) & 7).toString(), 146, textY, 17);
            cardHeight += 17;
            textY += 17;
        }
        if (cardCount > 8) {
            boolean canScrollUp = false;
            if (closedCount > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (closedCount < cardCount - 8) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
        }
    }

    private static void handleMenuKeys(int keys) {
        boolean oneShot = matchesKey(keys, 131087);
        boolean nextKey = matchesKey(keys, 131089);
        boolean pressed = matchesKey(keys, 196612);
        if (cardCount > 8) {
            // When the list is longer than 8 rows, up and down keys scroll the list and consume
            // the key press.
            if (matchesKey(keys, 131072) && closedCount > 0) {
                closedCount--;
                return;
            } else if (matchesKey(keys, 131074) && closedCount < cardCount - 8) {
                closedCount++;
                return;
            }
        }
        // Left and right keys cycle columnIndex through 0..3 with wrap-around.
        if (oneShot && --columnIndex < 0) {
            columnIndex = 3;
        }
        if (nextKey && ++columnIndex > 3) {
            columnIndex = 0;
        }
        if (pressed) {
            // On the final deal, gridG[0] == 0 means entry 0 is ranked first, and that chooses
            // which path runs.
            if (clearedCount == dealIndex + 1) {
                if (gridG[0] == 0) {
                    placeCard();
                } else {
                    resolveTurn();
                }
                freeHitBuffers();
                jiggleTimer = 10;
                errorShown = true;
                return;
            }
            clearShots();
            startPhase(12);
        }
    }

    private static void placePiece() {
        // Adding 8388608 to the angle (shifted by 8) moves the sine lookup by a quarter turn,
        // which gives the cosine for the X push.
        int pushX = -sinFixed((aimAngle2 << 8) + 8388608) << 2;
        int pushY = -sinFixed(aimAngle2 << 8) << 2;
        startMoveTo(phase, pushX, pushY, (unitTypes[actors[phase].typeIndex].threshold * 3) >> 3);
        playSound(33, 1);
        // Indices divisible by 7 (0 and 7) are the two boss slots, so their state is left as it
        // is.
        if (lockTarget % 7 != 0) {
            setActorState(lockTarget, 5);
        }
        audioTimer = lockTarget;
        hasSelection = true;
        startPhase(0);
        actors[phase].hitTimer = 300;
        actors[phase].hitId = -1;
    }

    private static void arrangePieces(boolean firstSide) {
        int sideIndex = firstSide ? 1 : 0;
        boolean spreadOut = false;
        // Pieces spread into a row unless fouls is 4 or gameMode is 3 or 7. In those cases the
        // kicker is picked at random.
        if (!(fouls == 4 || gameMode == 3 || gameMode == 7)) {
            spreadOut = true;
        }
        boolean spread = spreadOut;
        int lastSlot = firstSide ? rightSlot : leftSlot;
        if (spread) {
            int startIndex = firstSide ? 14 - 1 : 7 - 1;
            activeTarget = startIndex;
            // This walks down from the last slot on that side to the nearest active actor. It
            // relies on at least one being active.
            while (!actors[activeTarget].active) {
                activeTarget--;
            }
        } else {
            do {
                // Picks from slots 1..6, offset by 7 for the second side. It never repeats the
                // previous kicker for that side.
                activeTarget = (nextRandom() % 6) + (sideIndex * 7) + 1;
            } while (!actors[activeTarget].active || lastSlot == activeTarget);
        }
        if (firstSide) {
            rightSlot = previousSlot;
            bossActorId = 0;
        } else {
            leftSlot = previousSlot;
            bossActorId = 7;
        }
        int target = activeTarget;
        previousSlot = target;
        focusAltId = target;
        initUnits();
        setUnitPosition(activeTarget, 0, firstSide ? 2195456 : -2195456);
        setUnitPosition(bossActorId, 0, firstSide ? 3276800 : -3276800);
        int slot = firstSide ? 0 : 1;
        int mass = firstSide ? 8388608 : -8388608;
        int rowY = firstSide ? 2129920 : -2129920;
        if (!spread) {
            rowY = 0;
        }
        int index = 0;
        while (index < 14) {
            int column = slot % 11;
            // Boss slots 0 and 7 are never repositioned and keep their mass.
            if (index % 7 != 0) {
                if (index != activeTarget) {
                    // Spreads 11 columns evenly across ±1321205. Slot advances by 2, so a side
                    // fills every other column starting at 0 or 1.
                    int posX = -1321205 + ((2642411 * column) / (11 - 1));
                    int posY = rowY;
                    // Pieces near the centre line bend the row into an arc.
                    if (posX > -393216 && posX < 393216) {
                        // Near the centre line, the row is pulled in toward the middle. At posX =
                        // 0 the factor is 29/35 of rowY, and it rises as |posX| grows.
                        posY = (posY * (((abs(posX >> 8) * abs(posX >> 8)) / 393216) + 29)) / 35;
                    }
                    setUnitPosition(index, posX, posY);
                    slot += 2;
                }
                actors[index].mass = mass;
            }
            index++;
        }
        actors[activeTarget].mass = mass;
        refreshActors();
        if (sideIndex == 0) {
            activeActor = activeTarget;
        } else {
            activeActor = findActiveIndex(1 - sideIndex);
        }
    }

    private static void handleTurnInput(int keyCode) {
        if ((aimIndex == 2 || aimIndex == 3) && !bonusFlagA && (matchesKey(keyCode, 131087) || matchesKey(keyCode, 131089))) {
            // Only an even kickPower takes the direction here. A second press is blocked by
            // bonusFlagA.
            if ((kickPower & 1) == 0) {
                bonusFlagB = matchesKey(keyCode, 131089);
                if (aimIndex == 3) {
                    actors[bossActorId].velX = bonusFlagB ? 24012 : -24012;
                    actors[bossActorId].velY = 46666;
                    actors[bossActorId].state = 2;
                }
                flipNext = bonusFlagB ^ bonusFlagC;
            }
            bonusFlagA = true;
        }
        if (aimIndex == 1 && (matchesKey(keyCode, 131095) || matchesKey(keyCode, 131091))) {
            holdTimer = 0;
            aimIndex = 2;
            flipNext = !(bonusFlagB) ^ !(bonusFlagC);
            return;
        } else if (aimIndex == 0 && matchesKey(keyCode, 196612)) {
            holdTimer = elapsedTicks;
            if ((kickPower & 1) == 1) {
                aimIndex = 1;
                return;
            } else {
                aimIndex = 2;
                holdTimer = 0;
                return;
            }
        } else {
            return;
        }
    }

    private static void recordFlag() {
        // Each pair of kickPower values shares one bit. For example, 1 and 2 map to bit 0, and 3
        // and 4 map to bit 1.
        int bit = 1 << ((kickPower - 1) >> 1);
        int soundId = 7;
        // The sound differs depending on whether the flip result goes against the kicker's parity.
        if ((((kickPower & 1) == 1) && !flipNext) || ((kickPower & 1) == 0 && flipNext)) {
            soundId = 8;
        }
        playSound(soundId, 1);
        if (flipNext) {
            if ((kickPower & 1) == 1) {
                // Odd kickPower values set bits in kickX, and even values set bits in cpuDie.
                kickX |= (byte) bit;
            } else {
                cpuDie |= (byte) bit;
            }
        }
        aimIndex = -1;
    }

    private static void resetGame() {
        stopSound();
        bitMode = 0;
        kickPower = 0;
        kickX = 0;
        cpuDie = 0;
        leftSlot = -1;
        rightSlot = -1;
        startPhase(10);
        difficulty1 = 2;
    }

    private static void drawCheckbox(int x, int y, byte value, int totalBits) {
        graphics2.setColor(7763574);
        graphics2.fillRect(65, y - 8, 81, 17);
        graphics2.setColor(12961221);
        // Draws one 16-pixel box per bit, lowest bit first. It uses a byte mask, so totalBits
        // should stay at 7 or below.
        for (byte mask = 1; mask < 1 << totalBits; mask <<= 1) {
            graphics2.fillRect(x - 8 + 1, y - 8 + 1, 15, 15);
            if ((value & mask) == 0) {
                drawSprite(61, x, y, 3, 0);
            } else {
                drawSprite(139, x, y, 3, 0);
            }
            x += 16;
        }
    }

    // In bit mode 2 the count is stored above the low four bits; otherwise set bits are counted.
    private static int countBits(int value, int totalBits) {
        if (bitMode == 2) {
            return value >> 4;
        }
        int total = 0;
        int masked = value & ((1 << totalBits) - 1);
        while (masked != 0) {
            // Clears the lowest set bit on each pass, so the loop runs once per set bit.
            masked &= masked - 1;
            total++;
        }
        return total;
    }

    private static void layoutZones(int typeIndex) {
        initUnits();
        UnitType type = unitTypes[typeIndex];
        UnitType type2 = unitTypes[1 - typeIndex];
        int topZoneStart;
        int bottomZoneEnd;
        if (type.length > 1) {
            topZoneStart = (type.stop - 1) - ((type.length + 1) >> 1);
            bottomZoneEnd = topZoneStart + 1;
        } else {
            bottomZoneEnd = type.stop - 1;
            topZoneStart = (type.stop - type.length) - ((type.pad + 1) >> 1);
        }
        while (!actors[bottomZoneEnd].active || bottomZoneEnd == topZoneStart) {
            // Steps forward through the side's six slots with wrap-around until it reaches an
            // active actor that differs from the other zone slot.
            bottomZoneEnd = (bottomZoneEnd - type.start - 1 + 1) % 6 + type.start + 1;
        }
        while (!actors[topZoneStart].active || topZoneStart == bottomZoneEnd) {
            // The same as above, stepping backward. The +6 keeps the modulus non-negative.
            topZoneStart = (topZoneStart - type.start - 1 - 1 + 6) % 6 + type.start + 1;
        }
        setUnitPosition(bottomZoneEnd, 65536, 131072);
        actors[bottomZoneEnd].mass = 20971520;
        setUnitPosition(topZoneStart, -393216, 0);
        actors[topZoneStart].mass = -4194304;
        if (typeIndex == 1) {
            // The second type mirrors both placements through the origin and offsets the mass by
            // 16777216.
            setUnitPosition(bottomZoneEnd, -actors[bottomZoneEnd].posX, -actors[bottomZoneEnd].posY);
            actors[bottomZoneEnd].mass += 16777216;
            setUnitPosition(topZoneStart, -actors[topZoneStart].posX, -actors[topZoneStart].posY);
            actors[topZoneStart].mass += 16777216;
        }
        cursorX2 = bottomZoneEnd;
        cursorY = topZoneStart;
        if ((type2.length & 1) == 1) {
            int middle = type2.stop - 1 - (type2.length >> 1);
            actors[middle].posY = 655360;
            if (typeIndex == 0) {
                actors[middle].posY = -actors[middle].posY;
            }
        } else {
            int middle = type2.stop - 1 - (type2.length >> 1);
            actors[typeIndex + middle].posX = 655360;
            actors[(middle + 1) - typeIndex].posX = -655360;
        }
        // Copies positions into the previous fields so no movement is seen on the first frame.
        for (int index = 0; index < 14; index++) {
            actors[index].prevX = actors[index].posX;
            actors[index].prevY = actors[index].posY;
        }
        refreshActors();
        activeTarget = cursorX2;
        if (typeIndex == 0) {
            activeActor = cursorX2;
        } else {
            activeActor = noteLens[0];
        }
    }

    private static void dragPiece() {
        int sinX = sinTable[(angle >> 8) & 511] * 30;
        // Adding 128 to a 512-entry table is a quarter turn, so this reads the cosine.
        int cosY = sinTable[((angle >> 8) + 128) & 511] * 30;
        int actualX = sinX << 3;
        int actualY = cosY << 3;
        int distance = approxDistance(actualX, actualY);
        moveTowards(activeTarget, distance / 2, actors[activeTarget].posX + actualX, actors[activeTarget].posY + actualY);
    }

    private static void spreadPieces(boolean noWall) {
        initUnits();
        int side = 1 - actors[flashAlpha].typeIndex;
        boolean firstTeam = false;
        if (side == 0) {
            firstTeam = true;
        }
        boolean isFirstTeam = firstTeam;
        UnitType unitType = unitTypes[side];
        UnitType unitType2 = unitTypes[1 - side];
        currentSprite = unitType.start + unitType.gap + 1;
        // Skips inactive actors. Past the stop index, it jumps to stop + 1.
        while (!actors[currentSprite].active) {
            if (++currentSprite >= unitType.stop) {
                currentSprite = unitType.stop + 1;
            }
        }
        activeTarget = currentSprite;
        focusAltId = currentSprite;
        setUnitPosition(currentSprite, startX, startY);
        for (int index = 0; index < 14; index++) {
            if (index % 7 != 0) {
                prepareActor(index);
                setUnitPosition(index, actors[index].homeX, actors[index].homeY);
            }
        }
        for (int index = unitType.start + 1; index < unitType.stop; index++) {
            actors[index].posX >>= 1;
            // Team pieces are halved in X, shifted toward one end, and clamped to a slightly
            // tighter band than the opponents.
            actors[index].posY = clamp(actors[index].posY + (isFirstTeam ? -983040 : 983040), -2686976, 2686976);
        }
        for (int index = unitType2.start + 1; index < unitType2.stop; index++) {
            actors[index].posX >>= 1;
            actors[index].posY = clamp(actors[index].posY + (isFirstTeam ? -983040 : 983040), -3014656, 3014656);
        }
        actors[0].posY = 3276800;
        actors[7].posY = -3276800;
        if (!noWall) {
            int referenceY = isFirstTeam ? -3276800 : 3276800;
            int distance = approxDistance(startX, referenceY - startY);
            int wallX = startX < 0 ? -469238 : 469238;
            int stepX = startX < 0 ? 131072 : -131072;
            int stepY = 0;
            if (abs(startX) > abs(startY - referenceY)) {
                stepX >>= 1;
                stepY = isFirstTeam ? 65536 : -65536;
            }
            int endIndex;
            if (distance > 3276800) {
                endIndex = unitType2.start + 1 + unitType2.gap;
            } else if (distance > 1966080 && stepY == 0) {
                endIndex = unitType2.stop - unitType2.length;
            } else {
                endIndex = unitType2.stop;
            }
            // Divides by distance in whole units. A distance under 65536 gives a division by zero.
            int centerX = startX + (wallX - startX) * 10 / (distance >> 16);
            int centerY = startY + (referenceY - startY) * 10 / (distance >> 16);
            int index = unitType2.start + 1 + unitType2.gap;
            int count = 0;
            while (index < endIndex) {
                setUnitPosition(index, centerX + (count * stepX), centerY + (count * stepY));
                index++;
                count++;
            }
            return;
        }
    }

    private static void moveFocusPiece() {
        int team;
        int minY = (team = actors[currentSprite].typeIndex) == 0 ? -3276800 : 2228224;
        int audioX = dragX;
        int audioY = dragY2;
        int ballDeltaX = dragX - ballX;
        int ballDeltaY = dragY2 - ballZ;
        if (difficulty3 == 2 && isInsideRect(dragX, dragY2, -1310720, minY, 2621440, 1048576)) {
            audioX += ballDeltaX >> 3;
            audioY += ballDeltaY >> 3;
        }
        boostTime = 1000;
        accelX = 0;
        accelY = 0;
        int moveTime = 524288 + (approxDistance(ballDeltaX, ballDeltaY) >> 2);
        // A target beyond the end line (|y| > 3276800) gets a longer move time from the overshoot.
        int overshoot = abs(audioY) - 3276800;
        if (overshoot > 0) {
            moveTime = overshoot + 786432;
        }
        moveTowards(currentSprite, moveTime, audioX, audioY);
        if (audioY > -3276800 && audioY < 3276800) {
            boostTime = -1;
        } else {
            effectsOn = true;
        }
        if (team == 0) {
            vibrate(150);
        }
        if (difficulty3 == 2) {
            // In mode 2 the ball follows the actor's offset from the nearest corner reference.
            int deltaX = actors[currentSprite].posX - (ballX > 0 ? 2293760 : -2293760);
            int deltaY = actors[currentSprite].posY - (ballZ > 0 ? 3276800 : -3276800);
            ballX -= deltaX;
            ballZ -= deltaY;
        }
        if (aimAngle < 0) {
            audioTimer = findNearestActor(currentSprite, dragX, dragY2);
        } else {
            if (aimAngle % 7 != 0) {
                setActorState(aimAngle, 5);
            }
            audioTimer = aimAngle;
        }
        findNearestActor(team == 0 ? 7 : 0, dragX, dragY2);
        if (team == 1) {
            audioTimer = -1;
        }
        hasSelection = true;
    }

    private static void applyTilt() {
        int tiltX = 0;
        int tiltY = 0;
        if (isKeyHeld(131087)) {
            tiltX = 0 - 131072;
        }
        if (isKeyHeld(131089)) {
            tiltX += 131072;
        }
        if (isKeyHeld(131101)) {
            tiltY = 0 - 131072;
        }
        if (isKeyHeld(131103)) {
            tiltY += 131072;
        }
        if (tiltX != 0 && abs(shuffleCount) < 65536) {
            // Holding a direction adds velocity until |value| reaches 65536. Releasing it pulls
            // the value toward half each tick.
            shuffleCount += bonusIncrement * tiltX / 1000;
        } else if (tiltX == 0) {
            int target = shuffleCount >> 1;
            shuffleCount = lerpFixed14(shuffleCount, target, (bonusIncrement << 14) / 1000);
        }
        if (tiltY != 0 && abs(shuffleSeed) < 65536) {
            shuffleSeed += bonusIncrement * tiltY / 1000;
        } else if (tiltY == 0) {
            int target = shuffleSeed >> 1;
            shuffleSeed = lerpFixed14(shuffleSeed, target, (bonusIncrement << 14) / 1000);
        }
        // Small residues snap to zero so the cursor comes to a stop.
        if (abs(shuffleCount) < 100) {
            shuffleCount = 0;
        }
        if (abs(shuffleSeed) < 100) {
            shuffleSeed = 0;
        }
        shuffleCount = clamp(shuffleCount, -65536, 65536);
        shuffleSeed = clamp(shuffleSeed, -65536, 65536);
        int moveX = bonusIncrement * shuffleCount >> 5;
        int moveY = bonusIncrement * shuffleSeed >> 5;
        // Splits a large move into steps of at most about one unit, so the ring clamp is applied
        // along the way.
        int steps = 1 + (abs(max(moveX, moveY)) >> 16);
        int stepX = moveX / steps;
        int stepY = moveY / steps;
        for (int step = 0; step < steps; step++) {
            dragX += stepX;
            dragY2 += stepY;
            int offX = dragX - ballX;
            int offY = dragY2 - ballZ;
            int maxRadius = difficulty3 != 2 ? 40 : 60;
            // Keep the cursor inside a ring around the ball, between 6 and maxRadius.
            int lengthSquared;
            // Values are in 16.16 fixed point. After the shift, lengthSquared is compared in
            // pixel-squared units against maxRadius².
            if ((lengthSquared = dotProduct(offX, offY, offX, offY)) >> 16 > maxRadius * maxRadius) {
                // isqrt of the squared length shifted by 8 gives the length in 8.8 form. Scaling
                // back by 8 places the cursor on the ring edge.
                int length = isqrt(dotProduct(offX, offY, offX, offY) >> 8);
                dragX = ballX + (offX * maxRadius / length << 8);
                dragY2 = ballZ + (offY * maxRadius / length << 8);
            }
            // This uses the length from before the outer clamp. It is only true when the cursor
            // started inside the inner ring.
            if (lengthSquared >> 16 < 36) {
                int length = isqrt(dotProduct(offX, offY, offX, offY) >> 8);
                dragX = ballX + (offX * 6 / length << 8);
                dragY2 = ballZ + (offY * 6 / length << 8);
            }
        }
        if (difficulty3 == 2) {
            dragX = clamp(dragX, -2293760, 2293760);
            if (ballZ < 0) {
                dragY2 = clamp(dragY2, -3276800, 0);
            } else {
                dragY2 = clamp(dragY2, 0, 3276800);
            }
        } else {
            dragX = clamp(dragX, -2293760, 2293760);
            dragY2 = clamp(dragY2, -3836800, 3836800);
        }
        animSpeed = dragX;
        animCount = dragY2;
        actors[currentSprite].posX = ballX;
        actors[currentSprite].posY = ballZ;
        rotateActor(currentSprite, dragX, dragY2);
        // Pulls the actor back from the ball along its move vector, scaled by 2.
        actors[currentSprite].posX -= (actors[currentSprite].moveX >> 8) << 9;
        actors[currentSprite].posY -= (actors[currentSprite].moveY >> 8) << 9;
        updatePanCamera(bonusIncrement);
    }

    private static void beginTurn() {
        int kicker;
        ballX = startX;
        ballY = 0;
        ballZ = startY;
        headingZ = 0;
        offsetX = 0;
        velocityX = 0;
        boolean inWidth = false;
        if (startX < 1321205 && startX > -1321205) {
            inWidth = true;
        }
        boolean withinWidth = inWidth;
        boolean inDepth = false;
        if (abs(startY) < 3276800 && abs(startY) > 2195456) {
            inDepth = true;
        }
        boolean withinDepth = inDepth;
        boolean firstTeamFlag = false;
        if (flashAlpha < 7) {
            firstTeamFlag = true;
        }
        boolean firstTeam = firstTeamFlag;
        boolean negativeFlag = false;
        if (startY < 0) {
            negativeFlag = true;
        }
        boolean negativeSide = negativeFlag;
        // A start inside the width and between the two depth lines, on the opponent's half,
        // restarts with the ball placed on the mark.
        if (withinWidth && withinDepth && (firstTeam ^ negativeSide)) {
            headingZ = 0;
            ballY = 0;
            offsetX = 0;
            velocityX = 0;
            ballX = 0;
            if (ballZ < 0) {
                ballZ = -2555904;
                kicker = 1;
            } else {
                ballZ = 2555904;
                kicker = 0;
            }
            // kickPower starts at 1 for the negative end and 0 for the positive end. Its parity
            // later chooses the kicker.
            kickPower = kicker;
            boolean positiveSide = false;
            if (ballZ >= 0) {
                positiveSide = true;
            }
            arrangePieces(positiveSide);
            startPhase(5);
            return;
        }
        startPhase(3);
    }
}
