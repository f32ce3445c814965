import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] colorTable;
   private static int animTick;
   private static int frameCounter;
   private static int frameCount;
   private static boolean paused;
   private static byte[] chunkIhdr = "IHDR".getBytes();
   private static byte[] iendTag = "IEND".getBytes();
   private static byte[] idatTag = "IDAT".getBytes();
   private static byte[] buffer = new byte[4096];
   private static byte[] tileData = new byte[11589];
   private static int colorType;
   private static int lineHeight;
   private static int angleStep;
   private static byte[] imageBytes = new byte[11589];
   private static boolean[] flags;
   private static int frameCount2;
   private static Font smallFont = Font.getFont(0, 0, 8);
   private static Font largeFont = Font.getFont(64, 1, 0);
   private static int count;
   private static int selectedIndex = -1;
   private static int hoverIndex = -1;
   private static int scrollOffset = 0;
   private static int clipY = 0;
   private static int screenWidth = 176;
   private static int screenHeight = 220;
   private static int cursorX3;
   private static int animTick2;
   private static int elapsedTicks;
   private static int elapsedTicksStep;
   private static boolean arrowsVisible;
   private static int blinkTime;
   private static boolean gameOver;
   private static int moveSpeed;
   private static int lives;
   private static int averageDelta;
   private static int startTime;
   private static byte[] settings;
   private static byte[] blockTypes;
   private static short[] dataTable;
   private static int[] angleTable;
   private static boolean loadFailed;
   private static byte collisionFlag;
   private static boolean canMove;
   private static int cursorIndex;
   private static DataInputStream dataIn;
   private static boolean firstRun = true;
   private static String[] labels = new String[166];
   private static int[] counters = new int[20];
   private static int anchorX = 0;
   private static boolean dirty2;
   private static Graphics backGraphics;
   private static boolean frameReady;
   private static boolean fading;
   private static boolean active;
   private static boolean flash;
   public static boolean debug;
   private static boolean firstFrame;
   private static boolean clearScreen;
   public static Thread gameThread;
   private static GameScreen instance;
   private static int currentLevel;
   private static Object keyLock = new Object();
   private static boolean boss;
   private static boolean bossDead;
   private static boolean gameOver2;
   private static boolean endingFlag;
   private static boolean confirmExit;
   private static boolean initialized;
   private static int cursorX;
   private static String currentText;
   private static int[] ammo = new int[5];
   private static int[] ammoMax = new int[5];
   private static int[] cooldowns = new int[11];
   private static int activeMenu;
   private static int cameraX;
   private static int cameraY;
   private static int autoMode;
   private static int cameraY2;
   private static int bulletCount;
   private static int menuSelection;
   private static int coins;
   private static int spawnCount;
   private static int buttonCount;
   private static int bonus;
   private static int listTop;
   private static int anchorX2;
   private static int anchorY;
   private static int barX;
   private static int barPosition;
   private static int ammoCount;
   private static int penalty;
   private static int enemyX;
   private static int enemyY;
   private static String errorText;
   private static boolean exitRequested;
   private static int bulletX;
   private static int bulletY;
   private static int[] cameraTable;
   private static int[] laneWidths;
   private static int[] laneWidth;
   private static int[] laneSpeed;
   private static int[] laneState;
   private static int[] laneTimer;
   private static int[] particleX;
   private static int[] frameIndices;
   private static int[] frameDelays;
   private static int bulletCount2;
   private static boolean bossDefeated;
   private static int bossHealth;
   private static int bossState;
   private static int bossTimer;
   private static int bossSpeed;
   private static Actor[] actors;
   private static int activeActor;
   private static int aimAngle;
   private static int frameAccum;
   private static int autoFireFlag;
   private static int gameTicks;
   private static int fouls;
   private static int dialogX;
   private static int gameMode;
   private static boolean dialogOpen;
   private static int cursorAnim;
   private static int dragTarget;
   private static int dragMode;
   private static int boostTime;
   private static int accelX;
   private static int accelY;
   private static int dragY;
   private static int alarmTime;
   private static int goalsA;
   private static int cpuWins;
   private static boolean bodyAlive;
   private static int lastHitTime;
   private static int flashAlpha;
   private static boolean hasSelection;
   private static int comboTimer;
   private static int comboMultiplier;
   private static int comboStep;
   private static int elapsedMs;
   private static byte keyCode2;
   private static byte keyState;
   private static int[] posX;
   private static int[] posY;
   private static byte[] spriteData;
   private static int[] frameIndices2;
   private static int cursorX2;
   private static int cursorY;
   private static int[] laneStartY;
   private static int[] health;
   private static byte[] formationCodes;
   private static int[] drawOrder;
   private static int[] noteLens;
   private static int[] distances;
   private static byte[] glyphMetrics;
   private static byte[] glyphOffsets;
   private static byte[] ambientData;
   private static int boardX;
   private static int boardY;
   private static int dragX;
   private static int dragY2;
   private static int audioTimer;
   private static boolean audioMuted;
   private static int ambientPos;
   private static int ambientLen;
   private static int hintTimer;
   private static int chargeTimer;
   private static byte chargeLevel;
   private static int ballX;
   private static int ballY;
   private static int ballZ;
   private static int velocityX;
   private static int offsetX;
   private static int headingZ;
   private static int activeTarget;
   private static int focusAltId;
   private static int dropTimer;
   private static UnitType[] unitTypes;
   private static int keyCode;
   private static int nextLevel;
   private static int nextLevelTime;
   private static boolean hasPendingScene;
   private static int idleTimer;
   private static boolean hintShown;
   private static int goalTimer;
   private static int penaltyTimer;
   private static short[] cardIndex;
   private static int neighbor;
   private static int alertTime;
   private static int aimAngle2;
   private static int phase;
   private static int lockTarget;
   private static int aimIndex;
   private static int bossActorId;
   private static int previousSlot;
   private static int holdTimer;
   private static boolean flipNext;
   private static boolean bonusFlagA;
   private static boolean bonusFlagB;
   private static boolean bonusFlagC;
   private static int kickPower;
   private static int difficulty;
   private static int angle;

   public final void run() {
      loadFailed = false;
      listTop = -1;
      frameReady = true;
      try {
         // The reads below must follow the resource's layout exactly: 39 bytes, then 678 shorts,
         // then 298 ints. If any count changes, every value read after it shifts.
         openResource("i", 0L);
         blockTypes = new byte[39];
         readResource(0, 39, blockTypes);
         dataTable = new short[678];
         for (int index = 0; index < 678; index++) {
            dataTable[index] = dataIn.readShort();
         }
         angleTable = new int[298];
         for (int index = 0; index < 298; index++) {
            angleTable[index] = dataIn.readInt();
         }
         closeResource();
      } catch (IOException e) {
      }
      if (!loadFailed) {
         startTime = (int) System.currentTimeMillis();
         animTick2 = 0;
         moveSpeed = 0;
         lives = 0;
         resetTimer();
         // Stored options are only used when the record has exactly 31 bytes. Anything else,
         // including a missing record, is replaced by defaults with the first three entries set to
         // 1.
         if ((settings = loadRecord("ropt")) == null || settings.length != 31) {
            settings = new byte[31];
            for (int index = 0; index < 31; index++) {
               settings[index] = 0;
            }
            settings[0] = 1;
            settings[1] = 1;
            settings[2] = 1;
            settings[3] = 0;
         }
         // settings[3] is consumed once per start. Its value moves into collisionFlag and the
         // stored slot is cleared, so a later save does not carry it forward.
         collisionFlag = settings[3];
         settings[3] = 0;
         loadSound(1);
         gameOver2 = true;
         menuSelection = -1;
         confirmExit = false;
         initialized = false;
         cameraY2 = -1;
         coins = -1;
         bonus = -1;
         endingFlag = false;
         hideHeader = true;
         sineTableReady = false;
         int startValue = 1;
         int rowCount = 14;
         // 512-step sine table scaled to 16384, built with a cosine recurrence
         short[] sine = new short[512];
         // The recurrence runs on 2^30-scaled values: previous is cos(0) and current is cos of one
         // step. Each new value is 2·cos(step)·current − previous. Shifting right by 16 brings
         // 2^30 down to the stored 16384 scale.
         long previous = 1073741824L;
         long current = 1073660973L;
         // The first two cosine values are written directly because the loop only starts producing
         // values from the third one.
         sine[128] = 16384;
         sine[129] = 16382;
         for (int step = 2; step < 128; step++) {
            // 2147321946 is 2·cos(one step) at the same 2^30 scale, so the shift by 30 keeps the
            // product on that scale. Doing this in 64 bits avoids overflowing the multiply.
            long next = (current * 2147321946L >> 30) - previous;
            sine[step + 128 & 0x1ff] = (short) (int) (next >> 16);
            previous = current;
            current = next;
         }
         // This mirrors the falling quarter (128..255) into 256..384 with the sign flipped. That
         // fills the negative half-wave in front of the peak.
         for (int step = 127; step >= 0; step--) {
            sine[384 - step & 0x1ff] = (short) -sine[step + 128 & 0x1ff];
         }
         // This copies the negated first half into the last half, wrapping with & 0x1ff. At step
         // 128 it fills index 0 with the negated value at 256, and that value is 0. No index is
         // left unwritten.
         for (int step = 255; step > 0; step--) {
            sine[step + 384 & 0x1ff] = (short) -sine[step + 128 & 0x1ff];
         }
         waveTable = sine;
         // Code that reads waveTable can check this flag, which is only set after the whole table
         // is filled.
         sineTableReady = true;
         textLines = new String[7];
         formationCodes = readByteBlock(0, 3740, 10, (byte[]) null);
         initTables();
         loadStrings(1);
         loadFailed = true;
         loadSprites(2);
      }
      fading = false;
      active = false;
      flash = false;
      firstFrame = false;
      clearScreen = true;
      exitRequested = false;
      canMove = false;
      debug = false;
      startGame();
      resetKeys();
      // Main loop. Every blocking or slow step re-checks gameThread, and clearing gameThread to
      // null is the only way out.
      mainLoop: while (true) {
         if (gameThread == null) {
            return;
         }
         boss = false;
         do {
            if (!debug) {
               updateTimer();
               handleKeys();
               if (gameThread == null) {
                  return;
               }
               if (exitRequested) {
                  clearScreen = false;
                  firstFrame = true;
               } else if (active) {
                  int keepPlaying;
                  if (leaveMatch) {
                     keepPlaying = 0;
                  } else {
                     // Play time advances by the real elapsed step. The simulation below consumes
                     // the same time in fixed 30 ms slices.
                     playTime += elapsedTicksStep;
                     sceneUpdate: {
                        if (sceneId != 12 && sceneId != 15) {
                           if (requestedScene >= 0) {
                              // requestedArg is a countdown in ms. The requested scene only
                              // switches once it goes below zero.
                              if ((requestedArg -= elapsedTicksStep) < 0) {
                                 if (requestedScene == 10) {
                                    recordFlag();
                                 }
                                 requestScene(requestedScene);
                              }
                              // In these modes a pending switch to scene 10 while play is still in
                              // scene 0 ends the turn at once, and this frame's scene update is
                              // skipped.
                              if ((gameMode == 7 || gameMode == 3 || fouls == 4) && requestedScene == 10 && sceneId == 0) {
                                 finishTurn();
                                 break sceneUpdate;
                              }
                           }
                           sceneSwitch: switch (sceneId) {
                              case 0:
                                 if (aimIndex >= 3) {
                                    finishTurn();
                                    break;
                                 }
                                 if (!dialogOpen) {
                                    // Fixed-step accumulator. Whatever real time has passed is
                                    // spent in 30 ms ticks, so the simulation does not depend on
                                    // the frame rate. For example, 75 ms pending gives two ticks
                                    // and leaves 15 ms for the next frame.
                                    frameAccum += elapsedTicksStep;
                                    while (frameAccum >= 30) {
                                       frameAccum -= 30;
                                       elapsedMs += 30;
                                       // A human-controlled actor only takes input while both its
                                       // action and stun timers have run out, which means both are
                                       // negative.
                                       if (actors[activeActor].actionTimer < 0 && actors[activeActor].stunTimer < 0) {
                                          // Slot 0 of each team of 7 is the goalkeeper. Under
                                          // manual control it only moves sideways along the goal
                                          // line.
                                          if (activeActor % 7 == 0) {
                                             if (actors[activeActor].state == 1 || actors[activeActor].state == 6) {
                                                boolean leftHeld = isKeyHeld(131087);
                                                boolean rightHeld = isKeyHeld(131089);
                                                // The keeper's depth velocity is forced to zero, so
                                                // input can only change vx.
                                                actors[activeActor].vz = 0;
                                                int speedX = actors[activeActor].vx;
                                                int maxSpeed = unitTypes[actors[activeActor].team].maxSideSpeed;
                                                int acceleration = unitTypes[actors[activeActor].team].acceleration;
                                                int deceleration = unitTypes[actors[activeActor].team].deceleration;
                                                // Holding one direction accelerates up to ±maxSpeed.
                                                // Holding both keys or neither counts as releasing,
                                                // and speed then decays toward zero without crossing
                                                // it.
                                                if (leftHeld && !rightHeld) {
                                                   if ((speedX -= acceleration) < -maxSpeed) {
                                                      speedX = -maxSpeed;
                                                   }
                                                } else if (rightHeld && !leftHeld) {
                                                   if ((speedX += acceleration) > maxSpeed) {
                                                      speedX = maxSpeed;
                                                   }
                                                } else {
                                                   // Each branch stops at zero, so deceleration never
                                                   // flips the direction.
                                                   if (speedX < 0 && (speedX += deceleration) > 0) {
                                                      speedX = 0;
                                                   }
                                                   if (speedX > 0 && (speedX -= deceleration) < 0) {
                                                      speedX = 0;
                                                   }
                                                }
                                                // Sideways limit of ±1190133, in 16.16 units (about
                                                // 18.2). Only motion further outward is cancelled,
                                                // so the keeper can always move back in.
                                                if (speedX < 0 && actors[activeActor].x < -1190133) {
                                                   speedX = 0;
                                                }
                                                if (speedX > 0 && actors[activeActor].x > 1190133) {
                                                   speedX = 0;
                                                }
                                                actors[activeActor].vx = speedX;
                                                // The facing is fixed toward negative z while the
                                                // keeper is steered by hand.
                                                actors[activeActor].heading = 25165824;
                                                actors[activeActor].dirX = 0;
                                                actors[activeActor].dirZ = -65536;
                                             }
                                          } else if (!hasSelection) {
                                             int steering = 0;
                                             if (dragTarget < 0 && dragMode < 0) {
                                                int maxSpin = unitTypes[actors[activeActor].team].maxSpin;
                                                if (isKeyHeld(131087)) {
                                                   // Above a speed of 18000 the spin changes at half
                                                   // the rate, which makes turning less sharp at speed.
                                                   if (actors[activeActor].speed > 18000) {
                                                      actors[activeActor].spin -= 110000;
                                                   } else {
                                                      actors[activeActor].spin -= 220000;
                                                   }
                                                   // Spin is clamped to ±maxSpin of the actor's unit
                                                   // type after each change.
                                                   if (actors[activeActor].spin < -maxSpin) {
                                                      actors[activeActor].spin = -maxSpin;
                                                   }
                                                   steering = 1;
                                                }
                                                if (isKeyHeld(131089)) {
                                                   if (actors[activeActor].speed > 18000) {
                                                      actors[activeActor].spin += 110000;
                                                   } else {
                                                      actors[activeActor].spin += 220000;
                                                   }
                                                   if (actors[activeActor].spin > maxSpin) {
                                                      actors[activeActor].spin = maxSpin;
                                                   }
                                                   steering = 1;
                                                }
                                                // Steering is ignored for 200 ticks after cursorAnim
                                                // is set. A zero cursorAnim disables this hold-off.
                                                if (steering != 0 && cursorAnim != 0 && elapsedTicks - cursorAnim < 200) {
                                                   steering = 0;
                                                }
                                             }
                                             if (steering != 0) {
                                                drawBackground(activeActor, unitTypes[actors[activeActor].team].runSpeed >> 1);
                                             } else {
                                                stopActor(activeActor);
                                             }
                                          }
                                       }
                                       int thinkFlag = 0;
                                       // AI thinking runs only on every 8th fixed tick, counted by
                                       // ambientLen. Movement still runs on every tick.
                                       if ((ambientLen & 7) == 0) {
                                          thinkFlag = 1;
                                       }
                                       int thinkTick = thinkFlag;
                                       if (thinkFlag != 0) {
                                          updateActors();
                                       }
                                       // noteLens[0] and noteLens[7] are read here as the per-team
                                       // player chosen for the keeper comparisons below, indexed
                                       // by team.
                                       int[] keepers = {noteLens[0], noteLens[7]};
                                       if (activeTarget >= 0) {
                                          // Possession side: with 7 slots per team, an owner index
                                          // divided by 7 gives that owner's team.
                                          ambientPos = activeTarget / 7;
                                       }
                                       for (int index = 0; index < 14; index++) {
                                          Actor actor;
                                          if ((actor = actors[index]).active) {
                                             if (thinkTick != 0) {
                                                updateActor(index);
                                             }
                                             int team = actor.team;
                                             // slot 0 of each team is the goalkeeper
                                             if (index % 7 == 0 && (index != activeActor || actor.state != 1 && actor.state != 6)) {
                                                int sideFlag = 0;
                                                // Goals sit at z = ±3276800 (50 units). Team 0
                                                // defends +z. The box is 16 units deep, measured
                                                // inward from each goal, and 40 units wide.
                                                int goalZ = team == 0 ? 3276800 : -3276800;
                                                int boxZ = team == 0 ? goalZ - 1048576 : goalZ;
                                                boolean ballInBox = isInsideRect(ballX, ballZ, -1310720, boxZ, 2621440, 1048576);
                                                // If a keeper holds the ball outside its box, the
                                                // keeper lets go. The ball takes over the keeper's
                                                // position and velocity, and in states 1 and 4 it is
                                                // nudged 4 units ahead in the direction of sideways
                                                // motion.
                                                if (index == activeTarget && !ballInBox) {
                                                   activeTarget = -1;
                                                   velocityX = actors[index].vx;
                                                   offsetX = actors[index].vy;
                                                   headingZ = actors[index].vz;
                                                   ballX = actors[index].x;
                                                   ballY = actors[index].y;
                                                   ballZ = actors[index].z;
                                                   if (actor.state == 1 || actor.state == 4) {
                                                      if (velocityX < 0) {
                                                         ballX -= 262144;
                                                      }
                                                      if (velocityX > 0) {
                                                         ballX += 262144;
                                                      }
                                                   }
                                                }
                                                switch (actor.state) {
                                                   case 1: {
                                                      if (activeTarget == index) {
                                                         setStateOnly(index, 6);
                                                         break;
                                                      }
                                                      if (canAct(index)) {
                                                         // The keeper comes out to claim a slow ball inside
                                                         // the box (both components under 20000). It only
                                                         // does so when it is the team's chosen player and is
                                                         // closer than the opposing one, or within 16 units.
                                                         if (abs(velocityX) < 20000 && abs(headingZ) < 20000 && ballInBox
                                                               && keepers[team] == index && (distances[index]
                                                               < distances[keepers[1 - team]] || distances[index] < 1048576)) {
                                                            setStateOnly(index, 3);
                                                            break;
                                                         }
                                                         if (activeTarget < 0) {
                                                            int ballMoving = 0;
                                                            if (abs(velocityX) + abs(headingZ) > 10000) {
                                                               ballMoving = 1;
                                                            }
                                                            int ballIncoming = 0;
                                                            if (team == 0 && ballZ < actor.z || team == 1 && ballZ > actor.z) {
                                                               ballIncoming = 1;
                                                            }
                                                            // A shot counts as a threat only when all of these
                                                            // hold: the ball moves with summed speed over 10000,
                                                            // it is still in front of the keeper, the team's
                                                            // reaction time has passed since the last hit, and
                                                            // the ball's depth velocity heads toward the
                                                            // keeper's side.
                                                            if ((ballMoving & ballIncoming) != 0 && elapsedMs - lastHitTime > unitTypes[team].reactionTime
                                                                  && (actor.z >> 16) * headingZ > 0) {
                                                               // Ticks until the ball reaches the keeper's depth.
                                                               // The crossing point adds half the sideways
                                                               // acceleration times ticks squared. Example: ballX
                                                               // 0, vx 1000, accelX 0, 20 ticks gives crossX 20000.
                                                               int ticks = (actor.z - ballZ) / headingZ;
                                                               int crossX;
                                                               int gap = abs((crossX = ballX + ticks * velocityX
                                                                     + ticks * ticks * accelX / 2) - actor.x);
                                                               // A sideways distance the keeper can cover per tick:
                                                               // half of its current speed plus its maximum keeper
                                                               // speed.
                                                               int reach = abs(actor.vx) + unitTypes[actors[index].team].maxKeeperSpeed >> 1;
                                                               // Only shots crossing within ±1200620 (about 18.3
                                                               // units) of the goal centre get a save attempt.
                                                               if (crossX < 1200620 && crossX > -1200620) {
                                                                  int ballSpeed = approxDistance(velocityX, headingZ);
                                                                  int travel;
                                                                  int arrival;
                                                                  // A dive happens when arrival is 1..23 ticks away
                                                                  // and the gap exceeds reach·arrival plus one unit.
                                                                  // In that case walking would not get there in time.
                                                                  if ((arrival = safeDivide(travel = approxDistance(crossX - ballX, actor.z - ballZ),
                                                                        ballSpeed)) > 0 && arrival < 24
                                                                        && gap > reach * arrival + 65536) {
                                                                     actor.targetX = crossX;
                                                                     actor.targetZ = actor.z;
                                                                     actor.vx = (crossX - actor.x) / arrival;
                                                                     actor.vx = clamp(actor.vx, -unitTypes[actors[index].team].maxKeeperSpeed,
                                                                           unitTypes[actors[index].team].maxKeeperSpeed);
                                                                     int height;
                                                                     int jumpHeight;
                                                                     // Ball height on arrival uses gravity 3200 per
                                                                     // tick². Example: y 0, vy 40000, arrival 10 gives
                                                                     // 400000 − 160000 = 240000. Two units (131072) are
                                                                     // subtracted for the keeper's own reach.
                                                                     if ((jumpHeight = (height = ballY + arrival * offsetX
                                                                           - arrival * arrival * 3200 / 2) - 131072) < 0) {
                                                                        jumpHeight = 0;
                                                                     }
                                                                     // Launch speed is chosen so the keeper gains the
                                                                     // needed height by arrival. It is capped at 80000.
                                                                     actor.vy = jumpHeight / arrival + arrival * 3200 / 2;
                                                                     if (actor.vy > 80000) {
                                                                        actor.vy = 80000;
                                                                     }
                                                                     setStateOnly(index, 2);
                                                                     break;
                                                                  }
                                                                  int height;
                                                                  int jumpHeight;
                                                                  // Jump-only save: the same height forecast, but with
                                                                  // a 4-unit reach allowance.
                                                                  if ((jumpHeight = (height = ballY + arrival * offsetX
                                                                        - arrival * arrival * 3200 / 2) - 262144) < 0) {
                                                                     jumpHeight = 0;
                                                                  }
                                                                  int riseTicksSquared;
                                                                  int riseTicks = isqrt(riseTicksSquared = jumpHeight * 512 / 3200) >> 8;
                                                                  // A vertical jump is chosen only when the ball
                                                                  // arrives in less than half the time the rise would
                                                                  // take. arrival is forced to at least 1 so the
                                                                  // division below cannot be by zero.
                                                                  if (arrival < riseTicks / 2) {
                                                                     if (arrival == 0) {
                                                                        arrival = 1;
                                                                     }
                                                                     actor.vx = (crossX - actor.x) / arrival;
                                                                     actor.vx = clamp(actor.vx, -unitTypes[actors[index].team].maxKeeperSpeed,
                                                                           unitTypes[actors[index].team].maxKeeperSpeed);
                                                                     actor.vz = 0;
                                                                     actor.vy = riseTicks * 3200;
                                                                     if (actor.vy > 80000) {
                                                                        actor.vy = 80000;
                                                                     }
                                                                     setStateOnly(index, 7);
                                                                     break;
                                                                  }
                                                               }
                                                            }
                                                         }
                                                      }
                                                      int trackX;
                                                      int trackZ;
                                                      // The keeper tracks an opposing player when
                                                      // audioTimer points to one, and the ball otherwise.
                                                      if (audioTimer >= 0 && actors[audioTimer].team != team) {
                                                         trackX = actors[audioTimer].x;
                                                         trackZ = actors[audioTimer].z;
                                                      } else {
                                                         trackX = ballX;
                                                         trackZ = ballZ;
                                                      }
                                                      int depth;
                                                      // Guard depth off the goal line: distance to the
                                                      // goal minus 4 units, but never less than 1 unit
                                                      // plus a quarter of that distance. It is capped at
                                                      // 15.5 units (1015808).
                                                      if ((depth = maxOf(abs(trackZ - goalZ) - 262144,
                                                            65536 + abs(trackZ - goalZ) / 4)) > 1015808) {
                                                         depth = 1015808;
                                                      }
                                                      int guardZ = goalZ + (team == 0 ? -depth : depth);
                                                      // The goalposts are at x = ±600310. The vector to
                                                      // the right post is rescaled to the length of the
                                                      // vector to the left post, so the two span an
                                                      // isosceles triangle from the tracked point.
                                                      int toLeftX = -600310 - trackX;
                                                      int toLeftZ = goalZ - trackZ;
                                                      int leftDistance = approxDistance(toLeftX, toLeftZ);
                                                      int toRightX = 600310 - trackX;
                                                      int toRightZ = goalZ - trackZ;
                                                      int rightDistance = approxDistance(toRightX, toRightZ);
                                                      // Both factors are shifted down by 8 before
                                                      // multiplying, so 16.16 values cannot overflow 32
                                                      // bits. The result is shifted back up by 8.
                                                      int scaledRightX = (toRightX >> 8) * (leftDistance >> 8) / (rightDistance >> 8)
                                                            << 8;
                                                      int scaledRightZ = (toRightZ >> 8) * (leftDistance >> 8) / (rightDistance >> 8)
                                                            << 8;
                                                      int guardOffsetZ = guardZ - trackZ;
                                                      int coverX;
                                                      // When the two scaled post vectors are nearly
                                                      // parallel in x, the line-intersection division
                                                      // would be unstable, so a direct estimate is used
                                                      // instead.
                                                      if (abs(toLeftX - scaledRightX) < 256) {
                                                         coverX = (toLeftX - scaledRightX) * 600310 >> 8;
                                                      } else {
                                                         // Otherwise coverX is where the line bisecting the
                                                         // posts crosses the guard depth.
                                                         coverX = trackX + ((guardOffsetZ >> 8) * (scaledRightZ - toLeftZ >> 8)
                                                               / (toLeftX - scaledRightX >> 8) << 8);
                                                      }
                                                      int wantedX = clamp(coverX, -600310, 600310);
                                                      int actorX = actor.x;
                                                      int actorZ = actor.z;
                                                      // Team 1 defends the other end. Mirroring both axes
                                                      // lets one set of comparisons handle both keepers.
                                                      if (team == 1) {
                                                         actorX = -actorX;
                                                         actorZ = -actorZ;
                                                         wantedX = -wantedX;
                                                         guardZ = -guardZ;
                                                      }
                                                      // A one-unit dead zone either side of the target, so
                                                      // the keeper does not jitter around its spot.
                                                      if (wantedX + 65536 < actorX) {
                                                         turnLeft(index);
                                                      } else if (wantedX - 65536 > actorX) {
                                                         turnRight(index);
                                                      } else {
                                                         actor.vx = 0;
                                                      }
                                                      if (guardZ + 65536 < actorZ) {
                                                         int keeper = index;
                                                         // Depth is accelerated toward the guard line. Any
                                                         // velocity in the opposite direction is zeroed first
                                                         // so the turn is immediate.
                                                         if (actors[keeper].team == 0) {
                                                            if (actors[keeper].vz > 0) {
                                                               actors[keeper].vz = 0;
                                                            }
                                                            actors[keeper].vz -= unitTypes[actors[keeper].team].acceleration;
                                                         } else {
                                                            if (actors[keeper].vz < 0) {
                                                               actors[keeper].vz = 0;
                                                            }
                                                            actors[keeper].vz += unitTypes[actors[keeper].team].acceleration;
                                                         }
                                                         reverseActor(keeper);
                                                      } else if (guardZ - 65536 > actorZ) {
                                                         int keeper = index;
                                                         if (actors[keeper].team == 0) {
                                                            if (actors[keeper].vz < 0) {
                                                               actors[keeper].vz = 0;
                                                            }
                                                            actors[keeper].vz += unitTypes[actors[keeper].team].acceleration;
                                                         } else {
                                                            if (actors[keeper].vz > 0) {
                                                               actors[keeper].vz = 0;
                                                            }
                                                            actors[keeper].vz -= unitTypes[actors[keeper].team].acceleration;
                                                         }
                                                         reverseActor(keeper);
                                                      } else {
                                                         actor.vz = 0;
                                                      }
                                                      actor.dirX = 0;
                                                      actor.dirZ = team == 0 ? -65536 : 65536;
                                                      break;
                                                   }
                                                   case 2:
                                                      // A dive or jump ends when the keeper is back on the
                                                      // ground with no vertical speed.
                                                      if (actor.vy == 0 && actor.y == 0) {
                                                         setStateOnly(index, 4);
                                                      }
                                                      break;
                                                   case 3: {
                                                      if (activeTarget == index) {
                                                         setStateOnly(index, 6);
                                                         break;
                                                      }
                                                      if (!ballInBox) {
                                                         setStateOnly(index, 1);
                                                         break;
                                                      }
                                                      int targetX = ballX;
                                                      int targetZ = ballZ;
                                                      int aimX = targetX;
                                                      int keeper = index;
                                                      int deltaX = aimX - actors[keeper].x;
                                                      int deltaZ = targetZ - actors[keeper].z;
                                                      int deltaZCopy = deltaZ;
                                                      int distanceSquared = dotProduct(deltaX, deltaZCopy, deltaX, deltaZCopy);
                                                      int runSpeed;
                                                      // Within one tick's run distance of the ball, the
                                                      // keeper stops and faces outfield instead of
                                                      // overshooting. Comparing squared distances avoids a
                                                      // square root.
                                                      if (distanceSquared < ((runSpeed = unitTypes[actors[keeper].team].runSpeed) >> 8)
                                                            * (runSpeed >> 8)) {
                                                         actors[keeper].speed = 0;
                                                         actors[keeper].vx = 0;
                                                         actors[keeper].vz = 0;
                                                         actors[keeper].dirX = 0;
                                                         if (actors[keeper].team == 0) {
                                                            actors[keeper].heading = 25165824;
                                                            actors[keeper].dirZ = -65536;
                                                            break;
                                                         }
                                                         actors[keeper].heading = 8388608;
                                                         actors[keeper].dirZ = 65536;
                                                         break;
                                                      }
                                                      int distance = isqrt(distanceSquared >> 8);
                                                      actors[keeper].speed = runSpeed;
                                                      // Unit direction in 16.16, scaled from the delta.
                                                      // isqrt of distanceSquared >> 8 is the matching
                                                      // length on that scale.
                                                      actors[keeper].dirX = (deltaX << 8) / distance;
                                                      actors[keeper].dirZ = (deltaZ << 8) / distance;
                                                      actors[keeper].vx = (actors[keeper].dirX >> 8)
                                                            * (actors[keeper].speed >> 8);
                                                      actors[keeper].vz = (actors[keeper].dirZ >> 8)
                                                            * (actors[keeper].speed >> 8);
                                                      if (actors[keeper].team == 0) {
                                                         actors[keeper].heading = 25165824;
                                                         break;
                                                      }
                                                      actors[keeper].heading = 8388608;
                                                      break;
                                                   }
                                                   case 4:
                                                      actor.vz = 0;
                                                      if (actor.vx < 0) {
                                                         if ((actor.vx += unitTypes[actors[index].team].deceleration) > 0) {
                                                            actor.vx = 0;
                                                         }
                                                      } else if (actor.vx > 0
                                                            && (actor.vx -= unitTypes[actors[index].team].deceleration) < 0) {
                                                         actor.vx = 0;
                                                      }
                                                      // Recovery time after landing is (120 − rating)·10
                                                      // ms. Example: rating 80 gives 400 ms.
                                                      if (actor.stateTime > (120 - unitTypes[actor.team].rating) * 10) {
                                                         setStateOnly(index, 5);
                                                      }
                                                      break;
                                                   case 5:
                                                      actor.vz = 0;
                                                      actor.vx = 0;
                                                      if (actor.stateTime > 400) {
                                                         setStateOnly(index, 1);
                                                      }
                                                      break;
                                                   case 6: {
                                                      if (index != activeTarget) {
                                                         setStateOnly(index, 1);
                                                         break;
                                                      }
                                                      actor.vz = 0;
                                                      actor.dirX = 0;
                                                      if (team == 0) {
                                                         actor.dirZ = -65536;
                                                         actor.heading = 25165824;
                                                      } else {
                                                         actor.dirZ = 65536;
                                                         actor.heading = 8388608;
                                                      }
                                                      // The keeper holding the ball sidesteps away from a
                                                      // nearby opposing striker, where nearby means within
                                                      // 5 units across and 10 units deep.
                                                      int striker = noteLens[1 - team];
                                                      int gapX = abs(actors[striker].x - actor.x);
                                                      int gapZ = abs(actors[striker].z - actor.z);
                                                      int pressed = 0;
                                                      if (gapX < 327680 && gapZ < 655360) {
                                                         pressed = 1;
                                                      }
                                                      int underPressure = pressed;
                                                      if (pressed != 0) {
                                                         if (actors[striker].x < 0) {
                                                            turnLeft(index);
                                                         } else {
                                                            turnRight(index);
                                                         }
                                                      } else {
                                                         actor.vx = 0;
                                                      }
                                                      // A CPU keeper (team 1) with the ball acts only
                                                      // after 400 ms. It passes if it is not pressed;
                                                      // after 2 s it puts the ball back into play.
                                                      if (team == 1 && activeTarget == index && canAct(index) && actor.stateTime > 400) {
                                                         if (underPressure == 0 && canFireAt(index, false)) {
                                                            setStateOnly(index, 1);
                                                            break;
                                                         }
                                                         if (actor.stateTime > 2000) {
                                                            relocateActor(index);
                                                            setStateOnly(index, 1);
                                                         }
                                                      }
                                                      break;
                                                   }
                                                   case 7:
                                                      if (actor.vy == 0 && actor.y == 0) {
                                                         setStateOnly(index, 1);
                                                      }
                                                      break;
                                                   default:
                                                      break;
                                                }
                                             } else if ((index != activeActor || hasSelection) && (sceneId != 3 || targetSlotDb != index)) {
                                                // In mode 4 only slot 2 runs its AI, and only while
                                                // keyCode is 302.
                                                if (gameMode == 4 && (index != 2 || keyCode != 302)) {
                                                   continue;
                                                }
                                                switch (actor.state) {
                                                   case 1:
                                                      if (activeTarget == index) {
                                                         setActorState(index, 2);
                                                         break;
                                                      }
                                                      if (canAct(index)) {
                                                         if (!canGo(index)) {
                                                            setActorState(index, 6);
                                                            break;
                                                         }
                                                         if (team == 1) {
                                                            int player = index;
                                                            int playerTeam = actors[player].team;
                                                            int intercepting;
                                                            // CPU intercept: no attempt until (100 − rating)·10
                                                            // ms in state. The holder must be an opposing
                                                            // non-keeper, within the type's intercept range.
                                                            if (actors[player].stateTime < (100 - unitTypes[playerTeam].rating) * 10) {
                                                               intercepting = 0;
                                                            } else if (activeTarget >= 0 && actors[activeTarget].team != playerTeam
                                                                  && activeTarget % 7 != 0) {
                                                               int distance;
                                                               if ((distance = distances[player]) > unitTypes[actors[player].team].interceptRange) {
                                                                  intercepting = 0;
                                                               } else if (dotProduct(actors[player].dirX, actors[player].dirZ,
                                                                     actors[activeTarget].dirX, actors[activeTarget].dirZ)
                                                                     > (100 - unitTypes[actors[player].team].rating) * 300) {
                                                                  intercepting = 0;
                                                               } else {
                                                                  setActorState(player, 7);
                                                                  // The intercept locks the player into state 7 for
                                                                  // 1600 ms.
                                                                  actors[player].actionTimer = 1600;
                                                                  intercepting = 1;
                                                               }
                                                            } else {
                                                               intercepting = 0;
                                                            }
                                                            if (intercepting != 0) {
                                                               break;
                                                            }
                                                         }
                                                         int distance;
                                                         // Lead time is distance over run speed in ticks, and
                                                         // the target is the ball extrapolated by that many
                                                         // ticks.
                                                         int leadTicks = (distance = approxDistance(actor.x - ballX, actor.z - ballZ))
                                                               / unitTypes[actors[index].team].runSpeed;
                                                         if (activeTarget >= 0) {
                                                            actor.targetX = ballX + actors[activeTarget].vx * leadTicks;
                                                            actor.targetZ = ballZ + actors[activeTarget].vz * leadTicks;
                                                         } else {
                                                            actor.targetX = ballX + velocityX * leadTicks;
                                                            actor.targetZ = ballZ + headingZ * leadTicks;
                                                         }
                                                      }
                                                      steerTo(index, actor.targetX, actor.targetZ);
                                                      break;
                                                   case 2:
                                                   case 3: {
                                                      if (activeTarget != index) {
                                                         setActorState(index, 6);
                                                         break;
                                                      }
                                                      if (canAct(index)) {
                                                         int threatened = 0;
                                                         int opponent = keepers[1 - team];
                                                         int opponentDistance;
                                                         if ((opponentDistance = approxDistance(actor.x - actors[opponent].x,
                                                               actor.z - actors[opponent].z)) < 524288) {
                                                            int facing = 0;
                                                            if (dotProduct(actor.dirX, actor.dirZ, actors[opponent].x - actor.x,
                                                                  actors[opponent].z - actor.z) > -opponentDistance * 181 / 256) {
                                                               facing = 1;
                                                            }
                                                            threatened = facing;
                                                         }
                                                         // A decision to shoot is taken when touchTime is
                                                         // more than 100 ahead of elapsedMs, or on a random
                                                         // roll against shotSkill out of 100.
                                                         if (actor.touchTime - elapsedMs > 100 || nextRandom() % 100 < unitTypes[team].shotSkill) {
                                                            int player = index;
                                                            boolean pressed = false;
                                                            if (threatened != 0 || actor.pressured) {
                                                               pressed = true;
                                                            }
                                                            boolean hurried = pressed;
                                                            int shooter = player;
                                                            int acted;
                                                            // style picks the priority: 1 only shoots, 2 shoots
                                                            // then passes then clears from the corner, 3 passes
                                                            // then shoots then clears.
                                                            switch (actors[shooter].style) {
                                                               case 1:
                                                                  if (canFireAt(shooter, hurried)) {
                                                                     acted = 1;
                                                                     break;
                                                                  }
                                                                  acted = 0;
                                                                  break;
                                                               case 2:
                                                                  if (canFireAt(shooter, hurried)) {
                                                                     acted = 1;
                                                                     break;
                                                                  }
                                                                  if (canBlock(shooter, hurried)) {
                                                                     acted = 1;
                                                                     break;
                                                                  }
                                                                  // Corner clearance needs depth past 2195456 (pulled
                                                                  // in by 6 units when pressed) and a position wide of
                                                                  // ±1321205. Style 2 then clears on 10 of 32 rolls.
                                                                  // Style 3 clears whenever pressed, but otherwise its
                                                                  // roll above 30 succeeds only 1 time in 32.
                                                                  if (actors[shooter].z > 2195456 - (hurried ? 393216 : 0)
                                                                        && abs(actors[shooter].x) > 1321205
                                                                        && (nextRandom() & 0x1f) > 21) {
                                                                     relocateActor(shooter);
                                                                     acted = 1;
                                                                     break;
                                                                  }
                                                                  acted = 0;
                                                                  break;
                                                               case 3:
                                                                  if (canBlock(shooter, hurried)) {
                                                                     acted = 1;
                                                                     break;
                                                                  }
                                                                  if (canFireAt(shooter, hurried)) {
                                                                     acted = 1;
                                                                     break;
                                                                  }
                                                                  if (actors[shooter].z > 2195456 - (hurried ? 393216 : 0)
                                                                        && abs(actors[shooter].x) > 1321205
                                                                        && (hurried || (nextRandom() & 0x1f) > 30)) {
                                                                     relocateActor(shooter);
                                                                     acted = 1;
                                                                     break;
                                                                  }
                                                                  acted = 0;
                                                                  break;
                                                               default:
                                                                  acted = 0;
                                                                  break;
                                                            }
                                                            if (acted != 0) {
                                                               break;
                                                            }
                                                         }
                                                         // State 3 means shielding under pressure and state 2
                                                         // means dribbling. They switch as the threat appears
                                                         // and clears.
                                                         if (threatened != 0) {
                                                            if (actor.state == 2) {
                                                               setActorState(index, 3);
                                                            }
                                                         } else if (actor.state == 3) {
                                                            setActorState(index, 2);
                                                         }
                                                      }
                                                      if (actor.state == 2) {
                                                         steerTo(index, actor.targetX, actor.targetZ);
                                                         break;
                                                      }
                                                      int opponent = keepers[1 - team];
                                                      int opponentX = actors[opponent].x;
                                                      int opponentZ = actors[opponent].z;
                                                      int awayFromX = opponentX;
                                                      int player = index;
                                                      // Shielding steers toward the point mirrored away
                                                      // from the opponent, which is 2·position − opponent.
                                                      int awayX = (actors[player].x << 1) - awayFromX;
                                                      int awayZ = (actors[player].z << 1) - opponentZ;
                                                      // Look 6 ticks ahead. If that point leaves the pitch
                                                      // (±35 by ±50 units), the holder keeps advancing
                                                      // instead of stopping.
                                                      int aheadX = actors[player].x + 6 * actors[player].dirX;
                                                      int aheadZ = actors[player].z + 6 * actors[player].dirZ;
                                                      int leavingPitch = 0;
                                                      if (player == activeTarget && (aheadX < -2293760 || aheadX > 2293760
                                                            || aheadZ < -3276800 || aheadZ > 3276800)) {
                                                         leavingPitch = 1;
                                                      }
                                                      aimActor(player, awayX, awayZ);
                                                      if (leavingPitch != 0) {
                                                         advanceActor(player);
                                                         break;
                                                      }
                                                      stopActor(player);
                                                      break;
                                                   }
                                                   case 4: {
                                                      if (activeTarget == index) {
                                                         setActorState(index, 2);
                                                         break;
                                                      }
                                                      if (canAct(index)) {
                                                         if (canGo(index)) {
                                                            setActorState(index, 1);
                                                            break;
                                                         }
                                                         if (!isInsideRect(actor.x, actor.z, actor.homeX - actor.zoneHalfWidth,
                                                               actor.homeZ - actor.zoneHalfDepth, actor.zoneHalfWidth << 1,
                                                               actor.zoneHalfDepth << 1)) {
                                                            setActorState(index, 6);
                                                            break;
                                                         }
                                                         // Support runs happen only while the team owns the
                                                         // ball and openSpaceAt reports room. Eight random
                                                         // points, one per cell of the home zone, are tried.
                                                         if (ambientPos == team && activeTarget >= 0 && actors[activeTarget].team == team
                                                               && openSpaceAt(index, 60000) > 0) {
                                                            // try random points in a 4x2 grid of the home zone and keep the best one
                                                            int player = index;
                                                            int zoneLeft = actors[player].homeX - actors[player].zoneHalfWidth;
                                                            int zoneTop = actors[player].homeZ - actors[player].zoneHalfDepth;
                                                            int cellWidth = (actors[player].zoneHalfWidth << 1) / 4;
                                                            int cellDepth = (actors[player].zoneHalfDepth << 1) / 2;
                                                            int bestScore = 0;
                                                            int bestX = actors[player].homeX;
                                                            int bestZ = actors[player].homeZ;
                                                            int column = 0;
                                                            int cellX = zoneLeft;
                                                            while (column < 4) {
                                                               int row = 0;
                                                               int cellZ = zoneTop;
                                                               while (row < 2) {
                                                                  // nextRandom() % cell size must stay non-negative
                                                                  // for candidates to land inside the cell. A
                                                                  // zero-width zone would divide by zero here.
                                                                  int candidateX = cellX + nextRandom() % cellWidth;
                                                                  int candidateZ = cellZ + nextRandom() % cellDepth;
                                                                  int pointZ = candidateZ;
                                                                  int pointX = candidateX;
                                                                  int scorer = player;
                                                                  int score;
                                                                  if (activeTarget < 0) {
                                                                     score = 0;
                                                                  } else {
                                                                     int scorerTeam = actors[scorer].team;
                                                                     int fieldLength = 6553600;
                                                                     int goalCloseness;
                                                                     // Score: closeness to the opponent goal, minus how
                                                                     // far the distance to the holder is from 20 units.
                                                                     // Points about 20 units from the holder and near
                                                                     // goal score best. A score of 0 never replaces the
                                                                     // home position.
                                                                     score = (goalCloseness = 6553600 - approxDistance(pointX,
                                                                           (scorerTeam == 0 ? -3276800 : 3276800) - pointZ))
                                                                           - abs(approxDistance(actors[activeTarget].x - pointX,
                                                                           actors[activeTarget].z - pointZ) - 1310720);
                                                                     int scoreCopy = score;
                                                                  }
                                                                  int candidateScore = score;
                                                                  if (score > bestScore) {
                                                                     bestScore = candidateScore;
                                                                     bestX = candidateX;
                                                                     bestZ = candidateZ;
                                                                  }
                                                                  row++;
                                                                  cellZ += cellDepth;
                                                               }
                                                               column++;
                                                               cellX += cellWidth;
                                                            }
                                                            actors[player].targetX = bestX;
                                                            actors[player].targetZ = bestZ;
                                                         }
                                                      }
                                                      int deltaX = actor.x - actor.targetX;
                                                      int deltaZ = actor.z - actor.targetZ;
                                                      // Away from the target the actor steers toward it.
                                                      // Close enough, it holds position, faces the ball
                                                      // and keeps drifting.
                                                      if (dotProduct(deltaX, deltaZ, deltaX, deltaZ) > 1638400) {
                                                         steerTo(index, actor.targetX, actor.targetZ);
                                                         break;
                                                      }
                                                      aimActor(index, ballX, ballZ);
                                                      advanceActor(index);
                                                      break;
                                                   }
                                                   case 5: {
                                                      if (activeTarget == index) {
                                                         setActorState(index, 2);
                                                         break;
                                                      }
                                                      if (activeTarget >= 0) {
                                                         setActorState(index, 6);
                                                         break;
                                                      }
                                                      int offsetFromBallX = actor.x - ballX;
                                                      int offsetFromBallZ = actor.z - ballZ;
                                                      int ballSpeed;
                                                      // A ball slower than 20000 is simply chased.
                                                      if ((ballSpeed = approxDistance(velocityX, headingZ)) < 20000) {
                                                         steerTo(index, ballX, ballZ);
                                                         break;
                                                      }
                                                      // The ball direction is normalised to 16.16 by
                                                      // dividing by its speed, which is first shifted down
                                                      // by 8.
                                                      int directionX = (velocityX << 8) / (ballSpeed >> 8);
                                                      int directionZ = (headingZ << 8) / (ballSpeed >> 8);
                                                      int along;
                                                      // along is the projection of the actor's offset onto
                                                      // the ball's path. Negative means the ball has
                                                      // already passed, so the actor chases instead.
                                                      if ((along = (offsetFromBallX >> 8) * (directionX >> 8)
                                                            + (offsetFromBallZ >> 8) * (directionZ >> 8)) < 0) {
                                                         steerTo(index, ballX, ballZ);
                                                         break;
                                                      }
                                                      // A safeDivide result of −1 is treated as "can't
                                                      // meet the ball", and the actor falls back to
                                                      // chasing.
                                                      if (safeDivide(along, ballSpeed) == -1) {
                                                         steerTo(index, ballX, ballZ);
                                                         break;
                                                      }
                                                      if (canAct(index)) {
                                                         actor.targetX = (along >> 8) * (directionX >> 8) + ballX;
                                                         actor.targetZ = (along >> 8) * (directionZ >> 8) + ballZ;
                                                      }
                                                      // Once on the ball's path within one unit, the actor
                                                      // stops there and faces the opponent goal.
                                                      if (approxDistance(actor.x - actor.targetX, actor.z - actor.targetZ) < 65536) {
                                                         advanceActor(index);
                                                         int aimZ;
                                                         if (actors[index].team == 0) {
                                                            aimZ = -3276800;
                                                         } else {
                                                            aimZ = 2293760;
                                                         }
                                                         aimActor(index, 0, aimZ);
                                                         break;
                                                      }
                                                      steerTo(index, actor.targetX, actor.targetZ);
                                                      break;
                                                   }
                                                   case 6:
                                                      if (activeTarget == index) {
                                                         setActorState(index, 2);
                                                         break;
                                                      }
                                                      if (canAct(index)) {
                                                         if (canGo(index)) {
                                                            setActorState(index, 1);
                                                            break;
                                                         }
                                                         int homeDeltaX = actor.x - actor.homeX;
                                                         int homeDeltaZ = actor.z - actor.homeZ;
                                                         if (dotProduct(homeDeltaX, homeDeltaZ, homeDeltaX, homeDeltaZ) < 1638400) {
                                                            setActorState(index, 4);
                                                            break;
                                                         }
                                                      }
                                                      steerTo(index, actor.homeX, actor.homeZ);
                                                      break;
                                                   case 7:
                                                      if (actor.actionTimer < 0) {
                                                         setActorState(index, 6);
                                                      }
                                                      break;
                                                   case 8:
                                                      if (actor.stunTimer < 0) {
                                                         setActorState(index, 6);
                                                      }
                                                      break;
                                                   default:
                                                      break;
                                                }
                                             }
                                             actor.stateTime += 30;
                                          }
                                       }
                                       ambientLen++;
                                       updateSprites();
                                       if (autoFireFlag == 1) {
                                          if (requestedScene < 0) {
                                             gameTicks += dialogX * 30;
                                          }
                                          // Team power fills by the regen of the team's unit type
                                          // and is capped at 1024. A sound plays once in scene 0
                                          // when team 0 first tops up.
                                          if (unitTypes[0].power < 1024) {
                                             unitTypes[0].power += unitTypes[actors[0].team].powerRegen;
                                          } else {
                                             unitTypes[0].power = 1024;
                                             if (sceneId == 0 && !bodyAlive) {
                                                playSound(34, 1);
                                                bodyAlive = true;
                                             }
                                          }
                                          if ((unitTypes[1].power += unitTypes[actors[1].team].powerRegen) > 1024) {
                                             unitTypes[1].power = 1024;
                                          }
                                          // If player 0 holds the ball for over 5 s, the ball is
                                          // released and control moves on.
                                          if (activeTarget == 0 && elapsedMs - actors[0].touchTime > 5000) {
                                             relocateActor(0);
                                             selectNextActor();
                                          }
                                       }
                                       if (gameMode != 2 && gameMode != 5 && gameMode != 9 && gameMode != 8) {
                                          if (gameMode == 1) {
                                             if (autoFireFlag == 1) {
                                                // The combo multiplier decays by comboStep per 30 ms
                                                // tick while comboTimer lasts, then resets to 0.
                                                if (comboTimer > 0) {
                                                   comboMultiplier -= comboStep;
                                                   comboTimer -= 30;
                                                } else {
                                                   comboMultiplier = 0;
                                                }
                                             }
                                          } else if (gameMode == 6 && autoFireFlag == 1 && (goalsA != 0 || cpuWins != 0)) {
                                             scheduleScene(8, 1000);
                                          }
                                       } else {
                                          // Period boundaries are checked from the last stage
                                          // down, so one tick advances at most one stage. fouls
                                          // counts the periods passed. A draw at a deciding
                                          // boundary schedules scene 9 to continue; otherwise
                                          // scene 8 follows.
                                          if (fouls == 3 && timeReached(72000000)) {
                                             if (goalsA == cpuWins) {
                                                fouls++;
                                                scheduleScene(9, 1000);
                                             } else {
                                                scheduleScene(8, 1000);
                                             }
                                          }
                                          if (fouls == 2 && timeReached(63000000)) {
                                             fouls++;
                                             scheduleScene(9, 1000);
                                          }
                                          if (fouls == 1 && timeReached(54000000)) {
                                             // After the first boundary a draw continues only in
                                             // modes 9 and 5, or in mode 2 when settings[21] is 1.
                                             if (goalsA == cpuWins
                                                   && (gameMode == 9 || gameMode == 5 || gameMode == 2 && settings[21] == 1)) {
                                                fouls++;
                                                scheduleScene(9, 1000);
                                             } else {
                                                scheduleScene(8, 1000);
                                             }
                                          }
                                          if (fouls == 0 && timeReached(27000000)) {
                                             fouls++;
                                             scheduleScene(9, 1000);
                                          }
                                       }
                                       renderScene2Step(30);
                                       // boostTime is a countdown in ms. While it runs and nobody
                                       // holds the ball, a trail event is queued each tick. When
                                       // it ends, the extra accelerations are cleared.
                                       if (boostTime >= 0) {
                                          if (activeTarget < 0) {
                                             enqueueEvent(ballX, ballY, ballZ, 1);
                                          }
                                          boostTime -= 30;
                                       } else {
                                          dragY = 0;
                                          accelY = 0;
                                          accelX = 0;
                                       }
                                    }
                                    // alarmTime fires once. Scene 6 is requested unless the
                                    // defending team already has the ball, or has its focus player
                                    // near the ball inside its own zone.
                                    if (alarmTime >= 0 && elapsedTicks > alarmTime) {
                                       alarmTime = -1;
                                       int defendingTeam = 1 - actors[flashAlpha].team;
                                       if ((activeTarget < 0 || actors[activeTarget].team != defendingTeam) && (activeTarget >= 0 || focusAltId < 0
                                             || actors[focusAltId].team != defendingTeam || ballX <= -1321205 || ballX >= 1321205
                                             || (defendingTeam != 0 || ballZ >= -1966080) && (defendingTeam != 1 || ballZ <= 1966080))) {
                                          requestScene(6);
                                       }
                                    }
                                    if (arrowsVisible) {
                                       int markerFlag = 0;
                                       if (keyState == 1) {
                                          markerFlag = 1;
                                       }
                                       // The marker type is 2 when keyState is 1, and 3 otherwise.
                                       int markerType = 3 - markerFlag;
                                       for (int index = 0; index < 14; index++) {
                                          if (actors[index].tackleTimer > 0 || actors[index].actionTimer > 0 || actors[index].speed > 0
                                                && (keyState == 1 || keyCode2 == 2 && keyState == 0)) {
                                             enqueueEvent(actors[index].x, 0, actors[index].z, markerType);
                                          }
                                       }
                                    }
                                    // A drag target stops being valid once the controlled actor no
                                    // longer owns the ball.
                                    if (dragTarget >= 0 && activeActor != activeTarget) {
                                       dragTarget = -1;
                                    }
                                    updateActorsAll();
                                 }
                                 break;
                              case 1:
                                 // The aim angle sways with the sine table over time. The >> 3
                                 // slows the sway, and boards at negative x get a half-turn
                                 // offset.
                                 aimAngle2 = waveTable[neighbor - elapsedTicks >> 3 & 0x1ff] * 256 / 160 + (boardX < 0 ? 65536 : 0);
                                 ballX = boardX;
                                 ballY = 393216;
                                 ballZ = boardY;
                                 goalTimer = ballX * 9 / 10;
                                 penaltyTimer = ballZ;
                                 if (phase >= 7 && elapsedTicks > alertTime) {
                                    updateDistance(phase, actors[lockTarget].x, actors[lockTarget].z);
                                    aimAngle2 = 65536 + (actors[phase].heading >> 8);
                                    placePiece();
                                 }
                                 renderScene2Step(elapsedTicksStep);
                                 break;
                              case 2:
                                 renderScene2Step(elapsedTicksStep);
                                 if (sceneEndTime > 0) {
                                    if (elapsedTicks > sceneEndTime) {
                                       closeSetPiece();
                                       requestScene(0);
                                       break;
                                    }
                                    goalTimer = ballX;
                                    penaltyTimer = ballZ;
                                    break;
                                 }
                                 updateSetPiece();
                                 // pulse counts down at twice the frame step and wraps back to
                                 // 2048.
                                 if ((pulse -= elapsedTicksStep << 1) < 0) {
                                    pulse = 2048;
                                 }
                                 aimAngle = loadSoundForActor(targetSlotDb / 7, targetSlotDb, dragX, dragY2);
                                 break;
                              case 3:
                                 if (sceneEndTime > 0) {
                                    if (elapsedTicks > sceneEndTime) {
                                       closeSetPiece();
                                       requestScene(0);
                                       break;
                                    }
                                    goalTimer = ballX;
                                    penaltyTimer = ballZ;
                                    renderScene2Step(elapsedTicksStep);
                                    break;
                                 }
                                 updateSetPiece();
                                 break;
                              case 4:
                                 goalTimer = ballX;
                                 penaltyTimer = ballZ;
                                 renderScene2Step(elapsedTicksStep);
                                 updateActorsAll();
                                 if (ballZ < 0) {
                                    // The CPU side waits 2 s, then resolves its attempt. One roll
                                    // in five goes to guardAction and the rest to resolveShot.
                                    if (elapsedTicks - startTimeStep > 2000) {
                                       if (nextRandom() % 5 == 0) {
                                          guardAction(activeTarget, aimAngle);
                                       } else {
                                          resolveShot();
                                       }
                                       requestScene(0);
                                       break;
                                    }
                                 } else {
                                    // The two held keys turn the aim. The sign depends on which
                                    // half the ball is in, so the screen direction stays
                                    // consistent.
                                    if (isKeyHeld(131087) && dragTarget < 0) {
                                       if (ballZ > 0) {
                                          angle -= 12 * elapsedTicksStep;
                                       } else {
                                          angle += 12 * elapsedTicksStep;
                                       }
                                    }
                                    if (isKeyHeld(131089) && dragTarget < 0) {
                                       if (ballZ < 0) {
                                          angle -= 12 * elapsedTicksStep;
                                       } else {
                                          angle += 12 * elapsedTicksStep;
                                       }
                                    }
                                    // Aim stays within ±10752 of cameraYTarget, which is 42 table
                                    // steps at this >> 8 scale.
                                    angle = clamp(angle, cameraYTarget - 10752, cameraYTarget + 10752);
                                 }
                                 actors[activeTarget].heading = angle >> 8;
                                 // The table peak 16384 shifted left by 2 gives 65536, a 16.16
                                 // unit vector. The +128 index gives the cosine.
                                 actors[activeTarget].dirX = waveTable[actors[activeTarget].heading & 0x1ff] << 2;
                                 actors[activeTarget].dirZ = waveTable[actors[activeTarget].heading + 128 & 0x1ff] << 2;
                                 // The taker stands 8 units behind the ball along the aim
                                 // direction.
                                 actors[activeTarget].x = ballX - 512 * (actors[activeTarget].dirX >> 8);
                                 actors[activeTarget].z = ballZ - 512 * (actors[activeTarget].dirZ >> 8);
                                 break;
                              case 5:
                                 switch (aimIndex) {
                                    case 2: {
                                       // After holding for 1024 ms the kick is released.
                                       // kickPower's low bit picks the direction and which unit
                                       // type's shotSkill sets the depth speed.
                                       if (holdTimer > 1024) {
                                          stopSound();
                                          holdTimer = 0;
                                          int kickX = bonusFlagC ? -17151 : 17151;
                                          int kickY = 35000;
                                          int oddKick = 0;
                                          if ((kickPower & 1) == 1) {
                                             oddKick = 1;
                                          }
                                          int homeKick = oddKick;
                                          actors[bossActorId].vx = bonusFlagB ? -24012 : 24012;
                                          actors[bossActorId].vy = 46666;
                                          if (homeKick != 0 || bonusFlagA) {
                                             actors[bossActorId].state = 2;
                                          }
                                          if (homeKick == 0) {
                                             kickX = -kickX;
                                             actors[bossActorId].vx = -actors[bossActorId].vx;
                                          }
                                          int kickZ = 20000 + unitTypes[1 - (kickPower & 1)].shotSkill * 400;
                                          if (ballZ < 0) {
                                             kickZ = -kickZ;
                                          }
                                          beginMove(activeTarget, kickX, kickY, kickZ);
                                          if (bonusFlagA) {
                                             flipNext = bonusFlagB ^ bonusFlagC;
                                          }
                                          aimIndex = 3;
                                          break;
                                       }
                                       // Before release the taker is pushed forward in proportion
                                       // to the hold time and the frame step. The divide by 30
                                       // normalises to a 30 ms tick.
                                       int push = ((holdTimer >> 2) * 18000 >> 8) * elapsedTicksStep / 30;
                                       actors[previousSlot].z += ballZ < 0 ? -push : push;
                                       actors[previousSlot].stride += push >> 8;
                                       break;
                                    }
                                    case 3:
                                       // The follow-through lasts 1024 ms past the hold before
                                       // play resumes.
                                       if (elapsedTicks > holdTimer + 1024) {
                                          requestScene(0);
                                          if (gameMode == 3 || fouls == 4 || gameMode == 7) {
                                             scheduleScene(10, 5000);
                                          }
                                       }
                                       finishTurn();
                                       break;
                                    default:
                                       break;
                                 }
                                 if (aimIndex == 1) {
                                    setView(0, 1507328, 1088338, 1759210);
                                    break;
                                 }
                                 goalTimer = ballX;
                                 penaltyTimer = ballZ;
                                 penaltyTimer += ballZ <= 0 ? -540672 : 540672;
                                 renderScene2Step(elapsedTicksStep);
                                 actors[bossActorId].z = ballZ < 0 ? -3276800 : 3276800;
                                 holdTimer += elapsedTicksStep;
                                 break;
                              case 6:
                                 if (!bossDefeated) {
                                    dropBall();
                                 }
                                 break;
                              case 7:
                                 renderScene2Step(elapsedTicksStep);
                                 if (difficulty == 1 && elapsedTicks - startTime2 > 2000) {
                                    guardAction(cursorX2, cursorY);
                                    requestScene(0);
                                 }
                                 break;
                              case 8:
                                 frameAccum += elapsedTicksStep;
                                 while (frameAccum >= 30) {
                                    frameAccum -= 30;
                                    for (int index = 0; index < 14; index++) {
                                       int team = actors[index].team;
                                       if (index % 7 == 0) {
                                          Actor keeper = actors[index];
                                          actors[index].vz = 0;
                                          keeper.vx = 0;
                                       } else if (team == 0 && roundWon == 0 || team == 1 && roundLost == 0) {
                                          if (index % 7 != 0) {
                                             int laneZ = team == 0 ? 262144 : -262144;
                                             switch (actors[index].state) {
                                                case 0:
                                                   steerTo(index, 2293760, laneZ);
                                                   if (abs(actors[index].z - laneZ) < 65536
                                                         && actors[index].x > 2162688) {
                                                      actors[index].state = 1;
                                                   }
                                                   break;
                                                case 1:
                                                   steerTo(index, 9175040, laneZ);
                                                   // Players past 4587520 (70 units) are off-screen and
                                                   // change to their final state.
                                                   if (actors[index].x > 4587520) {
                                                      actors[index].state = 2;
                                                   }
                                                   break;
                                                default:
                                                   break;
                                             }
                                          }
                                       } else {
                                          dropPiece(index);
                                       }
                                    }
                                    updateSprites();
                                    renderScene2Step(30);
                                    if (tickMark >= 0) {
                                       tickMark -= 30;
                                    }
                                 }
                                 break;
                              case 9:
                                 frameAccum += elapsedTicksStep;
                                 while (frameAccum >= 30) {
                                    frameAccum -= 30;
                                    for (int index = 0; index < 14; index++) {
                                       int team = actors[index].team;
                                       if (index % 7 == 0) {
                                          Actor keeper = actors[index];
                                          actors[index].vz = 0;
                                          keeper.vx = 0;
                                       } else {
                                          int laneZ = team == 0 ? 262144 : -262144;
                                          switch (actors[index].state) {
                                             case 0:
                                                steerTo(index, 2293760, laneZ);
                                                if (abs(actors[index].z - laneZ) < 65536
                                                      && actors[index].x > 2162688) {
                                                   actors[index].state = 1;
                                                }
                                                break;
                                             case 1:
                                                steerTo(index, 9175040, laneZ);
                                                if (actors[index].x > 4587520) {
                                                   actors[index].state = 2;
                                                }
                                                break;
                                             case 2:
                                                advanceActor(index);
                                                break;
                                             default:
                                                break;
                                          }
                                       }
                                    }
                                    updateSprites();
                                    renderScene2Step(30);
                                    if (tickMark >= 0) {
                                       tickMark -= 30;
                                    }
                                 }
                                 break;
                              case 10:
                                 if (!panLocked) {
                                    updatePanView(0, 0);
                                    renderScene2Step(elapsedTicksStep);
                                 }
                                 break;
                              case 11:
                                 frameAccum += elapsedTicksStep;
                                 while (frameAccum >= 30) {
                                    frameAccum -= 30;
                                    kills += 30;
                                    switch (bossState) {
                                       case 0:
                                          // The boss sequence runs in stages: wait 2400 ms, slide
                                          // until health reaches its floor of 2 units, wait until
                                          // deadCount reaches 0, then rise until it passes 35
                                          // units.
                                          if (kills > 2400) {
                                             bossState = 1;
                                          }
                                          break;
                                       case 1:
                                          bossHealth -= 18000;
                                          bossSpeed += 70;
                                          dropTimer += 22;
                                          if (bossHealth < 131072) {
                                             bossHealth = 131072;
                                             bossState = 2;
                                             chargeLevel = 1;
                                             chargeTimer = 2048;
                                             bossTimer = 182;
                                             bossSpeed = 0;
                                             actors[0].active = true;
                                             actors[7].active = true;
                                          }
                                          break;
                                       case 2:
                                          if (deadCount <= 0) {
                                             bossState = 3;
                                             bossTimer = 154;
                                          }
                                          break;
                                       case 3:
                                          bossHealth += 18000;
                                          bossSpeed += 70;
                                          if (bossHealth > 2293760) {
                                             requestScene(7);
                                             exitFlag = true;
                                          }
                                          break;
                                       default:
                                          break;
                                    }
                                    for (int index = 0; index < 14; index++) {
                                       if (index % 7 != 0) {
                                          int team = actors[index].team;
                                          switch (actors[index].state) {
                                             case 0: {
                                                int slot = index % 7;
                                                // Players enter one after another, 600 ms apart, by
                                                // slot.
                                                if (kills > slot * 600) {
                                                   actors[index].state = 1;
                                                }
                                                break;
                                             }
                                             case 1:
                                                steerTo(index, 0, team == 0 ? 262144 : -262144);
                                                if (actors[index].x < 2293760) {
                                                   actors[index].state = 2;
                                                }
                                                break;
                                             case 2:
                                                steerTo(index, actors[index].targetX, actors[index].targetZ);
                                                if (isInsideRect(actors[index].x, actors[index].z, actors[index].targetX - 131072,
                                                      actors[index].targetZ - 131072, 262144, 262144)) {
                                                   actors[index].state = 3;
                                                   // Each player reaching its spot decrements
                                                   // deadCount. Stage 2 waits for it to reach zero.
                                                   deadCount--;
                                                }
                                                break;
                                             case 3:
                                                advanceActor(index);
                                                aimActor(index, 0, 0);
                                                break;
                                             default:
                                                break;
                                          }
                                       }
                                    }
                                    updateSprites();
                                    renderScene2Step(30);
                                    // exitFlag leaves the whole scene switch immediately, so no
                                    // further ticks of this frame run.
                                    if (exitFlag) {
                                       break sceneSwitch;
                                    }
                                 }
                                 if (bossState < 2) {
                                    goalTimer = ballX = bossHealth - 131072;
                                 }
                                 finishRound();
                                 break;
                              case 13:
                                 if (elapsedTicks - dropStart > 2000) {
                                    penaltyTimer = 0;
                                    goalTimer = 0;
                                 } else {
                                    goalTimer = ballX;
                                    penaltyTimer = ballZ;
                                 }
                                 finishTurn();
                                 break;
                              default:
                                 break;
                           }
                           if (gameMode == 4) {
                              if (nextLevel >= 0 && elapsedTicks >= nextLevelTime) {
                                 setScene(nextLevel);
                                 if (hasPendingScene) {
                                    enterScene();
                                 }
                              }
                              switch (keyCode) {
                                 case 102:
                                    if (actors[1].z < 1507328) {
                                       setScene(201);
                                    }
                                    break;
                                 case 202:
                                 case 203:
                                    if (actors[1].z < 0) {
                                       setScene(301);
                                    }
                                    break;
                                 case 302:
                                    aimAngle = 2;
                                    break;
                                 case 303:
                                    if (activeTarget == 1) {
                                       setScene(302);
                                    }
                                    if (activeTarget == 2 && nextLevel < 0) {
                                       startTransition(401, 1000, false);
                                    }
                                    break;
                                 case 402:
                                    advanceActor(1);
                                    break;
                                 case 502:
                                    steerTo(8, actors[8].x, actors[8].z + 655360);
                                    steerTo(1, actors[1].x, actors[1].z - 655360);
                                    steerTo(2, actors[2].x, actors[2].z - 655360);
                                    if (actors[8].z > actors[2].z - 1310720) {
                                       setScene(601);
                                    }
                                    break;
                                 case 602:
                                    steerTo(8, actors[8].x, actors[8].z + 655360);
                                    steerTo(1, actors[1].x, actors[1].z - 655360);
                                    steerTo(2, actors[2].x, actors[2].z - 655360);
                                    if (actors[8].z > actors[2].z) {
                                       setScene(601);
                                       enterScene();
                                    }
                                    break;
                                 case 702:
                                    advanceActor(1);
                                    steerTo(8, actors[8].targetX, actors[8].targetZ);
                                    if (isInsideRect(actors[8].x, actors[8].z, actors[8].targetX - 196608, actors[8].targetZ - 196608,
                                          393216, 393216)) {
                                       if (keyCode == 502) {
                                          setScene(601);
                                          break;
                                       }
                                       actors[8].targetX = -327680 + nextRandom() % 1966080;
                                       actors[8].targetZ = 655360 + nextRandom() % 1310720;
                                    }
                                    break;
                                 case 802:
                                    if (actors[activeActor].z < 0) {
                                       setScene(901);
                                    }
                                    break;
                                 case 1002:
                                    if (nextLevel < 0 && (activeTarget >= 0 || isInsideRect(ballX, ballZ, -2293760, -3276800, 4587520,
                                          6553600) && velocityX == 0 && headingZ == 0)) {
                                       startTransition(1001, 1000, true);
                                    }
                                    break;
                                 default:
                                    break;
                              }
                              // Idle hint: after 20 s without a pending level or shown hint, mode
                              // 4 jumps to the first sub-step of the current hundred. Example:
                              // keyCode 503 becomes 501.
                              if ((idleTimer += elapsedTicksStep) >= 20000 && nextLevel < 0 && !hintShown && keyCode % 100 != 1) {
                                 startTransition(keyCode - keyCode % 100 + 1, 1000, true);
                              }
                           }
                        }
                     }
                     firstFrame = true;
                     keepPlaying = 1;
                  }
                  if (keepPlaying == 0) {
                     if (gameThread == null) {
                        return;
                     }
                     drawHeaderFrame(3);
                     frameIndicesStore = null;
                     // The big per-match arrays are released only when audioMuted is set.
                     if (audioMuted) {
                        audioMuted = true;
                        posX = null;
                        spriteData = null;
                        frameIndices2 = null;
                        posY = null;
                        actors = null;
                        unitTypes = null;
                        particleX = null;
                        frameIndices = null;
                        frameDelays = null;
                        laneStartY = null;
                        cameraTable = null;
                        health = null;
                        drawOrder = null;
                        noteLens = null;
                        distances = null;
                        glyphMetrics = null;
                        glyphOffsets = null;
                        ambientData = null;
                        laneWidths = null;
                        laneWidth = null;
                        laneSpeed = null;
                        laneState = null;
                        laneTimer = null;
                     }
                     setupBoard();
                     dataTable[672] = 0;
                     resetTimer();
                     fading = false;
                     active = false;
                     clearScreen = true;
                     firstFrame = false;
                     startGame();
                     resetKeys();
                  }
               } else {
                  int menuIdle;
                  if (gameOver2) {
                     if (!confirmExit && !endingFlag) {
                        loadSound(2);
                        playSound(13, 1);
                        menuTimer = 0;
                        confirmExit = true;
                     }
                     firstFrame = true;
                     menuIdle = 1;
                  } else if (!bossDead) {
                     // The menu window is scrolled so cameraX stays within [bulletCount,
                     // bulletCount + buttonCount).
                     while (bulletCount > cameraX) {
                        bulletCount--;
                     }
                     while (bulletCount + buttonCount <= cameraX) {
                        bulletCount++;
                     }
                     if (autoMode == 0) {
                        int rowHeight = getFontHeight(0);
                        // Highlight y is a 36-pixel top margin plus the row within the window
                        // times the font height.
                        bonus = 36 + (cameraX - bulletCount) * rowHeight;
                     } else {
                        bonus = -1;
                     }
                     if (endingFlag) {
                        bonus = -1;
                     }
                     firstFrame = true;
                     menuIdle = 1;
                  } else {
                     menuIdle = 0;
                  }
                  if (menuIdle == 0) {
                     if (gameThread == null) {
                        return;
                     }
                     firstFrame = false;
                     clearScreen = true;
                     active = true;
                     // The first pass into play loads strings, sprites and sounds once. fading
                     // marks that this loading is done.
                     if (!fading) {
                        drawHeaderFrame(0);
                        currentText = null;
                        resetTimer();
                        fading = true;
                        if (gameMode == 4) {
                           dataTable[648] = 2;
                        } else {
                           dataTable[648] = 0;
                        }
                        dataTable[672] = 2;
                        hasKeyA = false;
                        loadStrings(3);
                        loadSprites(4);
                        stopSound();
                        loadSound(3);
                        leaveMatch = false;
                        clearScreen = true;
                        redrawMode = false;
                        setupBoard2();
                        frameIndicesStore = new int[3];
                        hintTimer = 3;
                     } else if (errorText != null) {
                        wrapLines(penalty, errorText, enemyX, enemyY, false);
                     }
                     resetKeys();
                  }
               }
               if (gameThread == null) {
                  return;
               }
               // After a full frame the thread yields until the painter reports it is ready and
               // nothing new was marked dirty.
               if (firstFrame) {
                  instance.screenFlush();
                  do {
                     dirty2 = false;
                     try {
                        Thread.yield();
                     } catch (Exception e) {
                     }
                  } while (!frameReady || dirty2);
                  firstFrame = false;
               } else {
                  if (gameThread == null) {
                     return;
                  }
                  try {
                     Thread.yield();
                  } catch (Exception e) {
                  }
               }
               // When the game is not active, the boss flag is set and the last activity is over
               // 10 s old, the thread sleeps on keyLock for up to 10 s, which saves CPU. Another
               // thread notifying keyLock wakes it early.
               boolean idle = !active & boss;
               boolean stale = false;
               if (currentLevel + 10000 < (int) System.currentTimeMillis()) {
                  stale = true;
               }
               if (idle & stale) {
                  synchronized (keyLock) {
                     try {
                        keyLock.wait(10000L);
                     } catch (Exception e) {
                        currentLevel = (int) System.currentTimeMillis();
                     }
                  }
               }
               continue mainLoop;
            }
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }
         } while (gameThread != null);
         return;
      }
   }
}
