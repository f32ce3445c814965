import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] crcTable;
   private static int chunkOffset;
   private static int chunkLength;
   private static byte[] iendTag = "IEND".getBytes();
   private static byte[] buffer = new byte[4096];
   private static byte[] imageData = new byte[11589];
   private static int imageDataLength;
   private static byte[] imageBuffer = new byte[11589];
   private static int imageIndex;
   private static byte[][] frameData;
   private static Font boldFont = Font.getFont(64, 1, 16);
   private static int textOffset;
   private static int pendingKey = -1;
   private static Graphics mainGraphics = null;
   private static int screenWidth = 176;
   private static int animTime;
   private static int stepCount;
   private static int frameDelta;
   private static int cursorX;
   private static byte[] settings;
   private static short[] dataTable;
   private static boolean loaded;
   private static DataInputStream resourceReader;
   private static String[] labels = new String[166];
   private static Graphics graphics2;
   private static ByteArrayOutputStream recordBuffer;
   private static DataOutputStream recordWriter;
   private static ByteArrayInputStream recordInput;
   private static DataInputStream recordReader;
   private static boolean campaignMode;
   private static boolean campaignActive;
   private static boolean needsRedraw;
   private static boolean proceed;
   private static boolean menuHidden;
   private static int[] ammo = new int[5];
   private static int menuDepth;
   private static int overlayMode;
   private static int titleLabel;
   private static int menuCount;
   private static int menuFirst;
   private static int highlightY;
   private static int menuLast;
   private static int[] scoreTable;
   private static String[] labels2;
   private static int scrollPos;
   private static int scrollMax;
   private static int listTop;
   private static int listSize;
   private static int cursorPos;
   private static int cursorMax;
   private static int pageIndex;
   private static int pageCount;
   private static boolean lineupEditing;
   private static Actor[] actors;
   private static int lineupSource;
   private static int gameMode;
   private static byte[] formationCodes;
   private static int homeTeam;
   private static int awayTeam;
   private static int formationIndex;
   private static int roundType;
   private static int currentRound;
   private static int totalRounds;
   private static int selectedStat;
   private static int[] statBonus;
   private static int pointsLeft;
   private static int challengeLevel;
   private static int homeScore;
   private static byte homePenalties;
   private static byte awayPenalties;
   private static int awayScore;
   private static int currentState;
   private static int teamScreenMode;
   private static String[] playerNames;
   private static int playerScroll;
   private static int recordWins;
   private static int recordDraws;
   private static int recordLosses;
   private static int recordGoalsFor;
   private static int recordGoalsAgainst;
   private static int recordMatches;
   private static int recordCups;
   private static int recordTitles;
   private static int headerScroll;
   private static int leftSoftKey;
   private static int rightSoftKey;
   private static int scoreTableId;
   private static boolean tutorialPending;
   private static short[] waveTable;
   private static byte[] cachedData;
   private static boolean quitting;
   private static boolean hideTitle;

   private static void drawBackground() {
      graphics2.setColor(10605605);
      graphics2.fillRect(0, 0, 176, 220);
      if (quitting) {
         int phase = 0;

         // row of pulsing dots driven by the wave table
         for(int x = (animTime >> 6) % 22; x < 187; x += 22) {
            // Sample index is (animTime/4 + phase) wrapped to 0..511 by the mask, so the table is
            // read as a 512-entry cycle; each dot is shifted 32 samples so the row forms a
            // travelling wave.
            int size = 11 + (waveTable[(animTime >> 2) + phase & 511] * 5 >> 14);
            // Maps a wave sample of about ±16384 to a blend weight of about 0..256, e.g. sample
            // 8192 gives 128 + 64 = 192, weighted toward the second colour.
            int blend = 128 + (waveTable[(animTime >> 2) + phase & 511] << 7 >> 14);
            graphics2.setColor(blendColor(10605605, 16777215, blend));
            graphics2.fillArc(x - (size >> 1), 110 - (size >> 1), size, size, 0, 360);
            phase += 32;
         }
      }
   }

   private static void setTeams(int newPage, int newDepth, int newMode) {
      homeTeam = newPage;
      awayTeam = newDepth;
      teamScreenMode = newMode;
      // Mode 1 lists the squad, so names for the new home team must be loaded before the screen
      // draws them.
      if (newMode == 1) {
         loadTeamNames();
      }

      if (campaignMode) {
         stopSound();
         if (gameMode == 1 || gameMode == 3) {
            int level;
            // Challenge level is bucketed in steps of 9 and capped at 3, so only four sounds
            // (16..19) are ever chosen, e.g. level 20 gives 2 and sound 18.
            if ((level = challengeLevel / 9) > 3) {
               level = 3;
            }

            playSound(level + 16, 0);
         }
      }

   }

   private static void loadTeamNames() {
      playerScroll = 0;
      openResource(17 + homeTeam);
      int index = 0;

      try {
         // Reads at most seven names; an IOException stops early and leaves the remaining entries
         // holding the previous team's names.
         while(index < 7) {
            playerNames[index] = resourceReader.readUTF();
            ++index;
         }
      } catch (IOException e) {
         ;
      }

      closeResource();
   }

   private static void drawTeamSelect() {
      // Each team record in the team data is 18 bytes wide; colours and stats below are read at
      // fixed offsets inside it.
      int homeOffset = homeTeam * 18;
      int awayOffset;
      // Modes 1 and 2 show one team only, so the away side reuses the home record.
      if (teamScreenMode != 2 && teamScreenMode != 1) {
         awayOffset = awayTeam * 18;
      } else {
         awayOffset = homeOffset;
      }

      int leftX;
      int leftCenter;
      int rightX;
      int rightCenter;
      if (teamScreenMode != 2 && teamScreenMode != 1) {
         leftX = 19;
         rightX = 95;
         leftCenter = 50;
         rightCenter = 126;
      } else {
         leftX = 40;
         leftCenter = 100;
         rightX = 148;
         rightCenter = 208;
      }

      String title = null;
      if (campaignMode && (gameMode == 1 || gameMode == 3)) {
         title = replaceArg(labels[100], (new StringBuffer()).append(challengeLevel + 1).toString(), 1);
      } else if (ammo[menuDepth] == 10 || campaignMode) {
         if (roundType == 8 || campaignMode && gameMode == 9) {
            title = labels[96];
         }

         if (roundType == 4 || roundType == 7 || campaignMode && gameMode == 8) {
            title = labels[95];
         }

         if (roundType == 10) {
            title = labels[97];
         }

         if (roundType == 9) {
            title = labels[87];
         }

         if (roundType == 11) {
            title = labels[98];
         }

         if (roundType == 12) {
            title = labels[35];
         }
      }

      drawHeader(true, title);
      int y = 73;
      if (teamScreenMode != 2 && teamScreenMode != 1) {
         if ((teamScreenMode == 0 || teamScreenMode == 3) && ((roundType == 4 || roundType == 7) && gameMode == 8 || roundType == 8 && gameMode == 9)) {
            if (teamScreenMode == 3) {
               y = 62;
            }

            String info;
            if (currentRound != totalRounds) {
               info = replaceArg(labels[99], (new StringBuffer()).append(currentRound).toString(), 1);
               info = replaceArg(info, (new StringBuffer()).append(totalRounds).toString(), 2);
            } else {
               info = labels[101];
            }

            graphics2.setColor(0);
            drawText(0, info, 88, y, 17);
            y += 21;
         }
      } else {
         y = 38;
      }

      int panelX = leftX + 4;
      int panelWidth = rightX + 62 - leftX - 8;
      if (teamScreenMode == 2 || teamScreenMode == 1) {
         panelX = 38;
         panelWidth = 100;
         if (teamScreenMode == 1) {
            drawSprite(94, 32, y + 4, 10, 0);
            drawSprite(95, 144, y + 4, 6, 0);
         }
      }

      drawPanel(panelX, y, panelWidth, 9);
      int nameX;
      if (teamScreenMode != 2 && teamScreenMode != 1) {
         // Team short names are packed three characters per team in one label, so team n is
         // characters 3n..3n+2; the name block is centred as icon width 16 plus a 3-pixel gap plus
         // text width.
         nameX = leftCenter - (measureText(labels[66].substring(homeTeam * 3, homeTeam * 3 + 3)) + 16 + 3) / 2;
      } else {
         nameX = 88 - (measureText(labels[66].substring(homeTeam * 3, homeTeam * 3 + 3)) + 16 + 3) / 2;
      }

      drawSprite(homeTeam, nameX, y, 20, 0);
      // Skips past the 16-pixel icon and the 3-pixel gap.
      nameX += 19;
      drawText(labels[66].substring(homeTeam * 3, homeTeam * 3 + 3), nameX, y, 20);
      if (teamScreenMode != 1 && teamScreenMode != 2) {
         drawSprite(61, 88, y + 4, 3, 0);
         int awayX = rightCenter - (measureText(labels[66].substring(awayTeam * 3, awayTeam * 3 + 3)) + 16 + 3) / 2;
         drawSprite(awayTeam, awayX, y, 20, 0);
         awayX += 19;
         drawText(labels[66].substring(awayTeam * 3, awayTeam * 3 + 3), awayX, y, 20);
      }

      y += 17;
      if (teamScreenMode == 2) {
         y += 4;
         graphics2.setColor(16777215);
         if (pointsLeft > 0) {
            drawSprite(107, 87, y, 10, 0);
            leftSoftKey = -1;
         } else {
            drawSprite(106, 87, y, 10, 0);
            leftSoftKey = 89;
         }

         rightSoftKey = -1;
         drawText((new StringBuffer()).append(pointsLeft).toString(), 89, y, 6);
         y += 8;
         String statName = labels[28 + selectedStat];
         graphics2.setColor(11739431);
         drawText(0, statName, 88, y, 17);
         y += 17;
      }

      if (teamScreenMode == 0 || teamScreenMode == 3 || teamScreenMode == 1) {
         int homeShirtX = teamScreenMode != 0 && teamScreenMode != 3 ? 70 : leftCenter;
         graphics2.setColor(readColor(homeOffset + 9));
         graphics2.fillRect(homeShirtX - 9 + 4, y + 1, 11, 13);
         graphics2.setColor(readColor(homeOffset + 6));
         graphics2.fillRect(homeShirtX - 9 + 4 + 3, y + 1, 4, 13);
         drawSprite(90, homeShirtX, y, 17, 0);
         int awayShirtX = teamScreenMode != 0 && teamScreenMode != 3 ? 106 : rightCenter;
         graphics2.setColor(readColor(awayOffset + 15));
         graphics2.fillRect(awayShirtX - 9 + 4, y + 1, 11, 13);
         graphics2.setColor(readColor(awayOffset + 12));
         graphics2.fillRect(awayShirtX - 9 + 4 + 3, y + 1, 4, 13);
         drawSprite(90, awayShirtX, y, 17, 0);
         if (teamScreenMode == 0) {
            drawSprite(96, leftX, y, 20, 0);
            drawSprite(97, leftX + 62, y, 24, 0);
            drawSprite(94, rightX, y, 20, 0);
            drawSprite(95, rightX + 62, y, 24, 0);
         }

         y += 19;
      }

      int[] homeStats = new int[3];
      int[] awayStats = new int[3];
      // Team 0 takes its stats from the settings, which the points screen and the reset in
      // handleMenuAction edit; other teams read them from the fixed team data.
      if (homeTeam == 0) {
         homeStats[0] = settings[13];
         homeStats[1] = settings[11];
         homeStats[2] = settings[12];
      } else {
         homeStats[0] = cachedData[homeOffset + 5];
         homeStats[1] = cachedData[homeOffset + 3];
         homeStats[2] = cachedData[homeOffset + 4];
      }

      if (teamScreenMode != 1 && teamScreenMode != 2) {
         if (awayTeam == 0) {
            awayStats[0] = settings[13];
            awayStats[1] = settings[11];
            awayStats[2] = settings[12];
         } else {
            awayStats[0] = cachedData[awayOffset + 5];
            awayStats[1] = cachedData[awayOffset + 3];
            awayStats[2] = cachedData[awayOffset + 4];
            int boost;
            // From challenge level 36 upward the opponent is scaled by boost*320/256, i.e. 1.25x
            // per step of 36, e.g. a stat of 60 at boost 1 becomes 75; results are capped at 100.
            if (campaignMode && gameMode == 1 && (boost = challengeLevel / 36) > 0) {
               int scale = boost * 320;
               awayStats[0] = awayStats[0] * scale >> 8;
               awayStats[1] = awayStats[1] * scale >> 8;
               awayStats[2] = awayStats[2] * scale >> 8;
               if (awayStats[0] > 100) {
                  awayStats[0] = 100;
               }

               if (awayStats[1] > 100) {
                  awayStats[1] = 100;
               }

               if (awayStats[2] > 100) {
                  awayStats[2] = 100;
               }
            }
         }
      }

      for(int stat = 0; stat < 3; ++stat) {
         if (teamScreenMode != 2 && teamScreenMode != 1) {
            drawSprite(stat + 91, 88, y, 17, 0);
            graphics2.setColor(2517510);
            // Stats are out of 100 and the bar box is 62 wide, so 100 maps to 63 and fills the
            // interior; the home bar is right-aligned so both bars grow outward from the centre.
            int homeBar = homeStats[stat] * 63 / 100;
            graphics2.fillRect(leftX + 1 + (62 - homeBar), y + 1, homeBar, 10);
            graphics2.setColor(8026746);
            graphics2.drawRect(leftX, y, 62, 10);
            int awayBar = awayStats[stat] * 63 / 100;
            graphics2.setColor(2517510);
            graphics2.fillRect(rightX, y + 1, awayBar, 10);
            graphics2.setColor(8026746);
            graphics2.drawRect(rightX, y, 62, 10);
         } else {
            int bar = homeStats[stat] * 109 / 100;
            if (teamScreenMode == 2) {
               if (stat == selectedStat) {
                  graphics2.setColor(16745472);
                  graphics2.fillRect(0, y - 1, 176, 13);
                  graphics2.setColor(16777215);
                  drawText(0, "<", 23, y - 1 - 1, 24);
                  drawText(0, ">", 153, y - 1 - 1, 20);
               }

               graphics2.setColor(11776807);
               // Bonus points count double on the bar, e.g. a bonus of 5 adds 10% of the 109-pixel
               // width, about 10 pixels.
               int bonusBar = (statBonus[stat] * 109 << 1) / 100;
               graphics2.fillRect(leftX + bar, y + 1, bonusBar, 10);
               graphics2.setColor(16777215);
               // The remainder up to the 108-pixel frame is painted white so an earlier, longer
               // bar does not show through.
               graphics2.fillRect(leftX + bar + bonusBar, y + 1, 108 - bar - bonusBar, 10);
            }

            drawSprite(stat + 91, leftX - 3, y, 24, 0);
            graphics2.setColor(2517510);
            graphics2.fillRect(leftX, y + 1, bar, 10);
            graphics2.setColor(8026746);
            graphics2.drawRect(leftX, y, 108, 10);
         }

         y += 13;
      }

      if (teamScreenMode == 1) {
         int rowY = 118;
         // Role sprite per squad row: one, then three of the next, two and two, picking icons
         // 103..105.
         int[] roleSprites = new int[]{1, 1, 1, 2, 2, 3, 3};
         int firstRow = 0;
         drawPanel(leftX - 3 - 9 + 4, 118, 112, 70);

         // Stops at rowY 182 so the list stays inside the 70-pixel panel starting at 118.
         for(int row = 0; row < 7 && rowY <= 182; ++row) {
            drawSprite(102 + roleSprites[row], leftX - 3, rowY + 4, 10, 0);
            drawText(playerNames[row], leftX, rowY, 20);
            rowY += 10;
         }

         drawScrollArrows(false, false);
      }

      if (teamScreenMode == 1) {
         rightSoftKey = 44;
      }

      if (teamScreenMode == 0) {
         leftSoftKey = 43;
         rightSoftKey = 44;
      }

      if (teamScreenMode == 3) {
         leftSoftKey = 89;
         if (campaignMode && currentRound > 1 && currentState == 12) {
            rightSoftKey = 94;
         }
      }

   }

   private static void handleTeamSelectKeys(int keys) {
      int previousHome = homeTeam;
      if (teamScreenMode == 3) {
         // Mode 3 is the pre-match screen: confirming either starts mode 3 directly with a cleared
         // score, or prepares a normal match.
         if (isKeyPressed(keys, 196612)) {
            if (gameMode == 3) {
               homeScore = 0;
               awayScore = 0;
               homePenalties = 0;
               awayPenalties = 0;
               initGame(60000, 0);
               changeState(10);
               return;
            }

            prepareMatch();
            changeState(11);
         }
         return;
      }

      if (teamScreenMode == 1) {
         // Teams wrap both ways over 0..36, so 37 teams are cycled.
         if (isKeyPressed(keys, 131087) && --homeTeam < 0) {
            homeTeam = 36;
         }

         if (isKeyPressed(keys, 131089) && ++homeTeam >= 37) {
            homeTeam = 0;
         }

         if (previousHome != homeTeam) {
            loadTeamNames();
         }
      }

      if (teamScreenMode == 0) {
         if (isKeyPressed(keys, 99) && --homeTeam < 0) {
            homeTeam = 36;
         }

         if (isKeyPressed(keys, 101) && ++homeTeam >= 37) {
            homeTeam = 0;
         }

         if (isKeyPressed(keys, 131087) && --awayTeam < 0) {
            awayTeam = 36;
         }

         if (isKeyPressed(keys, 131089) && ++awayTeam >= 37) {
            awayTeam = 0;
         }

         // The choice is written back every key press so that saveOptions, when called, stores the
         // current pairing.
         settings[15] = (byte)homeTeam;
         settings[16] = (byte)awayTeam;
         if (isKeyPressed(keys, 196612)) {
            if (gameMode == 2) {
               saveOptions();
               pushMenu(16);
               return;
            }

            proceed = true;
         }
      }
   }

   // Reads three unsigned bytes from the team data as a packed RGB colour.
   private static int readColor(int offset) {
      int red = cachedData[offset];
      int green = cachedData[offset + 1];
      int blue = cachedData[offset + 2];
      // Bytes are signed in Java; adding 256 restores 0..255, e.g. byte -1 becomes 255.
      if (red < 0) {
         red += 256;
      }

      if (green < 0) {
         green += 256;
      }

      if (blue < 0) {
         blue += 256;
      }

      return (red << 16) + (green << 8) + blue;
   }

   private static void saveAccession() {
      try {
         recordBuffer = new ByteArrayOutputStream();
         recordWriter = new DataOutputStream(recordBuffer);
         // The eight record fields are written in this order; initSave reads them back in the same
         // order, so both must change together.
         recordWriter.writeInt(recordWins);
         recordWriter.writeInt(recordDraws);
         recordWriter.writeInt(recordLosses);
         recordWriter.writeInt(recordGoalsFor);
         recordWriter.writeInt(recordGoalsAgainst);
         recordWriter.writeInt(recordMatches);
         recordWriter.writeInt(recordCups);
         recordWriter.writeInt(recordTitles);
         byte[] data = recordBuffer.toByteArray();
         recordBuffer = null;
         recordWriter = null;
         saveRecord("accession", data);
      } catch (Exception e) {
         ;
      }

   }

   private static void initSave(boolean reset) {
      int value = 2;
      if (reset) {
         value = 0;
         settings[9] = 1;
         saveOptions();
      }

      // Reset sets these three entries to 0, otherwise they are set to 2.
      dataTable[624] = (short)value;
      dataTable[628] = (short)value;
      dataTable[632] = (short)value;
      byte[] data;
      if ((data = loadRecord("accession")) != null) {
         try {
            recordInput = new ByteArrayInputStream(data);
            recordReader = new DataInputStream(recordInput);
            recordWins = recordReader.readInt();
            recordDraws = recordReader.readInt();
            recordLosses = recordReader.readInt();
            recordGoalsFor = recordReader.readInt();
            recordGoalsAgainst = recordReader.readInt();
            recordMatches = recordReader.readInt();
            recordCups = recordReader.readInt();
            recordTitles = recordReader.readInt();
            recordInput = null;
            recordReader = null;
         } catch (Exception e) {
            return;
         }
      } else {
         recordWins = 0;
         recordDraws = 0;
         recordLosses = 0;
         recordGoalsFor = 0;
         recordGoalsAgainst = 0;
         recordMatches = 0;
         recordCups = 0;
         recordTitles = 0;
      }

   }

   private static void handleMenuAction(int opcode) {
      if (opcode == 12) {
         proceed = true;
         startNextMatch();
      }

      if (opcode == 18) {
         gameMode = 4;
         proceed = true;
      }

      if (opcode == 19) {
         if (settings[6] == 0) {
            tutorialPending = true;
            pushMenu(17);
         } else {
            pushMenu(10);
         }
      }

      // This is else-if with the test on 22 only; 18, 19 and 23 are checked separately, so each
      // opcode still reaches exactly one branch.
      if (opcode == 20) {
         gameMode = 2;
         pushMenu(9);
      } else if (opcode == 22) {
         if (settings[7] == 0) {
            pushMenu(18);
         } else {
            gameMode = 1;
            proceed = true;
         }
      }

      if (opcode == 23) {
         gameMode = 3;
         proceed = true;
      }

      // Full reset: record, stats (40 each) and progress flags go back to defaults, then
      // initSave(false) reloads the now zeroed record before the options are saved.
      if (opcode == 31) {
         recordWins = 0;
         recordDraws = 0;
         recordLosses = 0;
         recordGoalsFor = 0;
         recordGoalsAgainst = 0;
         recordMatches = 0;
         recordCups = 0;
         recordTitles = 0;
         saveAccession();
         settings[24] = 0;
         settings[25] = 0;
         settings[26] = 0;
         settings[27] = 0;
         settings[28] = 0;
         settings[22] = 0;
         settings[11] = 40;
         settings[12] = 40;
         settings[13] = 40;
         settings[9] = 0;
         settings[7] = 0;
         settings[6] = 0;
         settings[8] = 0;
         settings[30] = 0;
         initSave(false);
         saveOptions();
      }

   }

   private static void refreshHeader() {
      if (overlayMode != 2) {
         drawHeader(true, (String)null);
      }

   }

   private static void drawHeader(boolean animate, String message) {
      if (animate) {
         // Scroll is kept in 16.16 fixed point; frameDelta << 10 moves 1/64 pixel per delta unit,
         // and the >> 16 below takes the whole-pixel part.
         headerScroll -= frameDelta << 10;
      } else {
         headerScroll = 0;
      }

      graphics2.setColor(10605605);
      graphics2.fillRect(0, 0, 176, 30);
      graphics2.fillRect(0, 196, 176, 24);
      int offset;
      // Tile index starts from how many 56-pixel tiles have scrolled past, so the three-tile
      // pattern stays fixed to the world rather than the screen.
      int tile = -(offset = headerScroll >> 16) / 56;

      // scrolling tile border along the top and bottom bars
      for(int x = offset % 56 - 56; x < 176; x += 56) {
         // Pattern repeats every three tiles; tile 2 is drawn as a gap.
         tile %= 3;

         for(int y = 30; y >= 0; y -= 18) {
            if (tile == 0) {
               drawSprite(47, x + 56, y, 40, 4);
            }

            if (tile == 1) {
               drawSprite(47, x, y, 36, 0);
            }
         }

         for(int y = 196; y < 220; y += 18) {
            if (tile == 0) {
               drawSprite(47, x + 56, y, 24, 4);
            }

            if (tile == 1) {
               drawSprite(47, x, y, 20, 0);
            }
         }

         ++tile;
      }

      graphics2.setColor(11739431);
      graphics2.fillRect(0, 28, 176, 2);
      graphics2.fillRect(0, 197, 176, 2);
      graphics2.setColor(16777215);
      drawHLine(0, 27, 176);
      drawHLine(0, 199, 176);
      drawHLine(0, 196, 176);
      graphics2.fillRect(0, 30, 176, 166);
      if (ammo[menuDepth] != 0 && !hideTitle) {
         String text = null;
         if (message != null) {
            text = message;
         } else if (titleLabel != -1) {
            text = labels[titleLabel];
         }

         if (text != null) {
            graphics2.setColor(16777215);
            textOffset = 0;
            drawText(1024, text, 88, 7, 17);
         }
      } else {
         drawSprite(46, 88, 2, 17, 0);
      }

      if ((!campaignMode || !campaignActive && campaignMode) && !menuHidden && overlayMode == 0) {
         graphics2.setColor(16745472);
         // The height works out to the font height; highlightY cancels out.
         graphics2.fillRect(0, highlightY, 176, highlightY + getFontHeight(0) - highlightY);
      }
   }

   private static void drawStatsTable() {
      StringBuffer buffer = new StringBuffer();
      loadRecords(scoreTableId);

      for(int i = 0; i < 10; ++i) {
         String[] stats = new String[]{(new StringBuffer()).append(scoreTable[i + 10]).toString(), (new StringBuffer()).append(labels2[i]).toString(), (new StringBuffer()).append(scoreTable[i]).toString(), (new StringBuffer()).append(scoreTable[i + 20]).toString()};
         buffer.append(formatString(labels[36], stats));
      }

      drawTextBox(0, buffer.toString(), 0, 36, 176, 157, 11, 0, 0, true);
      clearRecords();
   }

   private static void drawLineupPanel() {
      String title = null;
      // The second test is always true once campaignMode holds, so this reduces to campaignMode.
      if (campaignMode && (campaignActive || !campaignMode)) {
         title = labels[69];
      }

      drawHeader(false, title);
      graphics2.setColor(13948116);
      graphics2.fillRect(46, 41, 84, 127);
      graphics2.setColor(16777215);
      graphics2.drawRect(47, 42, 81, 124);
      drawHLine(47, 104, 128);
      graphics2.drawRect(67, 42, 40, 19);
      graphics2.drawRect(67, 147, 40, 19);
      graphics2.drawArc(67, 84, 41, 41, 0, 360);
      // each two-bit field of the code holds the player count of one line, minus one
      byte code;
      // A code of 0x25 gives 1+1 = 2 defenders, 1+1 = 2 midfielders and 2+1 = 3 forwards; each
      // line is at most four players.
      int defenders = ((code = formationCodes[formationIndex]) & 3) + 1;
      int midfielders = (code >> 2 & 3) + 1;
      int forwards = (code >> 4 & 3) + 1;
      graphics2.setColor(153);
      // The pitch interior is 81 pixels wide; players sit at the centres of equal slots, e.g.
      // three defenders use 27-pixel slots at x 60, 87, 114.
      int spacing = 81 / defenders;
      int x = 47 + spacing / 2;
      // Actor 0 is the keeper, drawn separately at the bottom; outfield players follow in line
      // order from index 1.
      int player = 1;

      for(int i = 0; i < defenders; ++i) {
         drawSprite((actors[player].selected ? 1 : 0) + 102, x, 135, 3, 0);
         x += spacing;
         ++player;
      }

      spacing = 81 / midfielders;
      x = 47 + spacing / 2;

      for(int i = 0; i < midfielders; ++i) {
         drawSprite(actors[player].selected ? 104 : 102, x, 104, 3, 0);
         x += spacing;
         ++player;
      }

      spacing = 81 / forwards;
      x = 47 + spacing / 2;

      for(int i = 0; i < forwards; ++i) {
         drawSprite(actors[player].selected ? 105 : 102, x, 73, 3, 0);
         x += spacing;
         ++player;
      }

      drawSprite(103, 88, 163, 3, 0);
      graphics2.setColor(11739431);
      drawText(0, (new StringBuffer("< ")).append(labels[107 + formationIndex]).append(" >").toString(), 88, 190, 33);
      leftSoftKey = 148;
      rightSoftKey = -1;
   }

   private static void handleLineupKeys(int keys) {
      if (isKeyPressed(keys, 131087)) {
         // Formation index wraps over 0..9, matching the ten formation names at labels 107..116.
         if (--formationIndex < 0) {
            formationIndex = 9;
         }

         needsRedraw = true;
      }

      if (isKeyPressed(keys, 131089)) {
         if (++formationIndex > 9) {
            formationIndex = 0;
         }

         needsRedraw = true;
      }

      if (isKeyPressed(keys, 196612)) {
         // The formation is applied before leaving so the next state sees the chosen lineup.
         applyFormation(0, formationIndex);
         if (campaignMode && (campaignActive || !campaignMode)) {
            if (lineupSource != 0) {
               changeState(9);
               lineupEditing = false;
               return;
            }

            changeState(11);
         } else {
            switchScreen(13, 1);
            resetKeys();
         }
      }

   }
}
