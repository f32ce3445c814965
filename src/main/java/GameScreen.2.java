import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] crcTable;
    private static int bitBuffer;
    private static int bitCount;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] chunkBuffer = new byte[11589];
    private static boolean[] loadedParts;
    private static int loadProgress;
    private static byte[][] resourceData;
    private static boolean soundPlaying = false;
    private static Font font = Font.getFont(0, 0, 8);
    private static int frameCounter;
    private static int currentSound = -1;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int roundCount;
    private static int elapsedTicks;
    private static boolean arrowsVisible;
    private static boolean vibrationEnabled;
    private static int viewX;
    private static int viewY;
    private static int viewZ;
    private static byte[] settings;
    private static byte[] saveData;
    private static short[] dataTable;
    private static int[] counters = new int[20];
    private static boolean[] flags2 = new boolean[111];
    private static boolean[] achieved = new boolean[20];
    private static int anchorX = 0;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static boolean fullRepaint = false;
    private static boolean partialRepaint;
    private static boolean active;
    private static GameScreen instance;
    private static int frameTimer;
    private static int menuIndex;
    private static int menuTop;
    private static int errorTimer;
    private static int scrollOffset;
    private static int textLineCount;
    private static int textLine;
    private static int textTop;
    private static int popupTimer;
    private static int lastRow;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;
    private static int shakeTimer;
    private static int selectedRow;
    private static int hintIndex;
    private static int hintTimer;
    private static String playerName;
    private static boolean exitRequested;
    private static int serveSide;
    private static int bulletY;
    private static int bulletVy;
    private static int bulletVz;
    private static boolean blinkCursor;
    private static byte[] letterOffsets;
    private static byte[] labelBytes;
    private static boolean inputCancelled;
    private static boolean bossDefeated;
    private static Actor[] actors;
    private static int activeActor;
    private static int aimTarget;
    private static int matchDuration;
    private static int matchType;
    private static int gameMode;
    private static boolean dialogOpen;
    private static int cursorAnim;
    private static int dragTarget;
    private static int dragMode;
    private static int boostTime;
    private static int accelX;
    private static int accelY;
    private static int dragY;
    private static int goalsA;
    private static int cpuWins;
    private static boolean bodyAlive;
    private static boolean effectsOn;
    private static int moveUnit;
    private static int moveTarget;
    private static boolean audioReady;
    private static int audioTimer;
    private static int ballX;
    private static int ballZ;
    private static int velocityX;
    private static int headingZ;
    private static int ballOwner;
    private static int focusActor;
    private static UnitType[] unitTypes;
    private static int exitMode;
    private static int teamCount;
    private static short[] teamOrder;
    private static boolean[] teamAlive;
    private static int playedRounds;
    private static int totalRounds;
    private static int gameStage;
    private static int tutorialStep;
    private static int tutorialActor;
    private static int turnPhase;
    private static int penaltyMode;
    private static byte homeShots;
    private static byte awayShots;
    private static int penaltyRound;
    private static int humanSide;
    private static int currentSprite;
    private static int kickDeadline;
    private static boolean choiceLocked;
    private static int messageTimer;
    private static int gameState;
    private static int returnState;
    private static int stateTimer;
    private static int dragY4;
    private static boolean errorShown;

    private static void handleKeys()
    {
        // This drains the queued key events: counters holds the key code and achieved tells a
        // press from a release. Codes index flags2, which has 111 slots, so they must stay below
        // 111. The queue is emptied after the loop by resetting anchorX.
        for (int i = 0; i < GameScreen.anchorX; ++i)
        {
            int j = GameScreen.counters[i];
            if (GameScreen.achieved[i])
            {
                // flags2 records held keys. A release is acted on only if the key was marked held
                // here, so a release without a prior press is ignored.
                GameScreen.flags2[j] = true;
                if (GameScreen.exitRequested)
                {
                    // multi-tap text entry on the digit keys
                    int k = j;
                    if (matchesKey(j, 46))
                    {
                        GameScreen.bulletY = -1;
                    }
                    else
                    {
                        // Only codes 98 to 109 are digit keys here. k becomes the digit 0 to 9,
                        // and anything else is -1 so the other keys below are checked.
                        k -= 98;
                        k = ((k >= 0 && k <= 9) ? k : -1);
                        if (k != -1)
                        {
                            // A repeat press of the same digit within 1000 ticks cycles to the
                            // next letter on that key and replaces the last character instead of
                            // adding one.
                            if (GameScreen.bulletY == k && GameScreen.roundCount - GameScreen.bulletVy < 1000)
                            {
                                ++GameScreen.bulletVz;
                                // This wraps the letter cycle. The key owns letterOffsets[k+1] -
                                // letterOffsets[k] letters in labelBytes, starting at
                                // letterOffsets[k].
                                if (GameScreen.bulletVz == GameScreen.letterOffsets[k + 1] - GameScreen.letterOffsets[k])
                                {
                                    GameScreen.bulletVz = 0;
                                }
                                if (GameScreen.playerName.length() > 0)
                                {
                                    GameScreen.playerName = GameScreen.playerName.substring(0, GameScreen.playerName.length() - 1);
                                }
                                GameScreen.playerName = new StringBuffer().append(GameScreen.playerName).append((char)GameScreen.labelBytes[GameScreen.letterOffsets[k] + GameScreen.bulletVz]).toString();
                            }
                            else if (GameScreen.bulletY != k || GameScreen.roundCount - GameScreen.bulletVy >= 1000)
                            {
                                GameScreen.bulletVz = 0;
                                // At the length limit serveSide, the last character is overwritten
                                // rather than growing the name.
                                if (GameScreen.playerName.length() == GameScreen.serveSide)
                                {
                                    GameScreen.playerName = GameScreen.playerName.substring(0, GameScreen.playerName.length() - 1);
                                }
                                GameScreen.playerName = new StringBuffer().append(GameScreen.playerName).append((char)GameScreen.labelBytes[GameScreen.letterOffsets[k] + GameScreen.bulletVz]).toString();
                            }
                            GameScreen.blinkCursor = false;
                            // bulletVy stamps the press time that the 1000-tick repeat window
                            // measures from. bulletY remembers which key was pressed, and -1 means
                            // no key is open for cycling.
                            GameScreen.bulletVy = GameScreen.roundCount;
                            GameScreen.bulletY = k;
                        }
                        else if (matchesKey(j, 196612))
                        {
                            GameScreen.inputCancelled = true;
                        }
                        else if (matchesKey(j, 43))
                        {
                            if (GameScreen.playerName.length() > 0)
                            {
                                GameScreen.playerName = GameScreen.playerName.substring(0, GameScreen.playerName.length() - 1);
                                GameScreen.bulletVz = 0;
                                GameScreen.arrowsVisible = true;
                            }
                            // Deleting closes any open letter cycle, so the next digit press
                            // always appends a fresh letter.
                            GameScreen.blinkCursor = true;
                            GameScreen.bulletVy = GameScreen.roundCount;
                            GameScreen.bulletY = -1;
                        }
                    }
                }
                else if (!GameScreen.active)
                {
                    handleKey2(j);
                }
                else if ((gameState == 12 || gameState == 14) && gameMode != 1 && gameMode != 3 && matchesKey(j, 43))
                {
                    // On the final table screen, leaving is allowed only while playedRounds is at
                    // most totalRounds. Standings are saved only after at least one round was
                    // played.
                    if (gameState != 14 || playedRounds <= totalRounds)
                    {
                        if (playedRounds > 1)
                        {
                            saveTrack();
                            updateStandings();
                        }
                        exitMode = 2;
                        GameScreen.errorTimer = 10;
                        errorShown = true;
                    }
                }
                else if (matchesKey(j, 43))
                {
                    // dataTable[648] is written before restarting so the restart sees the chosen
                    // value: 2 for mode 4 or states 15 and 16, else 0.
                    dataTable[648] = (short)((gameMode == 4 || gameState == 15 || gameState == 16) ? 2 : 0);
                    restartGame();
                }
                else if (gameState == 0 && returnState == 10 && matchesKey(j, 196612))
                {
                    recordFlag();
                    stateTimer = -1;
                    enterScene(returnState);
                }
                else if (gameMode == 4)
                {
                    updateSceneInput(j);
                }
                else
                {
                    label490:
                    switch (gameState)
                    {
                        case 1:
                        {
                            if (GameScreen.tutorialStep < 7)
                            {
                                if (matchesKey(j, 131095) || matchesKey(j, 131091))
                                {
                                    placePiece();
                                    GameScreen.activeActor = GameScreen.tutorialActor;
                                }
                            }
                            else if (matchesKey(j, 131093))
                            {
                                selectNextActor();
                            }
                            break label490;
                        }
                        case 2:
                        {
                            if (GameScreen.actors[GameScreen.currentSprite].teamIndex == 0)
                            {
                                if (matchesKey(j, 131091))
                                {
                                    GameScreen.kickDeadline = GameScreen.elapsedTicks + 2000;
                                }
                            }
                            else if (matchesKey(j, 131093))
                            {
                                selectNextActor();
                            }
                            break label490;
                        }
                        case 3:
                        {
                            if (GameScreen.actors[GameScreen.currentSprite].teamIndex == 0)
                            {
                                // The first press opens a 2000-tick kick deadline. The other key
                                // sets the deadline one tick in the past, so it expires at once
                                // instead of waiting.
                                if (matchesKey(j, 131091) && GameScreen.kickDeadline < 0)
                                {
                                    GameScreen.kickDeadline = GameScreen.elapsedTicks + 2000;
                                }
                                else if (matchesKey(j, 262151) && GameScreen.kickDeadline >= 0)
                                {
                                    GameScreen.kickDeadline = GameScreen.elapsedTicks - 1;
                                }
                            }
                            else if (matchesKey(j, 131093))
                            {
                                selectNextActor();
                            }
                            break label490;
                        }
                        case 4:
                        {
                            // Kick keys are only timed while ballZ is positive. Otherwise the
                            // switch key changes actor.
                            if (GameScreen.ballZ > 0)
                            {
                                if (matchesKey(j, 131091))
                                {
                                    GameScreen.dragTarget = GameScreen.elapsedTicks;
                                }
                                if (matchesKey(j, 131095))
                                {
                                    GameScreen.dragMode = GameScreen.elapsedTicks;
                                }
                            }
                            else if (matchesKey(j, 131093))
                            {
                                selectNextActor();
                            }
                            break label490;
                        }
                        case 5:
                        {
                            handleTurnInput(j);
                            break label490;
                        }
                        case 6:
                        {
                            if (matchesKey(j, 262151))
                            {
                                beginTurn();
                            }
                            break label490;
                        }
                        case 7:
                        {
                            if (GameScreen.humanSide == 0)
                            {
                                if (matchesKey(j, 131095) || matchesKey(j, 131091))
                                {
                                    moveUnitTowards(GameScreen.moveUnit, GameScreen.moveTarget);
                                    enterScene(0);
                                }
                            }
                            else if (matchesKey(j, 131093))
                            {
                                selectNextActor();
                            }
                            break label490;
                        }
                        case 8:
                        {
                            if (matchesKey(j, 262151) && (gameMode == 1 || gameMode == 3))
                            {
                                if (gameStage == 2)
                                {
                                    finishRound();
                                }
                                else
                                {
                                    handleKey(j);
                                }
                            }
                            if (gameMode != 2 && gameMode < 5)
                            {
                                break label490;
                            }
                            // A pending bossDefeated first consumes one key press and re-arms
                            // messageTimer. Choices are accepted only while messageTimer is
                            // negative.
                            if (GameScreen.bossDefeated)
                            {
                                GameScreen.bossDefeated = false;
                                GameScreen.messageTimer = 0;
                                break label490;
                            }
                            if (GameScreen.messageTimer < 0)
                            {
                                boolean b = false;
                                selection:
                                if (matchesKey(j, 196612))
                                {
                                    if (gameMode >= 5)
                                    {
                                        if (gameMode == 5 || gameMode == 6 || gameMode == 7)
                                        {
                                            // A non-zero dragY4 ends the round directly with the
                                            // choice locked, skipping the win and loss handling.
                                            if (dragY4 != 0)
                                            {
                                                choiceLocked = true;
                                                finishRound();
                                                break selection;
                                            }
                                            if (GameScreen.goalsA > GameScreen.cpuWins)
                                            {
                                                placeCard();
                                            }
                                            else
                                            {
                                                tallyRound();
                                            }
                                            b = true;
                                        }
                                        else if (gameMode == 9)
                                        {
                                            if (GameScreen.goalsA > GameScreen.cpuWins)
                                            {
                                                adjustCardScores(teamOrder[0], teamOrder[GameScreen.teamCount - 1], 1, 0);
                                                teamAlive[0] = true;
                                                teamAlive[GameScreen.teamCount - 1] = false;
                                                // With two teams left, this win ends the knockout.
                                                // Otherwise the sequence is reordered and the next
                                                // pairing is set from the last team in teamOrder.
                                                if (GameScreen.teamCount == 2)
                                                {
                                                    freeHitBuffers();
                                                    placeCard();
                                                    b = true;
                                                }
                                                else
                                                {
                                                    reverseSequence();
                                                    resolveMatches();
                                                    setTeams(0, teamOrder[GameScreen.teamCount - 1], 3);
                                                }
                                            }
                                            else
                                            {
                                                tallyRound();
                                                updateStandings();
                                                freeHitBuffers();
                                                b = true;
                                            }
                                        }
                                        else if (gameMode == 8)
                                        {
                                            resolveMatches();
                                            rotateSequence();
                                        }
                                        // b marks a finished run, which shows the exit prompt.
                                        // Unfinished knockout and league runs go back to their
                                        // table scenes 12 and 14.
                                        if (b)
                                        {
                                            GameScreen.errorTimer = 10;
                                            GameScreen.errorShown = true;
                                        }
                                        else if (gameMode == 9)
                                        {
                                            enterScene(12);
                                        }
                                        else if (gameMode == 8)
                                        {
                                            enterScene(14);
                                        }
                                    }
                                    else
                                    {
                                        finishRound();
                                    }
                                }
                                confirmKey(j);
                            }
                            break label490;
                        }
                        case 9:
                        {
                            if (GameScreen.bossDefeated)
                            {
                                GameScreen.bossDefeated = false;
                                GameScreen.messageTimer = 0;
                            }
                            else if (GameScreen.messageTimer < 0 && (matchesKey(j, 131072) || matchesKey(j, 131074)))
                            {
                                confirmKey(j);
                            }
                            else if (GameScreen.messageTimer < 0 && matchesKey(j, 196612))
                            {
                                if (GameScreen.dragY4 == 0)
                                {
                                    // The low bit of matchType decides which side the human plays.
                                    GameScreen.humanSide = GameScreen.matchType & 1;
                                    stopSoundIndex(21);
                                    if (GameScreen.matchType >= 2)
                                    {
                                        // Match length grows in steps of 9000000 from matchType 2:
                                        // 2 gives 54000000, 3 gives 63000000 and 4 gives 72000000.
                                        // Types 0 and 1 get 27000000.
                                        GameScreen.matchDuration = 54000000 + (GameScreen.matchType - 2) * 9000000;
                                    }
                                    else
                                    {
                                        GameScreen.matchDuration = 27000000;
                                    }
                                    // matchType 4 goes straight to the shootout scene with all
                                    // shootout counters cleared. Every other type goes to the
                                    // pre-match scene.
                                    if (GameScreen.matchType == 4)
                                    {
                                        GameScreen.penaltyMode = 0;
                                        GameScreen.penaltyRound = 0;
                                        GameScreen.homeShots = 0;
                                        GameScreen.awayShots = 0;
                                        enterScene(10);
                                    }
                                    else
                                    {
                                        enterScene(11);
                                    }
                                }
                                else
                                {
                                    enterScene(15);
                                }
                            }
                            break label490;
                        }
                        case 10:
                        {
                            if (matchesKey(j, 262151))
                            {
                                if (GameScreen.penaltyMode == 0)
                                {
                                    GameScreen.penaltyMode = 1;
                                }
                                boolean b2;
                                // This is the sudden-death rule, used after the first five
                                // (penaltyMode 2) and always in gameMode 3. It is checked only
                                // after an even round, when both sides have kicked the same number
                                // of times, and ends only if their scores differ.
                                if (GameScreen.penaltyMode == 2 || gameMode == 3)
                                {
                                    if ((GameScreen.penaltyRound & 1) == 1)
                                    {
                                        b2 = false;
                                    }
                                    else if (countBits(GameScreen.homeShots, GameScreen.penaltyRound >> 1) != countBits(GameScreen.awayShots, GameScreen.penaltyRound >> 1))
                                    {
                                        b2 = true;
                                    }
                                    else
                                    {
                                        b2 = false;
                                    }
                                }
                                else
                                {
                                    // decided once one side can no longer catch up within five kicks
                                    int k4 = (GameScreen.penaltyRound >> 1) + (GameScreen.penaltyRound & 1);
                                    int l = GameScreen.penaltyRound >> 1;
                                    int n = countBits(GameScreen.homeShots, k4);
                                    int n2 = countBits(GameScreen.awayShots, l);
                                    // Home has taken k4 kicks and away has taken l kicks, since
                                    // home kicks on even rounds. The tie is decided early once the
                                    // trailing side could not draw level even by scoring every
                                    // remaining kick of five. For example, penaltyRound 6 gives k4
                                    // = 3 and l = 3; with home 0 and away 3, home's best total is
                                    // 5 - 3 + 0 = 2, which is below 3, so it is decided.
                                    b2 = (5 - k4 + n < n2 || 5 - l + n2 < n);
                                }
                                if (b2)
                                {
                                    // Equal scores count as a home win here, so a decided shootout
                                    // never leaves goalsA and cpuWins both unchanged.
                                    if (countBits(GameScreen.homeShots, GameScreen.penaltyRound >> 1) >= countBits(GameScreen.awayShots, GameScreen.penaltyRound >> 1))
                                    {
                                        ++GameScreen.goalsA;
                                    }
                                    else
                                    {
                                        ++GameScreen.cpuWins;
                                    }
                                    enterScene(8);
                                }
                                else
                                {
                                    ++GameScreen.penaltyRound;
                                    // The kicker alternates between actors 7 to 12 and actors 1 to
                                    // 6, picked at random within the side. It becomes both the
                                    // ball owner and the controlled actor.
                                    GameScreen.activeActor = GameScreen.ballOwner = ((GameScreen.ballOwner < 7) ? (7 + nextRandom() % 6) : (1 + nextRandom() % 6));
                                    enterScene(5);
                                }
                            }
                            break label490;
                        }
                        case 11:
                        {
                            if (matchesKey(j, 262151))
                            {
                                GameScreen.ballX = 0;
                                enterScene(7);
                            }
                            break label490;
                        }
                        case 12:
                        {
                            if (gameMode == 1 || gameMode == 3)
                            {
                                handleKey(j);
                            }
                            else if (gameMode >= 8)
                            {
                                handleTournamentKeys(j);
                            }
                            break label490;
                        }
                        case 13:
                        {
                            if (matchesKey(j, 262151))
                            {
                                resetState();
                                enterScene(7);
                            }
                            break label490;
                        }
                        case 14:
                        {
                            handleMenuKeys(j);
                            break label490;
                        }
                        case 15:
                        {
                            handleSettingKeys(j);
                            break label490;
                        }
                        case 16:
                        {
                            if (matchesKey(j, 131072))
                            {
                                stepSelectionByRow(3);
                            }
                            if (matchesKey(j, 131074))
                            {
                                stepSelectionByRow(1);
                            }
                            if (matchesKey(j, 196612))
                            {
                                // Confirm advances row by row, and only on the last row marks
                                // settings[8] and saves the options.
                                if (GameScreen.selectedRow < GameScreen.lastRow)
                                {
                                    stepSelectionByRow(1);
                                }
                                else
                                {
                                    GameScreen.settings[8] = 1;
                                    saveOptions();
                                    enterScene(15);
                                }
                            }
                            break label490;
                        }
                        default:
                        {
                            if (GameScreen.turnPhase == 3)
                            {
                                handleTurnInput(j);
                            }
                            else if (!GameScreen.dialogOpen && GameScreen.matchType != 4 && gameMode != 3 && gameMode != 7)
                            {
                                // Switching away is refused while the controlled actor holds the
                                // ball. The actor left behind gets a state matching its running
                                // dash or tackle timer.
                                if (matchesKey(j, 131093) && GameScreen.activeActor != GameScreen.ballOwner)
                                {
                                    if (GameScreen.activeActor % 7 == 0)
                                    {
                                        setStateOnly(GameScreen.activeActor, 1);
                                    }
                                    else if (GameScreen.actors[GameScreen.activeActor].dashTimer >= 0)
                                    {
                                        setActorState(GameScreen.activeActor, 7);
                                    }
                                    else if (GameScreen.actors[GameScreen.activeActor].tackleTimer >= 0)
                                    {
                                        setActorState(GameScreen.activeActor, 8);
                                    }
                                    else
                                    {
                                        setActorState(GameScreen.activeActor, 6);
                                    }
                                    selectNextActor();
                                    GameScreen.audioReady = false;
                                }
                                // This is a short input window: only while audioTimer is 0 to 6.
                                // Once set, the boost, kick and dash keys below are blocked until
                                // a switch clears it.
                                if (matchesKey(j, 131095) && GameScreen.audioTimer >= 0 && GameScreen.audioTimer < 7)
                                {
                                    GameScreen.audioReady = true;
                                }
                                if (GameScreen.actors[GameScreen.activeActor].dashTimer < 0 && GameScreen.actors[GameScreen.activeActor].tackleTimer < 0)
                                {
                                    if (!GameScreen.audioReady)
                                    {
                                        // A boost needs 1024 power in unitTypes[0], costs exactly
                                        // that much, and cannot restart while boostTimer is still
                                        // running (non-negative).
                                        if (matchesKey(j, 131099) && GameScreen.unitTypes[0].power >= 1024 && GameScreen.actors[GameScreen.activeActor].boostTimer < 0)
                                        {
                                            GameScreen.actors[GameScreen.activeActor].boostTimer = 1024;
                                            GameScreen.actors[GameScreen.activeActor].exertion += 18000;
                                            GameScreen.unitTypes[0].power -= 1024;
                                            playSound(35, 1);
                                            GameScreen.bodyAlive = false;
                                        }
                                        if (matchesKey(j, 131091) && GameScreen.activeActor == GameScreen.ballOwner)
                                        {
                                            GameScreen.dragTarget = GameScreen.elapsedTicks;
                                        }
                                        if (matchesKey(j, 131095) && GameScreen.activeActor == GameScreen.ballOwner)
                                        {
                                            GameScreen.dragMode = GameScreen.elapsedTicks;
                                        }
                                        // A dash is only for an actor without the ball. It adds
                                        // the same 18000 exertion as a boost.
                                        if (matchesKey(j, 131097) && GameScreen.activeActor != GameScreen.ballOwner && !GameScreen.audioReady)
                                        {
                                            playSound(31, 1);
                                            GameScreen.actors[GameScreen.activeActor].dashTimer = 1600;
                                            GameScreen.actors[GameScreen.activeActor].exertion += 18000;
                                            GameScreen.cursorAnim = 0;
                                        }
                                        final boolean b3 = matchesKey(j, 131087);
                                        final boolean b4 = matchesKey(j, 131089);
                                        if ((b3 || b4) && GameScreen.dragTarget < 0 && GameScreen.dragMode < 0)
                                        {
                                            if (GameScreen.boostTime < 0 || GameScreen.actors[GameScreen.focusActor].teamIndex != 0)
                                            {
                                                GameScreen.cursorAnim = GameScreen.elapsedTicks;
                                            }
                                            else
                                            {
                                                // Accuracy is a percentage scaled to 0 to 256, so 50
                                                // gives 128. The deflection weight 255 - n6 shrinks
                                                // as accuracy rises.
                                                final int n6 = (unitTypes[actors[focusActor].teamIndex].accuracy << 8) / 100;
                                                // Velocity and heading are rescaled by 360 >> 13
                                                // before use. The two steer keys use opposite signs
                                                // of the same pair to curve left or right.
                                                final int n7 = GameScreen.velocityX * 360 >> 13;
                                                final int n8 = GameScreen.headingZ * 360 >> 13;
                                                if (effectsOn)
                                                {
                                                    dragY = lerpByte(0, -4000, 255 - n6);
                                                }
                                                if (b4)
                                                {
                                                    GameScreen.accelX = lerpByte(0, -n8, 255 - n6);
                                                    GameScreen.accelY = lerpByte(0, n7, 255 - n6);
                                                }
                                                else
                                                {
                                                    GameScreen.accelX = lerpByte(0, n8, 255 - n6);
                                                    GameScreen.accelY = lerpByte(0, -n7, 255 - n6);
                                                }
                                                playSound(36, 1);
                                            }
                                        }
                                    }
                                }
                            }
                            break label490;
                        }
                    }
                }
            }
            else if (GameScreen.flags2[j])
            {
                GameScreen.flags2[j] = false;
                if (!GameScreen.exitRequested && GameScreen.active)
                {
                    if (gameMode == 4)
                    {
                        handleReleaseKeys(j);
                    }
                    else
                    {
                        switch (gameState)
                        {
                            case 0:
                            {
                                if (!GameScreen.dialogOpen)
                                {
                                    if (matchesKey(j, 131087) || matchesKey(j, 131089))
                                    {
                                        GameScreen.cursorAnim = 0;
                                    }
                                    if (matchesKey(j, 131095) && GameScreen.dragMode >= 0 && GameScreen.activeActor == GameScreen.ballOwner)
                                    {
                                        // Releasing within 500 ticks of the press counts as a tap.
                                        // A longer hold makes the action stronger.
                                        if (GameScreen.elapsedTicks - GameScreen.dragMode < 500)
                                        {
                                            chooseDirection(GameScreen.activeActor, false);
                                            vibrate(50);
                                        }
                                        else
                                        {
                                            // boostTime opens a 1500-tick window. While it is
                                            // positive, the steer keys handled on press bend the
                                            // shot instead of moving the cursor.
                                            GameScreen.boostTime = 1500;
                                            // Distance is scaled from ballZ with a floor: n9 is at
                                            // least 1966080 >> 8 = 7680. At that floor the speed
                                            // argument is 524288 + (7680 << 6) = 1015808, and the
                                            // target is offset along the heading by n9 steps of
                                            // the sine values.
                                            final int n9 = max(1966080, GameScreen.ballZ + 3276800) >> 8;
                                            moveTowards(GameScreen.activeActor, 524288 + (n9 << 6), GameScreen.ballX + (sinFixed(GameScreen.actors[GameScreen.activeActor].heading + 8388608) >> 6) * n9, GameScreen.ballZ + (sinFixed(GameScreen.actors[GameScreen.activeActor].heading) >> 6) * n9);
                                            vibrate(150);
                                        }
                                        // Actors whose index is a multiple of 7 hand control to
                                        // the next actor. Others are put into state 6.
                                        if (GameScreen.activeActor % 7 == 0)
                                        {
                                            selectNextActor();
                                        }
                                        else
                                        {
                                            setActorState(GameScreen.activeActor, 6);
                                        }
                                        // Clearing the press stamp to -1 marks no pending action.
                                        // Both stamps must be negative for the steer keys to act,
                                        // as checked on press.
                                        GameScreen.dragMode = -1;
                                    }
                                    if (matchesKey(j, 131091) && GameScreen.dragTarget >= 0 && GameScreen.activeActor == GameScreen.ballOwner)
                                    {
                                        // Same tap-versus-hold rule as above: a quick release uses
                                        // the aim target and a long one relocates the actor.
                                        if (GameScreen.elapsedTicks - GameScreen.dragTarget < 500)
                                        {
                                            moveUnitTowards(GameScreen.activeActor, GameScreen.aimTarget);
                                        }
                                        else
                                        {
                                            relocateActor(GameScreen.activeActor);
                                        }
                                        if (GameScreen.activeActor % 7 == 0)
                                        {
                                            selectNextActor();
                                        }
                                        else
                                        {
                                            setActorState(GameScreen.activeActor, 6);
                                        }
                                        GameScreen.dragTarget = -1;
                                    }
                                }
                                break;
                            }
                            case 4:
                            {
                                if (GameScreen.ballZ > 0)
                                {
                                    final boolean b5 = matchesKey(j, 131091);
                                    final boolean b6 = matchesKey(j, 131095);
                                    if (b5 || b6)
                                    {
                                        // The timing is checked against whichever key was
                                        // released. If neither release was quick, dragPiece runs,
                                        // and the scene always returns to 0.
                                        if (b5 && GameScreen.elapsedTicks - GameScreen.dragTarget < 500)
                                        {
                                            moveUnitTowards(GameScreen.ballOwner, GameScreen.aimTarget);
                                        }
                                        else if (b6 && GameScreen.elapsedTicks - GameScreen.dragMode < 500)
                                        {
                                            chooseDirection(GameScreen.ballOwner, true);
                                        }
                                        else
                                        {
                                            dragPiece();
                                        }
                                        // Both stamps are cleared together so a stale stamp cannot
                                        // trigger on the next release.
                                        GameScreen.dragTarget = -1;
                                        GameScreen.dragMode = -1;
                                        enterScene(0);
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // mirror the held game-action keys into the key table
        final int keyStates = GameScreen.instance.getKeyStates();
        GameScreen.flags2[46] = ((keyStates & 0x20) != 0x0);
        GameScreen.flags2[47] = ((keyStates & 0x4) != 0x0);
        GameScreen.flags2[49] = ((keyStates & 0x2) != 0x0);
        GameScreen.flags2[48] = ((keyStates & 0x40) != 0x0);
        GameScreen.anchorX = 0;
    }

    // values from 65536 up name a key group: count in the high bits, table offset in the low bits
    private static boolean isKeyHeld(int n) {
        if (n >= 65536) {
            for (int i = 0; i < n >> 16; ++i) {
                final short n2;
                // Group entries of 111 or more are skipped because flags2 has no slot for them.
                if ((n2 = dataTable[(n & '\uffff') + i]) < 111 && flags2[n2]) {
                    return true;
                }
            }
            return false;
        }
        if (n < 111) {
            return flags2[n];
        }
        return false;
    }

    /**
     * A key code matches either a single value below 65536 or any member of a group, with groups
     * encoded as in isKeyHeld.
     */
    private static boolean matchesKey(final int n, final int n2)
    {
        if (n2 < 65536)
        {
            boolean b = false;
            if (n == n2)
            {
                b = true;
            }
            return b;
        }
        for (int i = 0; i < n2 >> 16; ++i)
        {
            if (GameScreen.dataTable[(n2 & 65535) + i] == n)
            {
                return true;
            }
        }
        return false;
    }

    private void refreshScreen() {
        // The 176 by 220 back buffer is created once and reused.
        if (offscreenImage == null || offscreenGraphics == null) {
            offscreenGraphics = (offscreenImage = Image.createImage(176, 220)).getGraphics();
        }
        // Flags are set before the paint request. serviceRepaints then waits until that paint has
        // finished, so the flags are read in this call.
        partialRepaint = false;
        fullRepaint = true;
        repaint();
        serviceRepaints();
    }
}
