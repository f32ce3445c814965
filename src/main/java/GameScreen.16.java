import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] tableData;
    private static int loadStep;
    private static int frameCount;
    private static int keyState;
    private static boolean running;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] buffer = new byte[4096];
    private static int streamPos;
    private static byte[] imageBytes = new byte[11589];
    private static Image[] tileCache = new Image[358];
    private static Font font = Font.getFont(0, 0, 8);
    private static Font fontBold = Font.getFont(64, 1, 0);
    private static int selectedIndex = -1;
    private static int tileScroll = 0;
    private static int screenHeight = 220;
    private static int textStartX;
    private static int numLines;
    private static int currentTime;
    private static int frameDelta;
    private static int animTick;
    private static int meterX;
    private static int meterY;
    private static int[] padding = new int[4];
    private static byte[] settings;
    private static int[] angleTable;
    private static boolean loadFailed;
    private static int cursorIndex;
    private static String[] labels = new String[166];
    private static int[] counters = new int[20];
    private static int scrollOffset = 0;
    private static boolean paused;
    private static Graphics backGraphics;
    private static int anchorX;
    private static int nextScreen;
    private static int cursorY;
    private static int menuTop;
    private static int[] colorTable;
    private static int textWidth;
    private static int lineHeight;
    private static int touchX;
    private static int touchY;
    private static int touchStartX;
    private static int touchStartY;
    private static int touchTime;
    private static int lineupX;
    private static int lineupOffset;
    private static int lineupVelocity;
    private static int lineupTextId;
    private static int lineupDelay;
    private static Player[] players;
    private static int controlledPlayer;
    private static int passTarget;
    private static int tickAccumulator;
    private static int competitionType;
    private static int gameMode;
    private static int keeperTarget;
    private static int inputHold;
    private static int stateSubstep;
    private static int homeScore;
    private static int awayScore;
    private static int involvedPlayer;
    private static int setPieceX;
    private static int setPieceY;
    private static int chargeTime;
    private static int tutorialStep;
    private static int tutorialSteps;
    private static int targetX;
    private static int targetY;
    private static int kickTargetX;
    private static int kickTargetY;
    private static boolean inputActive;
    private static int ballX;
    private static int ballHeight;
    private static int ballY;
    private static int ballVelX;
    private static int ballVelHeight;
    private static int ballVelY;
    private static int ballOwner;
    private static int lastBallOwner;
    private static Team[] teams;
    private static int outroDelay;
    private static int outroTime;
    private static int aimPower;
    private static int currentRound;
    private static int tournamentStage;
    private static int fixtureCount;
    private static short[] fixtureTeams;
    private static int roundIndex;
    private static int roundCount;
    private static int resultScreen;
    private static int resultCursor;
    private static int throwStartTime;
    private static int throwTime;
    private static int throwerIndex;
    private static int receiverIndex;
    private static int goalState;
    private static int divingPlayer;
    private static boolean ballPassesLine;
    private static boolean penaltyResolved;
    private static boolean keeperDivesRight;
    private static boolean shotRight;
    private static int penaltyRound;
    private static byte penaltyGoalsHome;
    private static byte penaltyGoalsAway;
    private static int penaltyTurn;
    private static int concedingTeam;
    private static int keeperAimX;
    private static int keeperAimY;
    private static int keeperKickTime;
    private static int shotPhase;
    private static int kickerIndex;
    private static int aimX;
    private static int aimY;
    private static boolean attackingPositive;
    private static int aiKickTime;
    private static byte menuOptionCount;
    private static boolean cardPending;
    private static boolean rematchRequested;
    private static int matchWon;
    private static int matchLost;
    private static int highlightedOption;
    private static int lineupIndex;
    private static int lineupCount;
    private static boolean lineupDone;
    private static int celebrationStart;
    private static int matchState;
    private static int pendingState;
    private static int pendingDelay;
    private static int stateStartTime;
    private static boolean stateLocked;
    private static int wins;
    private static int losses;
    private static int draws;
    private static int goalsFor;
    private static int goalsAgainst;
    private static int yellowCards;
    private static int redCards;
    private static int postMatchCursor;
    private static int postMatchChoice;
    private static int[] menuOptions;
    private static short[] sinTable;
    private static boolean returnToMenu;

    private static void finishMatch() {
        clearKeys();
        if (gameMode == 1 || gameMode == 3) {
            if (homeScore < awayScore) {
                resultScreen = 4;
            } else {
                resultScreen = 3;
                resultCursor = 0;
            }
        }
        if (gameMode == 2) {
            switch (postMatchChoice) {
                case 1:
                    {
                        int screen = 9;
                        nextScreen = 9;
                        break;
                    }
                case 2:
                    startMatch();
                    return;
                default:
                    break;
            }
            returnToMenu = true;
            return;
        }
        if (rematchRequested) {
            startMatch();
        }
    }

    // Players of the scoring team run in a circle and jump
    private static void updateCelebration(int index) {
        // Each player gets an evenly spaced starting phase: (index - firstPlayer - 1) steps of
        // 33554432 / 6, so six outfield players are spread one sixth of the full circle apart. The
        // mask 0x1ffffff keeps the phase inside one 25-bit turn as currentTime advances.
        int phase = (index - teams[players[index].team].firstPlayer - 1) * 33554432 / 6 + currentTime * 3900 & 0x1ffffff;
        // The top 9 bits of the phase index a 512-entry sine table. Adding 128, a quarter of 512,
        // turns the sine into a cosine, so danceX and danceY trace a circle.
        int danceX = (sinTable[(phase >> 16) + 128 & 0x1ff] << 2) * 10;
        int danceY = (sinTable[phase >> 16 & 0x1ff] << 2) * 10;
        int jump;
        // The jump uses a scrambled phase per player, so the jumps are out of step with each
        // other. Negative sine values are cut to zero, so a player only rises from the ground and
        // never sinks below it.
        if ((jump = (sinTable[(phase + index * 2190979 << 3) + index * 1782174 >> 16 & 0x1ff] << 2) * 3) < 0) {
            jump = 0;
        }
        switch (players[index].state) {
            case 0:
                moveTowards(index, danceX, danceY);
                // A player who is still running to the circle switches to dancing once within
                // 65536 of the spot on each axis, a 131072-wide square around the target.
                if (inRect(players[index].x, players[index].y, danceX - 65536, danceY - 65536, 131072, 131072)) {
                    players[index].state = 1;
                }
                return;
            case 1:
                updatePlayer(index);
                // The animation frame is advanced by hand here because x and y are set directly
                // below rather than walked to.
                players[index].animFrame += teams[players[index].team].animSpeed >> 8;
                players[index].x = danceX;
                players[index].height = jump;
                players[index].y = danceY;
                // 8388608 is a quarter of the 33554432 full turn, so the player faces along the
                // circle.
                players[index].angle = phase + 8388608;
                break;
            default:
                break;
        }
    }

    private static void updateBall() {
        // The simulation runs at a fixed 30 ms step however long the frame took. For example, a 75
        // ms frame runs two steps and keeps 15 ms for the next frame.
        tickAccumulator += frameDelta;
        while (tickAccumulator >= 30) {
            tickAccumulator -= 30;
            ballX += ballVelX;
            // ball crossed a goal line
            if (abs(ballY += ballVelY) > 3276800) {
                // When the line is not open to the ball and no goal sequence is running, the ball
                // stops at the line and comes back at one eighth of its speed. goalState becomes
                // -1 so this bounce happens once per approach.
                if (!ballPassesLine && goalState >= 0) {
                    ballY = clamp(ballY, -3276800, 3276800);
                    ballVelY = -ballVelY >> 3;
                    goalState = -1;
                } else {
                    // A goal counts only when goalState has reached 3 or more and the penalty
                    // state (10) is not about to begin. The ball's side picks the conceding team:
                    // ballY > 0 means team 0 conceded.
                    if (pendingState != 10 && goalState >= 3) {
                        goalState = -1;
                        int side = 0;
                        if (ballY > 0) {
                            side = 1;
                        }
                        int team = 1 - side;
                        int conceding = team;
                        concedingTeam = team;
                        if (team == 1) {
                            homeScore++;
                            goalsFor++;
                            stopAllSounds();
                            playSound(26, 1);
                        } else {
                            awayScore++;
                            goalsAgainst++;
                            stopAllSounds();
                            playSound(27, 1);
                        }
                        // Modes 1, 3 and 6 end the match on the first goal through state 8 after
                        // one second. All other modes go to the goal celebration (13).
                        if (gameMode != 6 && gameMode != 1 && gameMode != 3) {
                            setMatchState(13);
                            return;
                        }
                        schedulePendingState(8, 1000);
                        return;
                    }
                    goalState = -1;
                    // A ball far out of the pitch is pulled back inside the bounds and stopped
                    // dead, so it can never drift off forever.
                    if (ballX < -600310 || ballX > 600310 || abs(ballY) > 3407872) {
                        ballX = clamp(ballX, -534774, 534774);
                        ballY = clamp(ballY, -3407872, 3407872);
                        ballVelY = 0;
                        ballVelHeight = 0;
                        ballVelX = 0;
                    }
                }
            }
            if (ballHeight != 0 || ballVelHeight != 0) {
                // Gravity acts only while the ball is in the air or moving up or down. On landing
                // it bounces back with half its vertical speed, and the height is capped at
                // 560000.
                ballVelHeight -= 3200;
                if ((ballHeight += ballVelHeight) < 0) {
                    ballHeight = 0;
                    ballVelHeight = -ballVelHeight >> 1;
                }
                if (ballHeight > 560000) {
                    ballHeight = 560000;
                    ballVelHeight = 0;
                }
            }
            // Each step keeps 63/64 of the ground speed, about 1.6% friction per 30 ms.
            ballVelX = ballVelX * 63 >> 6;
            ballVelY = ballVelY * 63 >> 6;
            l1: {
                if (pendingState != 10 && goalState < 3) {
                    if (matchState == 13) {
                        // Every seventh index (0 and 7) is a goalkeeper. During the celebration
                        // the keepers stand still, the conceding team plays on as normal, and the
                        // scoring team runs the dance.
                        for (int index = 0; index < 14; index++) {
                            int team = players[index].team;
                            if (index % 7 == 0) {
                                Player player = players[index];
                                players[index].velY = 0;
                                player.velX = 0;
                            } else if (team == concedingTeam) {
                                updatePlayer(index);
                            } else {
                                updateCelebration(index);
                            }
                        }
                        updateGoalkeepers();
                    }
                } else {
                    // goalkeeper dive
                    int diver = divingPlayer;
                    // State 2 is a dive in flight with its own stronger gravity. On touching the
                    // ground the keeper keeps 1/256 of his sideways speed and lies down (state 5)
                    // for 1000 ms before standing up again (state 1).
                    if (players[diver].state == 2) {
                        if (players[diver].height != 0 || players[diver].velHeight != 0) {
                            players[diver].velHeight -= 5000;
                        }
                        players[diver].x += players[diver].velX;
                        players[diver].height += players[diver].velHeight;
                        players[diver].y += players[diver].velY;
                        if (players[diver].height < 0) {
                            players[diver].height = 0;
                            players[diver].velHeight = 0;
                            players[diver].velX = players[diver].velX >> 8;
                            players[diver].state = 5;
                            players[diver].timer = 1000;
                            break l1;
                        }
                    }
                    if (players[diver].state == 5) {
                        players[diver].timer -= 30;
                        if (players[diver].timer < 0) {
                            players[diver].state = 1;
                        }
                    }
                }
            }
            // updatePlayers is called once per fixed step so that player and ball movement stay in
            // step.
            updatePlayers(30);
        }
        updateCamera();
    }

    private static void resetPlayState() {
        inputActive = false;
        targetY = 0;
        targetX = 0;
        aimPower = 0;
        chargeTime = 0;
        inputHold = 0;
        // -1 means no state is pending, which lets schedulePendingState accept the next request.
        pendingState = -1;
        pendingDelay = -1;
        stateLocked = false;
    }

    private static void startMatch() {
        matchState = -1;
        goalState = -1;
        int offset = 0;
        // settings[8] chooses between the two intro states, 15 and 16.
        if (settings[8] == 0) {
            offset = 1;
        }
        int introState = offset + 15;
        if (gameMode == 2) {
            // The match length comes from the settings: (settings[17] + 2) minutes. For example, a
            // value of 1 gives 180000 ms.
            setMatchTimer((settings[17] + 2) * 60000, 0);
            setMatchState(introState);
        }
        if (gameMode == 5 || gameMode == 9) {
            startIntro();
        }
        if (gameMode == 8) {
            if (tournamentStage == 7) {
                setMatchState(14);
            } else {
                startIntro();
            }
        }
        if (gameMode == 6) {
            setMatchTimer(60000, 0);
            setMatchState(introState);
        }
        if (gameMode == 1) {
            resetMatchStats();
            setMatchTimer(60000, 5000);
            setMatchState(12);
        }
        if (gameMode == 3) {
            resetMatchStats();
            setMatchTimer(60000, 0);
            startCupMatch();
        }
        if (gameMode == 7) {
            penaltyRound = 0;
            penaltyTurn = 0;
            penaltyGoalsHome = 0;
            penaltyGoalsAway = 0;
            setMatchTimer(60000, 0);
            setMatchState(10);
        }
        if (gameMode == 4) {
            tutorialStep = 0;
            tutorialSteps = 4;
            setMatchTimer(60000, 0);
            setMatchState(0);
            resetPlayerStates();
            // The tutorial places both teams by formation first and then overrides the positions
            // by hand. The goalkeepers (0 and 7) are switched off, and player 1 starts with the
            // ball near the home goal.
            applyFormation(0, teams[0].formation, 100, 100, 20);
            applyFormation(1, teams[1].formation, 100, 100, 20);
            players[0].active = false;
            players[7].active = false;
            players[3].x = 0;
            players[3].y = 2228224;
            players[4].x = -131072;
            players[4].y = 1966080;
            players[5].x = 131072;
            players[5].y = 1966080;
            players[6].x = -262144;
            players[6].y = 1703936;
            players[8].x = 262144;
            players[8].y = 1703936;
            players[9].x = -393216;
            players[9].y = 1441792;
            players[10].x = 393216;
            players[10].y = 1441792;
            for (int index = 11; index < 14; index++) {
                // Indices 11 to 13 stand side by side at x = -196608, 0 and 196608.
                players[index].x = (index - 12) * 196608;
                players[index].y = -1310720;
            }
            lastBallOwner = 1;
            ballOwner = 1;
            controlledPlayer = 1;
            players[1].x = 0;
            players[1].y = 3014656;
            players[1].angle = 25165824;
            players[2].x = 0;
            players[2].y = -819200;
            players[2].angle = 4194304;
            setCameraTarget(0, 2858000);
            setScreen(101);
            return;
        }
    }

    private static void schedulePendingState(int state, int delay) {
        // Only the first request is kept. Later requests are ignored until setMatchState clears
        // pendingState, so a goal and a timeout in the same frame cannot overwrite each other.
        if (pendingState < 0) {
            pendingState = state;
            pendingDelay = delay;
        }
    }

    private static void setMatchState(int newState) {
        // The first switch runs the exit work for the old state, and the second switch runs the
        // entry work for the new one. matchState has to be changed between the two.
        stateStartTime = currentTime;
        switch (matchState) {
            case 8:
                finishMatch();
                break;
            case 10:
                {
                    ballVelY = 0;
                    ballHeight = 0;
                    ballVelHeight = 0;
                    ballVelX = 0;
                    ballX = 0;
                    // Even penalty turns shoot at the positive end and odd turns at the negative
                    // end.
                    if ((penaltyTurn & 1) == 0) {
                        ballY = 2555904;
                    } else {
                        ballY = -2555904;
                    }
                    boolean towardPositive = false;
                    if (ballY >= 0) {
                        towardPositive = true;
                    }
                    setKickoffSide(towardPositive);
                    break;
                }
            case 11:
                // The lineup state turns the goalkeepers off, so leaving it must turn them back
                // on.
                players[0].active = true;
                players[7].active = true;
                break;
            case 13:
                stopSound(26);
                stopSound(27);
                break;
            default:
                break;
        }
        matchState = newState;
        pendingState = -1;
        stateSubstep = -1;
        switch (matchState) {
            case 1:
                {
                    throwStartTime = currentTime;
                    // The throw-in happens 1000 to 3047 ms after the state starts, with a random
                    // delay.
                    throwTime = currentTime + 1000 + (random() & 0x7ff);
                    resetPlayerStates();
                    // The throw-in goes to the team that did not touch the ball last.
                    int teamIndex = 1 - players[lastBallOwner].team;
                    Team team;
                    throwerIndex = (team = teams[teamIndex]).firstPlayer + team.throwerOffset + 1;
                    // This steps through the team until it finds an active player for the throw.
                    // It relies on at least one such player existing, since the loop has no other
                    // exit.
                    while (!players[throwerIndex].active) {
                        if (++throwerIndex >= team.endPlayer) {
                            throwerIndex = team.endPlayer + 1;
                        }
                    }
                    ballOwner = lastBallOwner = throwerIndex;
                    for (int index = 0; index < 14; index++) {
                        if (index % 7 != 0) {
                            resetPlayer(index);
                            setPlayerPosition(index, players[index].homeX, players[index].homeY);
                            turnPlayerTo(index, targetX, targetY);
                        }
                    }
                    setPlayerPosition(throwerIndex, targetX, targetY);
                    receiverIndex = findNearestPlayer(teamIndex, throwerIndex, targetX, targetY);
                    int deltaX = players[receiverIndex].x - players[throwerIndex].x;
                    int deltaY = players[receiverIndex].y - players[throwerIndex].y;
                    int dist;
                    // A receiver more than 12 units away (786432 in 16.16) is moved to 12 units
                    // from the throw spot along the same direction.
                    if ((dist = distance(deltaX, deltaY)) > 786432) {
                        int distUnits = dist >> 16;
                        setPlayerPosition(receiverIndex, targetX + deltaX * 12 / distUnits, targetY + deltaY * 12 / distUnits);
                    }
                    // Indices below 7 are the home team. If the home side has the ball, the user
                    // controls the thrower; otherwise control goes to the home player nearest the
                    // ball.
                    if (ballOwner < 7) {
                        controlledPlayer = ballOwner;
                    } else {
                        updateDistances();
                        controlledPlayer = nearestPlayerToBall(0);
                    }
                    playSound(25, 1);
                    break;
                }
            case 2:
                {
                    ballVelHeight = 0;
                    ballHeight = 0;
                    // The corner is taken from the corner flag on the attacking end, on the same
                    // side of the pitch as the ball.
                    ballY = setPieceY = attackingPositive ? 3276800 : -3276800;
                    ballX = setPieceX = ballX < 0 ? -2293760 : 2293760;
                    involvedPlayer = attackingPositive ? 0 : 7;
                    setupSetPiece(true);
                    aimY = 0;
                    aimX = 0;
                    aiKickTime = -1;
                    passTarget = -1;
                    random();
                    lastBallOwner = ballOwner;
                    if (players[kickerIndex].team == 1) {
                        // When team 1 takes the kick, it aims at a random spot in front of the
                        // goal and kicks after 2 s.
                        kickTargetX = -1321205 + random() % 2642411;
                        kickTargetY = 3276800 - random() % 1081344;
                        aiKickTime = currentTime + 2000;
                        controlledPlayer = findNearestPlayer(0, 0, kickTargetX, kickTargetY);
                    } else {
                        kickTargetX = ballX * 30 / 35;
                        kickTargetY = ballY;
                        controlledPlayer = ballOwner;
                    }
                    setPlayerPosition(kickerIndex, ballX, ballY);
                    turnPlayerTo(kickerIndex, kickTargetX, kickTargetY);
                    // The kicker is stepped back behind the ball along the direction he faces, so
                    // his run-up reaches the ball.
                    players[kickerIndex].x -= players[kickerIndex].dirX >> 8 << 9;
                    players[kickerIndex].y -= players[kickerIndex].dirY >> 8 << 9;
                    break;
                }
            case 3:
                kickTargetX = setPieceX;
                kickTargetY = setPieceY;
                shotPhase = -1;
                aiKickTime = -1;
                aimY = 0;
                aimX = 0;
                playSound(25, 1);
                ballX = setPieceX;
                ballHeight = 0;
                ballY = setPieceY;
                setupSetPiece(false);
                kickTargetX += players[kickerIndex].dirX * 3;
                kickTargetY += players[kickerIndex].dirY * 3;
                if (players[kickerIndex].team == 1) {
                    // A team 1 free kick close to the home goal and inside the two diagonals is
                    // shot straight at the goal mouth.
                    if (distance(ballX, ballY - 3276800) < 1638400 && ballX < 3877110 - ballY && ballX > ballY - 3877110) {
                        kickTargetX = -600310 + random() % 1200620;
                        kickTargetY = 3276800;
                    } else if (ballY > 0) {
                        kickTargetX = -1321205 + random() % 2642411;
                        kickTargetY = 3276800 - random() % 1081344;
                    } else {
                        int receiver;
                        // This picks a random receiver from 8 to 13 who is not the kicker.
                        while ((receiver = 8 + random() % 6) == kickerIndex) {}
                        kickTargetX = players[receiver].x;
                        kickTargetY = players[receiver].y;
                    }
                    aiKickTime = currentTime + 2000;
                    setPlayerPosition(kickerIndex, ballX, ballY);
                    turnPlayerTo(kickerIndex, kickTargetX, kickTargetY);
                    players[kickerIndex].x -= players[kickerIndex].dirX >> 8 << 9;
                    players[kickerIndex].y -= players[kickerIndex].dirY >> 8 << 9;
                    controlledPlayer = findNearestPlayer(0, 0, kickTargetX, kickTargetY);
                } else {
                    controlledPlayer = ballOwner;
                }
                lastBallOwner = ballOwner;
                break;
            case 4:
                // The goal kick is placed at the corner of the box on the ball's side and end.
                ballX = ballX < 0 ? -600309 : 600309;
                ballVelHeight = 0;
                ballHeight = 0;
                ballY = ballY < 0 ? -2916352 : 2916352;
                ballVelY = 0;
                ballVelX = 0;
                keeperTarget = -1;
                players[0].state = 1;
                players[7].state = 1;
                resetPlayerStates();
                if (ballY < 0) {
                    ballOwner = 7;
                    lastBallOwner = 7;
                    // Both aim components get the same random value within ±5376.
                    keeperAimY = keeperAimX = -5376 + random() % 10752;
                    updateDistances();
                    controlledPlayer = nearestPlayerToBall(0);
                } else {
                    ballOwner = 0;
                    controlledPlayer = 0;
                    lastBallOwner = ballOwner;
                    keeperAimX = 65536;
                    keeperAimY = 65536;
                }
                keeperKickTime = currentTime;
                playSound(25, 1);
                break;
            case 5:
                {
                    goalState = 0;
                    int odd = 0;
                    if ((penaltyTurn & 1) == 1) {
                        odd = 1;
                    }
                    int soundId = 15 - odd;
                    // The message box and the sound change with whose penalty turn it is: an odd
                    // turn plays sound 14 and an even turn plays sound 15.
                    showMessageBox(0, (penaltyTurn & 1) == 1 ? labels[133] : labels[134], 5, 36, 166, 157, 5, 5, 15, true);
                    stopAllSounds();
                    playSound(soundId, 1);
                    penaltyResolved = false;
                    boolean keeperRight = false;
                    if (random() % 1000 > 500) {
                        keeperRight = true;
                    }
                    keeperDivesRight = keeperRight;
                    boolean shooterRight = false;
                    if (random() % 1000 > 500) {
                        shooterRight = true;
                    }
                    shotRight = shooterRight;
                    // On even turns the keeper always dives the wrong way and the shot is allowed
                    // over the line.
                    if ((penaltyTurn & 1) == 0) {
                        keeperDivesRight = !shotRight;
                        ballPassesLine = true;
                    }
                    break;
                }
            case 6:
                {
                    int severity = 1;
                    if (cardPending) {
                        cardPending = false;
                        players[involvedPlayer].bookings++;
                        // The first booking is a yellow card. The second is a red card, and the
                        // player is made inactive.
                        if (players[involvedPlayer].bookings == 1) {
                            yellowCards++;
                            severity = 2;
                        }
                        if (players[involvedPlayer].bookings == 2) {
                            redCards++;
                            severity = 3;
                            players[involvedPlayer].active = false;
                            int team = players[involvedPlayer].team;
                            int sentOff = 0;
                            for (int member = teams[team].firstPlayer; member < teams[team].endPlayer; member++) {
                                if (!players[member].active) {
                                    sentOff++;
                                }
                            }
                            // too many players sent off: the match is lost 5:0
                            if (sentOff >= 3) {
                                if (team == 0) {
                                    homeScore = 0;
                                    awayScore = 5;
                                } else {
                                    homeScore = 5;
                                    awayScore = 0;
                                }
                                setMatchState(8);
                            }
                        }
                    }
                    openPanel(severity);
                    break;
                }
            case 7:
                setupKickoff(concedingTeam);
                placeBall(0, 0);
                stopAllSounds();
                break;
            case 8:
                rematchRequested = false;
                clearKeys();
                postMatchCursor = 0;
                postMatchChoice = 0;
                if (gameMode != 6 && gameMode != 7 && (competitionType != 1 || settings[21] != 0) && competitionType != 4) {
                    openPanel(6);
                } else {
                    openPanel(8);
                }
                matchLost = 0;
                matchWon = 0;
                // The season totals are added once per match end, on entering state 8.
                goalsFor += homeScore;
                goalsAgainst += awayScore;
                if (homeScore > awayScore) {
                    matchWon = 1;
                    stopAllSounds();
                    playSound(22, 0);
                    wins++;
                } else if (awayScore > homeScore) {
                    matchLost = 1;
                    playSound(23, 1);
                    losses++;
                } else {
                    playSound(24, 1);
                    draws++;
                }
                if (gameMode == 1 || gameMode == 3) {
                    int notLost = 0;
                    if (homeScore >= awayScore) {
                        notLost = 1;
                    }
                    resultScreen = 4 - notLost;
                }
                for (int index = 0; index < 14; index++) {
                    if (index % 7 != 0) {
                        players[index].state = 0;
                    }
                }
                outroTime = 0;
                // A drawn match keeps the outro going for a very long time by using a large delay.
                if (homeScore == awayScore) {
                    outroDelay = 2000000;
                } else {
                    outroDelay = 0;
                }
                tickAccumulator = 0;
                highlightedOption = -1;
                // The values stored in menuOptions are indexes into labels. Mode-specific entries
                // replace the default three options.
                menuOptions[0] = 154;
                menuOptions[1] = 153;
                menuOptions[2] = 152;
                if (gameMode >= 5 && gameMode <= 7) {
                    if (matchWon == 1 && !isFinalRound(currentRound)) {
                        menuOptions[0] = 126;
                    } else {
                        menuOptions[0] = 128;
                        menuOptions[1] = 127;
                    }
                } else if (gameMode == 8) {
                    if (roundIndex < roundCount) {
                        menuOptions[0] = 129;
                    } else {
                        menuOptions[0] = 89;
                    }
                } else if (gameMode == 9) {
                    if (matchWon == 1) {
                        int[] options;
                        int slot;
                        int textId;
                        if (roundIndex < roundCount) {
                            options = menuOptions;
                            slot = 0;
                            textId = 129;
                        } else {
                            options = menuOptions;
                            slot = 0;
                            textId = isFinalRound(currentRound) ? 128 : 126;
                        }
                        options[slot] = textId;
                    } else {
                        menuOptions[0] = 128;
                    }
                }
                if (gameMode >= 5 && gameMode <= 7) {
                    if (matchWon == 1) {
                        menuOptionCount = 1;
                    } else {
                        menuOptionCount = 2;
                    }
                } else if (gameMode == 8) {
                    // fixtureTeams[0] and fixtureTeams[fixtureCount - 1] are taken as the two
                    // teams of this match. This needs fixtureCount of 1 or more.
                    recordResult(fixtureTeams[0], fixtureTeams[fixtureCount - 1], homeScore, awayScore);
                    menuOptionCount = 1;
                } else if (gameMode == 9) {
                    menuOptionCount = 1;
                } else {
                    menuOptionCount = 3;
                }
                // competition finished: drop the saved progress
                if ((gameMode == 9 || gameMode == 8) && roundIndex == roundCount) {
                    deleteRecordStore("komplex");
                    settings[30] = 0;
                    saveSettings();
                }
                postMatchChoice = 0;
                break;
            case 9:
                {
                    int panel = 5;
                    if (competitionType == 2 || competitionType == 4) {
                        panel = 6;
                    }
                    openPanel(panel);
                    playSound(21, 0);
                    for (int index = 0; index < 14; index++) {
                        if (index % 7 != 0) {
                            players[index].state = 0;
                        }
                    }
                    tickAccumulator = 0;
                    outroDelay = 2000000;
                    outroTime = 0;
                    highlightedOption = -1;
                    menuOptionCount = 2;
                    menuOptions[0] = 151;
                    menuOptions[1] = 69;
                    if (competitionType == 2) {
                        menuOptions[0] = 102;
                    }
                    if (competitionType == 4) {
                        menuOptions[0] = 98;
                    }
                    postMatchCursor = 0;
                    postMatchChoice = 0;
                    break;
                }
            case 11:
                stopAllSounds();
                playSound(20, 1);
                setupKickoff(concedingTeam);
                for (int index = 0; index < 14; index++) {
                    if (index % 7 != 0) {
                        players[index].x = 2818048;
                        players[index].y = index < 7 ? 262144 : -262144;
                        players[index].angle = 16777216;
                        players[index].state = 0;
                    }
                }
                // All outfield players line up off the pitch at x = 2818048, home players on one
                // side and away players on the other, all facing the same way. The ball is placed
                // just ahead of them.
                lineupX = 2949120;
                lineupOffset = 0;
                lineupVelocity = 0;
                lineupDelay = 0;
                lineupTextId = 158;
                ballOwner = -1;
                ballX = lineupX - 131072;
                ballHeight = 0;
                ballY = 0;
                lineupCount = 0;
                // Only active outfield players are counted for the lineup walk.
                for (int index = 0; index < 14; index++) {
                    if (index % 7 != 0 && players[index].active) {
                        lineupCount++;
                    }
                }
                lineupDone = false;
                tickAccumulator = 0;
                lineupIndex = 0;
                setCameraTarget(2000000, 0);
                players[0].active = false;
                players[7].active = false;
                startCameraPan(1000000000);
                break;
            case 13:
                tickAccumulator = 0;
                for (int index = 0; index < 14; index++) {
                    players[index].state = 0;
                }
                celebrationStart = currentTime;
                startCameraPan(2048);
                break;
            case 16:
                showMessageBox(0, labels[120], 5, 36, 166, 157, 0, 0, 0, true);
                break;
            default:
                break;
        }
        clearKeys();
    }

    private static void startIntro() {
        setMatchTimer(120000, 0);
        int offset = 0;
        if (settings[8] == 0) {
            offset = 1;
        }
        // Intro state 15 or 16, picked by settings[8] in the same way as in startMatch.
        setMatchState(offset + 15);
    }
}
