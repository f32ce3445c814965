import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] colorTable;
    private static int animTick;
    private static int frameCounter;
    private static int frameCount;
    private static int imageHeight;
    private static boolean paused;
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    private static byte[] buffer = new byte[4096];
    private static byte[] tileData = new byte[11589];
    private static int index;
    private static int colorType;
    private static boolean pngHasAlpha;
    private static int lineHeight;
    private static int angleStep;
    private static byte[] imageBytes = new byte[11589];
    private static int bufferOffset;
    private static int inflateOutputLength;
    private static Image[] images = new Image[358];
    private static int slotImageTransforms[] = new int[358];
    private static boolean[] soundBankLoaded;
    private static int frameCount2;
    private static int currentSound;
    private static byte[][] soundData;
    private static PlayerListener playerListener = new PlayerEventHandler();
    private static Player player;
    private static VolumeControl volumeControl;
    private static boolean soundInitialized = false;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Font largeFont = Font.getFont(64, 1, 0);
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static Font bodyFont = Font.getFont(0, 0, 8);
    private static int count;
    private static int cachedFontKey = -1;
    private static int cachedFontFrame = -1;
    private static Graphics lastFontGraphics = null;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipWidth = 176;
    private static int clipHeight = 220;
    private static int frameNumber;
    private static int currentTime;
    private static int gameTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int blinkToggleTime;
    private static int crowdPhase;
    private static boolean crowdTilesSwapped;
    private static int rawClock;
    private static int prevClock;
    private static int timerSamples;
    private static int averageDelta;
    private static int clockBase;
    private static int[] recentClockTimes = new int[4];
    private static byte[] settings;
    private static byte[] soundTypes;
    private static short[] dataTable;
    private static int[] intTable;
    private static boolean showLoadProgress;
    private static byte savedVolume;
    private static boolean loadingRequested;
    private static int loadingDotTick;
    private static DataInputStream dataIn;
    private static boolean firstRun = true;
    private static String[] labels = new String[166];
    private static int[] keyQueueCodes = new int[20];
    private static boolean[] keysHeld = new boolean[111];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueLength = 0;
    private static Image backBuffer;
    private static boolean keyEventPending;
    private static Graphics backGraphics;
    private static Graphics drawGraphics;
    private static ByteArrayOutputStream recordBuffer;
    private static DataOutputStream recordWriter;
    private static ByteArrayInputStream recordInput;
    private static boolean paintRequested = false;
    private static boolean frameReady;
    private static DataInputStream recordReader;
    private static boolean sessionLoaded;
    private static boolean active;
    private static boolean needsRedraw;
    private static boolean loadingFrame;
    public static boolean appSuspended;
    private static boolean frameDue;
    private static boolean clearScreen;
    private static AppMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int s_iScreenSizeX;
    private static int lastKeyPressTime;
    private static Object keyLock = new Object();
    private static boolean idleAllowed;
    private static boolean playRequested;
    private static boolean introActive;
    private static boolean confirmPromptShown;
    private static boolean introStarted;
    private static boolean initialized;
    private static int promptItem;
    private static String currentText;
    private static int menuStack[] = new int[5];
    private static int[] menuCursors = new int[5];
    private static int menuItems[] = new int[11];
    private static int menuDepth;
    private static int menuCursor;
    private static int menuItemCount;
    private static int drag;
    private static int menuKind;
    private static int menuTitle;
    private static int menuScrollTop;
    private static int pendingMenuId;
    private static int returnMenuId;
    private static int s_iScreenSizeY;
    private static int s_iScreenSizeCX;
    private static int textScroll;
    private static int s_iScreenSizeCY;
    private static int visibleRows;
    private static int[] colorTable2;
    private static int s_iSpawnCountdown;
    private static int menuHighlightY;
    private static int s_iSelectedMenu;
    private static int promptPage;
    private static int s_iFrameListPos;
    private static int scoreListId;
    private static int[] highScores;
    private static String[] highNames;
    private static int linesPerPage;
    private static int wrapLineCount;
    private static int textPageCount;
    private static int popupTimer;
    private static int textScrollMax;
    private static int[] lineAligns = new int[100];
    private static String[] lineTexts = new String[100];
    private static String[] lineValueTexts = new String[100];
    private static boolean wrapReady;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int textOriginX;
    private static int menuTop;
    private static int textOriginY;
    private static int anchorX;
    private static int contentWidth;
    private static int textFont;
    private static int panelScrollRow;
    private static int wrapWidth;
    private static int hintTicks;
    private static String playerName;
    private static int savedWrapFont;
    private static int savedWrapWidth;
    private static int savedWrapHeight;
    private static String savedWrapText;
    private static boolean textEntryActive;
    private static int bulletX;
    private static int inputMaxLength;
    private static int inputLastKey;
    private static int inputKeyTime;
    private static int inputLetterIndex;
    private static boolean blinkCursor;
    private static byte[] letterOffsets;
    private static byte[] keypadLetters;
    private static boolean inputConfirmed;
    private static Random random;
    private static int[] stripeScreenRows;
    private static int          stripeCount;                                              // number of pitch stripes
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectZ;
    private static int[] effectAge;
    private static int[] effectType;
    private static int nextEffectSlot;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleZ;
    private static int refereeCallId;
    private static int          refereeCallTime;
    private static int refereeCallPhase;
    private static int          refereeCallTicks;
    private static int          refereeShakeX;
    private static int          refereeShakeTime;
    private static boolean refereeCallActive;
    private static int walkerX;
    private static int walkOnTime;
    private static int walkOnStage;
    private static int walkerBaseFrame;
    private static int walkerDistance;
    private static Actor[] actors;
    private static int activeActor;
    private static int passTarget;
    private static int frameAccum;
    private static int clockRunning;
    private static int gameTicks;
    private static int matchPeriod;
    private static int clockRate;
    private static int gameMode;
    private static int          kickAngle;
    private static boolean dialogOpen;
    private static int pointerShownAt;
    private static int passPressTime;
    private static int shootPressTime;
    private static int touchSoundTime;
    private static int curlTime;
    private static int curlAccelX;
    private static int curlAccelZ;
    private static int dipAccel;
    private static int foulCallTime;
    private static int keeperTarget;
    private static int inputHold;
    private static int stateSubstep;
    private static int goalsA;
    private static int goalsB;
    private static boolean boostReadyAnnounced;
    private static int lastHitTime;
    private static boolean setPieceShot;
    private static int foulerIndex;
    private static int setPieceSpotX;
    private static int setPieceSpotZ;
    private static boolean restartBallInFlight;
    private static boolean goalFrameHit;
    private static int bonusTimeLeft;
    private static int goalBonus;
    private static int goalBonusStep;
    private static int groundBounce;
    private static int groundFriction;
    private static int groundSlide;
    private static int elapsedMs;
    private static byte groundType;
    private static byte weather;
    private static int[] markingPoints;
    private static int[] markingScreen;
    private static byte[] markingSegments;
    private static int[] pitchArcs;
    private static int kickoffTaker;
    private static int kickoffReceiver;
    private static int[] stripeZ;
    private static int[] baseStripeColors;
    private static byte[] formationCodes;
    private static int[] drawOrder;
    private static int[] distanceOrder;
    private static int[] distances;
    private static byte[] shirtRects;
    private static byte[] numberOffsets;
    private static byte[] frameAnchors;
    private static int homeTeamId;
    private static int awayTeamId;
    private static int homeStripe;
    private static int awayStripe;
    private static int homeShirt;
    private static int awayShirt;
    private static int homeNumbers;
    private static int awayNumbers;
    private static int matchLength;
    private static int pointsStart;
    private static int chargeTime;
    private static int tutorialStep;
    private static int tutorialSteps;
    private static int throwInX;
    private static int throwInZ;
    private static int kickTargetX;
    private static int kickTargetZ;
    private static boolean oneTouchQueued;
    private static int passReceiver;
    private static boolean matchDataLoaded;
    private static int possessionTeam;
    private static int aiTickCount;
    private static int visibleMenuRows;
    private static int bannerTimer;
    private static int bannerHoldTime;
    private static byte bannerStage;
    private static int currentPlanet;
    private static int ballX;
    private static int ballY;
    private static int ballZ;
    private static int ballVelX;
    private static int ballVelY;
    private static int ballVelZ;
    private static int ballCarrier;
    private static int lastTouchActor;
    private static int ballRollPhase;
    private static int cameraPosX;
    private static int cameraHeight;
    private static int cameraPosZ;
    private static int cameraTilt;
    private static int cosTilt;
    private static int sinTilt;
    private static int screenX;
    private static int screenY;
    private static int prevBallX;
    private static int prevBallY;
    private static int prevBallZ;
    private static int ballCellKey;
    private static long ballHitMask;
    private static UnitType[] unitTypes;
    private static int trainingScene;
    private static int pendingScene;
    private static int pendingSceneTime;
    private static boolean pendingSceneSetup;
    private static int idleTimer;
    private static int adBoardX;
    private static int adBoardY;
    private static int exitMode;
    private static boolean trainingShotTaken;
    private static int panX;
    private static int panZ;
    private static int panTargetX;
    private static int panTargetZ;
    private static int aimPulse;
    private static int panTickAccum;
    private static short[] tourMapMesh;
    private static short tourNodeCoords[];
    private static int mapZoom;
    private static int mapScrollX;
    private static int mapScrollY;
    private static int travelFromX;
    private static int travelFromY;
    private static int travelToX;
    private static int travelToY;
    private static short tourEventData[];
    private static short tourEventOffsets[];
    private static int currentTrack;
    private static int formationIndex;
    private static int tourScreen;
    private static int tourTier;
    private static int travelStartTime;
    private static int travelDuration;
    private static int entrantCount;
    private static short[] entrantTeams;
    private static boolean[] tieWinners;
    private static int roundIndex;
    private static int totalRounds;
    private static int statCursor;
    private static int pendingStatPoints[];
    private static int unspentStars;
    private static boolean regionUnlocked;
    private static boolean pointsHintShown;
    private static int firstTrack;
    private static int lastTrack;
    private static byte[] eventSaveData;
    private static boolean skillScreenOnEntry;
    private static boolean resumeTour;
    private static boolean tourMatchQuit;
    private static int endingLine;
    private static int endingScrollY;
    private static int endingDoneTime;
    private static boolean endingDone;
    private static int baseScore;
    private static int highScorePlace;
    private static int challengeLevel;
    private static int gameStage;
    private static int tallyTime;
    private static int throwStartTime;
    private static int throwTime;
    private static byte[] challengeOpponents;
    private static int[] tableTeamIds;
    private static int[] tableRecords;
    private static int[] tableOrder;
    private static int tableTeamCount;
    private static int tableColumn;
    private static int tableScroll;
    private static int throwAngle;
    private static int throwInTaker;
    private static int throwInReceiver;
    private static int penaltyStage;
    private static int penaltyKeeperId;
    private static int penaltyTaker;
    private static int penaltyTimer;
    private static int lastHomeTaker;
    private static int lastAwayTaker;
    private static boolean penaltyGoal;
    private static boolean diveChosen;
    private static boolean keeperDivesRight;
    private static boolean shotTargetRight;
    private static int shootoutPhase;
    private static byte homeShootoutBits;
    private static byte awayShootoutBits;
    private static int shootoutKickCount;
    private static int kickoffTeam;
    private static int goalKickAngle;
    private static int goalKickAimCenter;
    private static int keeperKickTime;
    private static int shotStage;
    private static int setPieceTaker;
    private static int aimVelX;
    private static int aimVelY;
    private static boolean attackingPositive;
    private static int setPieceKickTime;
    private static byte choiceCount;
    private static boolean bookingPending;
    private static boolean replayRequested;
    private static int matchWon;
    private static int matchLost;
    private static int messageTimer;
    private static int lineupIndex;
    private static int lineupCount;
    private static boolean lineupDone;
    private static int introTime;
    private static int celebrationStart;
    private static int matchState;
    private static int pendingState;
    private static int pendingDelay;
    private static int stateStartTime;
    private static boolean panViewApplied;
    private static int teamScreenMode;
    private static String[] playerNames;
    private static int playerScroll;
    private static int playTime;
    private static int recordWins;
    private static int losses;
    private static int draws;
    private static int recordGoalsScored;
    private static int recordGoalsConceded;
    private static int recordYellowCards;
    private static int recordRedCards;
    private static int headerScroll;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int shownScoreTable;
    private static boolean confirmed;
    private static int choiceScrollTop;
    private static int choiceCursor;
    private static boolean extraMenuPushed;
    private static int lastProgressTime;
    private static int[] menuOptions;
    private static short[]      sinTable; // sine lookup table, 16384 = 1.0
    private static byte teamDataTable[];
    private static boolean sineTableReady;
    private static boolean leavingMatch;
    private static boolean titleHidden;

    /**
     * Offsets come from anchor bits applied to the transformed size, then the pre-transformed
     * image is drawn at top-left.
     */
    private static void drawSprite(int image, int x, int y, int anchor, int transform) {
        int width = imageWidth(image);
        int height = imageHeight(image);
        // these transforms swap the sprite's width and height
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        int left = x - anchorOffsetX(anchor, width);
        int top = y - anchorOffsetY(anchor, height);
        int slot = transformedImageIndex(image, transform);
        drawGraphics.drawImage(images[slot], left, top, 0);
    }

    /**
     * Level is on a 0..64 scale; e.g. 32 gives 3200>>6 = 50 percent. The result is clamped to
     * 0..100.
     */
    private static void setVolume(int level) {
        if (player != null) {
            int percent;
            if ((percent = (level * 100 >> 6) * 256 >> 8) > 100) {
                percent = 100;
            } else if (percent < 0) {
                percent = 0;
            }
            (volumeControl = (VolumeControl) player.getControl("VolumeControl")).setLevel(percent);
        }
    }

    /**
     * Loads one of four sound banks from resource "s". The first call creates the bank flags and
     * 39 sound slots; a loaded bank is skipped. Only types 1 (MIDI) and 11 (tone) are kept; other
     * entries are skipped byte by byte so the stream stays aligned.
     */
    private static void loadSoundBank(int bank) {
        if (!soundInitialized) {
            player = null;
            currentSound = -1;
            soundBankLoaded = new boolean[4];
            soundData = new byte[39][];
            for (int i = 0; i < 4; i++) {
                soundBankLoaded[i] = false;
            }
            soundInitialized = true;
        }
        if (soundBankLoaded[bank]) {
            return;
        }
        short first = dataTable[bank + 348];
        short count = dataTable[bank + 344];
        int offset = intTable[first + 4];
        try {
            openResource("s", offset);
            for (int sound = first; sound < first + count; sound++) {
                loadProgressTick(3, sound);
                byte type = soundTypes[sound];
                int size = intTable[sound + 43];
                switch (type) {
                    case 1:
                    case 11:
                        {
                            short slot = dataTable[sound + 352];
                            soundData[slot] = new byte[size];
                            readResource(0, size, soundData[slot]);
                            break;
                        }
                    default:
                        // skip may return fewer bytes than asked, so it is repeated until the
                        // whole entry is passed.
                        for (long left = size; left > 0L; left -= dataIn.skip(left)) {}
                        break;
                }
            }
            // Set only after the whole bank is read; on any exception the bank stays unloaded and
            // will be retried on the next call.
            soundBankLoaded[bank] = true;
        } catch (Exception ex) {
        }
    }

    /**
     * Stops playback only when the current sound belongs to this bank's range
     * first..first+count-1.
     */
    private static void stopBankSound(int bank) {
        if (!soundInitialized) {
            return;
        }
        if (soundBankLoaded[bank]) {
            short first = dataTable[bank + 348];
            short count = dataTable[bank + 344];
            if (first <= currentSound && first + count > currentSound) {
                stopSound();
            }
        }
    }

    /**
     * Does nothing when sound is off in settings[0] or the sound has type 0. currentSound is set
     * even when the player could not be created, so stopSound will still try to clean up.
     */
    private static void playSound(int sound, int loops) {
        byte type = soundTypes[sound];
        if (settings[0] != 0 && type != 0) {
            stopSound();
            short slot = dataTable[sound + 352];
            switch (type) {
                case 1:
                    {
                        int loopCount = loops;
                        stopSound();
                        try {
                            (player = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]), "audio/midi")).prefetch();
                            player.addPlayerListener(playerListener);
                            setVolume(settings[3]);
                            // A count of 1 keeps the player's default single play; other values
                            // are passed on as the loop count.
                            if (loopCount != 1) {
                                // 0 means loop forever
                                if (loopCount == 0) {
                                    loopCount = -1;
                                }
                                player.setLoopCount(loopCount);
                            }
                            player.start();
                        } catch (Exception ex) {
                        }
                        break;
                    }
                case 11:
                    {
                        stopSound();
                        try {
                            (player = Manager.createPlayer("device://tone")).realize();
                            ToneControl control = (ToneControl) player.getControl("ToneControl");
                            control.setSequence(soundData[slot]);
                            setVolume(settings[3]);
                            player.start();
                        } catch (Exception ex) {
                        }
                        break;
                    }
                default:
                    break;
            }
            currentSound = sound;
        }
    }

    private static void stopSoundIfPlaying(int sound) {
        if (sound == currentSound) {
            stopSound();
        }
    }

    /**
     * Exceptions from stop or close are dropped so that player and currentSound are always reset.
     */
    private static void stopSound() {
        if (currentSound != -1 && soundInitialized) {
            try {
                player.stop();
                player.close();
            } catch (Exception ex) {
            }
            player = null;
            currentSound = -1;
        }
    }

    /**
     * Bit 1 centres horizontally, bit 8 right-aligns; centring wins if both are set.
     */
    private static int anchorOffsetX(int anchor, int size) {
        if ((anchor & 1) != 0) {
            return size >> 1;
        }
        if ((anchor & 8) != 0) {
            return size;
        }
        return 0;
    }

    /**
     * Bit 2 centres vertically, bit 32 bottom-aligns; centring wins if both are set.
     */
    private static int anchorOffsetY(int anchor, int size) {
        if ((anchor & 2) != 0) {
            return size >> 1;
        }
        if ((anchor & 32) != 0) {
            return size;
        }
        return 0;
    }

    /**
     * The low 7 bits select the font; bit 0x400 draws a black one-pixel outline in four directions
     * before the text is drawn in the current colour.
     */
    private static void drawText(int font, String text, int x, int y, int anchor) {
        Graphics target = drawGraphics;
        int fontKey = font & 0x7F;

        // setFont is skipped when the target, font and frame are unchanged since the last call.
        if (lastFontGraphics != target || cachedFontKey != fontKey || cachedFontFrame != frameNumber) {
            lastFontGraphics = target;
            cachedFontKey = fontKey;
            cachedFontFrame = frameNumber;
            target.setFont(getFont(fontKey));
        }

        int color = drawGraphics.getColor();
        drawGraphics.setColor(0);

        if ((font & 0x400) != 0) {
            drawGraphics.drawString(text, x - 1, y, anchor);
            drawGraphics.drawString(text, x, y - 1, anchor);
            drawGraphics.drawString(text, x + 1, y, anchor);
            drawGraphics.drawString(text, x, y + 1, anchor);
        }

        drawGraphics.setColor(color);
        drawGraphics.drawString(text, x, y, anchor);
    }

    private static int textWidth(int font, String text) {
        return getFont(font).stringWidth(text);
    }

    /**
     * Only indexes 0, 1, 2 and 16 are valid; any other gives null.
     */
    private static Font getFont(int font) {
        switch (font & 0x7F) {
            case 0:
                return smallFont;
            case 1:
                return largeFont;
            case 2:
                return menuFont;
            case 16:
                return bodyFont;
            default:
                return null;
        }
    }

    /**
     * Returns -1 for an unknown index.
     */
    private static int getFontHeight(int font) {
        switch (font & 0x7F) {
            case 0:
                return smallFont.getHeight();
            case 1:
                return largeFont.getHeight();
            case 2:
                return menuFont.getHeight();
            case 16:
                return bodyFont.getHeight();
            default:
                return -1;
        }
    }

    private static void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip();
    }

    private static void applyClip() {
        drawGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The end point is exclusive; the line covers x1..x2-1 after the ends are ordered.
     */
    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        drawGraphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void drawVLine(int x, int y1, int y2) {
        if (y2 < y1) {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        drawGraphics.fillRect(x, y1, 1, y2 - y1);
    }

    /**
     * Restarts the timing state. clockBase is subtracted from the clock here and in updateTimer
     * so both work on the same base.
     */
    private static void resetTimer() {
        frameNumber = 0;
        timerSamples = 0;
        frameDelta = 0;
        gameTime = 0;
        crowdTilesSwapped = false;
        currentTime = (int) System.currentTimeMillis() - clockBase;

        for (int i = 0; i < 4; i++) {
            recentClockTimes[i] = 0;
        }

        blinkOn = true;
        blinkToggleTime = 0;
    }

    /**
     * Advances the smoothed clock. recentClockTimes keeps the last four raw timestamps; averageDelta is the
     * mean step over up to four samples, e.g. samples 0,16,33,50 give (50-0)/3 = 16.
     */
    private static void updateTimer() {
        frameNumber++;
        prevClock = currentTime;
        rawClock = (int) System.currentTimeMillis() - clockBase;
        int delta = rawClock - prevClock;

        for (int i = 0; i < 3; i++) {
            recentClockTimes[i] = recentClockTimes[i + 1];
        }

        recentClockTimes[3] = rawClock;
        if (timerSamples < 4) {
            timerSamples++;
        }

        // smooth the frame time over the last few samples
        averageDelta = timerSamples > 1 ? (rawClock - recentClockTimes[4 - timerSamples]) / (timerSamples - 1) : 0;
        frameDelta = currentTime;
        currentTime += averageDelta;
        // Pulls the predicted clock a quarter of the way toward the real time, e.g. predicted 100
        // vs real 120 gives 105, so drift fades without jumps.
        currentTime += (rawClock - currentTime) >> 2;
        frameDelta = currentTime - frameDelta;

        // A real gap over one second either way (pause, clock change) is replaced by a nominal 10
        // ms step so game time does not leap.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }

        if (frameDelta < 0) {
            frameDelta = 0;
        }

        // Game time only advances while active; the smoothed clock keeps running regardless.
        if (active) {
            gameTime += frameDelta;
        }

        // Toggles the blinking arrows every 300 ms of smoothed time.
        if (currentTime - blinkToggleTime > 300) {
            blinkOn = true ^ blinkOn;
            blinkToggleTime = currentTime;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", settings);
    }

    /**
     * Progress hook called during loading; does nothing unless showLoadProgress is set. At most every
     * 100 ms of smoothed time it waits for a frame.
     */
    private static void loadProgressTick(int kind, int index) {
        if (!showLoadProgress) {
            return;
        }

        updateTimer();
        // If the smoothed clock went backwards past the last check, the mark is moved 1000 ms
        // earlier so the next call passes the 100 ms test at once.
        if (lastProgressTime > currentTime) {
            lastProgressTime = currentTime - 1000;
        }

        if (currentTime - lastProgressTime > 100) {
            waitForFrame();
            lastProgressTime = currentTime;
        }

        clearScreen = true;
    }

    /**
     * A pending end state sends a synthetic key before sound is stopped and an active game is
     * restarted.
     */
    public final void hideNotify() {
        if (introActive && !confirmPromptShown) {
            instance.keyPressed(dataTable[4] - 50);
        }

        clearScreen = true;
        stopSound();
        if (active) {
            restartGame();
        }

        appSuspended = true;
    }

    /**
     * Clears queued keys so input from before the pause is dropped.
     */
    public final void showNotify() {
        resetKeys();
        clearScreen = true;
        frameDue = true;
        if (introActive && !confirmPromptShown) {
            instance.keyPressed(dataTable[4] - 50);
        }

        appSuspended = false;
    }

    /**
     * Always reads record 1; returns null if the store is absent or unreadable.
     */
    private static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
        } catch (Exception ex) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }

        return data;
    }

    /**
     * Adds record 1 the first time and overwrites it afterwards, so each store holds one record.
     */
    private static boolean saveRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean ok = true;

        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception ex) {
            ok = false;
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }

        return ok;
    }

    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    private static void closeResource() {
        if (dataIn != null) {
            try {
                dataIn.close();
            } catch (Exception ex) {
            }

            dataIn = null;
        }
    }

    /**
     * Opens a resource by name and skips to offset, repeating because skip may fall short. Any
     * earlier stream is closed first.
     */
    private static void openResource(String path, long offset) {
        try {
            loadProgressTick(4, (int) offset);
            closeResource();
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(
                    new StringBuffer("/").append(path).toString()));

            long left;
            while ((left = offset) > 0L) {
                offset = left - stream.skip(left);
            }

            dataIn = stream;
        } catch (Exception ex) {
        }
    }

    /**
     * Loops because read may return fewer bytes than asked. A -1 at end of stream is not checked
     * here, so a short resource does not stop the loop.
     */
    private static void readResource(int start, int count, byte[] buffer) {
        try {
            while (count > 0) {
                int read = dataIn.read(buffer, start, count);
                start += read;
                count -= read;
            }
        } catch (Throwable thrown) {
            throw toUncheckedException(thrown);
        }
    }

    /**
     * Lets readResource pass on whatever read throws: an unchecked throwable as it is, any other
     * wrapped in a RuntimeException.
     */
    private static RuntimeException toUncheckedException(Throwable thrown) {
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        return new RuntimeException(thrown.toString());
    }

    private static void openBlock(int blockIndex) {
        openResource(new StringBuffer("b").append(dataTable[blockIndex + 391]).toString(),
                intTable[blockIndex + 82]);
    }

    /**
     * group and template are not used; data always comes from resource "b0".
     */
    private static byte[] readByteBlock(int group, int offset, int length, byte[] template) {
        byte[] bytes = new byte[length];

        try {
            // readResource passes an IOException through unchecked
            if (false) {
                throw (IOException) null;
            }
            openResource(new StringBuffer("b").append(0).toString(), offset);
            readResource(0, length, bytes);
            closeResource();
        } catch (IOException ex) {
        }

        // Each entry is a key code shifted by 50 into 0..110; the flag records press (true) or
        // release (false). After 19 queued entries the queue is cleared, so events past that point
        // drop older unread ones.
        return bytes;
    }

    /**
     * length is in bytes; e.g. 12 gives three ints. A read error returns the partly filled array.
     */
    private static int[] readIntBlock(int group, int offset, int length, int[] template) {
        int[] result = new int[length >> 2];

        try {
            openResource(new StringBuffer("b").append(0).toString(), offset);

            for (int i = 0; i < length >> 2; i++) {
                result[i] = dataIn.readInt();
            }

            closeResource();
            return result;
        } catch (IOException ex) {
        }

        return result;
    }

    /**
     * length is in bytes; e.g. 10 gives five shorts. A read error returns the partly filled array.
     */
    private static short[] readShortBlock(int group, int offset, int length, short[] template) {
        short[] result = new short[length >> 1];

        try {
            openResource(new StringBuffer("b").append(0).toString(), offset);

            for (int i = 0; i < length >> 1; i++) {
                result[i] = dataIn.readShort();
            }

            closeResource();
            return result;
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Runs only when vibration is on in settings[1]; any running vibration is stopped first.
     */
    private static void vibrate(int duration) {
        if (settings[1] != 0) {
            try {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Loads the strings for one group from "l"; group index spans label slots dataTable[index+33]
     * up to the next group's start. A group whose first slot is filled is treated as already
     * loaded.
     */
    private static void loadStrings(int index) {
        if (labels[dataTable[index + 33]] != null) {
            return;
        }

        try {
            openResource("l", intTable[index]);

            for (int i1 = dataTable[index + 33]; i1 < dataTable[(index + 1) + 33]; i1++) {
                labels[i1] = dataIn.readUTF();
            }

            closeResource();
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces only the first "%n"; the marker is taken as two characters, so indexes from 10 up
     * are not handled.
     */
    private static String replaceArg(String text, String value, int argIndex) {
        int indexOf;
        if ((indexOf = text.indexOf(new StringBuffer("%").append(argIndex).toString())) == -1) {
            return text;
        } else {
            return new StringBuffer().append(text.substring(0, indexOf)).append(value)
                    .append(text.substring(indexOf + 2, text.length())).toString();
        }
    }

    private static String formatString(String text, String[] values) {
        for (int i1 = 0; i1 < values.length; i1++) {
            text = replaceArg(text, values[i1], i1 + 1);
        }

        return text;
    }

    private static void resetKeys() {
        keyQueueLength = 0;

        for (int i1 = 0; i1 < 111; i1++) {
            keysHeld[i1] = false;
        }
    }

    /**
     * Queues a press event. Codes are accepted only in -50..60 so that key+50 fits the 111-slot
     * range; anything else still wakes waiters on keyLock but is not queued.
     */
    public final void keyPressed(int key) {
        // Stamped and notified before the range check, so even rejected keys count as activity for
        // anything waiting on keyLock.
        lastKeyPressTime = (int) System.currentTimeMillis();
        synchronized (keyLock) {
            keyLock.notifyAll();
        }

        int tooHigh = 0;
        if (key + 50 >= 111) {
            tooHigh = 1;
        }

        int tooLow = 0;
        if (key < -50) {
            tooLow = 1;
        }

        if ((tooHigh | tooLow) != 0) {
            return;
        }

        keyEventPending = true;
        if (keyQueueLength >= 19) {
            resetKeys();
        }

        key += 50;
        keyQueueCodes[keyQueueLength] = key;
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }

    /**
     * Mirror of keyPressed for releases, without the activity stamp or the notify.
     */
    public final void keyReleased(int key) {
        int tooHigh = 0;
        if (key + 50 >= 111) {
            tooHigh = 1;
        }

        int tooLow = 0;
        if (key < -50) {
            tooLow = 1;
        }

        if ((tooHigh | tooLow) != 0) {
            return;
        }

        keyEventPending = true;
        if (keyQueueLength >= 19) {
            resetKeys();
        }

        key += 50;
        keyQueueCodes[keyQueueLength] = key;
        keyQueuePressed[keyQueueLength] = false;
        keyQueueLength++;
    }

    private static void handleKeys()
    {
        // This drains the queued key events: keyQueueCodes holds the key code and keyQueuePressed tells a
        // press from a release. Codes index keysHeld, which has 111 slots, so they must stay below
        // 111. The queue is emptied after the loop by resetting anchorX.
        for (int i = 0; i < GameScreen.keyQueueLength; ++i)
        {
            int keyCode = GameScreen.keyQueueCodes[i];
            if (GameScreen.keyQueuePressed[i])
            {
                // keysHeld records held keys. A release is acted on only if the key was marked held
                // here, so a release without a prior press is ignored.
                GameScreen.keysHeld[keyCode] = true;
                if (GameScreen.textEntryActive)
                {
                    // multi-tap text entry on the digit keys
                    int digit = keyCode;
                    if (matchesKey(keyCode, 46))
                    {
                        GameScreen.inputLastKey = -1;
                    }
                    else
                    {
                        // Only codes 98 to 109 are digit keys here. digit becomes the digit 0 to 9,
                        // and anything else is -1 so the other keys below are checked.
                        digit -= 98;
                        digit = ((digit >= 0 && digit <= 9) ? digit : -1);
                        if (digit != -1)
                        {
                            // A repeat press of the same digit within 1000 ticks cycles to the
                            // next letter on that key and replaces the last character instead of
                            // adding one.
                            if (GameScreen.inputLastKey == digit && GameScreen.currentTime - GameScreen.inputKeyTime < 1000)
                            {
                                ++GameScreen.inputLetterIndex;
                                // This wraps the letter cycle. The key owns letterOffsets[digit+1] -
                                // letterOffsets[digit] letters in keypadLetters, starting at
                                // letterOffsets[digit].
                                if (GameScreen.inputLetterIndex == GameScreen.letterOffsets[digit + 1] - GameScreen.letterOffsets[digit])
                                {
                                    GameScreen.inputLetterIndex = 0;
                                }
                                if (GameScreen.playerName.length() > 0)
                                {
                                    GameScreen.playerName = GameScreen.playerName.substring(0, GameScreen.playerName.length() - 1);
                                }
                                GameScreen.playerName = new StringBuffer().append(GameScreen.playerName).append((char)GameScreen.keypadLetters[GameScreen.letterOffsets[digit] + GameScreen.inputLetterIndex]).toString();
                            }
                            else if (GameScreen.inputLastKey != digit || GameScreen.currentTime - GameScreen.inputKeyTime >= 1000)
                            {
                                GameScreen.inputLetterIndex = 0;
                                // At the length limit inputMaxLength, the last character is overwritten
                                // rather than growing the name.
                                if (GameScreen.playerName.length() == GameScreen.inputMaxLength)
                                {
                                    GameScreen.playerName = GameScreen.playerName.substring(0, GameScreen.playerName.length() - 1);
                                }
                                GameScreen.playerName = new StringBuffer().append(GameScreen.playerName).append((char)GameScreen.keypadLetters[GameScreen.letterOffsets[digit] + GameScreen.inputLetterIndex]).toString();
                            }
                            GameScreen.blinkCursor = false;
                            // inputKeyTime stamps the press time that the 1000-tick repeat window
                            // measures from. inputLastKey remembers which key was pressed, and -1 means
                            // no key is open for cycling.
                            GameScreen.inputKeyTime = GameScreen.currentTime;
                            GameScreen.inputLastKey = digit;
                        }
                        else if (matchesKey(keyCode, 196612))
                        {
                            GameScreen.inputConfirmed = true;
                        }
                        else if (matchesKey(keyCode, 43))
                        {
                            if (GameScreen.playerName.length() > 0)
                            {
                                GameScreen.playerName = GameScreen.playerName.substring(0, GameScreen.playerName.length() - 1);
                                GameScreen.inputLetterIndex = 0;
                                GameScreen.blinkOn = true;
                            }
                            // Deleting closes any open letter cycle, so the next digit press
                            // always appends a fresh letter.
                            GameScreen.blinkCursor = true;
                            GameScreen.inputKeyTime = GameScreen.currentTime;
                            GameScreen.inputLastKey = -1;
                        }
                    }
                }
                else if (!GameScreen.active)
                {
                    handleMenuKey(keyCode);
                }
                else if ((matchState == 12 || matchState == 14) && gameMode != 1 && gameMode != 3 && matchesKey(keyCode, 43))
                {
                    // On the final table screen, leaving is allowed only while roundIndex is at
                    // most totalRounds. Standings are saved only after at least one round was
                    // played.
                    if (matchState != 14 || roundIndex <= totalRounds)
                    {
                        if (roundIndex > 1)
                        {
                            saveTourEvent();
                            saveStatistics();
                        }
                        exitMode = 2;
                        GameScreen.pendingMenuId = 10;
                        leavingMatch = true;
                    }
                }
                else if (matchesKey(keyCode, 43))
                {
                    // dataTable[648] is written before restarting so the restart sees the chosen
                    // value: 2 for mode 4 or states 15 and 16, else 0.
                    dataTable[648] = (short)((gameMode == 4 || matchState == 15 || matchState == 16) ? 2 : 0);
                    restartGame();
                }
                else if (matchState == 0 && pendingState == 10 && matchesKey(keyCode, 196612))
                {
                    recordPenaltyResult();
                    pendingDelay = -1;
                    setMatchState(pendingState);
                }
                else if (gameMode == 4)
                {
                    handleTrainingKeys(keyCode);
                }
                else
                {
                    label490:
                    switch (matchState)
                    {
                        case 1:
                        {
                            if (GameScreen.throwInTaker < 7)
                            {
                                if (matchesKey(keyCode, 131095) || matchesKey(keyCode, 131091))
                                {
                                    takeThrowIn();
                                    GameScreen.activeActor = GameScreen.throwInReceiver;
                                }
                            }
                            else if (matchesKey(keyCode, 131093))
                            {
                                switchControlledPlayer();
                            }
                            break label490;
                        }
                        case 2:
                        {
                            if (GameScreen.actors[GameScreen.setPieceTaker].team == 0)
                            {
                                if (matchesKey(keyCode, 131091))
                                {
                                    GameScreen.setPieceKickTime = GameScreen.gameTime + 2000;
                                }
                            }
                            else if (matchesKey(keyCode, 131093))
                            {
                                switchControlledPlayer();
                            }
                            break label490;
                        }
                        case 3:
                        {
                            if (GameScreen.actors[GameScreen.setPieceTaker].team == 0)
                            {
                                // The first press opens a 2000-tick kick deadline. The other key
                                // sets the deadline one tick in the past, so it expires at once
                                // instead of waiting.
                                if (matchesKey(keyCode, 131091) && GameScreen.setPieceKickTime < 0)
                                {
                                    GameScreen.setPieceKickTime = GameScreen.gameTime + 2000;
                                }
                                else if (matchesKey(keyCode, 262151) && GameScreen.setPieceKickTime >= 0)
                                {
                                    GameScreen.setPieceKickTime = GameScreen.gameTime - 1;
                                }
                            }
                            else if (matchesKey(keyCode, 131093))
                            {
                                switchControlledPlayer();
                            }
                            break label490;
                        }
                        case 4:
                        {
                            // Kick keys are only timed while ballZ is positive. Otherwise the
                            // switch key changes actor.
                            if (GameScreen.ballZ > 0)
                            {
                                if (matchesKey(keyCode, 131091))
                                {
                                    GameScreen.passPressTime = GameScreen.gameTime;
                                }
                                if (matchesKey(keyCode, 131095))
                                {
                                    GameScreen.shootPressTime = GameScreen.gameTime;
                                }
                            }
                            else if (matchesKey(keyCode, 131093))
                            {
                                switchControlledPlayer();
                            }
                            break label490;
                        }
                        case 5:
                        {
                            handlePenaltyKeys(keyCode);
                            break label490;
                        }
                        case 6:
                        {
                            if (matchesKey(keyCode, 262151))
                            {
                                awardFoulRestart();
                            }
                            break label490;
                        }
                        case 7:
                        {
                            if (GameScreen.kickoffTeam == 0)
                            {
                                if (matchesKey(keyCode, 131095) || matchesKey(keyCode, 131091))
                                {
                                    passBall(GameScreen.kickoffTaker, GameScreen.kickoffReceiver);
                                    setMatchState(0);
                                }
                            }
                            else if (matchesKey(keyCode, 131093))
                            {
                                switchControlledPlayer();
                            }
                            break label490;
                        }
                        case 8:
                        {
                            if (matchesKey(keyCode, 262151) && (gameMode == 1 || gameMode == 3))
                            {
                                if (gameStage == 2)
                                {
                                    finishMatch();
                                }
                                else
                                {
                                    handleArcadeResultKey(keyCode);
                                }
                            }
                            if (gameMode != 2 && gameMode < 5)
                            {
                                break label490;
                            }
                            // A pending refereeCallActive first consumes one key press and re-arms
                            // messageTimer. Choices are accepted only while messageTimer is
                            // negative.
                            if (GameScreen.refereeCallActive)
                            {
                                GameScreen.refereeCallActive = false;
                                GameScreen.messageTimer = 0;
                                break label490;
                            }
                            if (GameScreen.messageTimer < 0)
                            {
                                boolean runFinished = false;
                                selection:
                                if (matchesKey(keyCode, 196612))
                                {
                                    if (gameMode >= 5)
                                    {
                                        if (gameMode == 5 || gameMode == 6 || gameMode == 7)
                                        {
                                            // A non-zero choiceCursor ends the round directly with the
                                            // choice locked, skipping the win and loss handling.
                                            if (choiceCursor != 0)
                                            {
                                                replayRequested = true;
                                                finishMatch();
                                                break selection;
                                            }
                                            if (GameScreen.goalsA > GameScreen.goalsB)
                                            {
                                                winTourEvent();
                                            }
                                            else
                                            {
                                                loseTourEvent();
                                            }
                                            runFinished = true;
                                        }
                                        else if (gameMode == 9)
                                        {
                                            if (GameScreen.goalsA > GameScreen.goalsB)
                                            {
                                                recordLeagueResult(entrantTeams[0], entrantTeams[GameScreen.entrantCount - 1], 1, 0);
                                                tieWinners[0] = true;
                                                tieWinners[GameScreen.entrantCount - 1] = false;
                                                // With two teams left, this win ends the knockout.
                                                // Otherwise the sequence is reordered and the next
                                                // pairing is set from the last team in entrantTeams.
                                                if (GameScreen.entrantCount == 2)
                                                {
                                                    freeLeagueTable();
                                                    winTourEvent();
                                                    runFinished = true;
                                                }
                                                else
                                                {
                                                    advanceKnockoutRound();
                                                    simulateOtherMatches();
                                                    setTeams(0, entrantTeams[GameScreen.entrantCount - 1], 3);
                                                }
                                            }
                                            else
                                            {
                                                loseTourEvent();
                                                saveStatistics();
                                                freeLeagueTable();
                                                runFinished = true;
                                            }
                                        }
                                        else if (gameMode == 8)
                                        {
                                            simulateOtherMatches();
                                            advanceLeagueRound();
                                        }
                                        // runFinished marks a finished run, which shows the exit prompt.
                                        // Unfinished knockout and league runs go back to their
                                        // table scenes 12 and 14.
                                        if (runFinished)
                                        {
                                            GameScreen.pendingMenuId = 10;
                                            GameScreen.leavingMatch = true;
                                        }
                                        else if (gameMode == 9)
                                        {
                                            setMatchState(12);
                                        }
                                        else if (gameMode == 8)
                                        {
                                            setMatchState(14);
                                        }
                                    }
                                    else
                                    {
                                        finishMatch();
                                    }
                                }
                                moveChoiceCursor(keyCode);
                            }
                            break label490;
                        }
                        case 9:
                        {
                            if (GameScreen.refereeCallActive)
                            {
                                GameScreen.refereeCallActive = false;
                                GameScreen.messageTimer = 0;
                            }
                            else if (GameScreen.messageTimer < 0 && (matchesKey(keyCode, 131072) || matchesKey(keyCode, 131074)))
                            {
                                moveChoiceCursor(keyCode);
                            }
                            else if (GameScreen.messageTimer < 0 && matchesKey(keyCode, 196612))
                            {
                                if (GameScreen.choiceCursor == 0)
                                {
                                    // The low bit of matchPeriod decides which side the human plays.
                                    GameScreen.kickoffTeam = GameScreen.matchPeriod & 1;
                                    stopSoundIfPlaying(21);
                                    if (GameScreen.matchPeriod >= 2)
                                    {
                                        // Match length grows in steps of 9000000 from matchPeriod 2:
                                        // 2 gives 54000000, 3 gives 63000000 and 4 gives 72000000.
                                        // Types 0 and 1 get 27000000.
                                        GameScreen.gameTicks = 54000000 + (GameScreen.matchPeriod - 2) * 9000000;
                                    }
                                    else
                                    {
                                        GameScreen.gameTicks = 27000000;
                                    }
                                    // matchPeriod 4 goes straight to the shootout scene with all
                                    // shootout counters cleared. Every other type goes to the
                                    // pre-match scene.
                                    if (GameScreen.matchPeriod == 4)
                                    {
                                        GameScreen.shootoutPhase = 0;
                                        GameScreen.shootoutKickCount = 0;
                                        GameScreen.homeShootoutBits = 0;
                                        GameScreen.awayShootoutBits = 0;
                                        setMatchState(10);
                                    }
                                    else
                                    {
                                        setMatchState(11);
                                    }
                                }
                                else
                                {
                                    setMatchState(15);
                                }
                            }
                            break label490;
                        }
                        case 10:
                        {
                            if (matchesKey(keyCode, 262151))
                            {
                                if (GameScreen.shootoutPhase == 0)
                                {
                                    GameScreen.shootoutPhase = 1;
                                }
                                boolean shootoutDecided;
                                // This is the sudden-death rule, used after the first five
                                // (shootoutPhase 2) and always in gameMode 3. It is checked only
                                // after an even round, when both sides have kicked the same number
                                // of times, and ends only if their scores differ.
                                if (GameScreen.shootoutPhase == 2 || gameMode == 3)
                                {
                                    if ((GameScreen.shootoutKickCount & 1) == 1)
                                    {
                                        shootoutDecided = false;
                                    }
                                    else if (countBits(GameScreen.homeShootoutBits, GameScreen.shootoutKickCount >> 1) != countBits(GameScreen.awayShootoutBits, GameScreen.shootoutKickCount >> 1))
                                    {
                                        shootoutDecided = true;
                                    }
                                    else
                                    {
                                        shootoutDecided = false;
                                    }
                                }
                                else
                                {
                                    // decided once one side can no longer catch up within five kicks
                                    int homeKicks = (GameScreen.shootoutKickCount >> 1) + (GameScreen.shootoutKickCount & 1);
                                    int awayKicks = GameScreen.shootoutKickCount >> 1;
                                    int homeGoals = countBits(GameScreen.homeShootoutBits, homeKicks);
                                    int awayGoals = countBits(GameScreen.awayShootoutBits, awayKicks);
                                    // Home has taken homeKicks kicks and away has taken awayKicks kicks, since
                                    // home kicks on even rounds. The tie is decided early once the
                                    // trailing side could not draw level even by scoring every
                                    // remaining kick of five. For example, shootoutKickCount 6 gives homeKicks
                                    // = 3 and awayKicks = 3; with home 0 and away 3, home's best total is
                                    // 5 - 3 + 0 = 2, which is below 3, so it is decided.
                                    shootoutDecided = (5 - homeKicks + homeGoals < awayGoals || 5 - awayKicks + awayGoals < homeGoals);
                                }
                                if (shootoutDecided)
                                {
                                    // Equal scores count as a home win here, so a decided shootout
                                    // never leaves goalsA and goalsB both unchanged.
                                    if (countBits(GameScreen.homeShootoutBits, GameScreen.shootoutKickCount >> 1) >= countBits(GameScreen.awayShootoutBits, GameScreen.shootoutKickCount >> 1))
                                    {
                                        ++GameScreen.goalsA;
                                    }
                                    else
                                    {
                                        ++GameScreen.goalsB;
                                    }
                                    setMatchState(8);
                                }
                                else
                                {
                                    ++GameScreen.shootoutKickCount;
                                    // The kicker alternates between actors 7 to 12 and actors 1 to
                                    // 6, picked at random within the side. It becomes both the
                                    // ball owner and the controlled actor.
                                    GameScreen.activeActor = GameScreen.ballCarrier = ((GameScreen.ballCarrier < 7) ? (7 + nextRandom() % 6) : (1 + nextRandom() % 6));
                                    setMatchState(5);
                                }
                            }
                            break label490;
                        }
                        case 11:
                        {
                            if (matchesKey(keyCode, 262151))
                            {
                                GameScreen.ballX = 0;
                                setMatchState(7);
                            }
                            break label490;
                        }
                        case 12:
                        {
                            if (gameMode == 1 || gameMode == 3)
                            {
                                handleArcadeResultKey(keyCode);
                            }
                            else if (gameMode >= 8)
                            {
                                handleTeamSelectKeys(keyCode);
                            }
                            break label490;
                        }
                        case 13:
                        {
                            if (matchesKey(keyCode, 262151))
                            {
                                resetBallAndPlayers();
                                setMatchState(7);
                            }
                            break label490;
                        }
                        case 14:
                        {
                            handleLeagueTableKeys(keyCode);
                            break label490;
                        }
                        case 15:
                        {
                            handleFormationKeys(keyCode);
                            break label490;
                        }
                        case 16:
                        {
                            if (matchesKey(keyCode, 131072))
                            {
                                stepSelectionByRow(3);
                            }
                            if (matchesKey(keyCode, 131074))
                            {
                                stepSelectionByRow(1);
                            }
                            if (matchesKey(keyCode, 196612))
                            {
                                // Confirm advances row by row, and only on the last row marks
                                // settings[8] and saves the options.
                                if (GameScreen.panelScrollRow < GameScreen.textScrollMax)
                                {
                                    stepSelectionByRow(1);
                                }
                                else
                                {
                                    GameScreen.settings[8] = 1;
                                    saveOptions();
                                    setMatchState(15);
                                }
                            }
                            break label490;
                        }
                        default:
                        {
                            if (GameScreen.penaltyStage == 3)
                            {
                                handlePenaltyKeys(keyCode);
                            }
                            else if (!GameScreen.dialogOpen && GameScreen.matchPeriod != 4 && gameMode != 3 && gameMode != 7)
                            {
                                // Switching away is refused while the controlled actor holds the
                                // ball. The actor left behind gets a state matching its running
                                // dash or tackle timer.
                                if (matchesKey(keyCode, 131093) && GameScreen.activeActor != GameScreen.ballCarrier)
                                {
                                    if (GameScreen.activeActor % 7 == 0)
                                    {
                                        setStateOnly(GameScreen.activeActor, 1);
                                    }
                                    else if (GameScreen.actors[GameScreen.activeActor].tackleTimer >= 0)
                                    {
                                        setActorState(GameScreen.activeActor, 7);
                                    }
                                    else if (GameScreen.actors[GameScreen.activeActor].stunTimer >= 0)
                                    {
                                        setActorState(GameScreen.activeActor, 8);
                                    }
                                    else
                                    {
                                        setActorState(GameScreen.activeActor, 6);
                                    }
                                    switchControlledPlayer();
                                    GameScreen.oneTouchQueued = false;
                                }
                                // This is a short input window: only while passReceiver is 0 to 6.
                                // Once set, the boost, kick and dash keys below are blocked until
                                // a switch clears it.
                                if (matchesKey(keyCode, 131095) && GameScreen.passReceiver >= 0 && GameScreen.passReceiver < 7)
                                {
                                    GameScreen.oneTouchQueued = true;
                                }
                                if (GameScreen.actors[GameScreen.activeActor].tackleTimer < 0 && GameScreen.actors[GameScreen.activeActor].stunTimer < 0)
                                {
                                    if (!GameScreen.oneTouchQueued)
                                    {
                                        // A boost needs 1024 power in unitTypes[0], costs exactly
                                        // that much, and cannot restart while boostTimer is still
                                        // running (non-negative).
                                        if (matchesKey(keyCode, 131099) && GameScreen.unitTypes[0].power >= 1024 && GameScreen.actors[GameScreen.activeActor].boostTimer < 0)
                                        {
                                            GameScreen.actors[GameScreen.activeActor].boostTimer = 1024;
                                            GameScreen.actors[GameScreen.activeActor].speed += 18000;
                                            GameScreen.unitTypes[0].power -= 1024;
                                            playSound(35, 1);
                                            GameScreen.boostReadyAnnounced = false;
                                        }
                                        if (matchesKey(keyCode, 131091) && GameScreen.activeActor == GameScreen.ballCarrier)
                                        {
                                            GameScreen.passPressTime = GameScreen.gameTime;
                                        }
                                        if (matchesKey(keyCode, 131095) && GameScreen.activeActor == GameScreen.ballCarrier)
                                        {
                                            GameScreen.shootPressTime = GameScreen.gameTime;
                                        }
                                        // A dash is only for an actor without the ball. It adds
                                        // the same 18000 exertion as a boost.
                                        if (matchesKey(keyCode, 131097) && GameScreen.activeActor != GameScreen.ballCarrier && !GameScreen.oneTouchQueued)
                                        {
                                            playSound(31, 1);
                                            GameScreen.actors[GameScreen.activeActor].tackleTimer = 1600;
                                            GameScreen.actors[GameScreen.activeActor].speed += 18000;
                                            GameScreen.pointerShownAt = 0;
                                        }
                                        final boolean leftPressed = matchesKey(keyCode, 131087);
                                        final boolean rightPressed = matchesKey(keyCode, 131089);
                                        if ((leftPressed || rightPressed) && GameScreen.passPressTime < 0 && GameScreen.shootPressTime < 0)
                                        {
                                            if (GameScreen.curlTime < 0 || GameScreen.actors[GameScreen.lastTouchActor].team != 0)
                                            {
                                                GameScreen.pointerShownAt = GameScreen.gameTime;
                                            }
                                            else
                                            {
                                                // Accuracy is a percentage scaled to 0 to 256, so 50
                                                // gives 128. The deflection weight 255 - n6 shrinks
                                                // as accuracy rises.
                                                final int attackScaled = (unitTypes[actors[lastTouchActor].team].attack << 8) / 100;
                                                // Velocity and heading are rescaled by 360 >> 13
                                                // before use. The two steer keys use opposite signs
                                                // of the same pair to curve left or right.
                                                final int scaledVelX = GameScreen.ballVelX * 360 >> 13;
                                                final int scaledVelZ = GameScreen.ballVelZ * 360 >> 13;
                                                if (setPieceShot)
                                                {
                                                    dipAccel = lerpByte(0, -4000, 255 - attackScaled);
                                                }
                                                if (rightPressed)
                                                {
                                                    GameScreen.curlAccelX = lerpByte(0, -scaledVelZ, 255 - attackScaled);
                                                    GameScreen.curlAccelZ = lerpByte(0, scaledVelX, 255 - attackScaled);
                                                }
                                                else
                                                {
                                                    GameScreen.curlAccelX = lerpByte(0, scaledVelZ, 255 - attackScaled);
                                                    GameScreen.curlAccelZ = lerpByte(0, -scaledVelX, 255 - attackScaled);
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
            else if (GameScreen.keysHeld[keyCode])
            {
                GameScreen.keysHeld[keyCode] = false;
                if (!GameScreen.textEntryActive && GameScreen.active)
                {
                    if (gameMode == 4)
                    {
                        handleTrainingActionKeys(keyCode);
                    }
                    else
                    {
                        switch (matchState)
                        {
                            case 0:
                            {
                                if (!GameScreen.dialogOpen)
                                {
                                    if (matchesKey(keyCode, 131087) || matchesKey(keyCode, 131089))
                                    {
                                        GameScreen.pointerShownAt = 0;
                                    }
                                    if (matchesKey(keyCode, 131095) && GameScreen.shootPressTime >= 0 && GameScreen.activeActor == GameScreen.ballCarrier)
                                    {
                                        // Releasing within 500 ticks of the press counts as a tap.
                                        // A longer hold makes the action stronger.
                                        if (GameScreen.gameTime - GameScreen.shootPressTime < 500)
                                        {
                                            shootAtGoal(GameScreen.activeActor, false);
                                            vibrate(50);
                                        }
                                        else
                                        {
                                            // curlTime opens a 1500-tick window. While it is
                                            // positive, the steer keys handled on press bend the
                                            // shot instead of moving the cursor.
                                            GameScreen.curlTime = 1500;
                                            // Distance is scaled from ballZ with a floor: n9 is at
                                            // least 1966080 >> 8 = 7680. At that floor the speed
                                            // argument is 524288 + (7680 << 6) = 1015808, and the
                                            // target is offset along the heading by n9 steps of
                                            // the sine values.
                                            final int loftDistance = max(1966080, GameScreen.ballZ + 3276800) >> 8;
                                            loftBallTo(GameScreen.activeActor, 524288 + (loftDistance << 6), GameScreen.ballX + (sinFixed(GameScreen.actors[GameScreen.activeActor].heading + 8388608) >> 6) * loftDistance, GameScreen.ballZ + (sinFixed(GameScreen.actors[GameScreen.activeActor].heading) >> 6) * loftDistance);
                                            vibrate(150);
                                        }
                                        // Actors whose index is a multiple of 7 hand control to
                                        // the next actor. Others are put into state 6.
                                        if (GameScreen.activeActor % 7 == 0)
                                        {
                                            switchControlledPlayer();
                                        }
                                        else
                                        {
                                            setActorState(GameScreen.activeActor, 6);
                                        }
                                        // Clearing the press stamp to -1 marks no pending action.
                                        // Both stamps must be negative for the steer keys to act,
                                        // as checked on press.
                                        GameScreen.shootPressTime = -1;
                                    }
                                    if (matchesKey(keyCode, 131091) && GameScreen.passPressTime >= 0 && GameScreen.activeActor == GameScreen.ballCarrier)
                                    {
                                        // Same tap-versus-hold rule as above: a quick release uses
                                        // the aim target and a long one relocates the actor.
                                        if (GameScreen.gameTime - GameScreen.passPressTime < 500)
                                        {
                                            passBall(GameScreen.activeActor, GameScreen.passTarget);
                                        }
                                        else
                                        {
                                            loftBallForward(GameScreen.activeActor);
                                        }
                                        if (GameScreen.activeActor % 7 == 0)
                                        {
                                            switchControlledPlayer();
                                        }
                                        else
                                        {
                                            setActorState(GameScreen.activeActor, 6);
                                        }
                                        GameScreen.passPressTime = -1;
                                    }
                                }
                                break;
                            }
                            case 4:
                            {
                                if (GameScreen.ballZ > 0)
                                {
                                    final boolean passReleased = matchesKey(keyCode, 131091);
                                    final boolean shootReleased = matchesKey(keyCode, 131095);
                                    if (passReleased || shootReleased)
                                    {
                                        // The timing is checked against whichever key was
                                        // released. If neither release was quick, takeGoalKick runs,
                                        // and the scene always returns to 0.
                                        if (passReleased && GameScreen.gameTime - GameScreen.passPressTime < 500)
                                        {
                                            passBall(GameScreen.ballCarrier, GameScreen.passTarget);
                                        }
                                        else if (shootReleased && GameScreen.gameTime - GameScreen.shootPressTime < 500)
                                        {
                                            shootAtGoal(GameScreen.ballCarrier, true);
                                        }
                                        else
                                        {
                                            takeGoalKick();
                                        }
                                        // Both stamps are cleared together so a stale stamp cannot
                                        // trigger on the next release.
                                        GameScreen.passPressTime = -1;
                                        GameScreen.shootPressTime = -1;
                                        setMatchState(0);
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
        GameScreen.keysHeld[46] = ((keyStates & 0x20) != 0x0);
        GameScreen.keysHeld[47] = ((keyStates & 0x4) != 0x0);
        GameScreen.keysHeld[49] = ((keyStates & 0x2) != 0x0);
        GameScreen.keysHeld[48] = ((keyStates & 0x40) != 0x0);
        GameScreen.keyQueueLength = 0;
    }

    // values from 65536 up name a key group: count in the high bits, table offset in the low bits
    private static boolean isKeyHeld(int keySpec) {
        if (keySpec >= 65536) {
            for (int i = 0; i < keySpec >> 16; ++i) {
                final short memberKey;
                // Group entries of 111 or more are skipped because keysHeld has no slot for them.
                if ((memberKey = dataTable[(keySpec & '\uffff') + i]) < 111 && keysHeld[memberKey]) {
                    return true;
                }
            }
            return false;
        }
        if (keySpec < 111) {
            return keysHeld[keySpec];
        }
        return false;
    }

    /**
     * A key code matches either a single value below 65536 or any member of a group, with groups
     * encoded as in isKeyHeld.
     */
    private static boolean matchesKey(final int keyCode, final int keySpec)
    {
        if (keySpec < 65536)
        {
            boolean matched = false;
            if (keyCode == keySpec)
            {
                matched = true;
            }
            return matched;
        }
        for (int i = 0; i < keySpec >> 16; ++i)
        {
            if (GameScreen.dataTable[(keySpec & 65535) + i] == keyCode)
            {
                return true;
            }
        }
        return false;
    }

    private void refreshScreen() {
        // The 176 by 220 back buffer is created once and reused.
        if (backBuffer == null || backGraphics == null) {
            backGraphics = (backBuffer = Image.createImage(176, 220)).getGraphics();
        }
        // Flags are set before the paint request. serviceRepaints then waits until that paint has
        // finished, so the flags are read in this call.
        frameReady = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        // The font cache is reset at the start of every paint call, including calls that return
        // early, so the next drawText sets its font again.
        cachedFontKey = -1;
        if (!paintRequested) {
            return;
        }
        // Consuming the flag here means a repaint with no new frame requested does nothing beyond
        // the early return, so the back buffer is composed at most once per request.
        paintRequested = false;
        // The direct-graphics wrapper is fetched for the back buffer but its result is not kept;
        // all drawing below goes through drawGraphics, which is the back buffer's Graphics.
        DirectUtils.getDirectGraphics(backGraphics);
        drawGraphics = backGraphics;
        if (loadingFrame) {
            if (loadingRequested) {
                // Message box with 1 to 3 animated dots
                String message = labels[57];
                // Dot count cycles 1, 2, 3 with loadingDotTick, e.g. loadingDotTick 4 gives 1 + 4 % 3 =
                // 2 dots.
                for (int dot = 0; dot < 1 + loadingDotTick % 3; dot++) {
                    message = new StringBuffer().append(message).append('.').toString();
                }
                loadingDotTick++;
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
                // The loading box is drawn once per request; the next loading frame draws the
                // backdrop unless loadingRequested is set again.
                loadingRequested = false;
            } else {
                drawMenuBackground();
            }
        } else if (textEntryActive) {
            if (clearScreen) {
                drawPitchScene();
            }
            drawGraphics.setColor(16777215);
            drawGraphics.fillRect(0, 60, 176, 77);
            drawGraphics.setColor(11739431);
            drawGraphics.fillRect(0, 59, 176, 2);
            drawGraphics.fillRect(0, 136, 176, 2);
            drawText(0, savedWrapText, 88, 66, 17);
            drawGraphics.setColor(0);
            drawText(0, replaceArg(labels[146], new StringBuffer().append(highScorePlace).toString(), 1), 88, 82, 17);
            drawText(0, labels[147], 88, 98, 17);
            drawGraphics.drawRect(5, 113, 165, 16);
            String displayName = playerName;
            // The underscore cursor shows while blinkCursor is on, and always once more than 1000
            // ticks have passed since inputKeyTime was stored.
            if (blinkCursor || currentTime - inputKeyTime > 1000) {
                displayName = new StringBuffer().append(displayName).append('_').toString();
            }
            drawText(0, displayName, 88, 114, 17);
            drawSoftKeys(89, 149);
        } else if (!active) {
            drawMenuScreen();
        } else {
            switch (matchState) {
                case 0:
                case 7:
                    if (ballCarrier != -1 && matchState != 7) {
                        if (ballCarrier >= 7) {
                            panTargetX = ballX;
                            panTargetZ = ballZ;
                            if (gameMode == 4) {
                                panTargetZ += actors[ballCarrier].dirZ << 2;
                            }
                        } else {
                            int scale = 1792;
                            if (actors[activeActor].boostTimer >= 0) {
                                // Scale grows linearly with elevation in 1/1024 units: 0 gives
                                // 1792, 1024 gives 1792 + 3584 = 5376. Negative elevation keeps
                                // the base 1792.
                                scale = 1792 + 3584 * actors[activeActor].boostTimer / 1024;
                            }
                            // stepY adds 12/256 of the scale, e.g. 1792 + 84 = 1876.
                            int stepY = scale + scale * 12 / 256;
                            panTargetX = ballX + (actors[activeActor].dirX * 1280 >> 8);
                            // The final value is shifted down by 65536, one whole unit in 16.16
                            // fixed point.
                            panTargetZ = (panTargetZ = ballZ + (actors[activeActor].dirZ * stepY >> 8)) - 65536;
                        }
                    } else {
                        // With no active target the camera looks 20 velocity or heading steps
                        // ahead of the ball.
                        panTargetX = ballX + ballVelX * 20;
                        panTargetZ = ballZ + ballVelZ * 20;
                    }
                    drawPitchScene();
                    break;
                case 1:
                    panTargetX = ballX;
                    panTargetZ = ballZ;
                    drawPitchScene();
                    if (throwInTaker < 7) {
                        projectPoint(throwInX, 0, throwInZ);
                        int tipX = screenX;
                        int tipY = screenY;
                        // The sine angle is shifted into the upper bits; adding 8388608 offsets
                        // the phase so this reads as the cosine partner of dy.
                        int dx = sinFixed((throwAngle << 8) + 8388608) << 6 >> 6;
                        int dy = sinFixed(throwAngle << 8) << 6 >> 6;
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
                        drawPassTargetMarker();
                    }
                    break;
                case 2:
                    drawPitchScene();
                    drawPassTargetMarker();
                    break;
                case 3:
                    drawPitchScene();
                    break;
                case 4:
                    drawPitchScene();
                    break;
                case 5:
                    {
                        int roll;
                        if (penaltyStage == 1) {
                            // Every 350 ticks one or both bonus flags flip, each outcome with
                            // one-third chance by the roll range.
                            if (gameTime - penaltyTimer >= 350) {
                                if ((roll = nextRandom() % 3000) < 1000) {
                                    keeperDivesRight = !keeperDivesRight;
                                    shotTargetRight = !shotTargetRight;
                                } else if (roll < 2000) {
                                    keeperDivesRight = !keeperDivesRight;
                                } else {
                                    shotTargetRight = !shotTargetRight;
                                }
                                penaltyTimer = gameTime;
                            }
                            drawGraphics.setColor(199778);
                            drawGraphics.fillRect(0, 0, 176, 220);
                            projectStripeRows(stripeZ, stripeScreenRows);
                            drawPitchStripes();
                            drawPitchLines();
                            drawStadiumBackdrop(0, stripeScreenRows[0] >> 16, 2);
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
                            projectPoint(keeperDivesRight ? -200103 : 200103, 0, -3276800);
                            drawShadow(screenX, screenY);
                            drawSprite(272, screenX, screenY, 33, 0);
                            projectPoint(shotTargetRight ? -200103 : 200103, 0, -3276800);
                            drawSprite(142, screenX, screenY - 14, 33, 0);
                            // Z is forced negative so the ball is projected on the same side as
                            // the goal at -3276800 whichever half it came from.
                            projectPoint(ballX, 0, -abs(ballZ));
                            drawSprite(138, screenX, screenY, 3, 0);
                        } else {
                            drawPitchScene();
                            if (penaltyStage == 0) {
                                drawTextPanel();
                                drawSoftKeys(148, -1);
                            }
                            if ((penaltyStage == 2 || penaltyStage == 3) && (shootoutKickCount & 1) == 0 && !diveChosen) {
                                projectPoint(0, 0, ballZ > 0 ? 2555904 : -2555904);
                                drawSprite(94, 10, screenY, 6, 0);
                                drawSprite(95, 166, screenY, 10, 0);
                            }
                        }
                        if (penaltyStage != 0) {
                            drawSelectedName();
                        }
                        break;
                    }
                case 6:
                    {
                        panTargetX = setPieceSpotX;
                        panTargetZ = setPieceSpotZ;
                        drawPitchScene();
                        updateRefereeCall();
                        break;
                    }
                case 8:
                {
                    drawPitchScene();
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
                            // In mode 1 the label steps with tallyTime: below 2000 one text, 2000
                            // to 3999 another, from 4000 the default.
                            if (gameMode == 1 && gameStage == 3 && tallyTime < 4000) {
                                if (tallyTime >= 2000) {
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
                                    if (tallyTime > 4000) {
                                        tallyTime = 4000;
                                    }
                                    if (tallyTime < 2000) {
                                        // Mode 1 payout rises 5000 over the first 2000 of
                                        // tallyTime, then by goalBonus/256 over the next
                                        // 2000; tallyTime is clamped at 4000. Example: tallyTime
                                        // 1000 gives baseScore + 2500.
                                        pay = baseScore + tallyTime * 5000 / 2000;
                                    } else {
                                        pay = baseScore + 5000 + (tallyTime - 2000) * (goalBonus >> 8) / 2000;
                                    }
                                } else {
                                    if (tallyTime > 2000) {
                                        tallyTime = 2000;
                                    }
                                    int cap;
                                    // Other modes cap the rise by shootoutKickCount: shootoutKickCount 2 gives
                                    // 5000 + 1000 = 6000, and each further 2 takes 1000 off, never
                                    // below 1000.
                                    if ((cap = 5000 - (shootoutKickCount / 2 - 1) * 1000) < 0) {
                                        cap = 0;
                                    }
                                    cap += 1000;
                                    pay = baseScore + tallyTime * cap / 2000;
                                }
                                text = new StringBuffer().append(prefix).append(pay).toString();
                                // Each painted frame advances the counter, so the shown payout
                                // animates upward until its clamp.
                                tallyTime += frameDelta;
                            } else {
                                text = new StringBuffer().append(prefix).append(baseScore).toString();
                            }
                            drawText(0, text, 88, 106, 17);
                            drawSoftKeys(89, -1);
                        }
                    } else if (!updateRefereeCall()) {
                        int textId;
                        if (matchWon == 1) {
                            textId = 122;
                        } else if (matchLost == 1) {
                            textId = 124;
                        } else {
                            textId = 123;
                        }
                        boolean special = false;
                        // Mode 8 only needs the last round played and team 0 at the top of the table;
                        // modes 5 to 7 and 9 also need the track's save bit unset and matchWon == 1,
                        // and mode 9 the last round played.
                        if (gameMode >= 5 && !isSaveBitSet(currentTrack) && matchWon == 1 && (gameMode <= 7 || gameMode == 9 && roundIndex == totalRounds) || gameMode == 8 && roundIndex == totalRounds && tableTeamIds[tableOrder[0]] == 0) {
                            special = true;
                        }
                        boolean isSpecial = special;
                        // 219 minus the font height, halved, centres the choice box vertically on
                        // the screen.
                        drawScorePanel(textId, true, true, isSpecial, choiceCount, 219 - getFontHeight(1024) >> 1);
                        drawSoftKeys(43, 91);
                        // Scroll arrows only appear when there are more choices than fit, with
                        // choiceCursor ranging 0 to choiceCount - 1.
                        if (choiceCount > visibleMenuRows) {
                            boolean canScrollUp = false;
                            if (choiceCursor > 0) {
                                canScrollUp = true;
                            }
                            boolean canScrollDown = false;
                            if (choiceCursor < choiceCount - 1) {
                                canScrollDown = true;
                            }
                            drawScrollArrows(canScrollUp, canScrollDown);
                        }
                    }
                    break;
                }
                case 9:
                    drawPitchScene();
                    if (!updateRefereeCall()) {
                        int textId;
                        if (matchPeriod == 1) {
                            textId = 137;
                        } else if (matchPeriod == 2 || matchPeriod == 3) {
                            textId = 102;
                        } else {
                            textId = 98;
                        }
                        drawScorePanel(textId, true, true, false, 2, 219 - getFontHeight(1024) >> 1);
                        drawSoftKeys(43, 91);
                        if (choiceCount > visibleMenuRows) {
                            boolean canScrollUp = false;
                            if (choiceCursor > 0) {
                                canScrollUp = true;
                            }
                            boolean canScrollDown = false;
                            if (choiceCursor < choiceCount - 1) {
                                canScrollDown = true;
                            }
                            drawScrollArrows(canScrollUp, canScrollDown);
                        }
                    }
                    break;
                case 10:
                    drawPitchScene();
                    if (gameMode == 3 || gameMode == 7 || matchPeriod == 4) {
                        String label = labels[98];
                        if (gameMode == 3) {
                            label = replaceArg(labels[100], new StringBuffer().append(challengeLevel + 1).toString(), 1);
                        }
                        if (shootoutPhase != 0) {
                            if (penaltyGoal) {
                                label = labels[130];
                            } else if ((shootoutKickCount & 1) == 1) {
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
                        drawPanel(25, barY, 126, 41);
                        int lanes;
                        // shootoutKickCount holds count in its upper bits and a side in bit 0; lanes
                        // rounds up for odd values. More than 5 lanes drops one round from both
                        // the count and the homeShootoutBits and awayShootoutBits bitmasks.
                        if ((lanes = (shootoutKickCount & 1) == 1 ? (shootoutKickCount >> 1) + 1 : shootoutKickCount >> 1) > 5) {
                            lanes--;
                            shootoutKickCount -= 2;
                            homeShootoutBits >>= 1;
                            awayShootoutBits >>= 1;
                            shootoutPhase = 2;
                        }
                        int blink = 0;
                        // Toggle flips every 256 ticks, blinking the newest mark of the side given
                        // by bit 0 of shootoutKickCount.
                        if ((gameTime >> 8 & 1) != 0) {
                            blink = 1;
                        }
                        int toggle = blink;
                        int leftValue;
                        int rightRaw;
                        if ((shootoutKickCount & 1) != 0) {
                            int bit = 0;
                            if ((shootoutKickCount & 1) != 0) {
                                bit = 1;
                            }
                            leftValue = (toggle & bit) != 0 ? lanes : max(lanes - 1, 0);
                            rightRaw = shootoutKickCount >> 1;
                        } else {
                            leftValue = lanes;
                            int bit = 0;
                            if ((shootoutKickCount & 1) == 0) {
                                bit = 1;
                            }
                            rightRaw = (toggle & bit) != 0 ? shootoutKickCount >> 1 : max((shootoutKickCount >> 1) - 1, 0);
                        }
                        int rightValue = rightRaw;
                        barY += 10;
                        drawSprite(homeTeamId, 25, barY, 6, 0);
                        // labels[66] is read as fixed three-character codes, one per index.
                        drawAlignedText(labels[66].substring(homeTeamId * 3, homeTeamId * 3 + 3), 43, barY, 6);
                        drawPenaltyTally(73, barY, homeShootoutBits, leftValue);
                        barY += 19;
                        drawSprite(awayTeamId, 25, barY, 6, 0);
                        drawAlignedText(labels[66].substring(awayTeamId * 3, awayTeamId * 3 + 3), 43, barY, 6);
                        drawPenaltyTally(73, barY, awayShootoutBits, rightValue);
                    }
                    drawSoftKeys(89, -1);
                    break;
                case 11:
                    drawPitchScene();
                    if (walkOnStage >= 2 && bannerTimer < 0) {
                        break;
                    }
                    drawBanner(-55, 55);
                    drawSoftKeys(119, 91);
                    break;
                case 12:
                {
                    drawTeamSelect();
                    if (gameMode == 1) {
                        leftSoftKey = 89;
                        rightSoftKey = 91;
                    }
                    drawSoftKeys(leftSoftKey, rightSoftKey);
                    break;
                }
                case 13:
                    drawPitchScene();
                    if (gameMode != 1 && gameMode != 7 && gameMode != 3) {
                        drawBanner(-55, 55);
                    }
                    drawSoftKeys(89, -1);
                    break;
                case 14:
                    drawLeagueTable();
                    drawSoftKeys(89, roundIndex < totalRounds ? 94 : -1);
                    break;
                case 15:
                    drawFormationScreen();
                    drawSoftKeys(148, 91);
                    break;
                case 16:
                {
                    drawHeader(true, labels[69]);
                    drawGraphics.setColor(0);
                    drawMenuItems(textFont, textOriginX, textOriginY, panelScrollRow);
                    boolean canScrollUp = false;
                    if (panelScrollRow > 0) {
                        canScrollUp = true;
                    }
                    boolean canScrollDown = false;
                    if (panelScrollRow < textScrollMax) {
                        canScrollDown = true;
                    }
                    drawScrollArrows(canScrollUp, canScrollDown);
                    int offset = 0;
                    if (panelScrollRow < textScrollMax) {
                        offset = 1;
                    }
                    drawSoftKeys(offset + 89, 91);
                    break;
                }
                default:
                    drawPitchScene();
                    break;
            }
            if (gameMode == 4) {
                // Only trainingScene values ending in 01 open the overlay menu in mode 4.
                if (trainingScene % 100 == 1) {
                    int px = panelX;
                    int py = panelY;
                    int pw = panelWidth;
                    int ph = panelHeight;
                    drawGraphics.setColor(16777215);
                    drawGraphics.fillRect(px, py, pw, ph);
                    drawGraphics.setColor(0);
                    drawGraphics.drawRect(px, py, pw, ph);
                    drawMenuItems(textFont, textOriginX, textOriginY, panelScrollRow);
                    boolean canScrollUp = false;
                    if (panelScrollRow > 0) {
                        canScrollUp = true;
                    }
                    boolean canScrollDown = false;
                    if (panelScrollRow < textScrollMax) {
                        canScrollDown = true;
                    }
                    drawScrollArrows(canScrollUp, canScrollDown);
                    int offset = 0;
                    if (panelScrollRow < textScrollMax) {
                        offset = 1;
                    }
                    drawSoftKeys(offset + 89, -1);
                }
                if (ballCarrier >= 0 && blinkOn) {
                    int flip = 0;
                    int icon = -1;
                    // trainingScene 102 shows left/right arrows; codes ending in 02 otherwise pick one
                    // icon under the actor, clamped to the 220 px bottom.
                    switch (trainingScene) {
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
                    if (flip != 0 && ballCarrier >= 0) {
                        drawSprite(94, actorX - 29, actorY - 10, 10, 0);
                        drawSprite(95, actorX + 29, actorY - 10, 6, 0);
                    }
                    if (icon >= 0) {
                        drawSprite(icon, actorX, min(220, actorY + 28), 33, 0);
                    }
                }
            }
            // Mode 7 reads actors[ballCarrier] with no -1 check, so ballCarrier must be a valid
            // index whenever arrows are visible in that mode.
            if (blinkOn && matchState == 7 && actors[ballCarrier].state == 0) {
                drawSprite(100, actors[ballCarrier].markerX, actors[ballCarrier].markerY + 6, 17, 0);
            }
            // The full-redraw request is consumed only after a normal game frame has been drawn.
            clearScreen = false;
        }
        // Everything above draws into the off-screen image; only this call touches the screen
        // Graphics, anchored top-left (20 = TOP|LEFT).
        graphics.drawImage(backBuffer, 0, 0, 20);
        // waitForFrame spins on this flag, so it must be set after the back buffer is copied out,
        // on every path that gets past the paintRequested check.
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
        frameDue = false;
        // Setting loadingFrame makes paint take the loading-box or backdrop branch instead of the game
        // screen.
        loadingFrame = true;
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
        loadingFrame = false;
        // Asks the next normal frame to redraw the whole scene, since the loading frame overwrote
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

    public static void stopGame()
    {
        gameThread = null;
        stopSound();
        saveOptions();
    }

    private static void exitApp()
    {
        midlet.destroyApp(false);
    }

    private static void restartGame()
    {
        stopSound();
        active = false;
        clearScreen = true;
        startGame();
    }

    private static void startGame()
    {
        // After a game over, start-up loads the separate resources and goes straight to item 8.
        if (introActive)
        {
            loadSprites(3);
            loadStrings(2);
            loadSoundBank(2);
            settings[0] = 0;
            checkConfirmation(8);
            return;
        }
        // Number of whole text lines of font 0 that fit in a 157-pixel area; for example, a 13-pixel
        // font gives 12 lines.
        visibleRows = 157 / getFontHeight(0);
        playRequested = false;
        menuDepth = -1;
        if (sessionLoaded)
        {
            // A remembered return menu is reopened once; otherwise menu 2 is opened.
            if (returnMenuId != -1)
            {
                pushMenu(returnMenuId);
                returnMenuId = -1;
            }
            else
            {
                pushMenu(2);
            }
            stopSound();
            return;
        }
        loadSprites(1);
        loadStrings(0);
        loadSoundBank(0);
        if (!initialized)
        {
            try
            {
                String url;
                // A missing or empty property, or any exception while reading it, sets the same value 2.
                if ((url = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || url.equals(""))
                {
                    dataTable[612] = 2;
                }
            }
            catch (Exception e)
            {
                dataTable[612] = 2;
            }
            // shift the entries of the looked-up list up and insert item 16 at the found position
            int menuId = 3;
            int newItem = 16;
            int rootMenu = 0;
            int itemPos = findItemIndex(rootMenu, menuId);
            // Each entry of the 527 table is the offset of a menu's list inside the 445 table, and that
            // list starts with its length at offset + 2.
            short base = dataTable[527];
            short subMenu = dataTable[445 + (base + 4 + itemPos)];
            int insertPos = findItemIndex(rootMenu, subMenu);
            int value = newItem;
            short listBase = dataTable[rootMenu + 527];
            // Shifts the list entries after insertPos down by one slot, working from the end backwards
            // so that each entry is copied before its slot is overwritten. The entry count at listBase +
            // 2 is not changed, so the last entry is overwritten.
            for (int pos = dataTable[445 + (listBase + 2)] - 1; pos > insertPos; pos--)
            {
                dataTable[445 + (listBase + pos + 3)] = dataTable[445 + (listBase + pos + 2)];
            }

            // The new item takes the slot just freed at insertPos; entries of the list start at offset
            // listBase + 3.
            dataTable[445 + (listBase + insertPos + 3)] = (short)value;
            if (!initialized)
            {
                titleHidden = false;
                stopSoundIfPlaying(2);
                loadSprites(0);
                rightSoftKey = 0;
                shownScoreTable = 0;
                confirmed = false;
                resumeTour = false;
                tourMatchQuit = false;
                extraMenuPushed = false;
                teamDataTable = readByteBlock(0, 2672, 666, null);
                boolean flag = false;
                if (settings[9] == 1)
                {
                    flag = true;
                }
                initSave(flag);
                if (settings[22] >= 90)
                {
                    dataTable[676] = 0;
                }
                // Setting 5 marks that defaults were written. On the first start the fixed default values
                // are stored and saved once.
                if (settings[5] == 0)
                {
                    settings[14] = 1;
                    settings[20] = 1;
                    settings[15] = 0;
                    settings[16] = 12;
                    settings[10] = 3;
                    settings[11] = 40;
                    settings[12] = 40;
                    settings[13] = 40;
                    settings[5] = 1;
                    saveOptions();
                }
                initialized = true;
            }
        }
        pushMenu(0);
        // The menu stack is built anew, so no tour intro stands under the map.
        extraMenuPushed = false;
        // A menu requested before start-up is opened on top of the root menu and then forgotten.
        if (pendingMenuId != -1)
        {
            pushMenu(pendingMenuId);
            pendingMenuId = -1;
        }
    }

    private static boolean checkConfirmation(int index)
    {
        // The target field being 1 marks an item that needs confirmation first. The prompt is shown
        // once, and the item index is kept in promptItem so that item 14 can replay it.
        short item = dataTable[546 + ((index << 2) + 1)];
        if (!confirmPromptShown && item == 1)
        {
            confirmPromptShown = true;
            promptItem = index;
            // Fills argument 1 of the prompt with the item's own label, taken from field 3 of its
            // record.
            currentText = replaceArg(labels[42], labels[dataTable[546 + ((index << 2) + 3)]], 1);
            wrapLines(0, currentText, 166, 157, false);
            promptPage = 0;
            return false;
        }
        return true;
    }

    private static void dispatchAction(int index, int flag)
    {
        short option = dataTable[546 + (index << 2)];
        short target = dataTable[546 + ((index << 2) + 1)];
        if (flag == 1 && index == 16)
        {
            openMoreGamesUrl();
        }
        if (option == 1 && flag == 1)
        {
            pushMenu(target);
        }
        if (option == 4 && flag == 1)
        {
            // Option kind 4 is a 0/1 toggle of the setting selected by the target.
            settings[target] = (byte)(1 - settings[target]);
            saveOptions();
            if (target == 0)
            {
                stopSound();
            }
            if (target == 1 && settings[1] != 0)
            {
                vibrate(150);
            }
            if (target == 2)
            {
                int lightsOn = 0;
                // The lights are only switched on when firstRun is set and setting 2 is on.
                if (firstRun && settings[2] != 0)
                {
                    lightsOn = 1;
                }
                try
                {
                    // Any exception from the lights call is ignored, so the toggle still works on devices
                    // that reject it.
                    DeviceControl.setLights(0, (lightsOn != 0 ? 100 : 0));
                }
                catch (Exception e)
                {
                }
            }
        }
        if (option == 5)
        {
            // Mode 1 (fire) passes 100, and modes 2 and 3 step the volume by +1 and -1.
            if (flag == 1)
            {
                adjustVolume(target, 100);
            }
            if (flag == 2)
            {
                adjustVolume(target, 1);
            }
            if (flag == 3)
            {
                adjustVolume(target, -1);
            }
            // A volume of 0 for target 0 also stops playback.
            if (target == 0 && settings[target] == 0)
            {
                stopSound();
            }
            saveOptions();
        }
        if (option == 2 && flag == 1 && checkConfirmation(index))
        {
            int action = index;
            if (index == 11)
            {
                playRequested = true;
            }
            if (action == 4)
            {
                exitApp();
            }
            if (action == 13)
            {
                popMenu();
            }
            if (action == 14)
            {
                // Replays the item that asked for confirmation. confirmPromptShown is still set at this point, so
                // checkConfirmation lets it through instead of prompting again.
                dispatchAction(promptItem, 1);
                confirmPromptShown = false;
            }
            if (action == 15)
            {
                confirmPromptShown = false;
            }
            if (action == 6)
            {
                // scoreListId is restored because resetting the records may change it. The rows in
                // memory are those of the last table reset, so they are dropped, as drawHighScoreTable
                // drops them, and the next reader loads its own table.
                int savedTop = scoreListId;
                for (int record = 0; record < 2; record++)
                {
                    resetRecords(record);
                }

                scoreListId = savedTop;
                clearRecords();
            }
            if (action == 8)
            {
                // A savedVolume of 0 falls back to a volume of 64.
                settings[3] = savedVolume;
                if (settings[3] == 0)
                {
                    settings[3] = 64;
                }
                settings[0] = 1;
                setVolume(settings[3]);
            }
        }
        if (option == 3 && flag == 1 && checkConfirmation(index))
        {
            handleMenuAction(index);
        }
    }

    private static void handleMenuKey(int scanCode)
    {
        if (confirmPromptShown)
        {
            if (matchesKey(scanCode, 196612))
            {
                playSound(5, 1);
                dispatchAction(14, 1);
            }
            if (matchesKey(scanCode, 43))
            {
                playSound(5, 1);
                dispatchAction(15, 1);
            }
            // promptPage stays between 0 and textPageCount - 1.
            if (matchesKey(scanCode, 131072) && --promptPage < 0)
            {
                promptPage = 0;
            }
            if (matchesKey(scanCode, 131074) && ++promptPage >= textPageCount - 1)
            {
                promptPage = textPageCount - 1;
            }
            return;
        }
        if (introActive)
        {
            if (introStarted && matchesKey(scanCode, 262151))
            {
                introActive = false;
                stopSoundIfPlaying(2);
                startGame();
                resetKeys();
            }
            return;
        }
        switch (menuKind)
        {
        case 0:
            int step = 0;
            if (matchesKey(scanCode, 131072))
            {
                step = -1;
                playSound(6, 1);
            }
            if (matchesKey(scanCode, 131074))
            {
                step = 1;
                playSound(6, 1);
            }
            // Moves the menu cursor with wrap-around and keeps stepping past items whose flag field
            // (offset 2) is nonzero. If every item is flagged, this never ends.
            while (step != 0)
            {
                blinkOn = true;
                blinkToggleTime = currentTime;
                if ((menuCursor += step) < 0)
                {
                    menuCursor = menuItemCount - 1;
                }
                if (menuCursor >= menuItemCount)
                {
                    menuCursor = 0;
                }
                // Item records are 4 shorts at 546 + index * 4: the option kind, the target, the flag, and
                // the label index.
                if (dataTable[546 + ((menuItems[menuCursor] << 2) + 2)] == 0)
                {
                    step = 0;
                }
            }
            int item = menuItems[menuCursor];
            if (matchesKey(scanCode, 196612) || matchesKey(scanCode, 131083) || matchesKey(scanCode, 131085))
            {
                int mode = 1;
                if (matchesKey(scanCode, 196612))
                {
                    playSound(5, 1);
                }
                else
                if (matchesKey(scanCode, 131083))
                {
                    mode = 2;
                }
                else
                if (matchesKey(scanCode, 131085))
                {
                    mode = 3;
                }
                dispatchAction(item, mode);
            }
            break;

        case 1:
            int sliderType = menuStack[menuDepth];
            boolean handled;
            // Only slider type 5 has its own keys; every other type uses the generic slider below.
            if (sliderType == 5)
            {
                if (matchesKey(scanCode, 131074))
                {
                    if (panelScrollRow < textScrollMax)
                    {
                        stepSelection(2);
                    }
                }
                else
                if (matchesKey(scanCode, 131072))
                {
                    if (panelScrollRow > 0)
                    {
                        stepSelection(4);
                    }
                }
                else
                if (matchesKey(scanCode, 43))
                {
                    popMenu();
                }
                else
                if (matchesKey(scanCode, 196612))
                {
                    if (sliderType == 5)
                    {
                        openMoreGamesUrl();
                    }
                    else
                    {
                        exitApp();
                    }
                }
                handled = true;
            }
            else
            {
                handled = false;
            }
            if (handled)
            {
                return;
            }
            if (matchesKey(scanCode, 131074))
            {
                textScroll += linesPerPage;
                playSound(6, 1);
            }
            if (matchesKey(scanCode, 131072))
            {
                textScroll -= linesPerPage;
                playSound(6, 1);
            }
            // textScroll is clamped to the range 0 to textScrollMax after each step.
            if (textScroll > textScrollMax)
            {
                textScroll = textScrollMax;
            }
            if (textScroll < 0)
            {
                textScroll = 0;
            }
            break;

        case 2:
            int itemType = menuStack[menuDepth];
            boolean prevPressed = matchesKey(scanCode, 131072);
            boolean nextPressed = matchesKey(scanCode, 131074);
            boolean leftPressed = matchesKey(scanCode, 131087);
            boolean rightPressed = matchesKey(scanCode, 131089);
            // Type 10 plays its own sounds or none, so it gets no navigation click here.
            if (itemType != 10 && (prevPressed || nextPressed || leftPressed || rightPressed))
            {
                playSound(6, 1);
            }
            screenKeys:
            {
                if (itemType == 10)
                {
                    boolean firePressed = matchesKey(scanCode, 196612);
                    boolean backPressed = matchesKey(scanCode, 43);
                    boolean leftKey = matchesKey(scanCode, 131087);
                    boolean rightKey = matchesKey(scanCode, 131089);
                    boolean rowPrevPressed = matchesKey(scanCode, 131101);
                    boolean rowNextPressed = matchesKey(scanCode, 131103);
                    if (tourScreen == 18 && matchesKey(scanCode, 196612))
                    {
                        stopSound();
                        dispatchAction(13, 1);
                    }
                    else
                    {
                        if (tourScreen == 16 || tourScreen == 1 || tourScreen == 13 || tourScreen == 14)
                        {
                            if (rowPrevPressed)
                            {
                                stepSelectionByRow(3);
                            }
                            if (rowNextPressed)
                            {
                                stepSelectionByRow(1);
                            }
                        }
                        if (tourScreen == 16)
                        {
                            if (firePressed)
                            {
                                // Deleting the save also clears settings[30], so the next pick of a track is not
                                // treated as a resume.
                                deleteRecord("komplex");
                                settings[30] = 0;
                                saveOptions();
                                startTourEvent(tourEventOffsets[currentTrack]);
                            }
                            else
                            if (backPressed)
                            {
                                tourScreen = 2;
                            }
                        }
                        else
                        if (tourScreen == 12)
                        {
                            if (leftKey)
                            {
                                if (pendingStatPoints[statCursor] > 0)
                                {
                                    pendingStatPoints[statCursor]--;
                                    unspentStars++;
                                }
                            }
                            else
                            if (rightKey)
                            {
                                if (unspentStars > 0)
                                {
                                    // Each point in pendingStatPoints adds 2 to the matching stat. A point is only accepted
                                    // while the stat would stay at or below 100; for example, a stat of 96 plus 2
                                    // points (4) allows one more point.
                                    int stat = 0;
                                    if (statCursor == 0)
                                    {
                                        stat = settings[13] + (pendingStatPoints[0] << 1);
                                    }
                                    else
                                    if (statCursor == 1)
                                    {
                                        stat = settings[11] + (pendingStatPoints[1] << 1);
                                    }
                                    else
                                    if (statCursor == 2)
                                    {
                                        stat = settings[12] + (pendingStatPoints[2] << 1);
                                    }
                                    // The stat plus its pending points may not pass 100 after this point is added.
                                    if (stat + 2 <= 100)
                                    {
                                        pendingStatPoints[statCursor]++;
                                        unspentStars--;
                                    }
                                }
                            }
                            else
                            if (rowPrevPressed)
                            {
                                if (--statCursor < 0)
                                {
                                    statCursor = 0;
                                }
                            }
                            else
                            if (rowNextPressed)
                            {
                                if (++statCursor > 2)
                                {
                                    statCursor = 2;
                                }
                            }
                            else
                            if (firePressed && unspentStars == 0)
                            {
                                // Pending points are committed at 2 per point and stored back as bytes. This is
                                // only reached once every free point is spent (unspentStars is 0).
                                settings[13] = (byte)(settings[13] + (pendingStatPoints[0] << 1));
                                settings[11] = (byte)(settings[11] + (pendingStatPoints[1] << 1));
                                settings[12] = (byte)(settings[12] + (pendingStatPoints[2] << 1));
                                settings[23] = 0;
                                saveOptions();
                                // A progress of 90 or more turns into the ending sequence instead of the usual
                                // next state.
                                if (settings[22] >= 90)
                                {
                                    dataTable[676] = 0;
                                    wrapLines(0, (new StringBuffer()).append(labels[31]).append(labels[2]).toString(), 165, 250, true);
                                    endingLine = 0;
                                    endingScrollY = -4128768;
                                    endingDone = false;
                                    tourScreen = 18;
                                }
                                else
                                {
                                    if (regionUnlocked)
                                    {
                                        tourScreen = 14;
                                        regionUnlocked = false;
                                        drawMessage(labels[32]);
                                        playSound(12, 1);
                                    }
                                    else
                                    if (skillScreenOnEntry)
                                    {
                                        travelStartTime = -1;
                                        mapZoom = 0;
                                        mapScrollY = 0;
                                        tourScreen = 1;
                                    }
                                    else
                                    {
                                        tourScreen = 2;
                                        stopSound();
                                        playSound(0, 0);
                                    }
                                    skillScreenOnEntry = false;
                                }
                            }
                        }
                        else
                        if (tourScreen == 7)
                        {
                            handleLeagueTableKeys(scanCode);
                        }
                        else
                        if (tourScreen == 13 || tourScreen == 14)
                        {
                            if (firePressed)
                            {
                                tourScreen = 2;
                            }
                        }
                        else
                        if (tourScreen == 1)
                        {
                            if (backPressed)
                            {
                                resumeTour = false;
                                tourEventData = null;
                                tourEventOffsets = null;
                                entrantTeams = null;
                                tieWinners = null;
                                tourMapMesh = null;
                                tourNodeCoords = null;
                                pendingStatPoints = null;
                                stopSound();
                                if (extraMenuPushed)
                                {
                                    popMenu();
                                }
                                extraMenuPushed = false;
                                popMenu();
                            }
                            else
                            if (leftKey)
                            {
                                // tourTier cycles through 1 to 3 in both directions; stepping left from 1 gives
                                // 3 and stepping right from 3 gives 1.
                                if (--tourTier == 0)
                                {
                                    tourTier = 3;
                                }
                                offerHint();
                            }
                            else
                            if (rightKey)
                            {
                                if (++tourTier == 4)
                                {
                                    tourTier = 1;
                                }
                                offerHint();
                            }
                            else
                            if (firePressed)
                            {
                                byte progress = settings[22];
                                // Tier 2 needs progress of at least 10 and tier 3 needs at least 30;
                                // tier 1 is always open.
                                if ((tourTier != 2 || progress >= 10) && (tourTier != 3 || progress >= 30))
                                {
                                    // Scans down from track 32 for the last track of this tier. Both scans
                                    // assume at least one track has it; otherwise the index runs out of the array.
                                    currentTrack = 32;
                                    while (tourEventData[tourEventOffsets[currentTrack] + 2] != tourTier)
                                    {
                                        currentTrack--;
                                    }
                                    lastTrack = currentTrack;
                                    currentTrack = 0;
                                    while (tourEventData[tourEventOffsets[currentTrack] + 2] != tourTier)
                                    {
                                        currentTrack++;
                                    }
                                    firstTrack = currentTrack;
                                    // resume at the saved track, or at the first track whose save bit is clear
                                    pickTrack:
                                    {
                                        byte saved;
                                        // settings[30] holds a saved track plus one, with 0 meaning none. The saved
                                        // track is mapped to the tier whose range holds it: tracks 0 to 7 give
                                        // 1, 8 to 18 give 2, and 19 to 32 give 3. The saved track is only resumed
                                        // when this matches tourTier.
                                        if (settings[30] == 0 || tourTier != ((saved = settings[30]) < 9 ? 1 : saved < 20 ? 2 : 3))
                                        {
                                            // Takes the first track from firstTrack, up to but not including lastTrack,
                                            // whose save bit is clear. If every bit is set, it falls back to firstTrack.
                                            do
                                            {
                                                if (!isSaveBitSet(currentTrack))
                                                {
                                                    break pickTrack;
                                                }
                                            }
                                            while (++currentTrack != lastTrack);
                                            currentTrack = firstTrack;
                                        }
                                        else
                                        {
                                            currentTrack = settings[30] - 1;
                                        }
                                    }
                                    travelToEvent(0);
                                    tourScreen = 5;
                                    travelStartTime = currentTime;
                                    travelFromX = 0;
                                    travelFromY = 0;
                                }
                            }
                        }
                        else
                        if (tourScreen == 2)
                        {
                            if (leftKey)
                            {
                                // Stepping left from the first track of the range jumps to the last one;
                                // travelToEvent takes a relative step, so the jump is lastTrack - firstTrack.
                                if (currentTrack != firstTrack)
                                {
                                    travelToEvent(-1);
                                }
                                else
                                {
                                    travelToEvent(lastTrack - firstTrack);
                                }
                            }
                            else
                            if (rightKey)
                            {
                                // Stepping right from the last track wraps to firstTrack by a negative relative
                                // step.
                                if (currentTrack != lastTrack)
                                {
                                    travelToEvent(1);
                                }
                                else
                                {
                                    travelToEvent(firstTrack - lastTrack);
                                }
                            }
                            else
                            if (firePressed)
                            {
                                short eventOffset = tourEventOffsets[currentTrack];
                                // An event can only be picked directly when nothing is saved or it is the saved
                                // track; otherwise state 16 asks before the save is deleted.
                                if (settings[30] == 0 || settings[30] - 1 == currentTrack)
                                {
                                    startTourEvent(eventOffset);
                                }
                                else
                                {
                                    tourScreen = 16;
                                    drawMessage(labels[34]);
                                }
                            }
                            else
                            if (backPressed)
                            {
                                stopSound();
                                playSound(0, 0);
                                travelToEvent(0);
                                travelToX = 0;
                                travelToY = 0;
                                travelStartTime = currentTime;
                                tourScreen = 6;
                            }
                        }
                        else
                        if (tourScreen == 9 || tourScreen == 10 || tourScreen == 11)
                        {
                            if (firePressed)
                            {
                                if (tourScreen == 9)
                                {
                                    gameMode = 6;
                                }
                                if (tourScreen == 10)
                                {
                                    gameMode = 5;
                                }
                                if (tourScreen == 11)
                                {
                                    gameMode = 7;
                                }
                                playRequested = true;
                            }
                            else
                            if (backPressed)
                            {
                                stopSound();
                                playSound(0, 0);
                                tourScreen = 2;
                            }
                        }
                        else
                        if (tourScreen == 8)
                        {
                            if (firePressed)
                            {
                                gameMode = 9;
                                resumeTour = true;
                                playRequested = true;
                            }
                            else
                            if (backPressed)
                            {
                                tourScreen = 2;
                            }
                        }
                        else
                        if (tourScreen == 4)
                        {
                            if (firePressed)
                            {
                                gameMode = 8;
                                resumeTour = true;
                                playRequested = true;
                            }
                            else
                            if (backPressed)
                            {
                                if (roundIndex > 1)
                                {
                                    saveTourEvent();
                                }
                                tourScreen = 2;
                            }
                        }
                    }
                }
                else
                if (itemType == 4 && confirmed)
                {
                    if (matchesKey(scanCode, 196612))
                    {
                        confirmed = false;
                        dispatchAction(13, 1);
                    }
                }
                else
                if (matchesKey(scanCode, 43) && menuStack[menuDepth] != 8)
                {
                    playSound(4, 1);
                    dispatchAction(13, 1);
                    break screenKeys;
                }
                if (itemType == 18 || itemType == 17)
                {
                    if (prevPressed)
                    {
                        stepSelectionByRow(3);
                    }
                    if (nextPressed)
                    {
                        stepSelectionByRow(1);
                    }
                    if (matchesKey(scanCode, 196612))
                    {
                        playSound(5, 1);
                        // Fire advances a page until the last page is reached, and there it marks the screen
                        // as seen and runs its command.
                        if (panelScrollRow < textScrollMax)
                        {
                            stepSelectionByRow(1);
                        }
                        else
                        {
                            if (itemType == 18)
                            {
                                settings[7] = 1;
                                handleMenuAction(22);
                            }
                            if (itemType == 17)
                            {
                                settings[6] = 1;
                                handleMenuAction(19);
                            }
                            saveOptions();
                        }
                    }
                }
                if (itemType == 16)
                {
                    handleMatchSettingsKeys(scanCode);
                }
                if (itemType == 9 || itemType == 13)
                {
                    handleTeamSelectKeys(scanCode);
                }
                if (itemType == 8)
                {
                    handleFormationKeys(scanCode);
                }
                if (itemType == 4)
                {
                    if (leftPressed || rightPressed)
                    {
                        shownScoreTable = 1 - shownScoreTable;
                        drawHighScoreTable();
                    }
                    if (prevPressed)
                    {
                        stepSelectionByRow(3);
                    }
                    if (nextPressed)
                    {
                        stepSelectionByRow(1);
                    }
                }
            }
            if (matchesKey(scanCode, 131072) || matchesKey(scanCode, 131074))
            {
                blinkOn = true;
                blinkToggleTime = currentTime;
            }
            return;

        default:
            break;
        }
        if (matchesKey(scanCode, 43))
        {
            playSound(4, 1);
            // Back on the root menu exits the app, unless fading is set; in that case it runs item 11
            // instead.
            if (menuDepth == 0)
            {
                if (!sessionLoaded)
                {
                    dispatchAction(4, 1);
                    return;
                }
                dispatchAction(11, 1);
            }
            else
            {
                dispatchAction(13, 1);
            }
        }
    }

    private static void rebuildMenu()
    {
        int menuId = menuStack[menuDepth];
        int menuBase = dataTable[(menuId + 527)];

        menuKind = dataTable[(445 + menuBase)];
        menuTitle = dataTable[(445 + menuBase + 1)];
        menuItemCount = 0;
        menuScrollTop = 0;

        // menu kinds: 0 item list, 1 text page, 2 custom screen
        if (menuKind == 0)
        {
            int firstEnabled = -1;

            // Slot 2 of a menu record holds the item count, and item ids start at slot 3. Items with id
            // -1 or state 2 are skipped, so menuItemCount ends as the number of shown items.
            for (int slot = 3; slot < dataTable[(445 + menuBase + 2)] + 3; slot++) {
                short item = dataTable[(445 + menuBase + slot)];

                if ((item != -1) && (dataTable[(546 + (item << 2) + 2)] != 2))
                {
                    menuItems[menuItemCount] = item;

                    if (firstEnabled == -1) {
                        firstEnabled = menuItemCount;
                    }

                    menuItemCount += 1;
                }
            }

            // If the saved cursor lies beyond the shown items, it moves to the first one; with no items
            // it stays unchanged.
            menuCursor = (menuCursor >= menuItemCount) && (firstEnabled > -1) ? firstEnabled : menuCursor;
        }
        else if (menuKind == 1)
        {
            String text = "";

            short source = dataTable[(445 + menuBase + 2)];
            short sourceId = dataTable[(445 + menuBase + 3)];

            switch (source) {
            case 1:
                text = labels[sourceId];

                if (menuId == 3) {
                    text = text + "\n\n" + labels[2];
                }

                break;
            case 2:
                if (sourceId < 256) {
                    text = buildRecordText(sourceId);
                }
                break;
            case 3:
                if (sourceId < 256)
                {
                    if (sourceId == 7)
                    {
                        // Play time shown as h:mm:ss; for example 3725000 ms gives 1:02:05.
                        int totalSeconds = playTime / 1000;

                        int seconds = totalSeconds % 60;
                        int minutes = totalSeconds / 60 % 60;
                        int hours = totalSeconds / 60 / 60;

                        String time = hours + ":";

                        if (minutes < 10) {
                            time = time + '0';
                        }
                        time = time + minutes;
                        time = time + ":";

                        if (seconds < 10) {
                            time = time + '0';
                        }
                        time = time + seconds;

                        String[] values = { time, recordWins + losses + draws + "", recordWins + "", losses + "", draws + "", recordGoalsScored + "", recordGoalsConceded + "", recordYellowCards + "", recordRedCards + "" };

                        text = formatString(labels[68], values);
                    }

                }

                break;
            default:
                text = "";
            }

            wrapLines(0, text, 166, 157, false);

            textScroll = 0;
            // Text pages leave one entry in menuItemCount, so later code that treats menuItemCount as an item count
            // sees one entry.
            menuItemCount++;
        }
        else if (menuKind == 2)
        {
            if (menuId == 16) {
                choiceScrollTop = (choiceCursor = 0);
            }

            if (menuId == 10) {
                initWorldTour();
            }
            if (menuId == 9) {
                setTeams(settings[15], settings[16], 0);
            }
            if (menuId == 13) {
                setTeams(0, 0, 1);
            }

            if (menuId == 4) {
                drawHighScoreTable();
            }

            if ((menuId == 18) || (menuId == 17))
                drawTextBox(0, menuId == 18 ? labels[78] : labels[84], 5, 36, 166, 157, 0, 0, 0, true);
        }
    }

    /**
      * The previous menu's cursor is saved in menuCursors before descending. menuStack and menuCursors have 5
      * slots, so nesting deeper than index 4 overflows.
      */
    private static void pushMenu(int menuId)
    {
        if (menuDepth >= 0) {
            menuCursors[menuDepth] = menuCursor;
        }

        menuDepth += 1;
        menuStack[menuDepth] = menuId;

        menuCursor = 0;

        rebuildMenu();
    }

    /**
      * Restores the cursor saved by pushMenu; callers must not pop when menuDepth is 0.
      */
    private static void popMenu()
    {
        menuDepth -= 1;

        menuCursor = menuCursors[menuDepth];

        rebuildMenu();
    }

    /**
      * Returns the position of itemId among the menu's raw slots, counting -1 entries too, so it can
      * differ from the filtered index used for drawing.
      */
    private static int findItemIndex(int menuId, int itemId)
    {
        menuId = dataTable[(menuId + 527)];

        for (int index = 0; index < dataTable[(445 + menuId + 2)]; index++) {
            if (dataTable[(445 + menuId + 3 + index)] == itemId) {
                return index;
            }
        }
        return -1;
    }

    private static void openMoreGamesUrl()
    {
        boolean opened = false;

        opened = openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"));

        if (opened) {
            stopGame();
        }

    }

    private static void drawScrollArrows(boolean up, boolean down)
    {
        if (loadingRequested == true) {
            return;
        }

        int halfSize = getFontHeight(0) >> 1;
        int centerX = 88;
        int y = 219 - getFontHeight(1024) + (getFontHeight(0) >> 1);

        // dark shadow first, then the orange arrows one pixel up and right
        drawGraphics.setColor(0);

        // The DirectGraphics colour is passed as ARGB with full alpha, taken from the current Graphics
        // colour.
        if (up == true) {
            DirectUtils.getDirectGraphics(drawGraphics).fillTriangle(centerX - halfSize, y - 1, centerX, y - halfSize - 1, centerX + halfSize, y - 1, 0xFF000000 | 0xFFFFFF & drawGraphics.getColor());
        }
        if (down == true) {
            DirectUtils.getDirectGraphics(drawGraphics).fillTriangle(centerX - halfSize, y + 1, centerX, y + halfSize + 1, centerX + halfSize, y + 1, 0xFF000000 | 0xFFFFFF & drawGraphics.getColor());
        }

        // The orange pass is shifted up one and right one from the shadow.
        y--;

        drawGraphics.setColor(16745472);

        if (up == true) {
            DirectUtils.getDirectGraphics(drawGraphics).fillTriangle(centerX - halfSize + 1, y - 1, centerX + 1, y - halfSize - 1, centerX + halfSize + 1, y - 1, 0xFF000000 | 0xFFFFFF & drawGraphics.getColor());
        }

        if (down == true)
            DirectUtils.getDirectGraphics(drawGraphics).fillTriangle(centerX - halfSize + 1, y + 1, centerX + 1, y + halfSize + 1, centerX + halfSize + 1, y + 1, 0xFF000000 | 0xFFFFFF & drawGraphics.getColor());
    }

    private static void drawSoftKeys(int leftLabel, int rightLabel)
    {
        if (loadingRequested == true) {
            return;
        }

        count = 0;
        drawGraphics.setColor(16777215);

        if (leftLabel != -1) {
            drawText(1024, labels[leftLabel], 2, 219 - getFontHeight(1024), 20);
        }
        if (rightLabel != -1)
            drawText(1024, labels[rightLabel], 174, 219 - getFontHeight(1024), 24);
    }

    private static void drawMenuScreen()
    {
        setClipRect(0, 0, 176, 220);

        if (confirmPromptShown == true) {
            drawMenuBackground();
            drawGraphics.setColor(0);
            drawMenuItems(0, 5, 36, promptPage * linesPerPage);
            drawScrollArrows((promptPage > 0 ? 1 : 0) != 0, (promptPage < textPageCount - 1 ? 1 : 0) != 0);
            drawSoftKeys(40, 41);

            return;
        }

        if (introActive == true) {
            drawGraphics.setColor(10605605);
            drawGraphics.fillRect(0, 0, 176, 220);
            if (introTime >= 1000) {
                if (introTime < 3000) {
                    drawSprite(108, 88, 110, 3, 0);
                }

                else if (introTime < 5000) {
                    drawSprite(109, 88, 110, 3, 0);
                }
                else
                {
                    // The slide phase starts at 5000 ms; it grows to 1000 over one second, then scales to
                    // 0..56 pixels, so the side strips slide in from each edge.
                    int slide = introTime - 1000 - 4000;

                    if (slide > 1000) {
                        slide = 1000;
                    }
                    slide = slide * 56 / 1000;

                    for (int rowY = (currentTime >> 5) % 18 - 18; rowY < 220; rowY += 18) {
                        drawSprite(47, slide - 56, rowY, 20, 0);
                        drawSprite(47, 232 - slide, rowY, 24, 4);
                    }

                    drawSprite(110, 65, 160, 36, 0);
                    drawSprite(111, 88, 156, 33, 0);
                }
            }
            // the sequence closes itself with a key press after 18 seconds
            introTime += frameDelta;
            if (introTime >= 18000) {
                // Sends a synthetic key built from a table value to close the sequence through normal key
                // handling.
                instance.keyPressed(dataTable[4] - 50);
            }
            drawSoftKeys(118, -1);

            return;
        }

        idleAllowed = true;

        drawMenuBackground();

        int leftKey = -1;
        int y = 36;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightKey = -1;

        if (menuDepth > 0)
            rightKey = 44;
        else if (sessionLoaded == true)
            rightKey = 47;
        else {
            rightKey = 46;
        }

        switch (menuKind) {
        case 0:
            for (int index = menuScrollTop; (index < menuItemCount) && (index - menuScrollTop < visibleRows); index++) {
                int entry = menuItems[index] << 2;
                short type = dataTable[(546 + entry)];
                short setting = dataTable[(546 + entry + 1)];
                short state = dataTable[(546 + entry + 2)];
                short labelId = dataTable[(546 + entry + 3)];
                String label = labels[labelId];
                int color = 0;
                int textX = 88;

                if (type == 4) {
                    label = label + " : ";

                    if (settings[setting] == 1)
                        label = label + labels[48];
                    else {
                        label = label + labels[49];
                    }
                }

                if (type == 5) {
                    int barWidth = 44;
                    label = label + " : ";
                    // Centres the label and bar together around x 88, then puts textX at the bar start. It
                    // is then shifted back by half the label width because the label is drawn centred
                    // (anchor 17).
                    textX = 88 - (textWidth(0, label) + barWidth >> 1);
                    textX += textWidth(0, label);

                    if (setting == 0)
                        drawProgressBar(textX, y, barWidth, getFontHeight(0), settings[3]);
                    else {
                        drawProgressBar(textX, y, barWidth, getFontHeight(0), settings[setting]);
                    }

                    textX = textX - (textWidth(0, label) >> 1);
                }

                if (state == 1)
                    color = 8026746;
                else if (index == menuCursor) {
                    color = 16777215;
                    if ((type != 4) && (type != 5))
                        leftKey = 43;
                    else {
                        leftKey = 45;
                    }
                }

                count = 0;
                drawGraphics.setColor(color);
                drawText(0, label, textX, y, 17);

                if (((type == 5) || (type == 6)) && (index == menuCursor))
                {
                    int boxWidth = textWidth(0, labels[dataTable[(546 + ((entry >> 2 << 2) + 3))]] + (type == 5 ? " : " : ""));

                    boxWidth += (type == 5 ? 44 : 1);
                    boxWidth += 2;
                    boxWidth += 2;

                    if (!loadingRequested)
                    {
                        int centerY = y + (getFontHeight(0) >> 1);
                        int halfHeight = getFontHeight(0) >> 1;
                        int halfWidth = boxWidth >> 1;
                        int leftX = 88 - halfWidth;
                        int rightX = 88 + halfWidth;
                        // the arrow width is always odd
                        int arrowWidth = (halfHeight & 0x1) != 0 ? halfHeight : halfHeight + 1;
                        int clamped = 0;

                        if (leftX - arrowWidth < 0) {
                            leftX = arrowWidth;
                            clamped = 1;
                        }

                        if (rightX + arrowWidth >= 176) {
                            rightX = 176 - arrowWidth;
                            clamped = 1;
                        }

                        // When an arrow had to be pulled in from the screen edge, it is drawn only on the
                        // blinking phase.
                        if ((clamped == 0) || (blinkOn == true))
                        {
                            drawGraphics.setColor(0);
                            DirectUtils.getDirectGraphics(drawGraphics).fillTriangle(leftX - 1, centerY - halfHeight, leftX - arrowWidth, centerY, leftX - 1, centerY + halfHeight, 0xFF000000 | 0xFFFFFF & drawGraphics.getColor());

                            DirectUtils.getDirectGraphics(drawGraphics).fillTriangle(rightX + 1, centerY - halfHeight, rightX + arrowWidth, centerY, rightX + 1, centerY + halfHeight, 0xFF000000 | 0xFFFFFF & drawGraphics.getColor());
                        }
                    }
                }
                y += getFontHeight(0);
            }

            if (menuScrollTop > 0) {
                canScrollUp = true;
            }
            if (menuScrollTop < menuItemCount - visibleRows) {
                canScrollDown = true;
            }
            drawScrollArrows((canScrollUp ? 1 : 0) != 0, (canScrollDown ? 1 : 0) != 0);
            drawSoftKeys(leftKey, rightKey);
            break;
        case 1:
            drawGraphics.setColor(0);
            drawMenuItems(0, 5, 36, textScroll);

            if (textScroll > 0) {
                canScrollUp = true;
            }
            if (textScroll < textScrollMax) {
                canScrollDown = true;
            }
            drawScrollArrows((canScrollUp ? 1 : 0) != 0, (canScrollDown ? 1 : 0) != 0);

            drawSoftKeys(-1, rightKey);

            break;
        case 2:
            int screenId = menuStack[menuDepth];

            rightSoftKey = -1;
            leftSoftKey = -1;

            if (screenId == 16) {
                drawMatchSettings();
            }

            if (screenId == 10) {
                drawWorldTour();
            }

            if ((screenId == 9) || (screenId == 13)) {
                drawTeamSelect();
            }

            if (screenId == 8) {
                drawFormationScreen();
            }

            if (screenId == 4)
            {
                drawHeader(true, shownScoreTable == 0 ? labels[87] : labels[98]);

                drawGraphics.setColor(0);
                drawMenuItems(textFont, textOriginX, textOriginY, panelScrollRow);

                if (panelScrollRow > 0) {
                    canScrollUp = true;
                }
                if (panelScrollRow < textScrollMax) {
                    canScrollDown = true;
                }
                drawScrollArrows((canScrollUp ? 1 : 0) != 0, (canScrollDown ? 1 : 0) != 0);

                if (confirmed == true)
                    leftSoftKey = 89;
                else {
                    rightSoftKey = 44;
                }

                if (blinkOn == true) {
                    drawSprite(37, 0, 110, 6, 4);
                    drawSprite(37, 176, 110, 10, 0);
                }
            }

            if ((screenId == 18) || (screenId == 17))
            {
                drawHeader(true, null);

                drawGraphics.setColor(0);
                drawMenuItems(textFont, textOriginX, textOriginY, panelScrollRow);

                if (panelScrollRow > 0) {
                    canScrollUp = true;
                }
                if (panelScrollRow < textScrollMax) {
                    canScrollDown = true;
                }
                drawScrollArrows((canScrollUp ? 1 : 0) != 0, (canScrollDown ? 1 : 0) != 0);

                leftSoftKey = 89;

                if (panelScrollRow < textScrollMax) {
                    leftSoftKey++;
                }
                rightSoftKey = 44;
            }

            drawSoftKeys(leftSoftKey, rightSoftKey);
            break;
        default:
            break;
        }
    }

    private static void adjustVolume(int control, int direction)
    {
        if (control == 0)
        {
            // 100 toggles mute, other values step the volume and wrap around
            if (direction == 100)
            {
                if (settings[3] > 0)
                    settings[3] = 0;
                else {
                    settings[3] = 64;
                }

            }
            else if (direction > 0)
            {
                settings[3] += 8;
                // Stepping past 64 wraps to silent, and going below 0 wraps to full.
                if (settings[3] > 64)
                    settings[3] = 0;
            }
            else
            {
                settings[3] -= 8;
                if (settings[3] < 0) {
                    settings[3] = 64;
                }
            }

            if (settings[3] == 0) {
                settings[0] = 0;
            }
            else {
                settings[0] = 1;
            }

            setVolume(settings[3]);
        }
    }

    private static void drawProgressBar(int x, int y, int width, int height, int level)
    {
        int segments = 8;

        // Segment width is kept in 8.8 fixed point; for example a width of 44 gives 1408, so each
        // segment steps 5 pixels.
        int segmentWidth = (width << 8) / segments;

        for (int segment = 0; segment < segments; segment++) {
            // Level is 0..64; level*8/64 gives the filled segments, for example 40 gives 5.
            if ((level << 3 >> 6) > segment)
                drawGraphics.setColor(0);
            else {
                drawGraphics.setColor(13948116);
            }

            drawGraphics.fillRect(x + segment * (segmentWidth >> 8), y + 1, (segmentWidth >> 8) - 1, height - 2);
        }
    }

    private static boolean loadRecords(int listId)
    {
        if (highScores == null)
        {
            highScores = new int[50];
            highNames = new String[20];
        }

        scoreListId = listId;

        // The record layout is 50 ints (scores, ranks, a value per rank, timestamps, zeros in blocks
        // of 10), then 20 UTF strings. It must match saveRecords.
        byte[] data = loadRecord("420" + scoreListId);

        if (data != null) {
            try {
                recordInput = new ByteArrayInputStream(data);
                recordReader = new DataInputStream(recordInput);

                for (int i = 0; i < highScores.length; i++) {
                    highScores[i] = recordReader.readInt();
                }
                for (int i = 0; i < highNames.length; i++) {
                    highNames[i] = recordReader.readUTF();
                }
                recordInput = null;
                recordReader = null;
            }
            catch (Exception ignored) {
            }
            return true;
        }

        resetRecords(listId);

        return false;
    }

    private static boolean saveRecords()
    {
        if (scoreListId < 0) {
            return false;
        }

        boolean saved = false;
        try
        {
            recordBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(recordBuffer);

            for (int i = 0; i < highScores.length; i++) {
                recordWriter.writeInt(highScores[i]);
            }
            for (int i = 0; i < highNames.length; i++) {
                recordWriter.writeUTF(highNames[i]);
            }
            byte[] data = recordBuffer.toByteArray();

            recordBuffer = null;
            recordWriter = null;

            return saveRecord("420" + scoreListId, data);
        }
        catch (Exception ignored) {
        }
        return saved;
    }

    private static void resetRecords(int listId)
    {
        if (highScores == null)
        {
            highScores = new int[50];
            highNames = new String[20];
        }

        scoreListId = listId;

        for (int rank = 0; rank < 10; rank++)
        {
            highScores[(rank + 10)] = (rank + 1);

            // Default scores fall evenly by rank; for example list 0 runs from 200000 to 15500.
            highScores[rank] = (listId == 0 ? 200000 - rank * 20500 : 150000 - rank * 15000);

            highScores[(rank + 20)] = (listId == 0 ? 30 - rank * 3 : 32 - rank * 3);

            highNames[rank] = "Ace";

            highScores[(rank + 40)] = 0;
            highScores[(rank + 30)] = ((int)(System.currentTimeMillis() / 1000L));

            highNames[(rank + 10)] = "";
        }

        saveRecords();
    }

    private static void clearRecords()
    {
        if (highScores != null) {
            for (int i = 0; i < 20; i++) {
                highNames[i] = null;
            }
            highScores = null;
            highNames = null;
        }
    }

    private static String buildRecordText(int listId)
    {
        String result = "";

        if (scoreListId != listId || highScores == null) {
            loadRecords(listId);
        }
        StringBuffer recordText = new StringBuffer();

        // each row: left-aligned rank and name, right-aligned score
        for (int rank = 0; rank < 10; rank++) {
            // The codes 20 and 21 are the alignment controls read by wrapLines: rank and name on the
            // left, score on the right.
            recordText.append('\024');
            recordText.append(highScores[(rank + 10)]);
            recordText.append(' ');
            recordText.append(highNames[rank]);
            recordText.append('\025');
            recordText.append(highScores[rank]);
        }

        result = recordText.toString();

        return result;
    }

    // Splits the text into lines no wider than width; the control characters
    // 20, 22 and 21 switch a line to left, centred and right alignment.
    private static void wrapLines(int fontId, String text, int width, int height, boolean remember)
    {
        if (remember == true) {
            savedWrapFont = fontId;
            savedWrapText = text;
            savedWrapWidth = width;
            savedWrapHeight = height;
        }

        int lastSpace = -1;
        int lineStart = -1;
        int lineStyle = 17;

        // The line and pair tables hold 100 entries, so text that wraps past 100 lines overflows them;
        // clearing them first drops references from the last layout before collecting.
        for (int i = 0; i < 100; i++) {
            lineTexts[i] = null;
            lineValueTexts[i] = null;
        }
        System.gc();

        wrapWidth = width;

        linesPerPage = height / getFontHeight(fontId);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        wrapLineCount = 0;

        String pairName = null;
        int pairSplit = -1;

        int hasText = 0;
        int lastRefresh = (int)System.currentTimeMillis();

        wrapReady = false;

        for (int pos = 0; pos < text.length(); pos++) {
            // During a long layout the screen is refreshed at most every 250 ms so the device does not
            // look frozen; loadingRequested hides soft keys and arrows while this happens.
            if ((!sessionLoaded || !active && sessionLoaded) && (int)(System.currentTimeMillis() - lastRefresh) > 250) {
                loadingRequested = true;

                instance.refreshScreen();

                lastRefresh = (int)System.currentTimeMillis();
            }

            boolean lineDone = true;
            boolean hardBreak = false;
            int lineEnd = pos;
            int nextStyle = -1;

            char ch = text.charAt(pos);

            if (ch == 10)
            {
                // a newline ends the current line
            }
            else if (ch == 20)
            {
                nextStyle = 20;
            }
            else if (ch == 22)
            {
                nextStyle = 17;
            }
            else if (ch == 21)
            {
                // A right-align code inside a left-aligned line splits it into a name/value pair: the part
                // before becomes the left column and the rest goes right-aligned on the same row. Only the
                // first such code per line does this; later ones start a right-aligned line.
                if ((lineStyle == 20) && (pairSplit < 0)) {
                    pairName = text.substring(lineStart + 1, pos);

                    pairSplit = pos;
                    lineDone = false;
                    ch = ' ';
                }
                else {
                    nextStyle = 24;
                }
            }
            else {
                hasText = 1;
                lineDone = false;
            }

            // Alignment codes only take effect at the start of a line, before any visible character; one
            // met mid-line ends the line and applies to the next.
            if ((hasText == 0) && (nextStyle != -1))
            {
                lineStyle = nextStyle;
                lineDone = false;
                nextStyle = -1;
                lineStart++;
            }
            else if ((lineDone == false) && (textWidth(fontId, text.substring(lineStart + 1, pos + 1)) >= wrapWidth))
            {
                lineDone = true;

                // An overflowing pair row breaks at the split point, and the remainder continues as a
                // right-aligned line.
                if (pairSplit >= 0) {
                    lineEnd = pairSplit;
                    pairSplit = -1;
                    nextStyle = 24;
                }
                else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    // With no space to break at, the line is cut before the current character, which is then
                    // reprocessed on the next line.
                    lineEnd = pos - 1;

                    hardBreak = true;
                }
            }

            if (ch == ' ') {
                lastSpace = pos;
            }

            if ((lineDone == false) && (pos == text.length() - 1))
            {
                lineDone = true;
                lineEnd = text.length();
            }

            if (lineDone)
            {
                if (pairSplit >= 0) {
                    lineTexts[wrapLineCount] = pairName;
                    lineValueTexts[wrapLineCount] = text.substring(pairSplit + 1, lineEnd);
                    // -65535 marks a two-column pair row; other rows keep their alignment anchor (17, 20 or
                    // 24) here.
                    lineAligns[wrapLineCount] = -65535;

                    pairSplit = -1;
                }
                else
                {
                    lineTexts[wrapLineCount] = text.substring(lineStart + 1, lineEnd);
                    lineAligns[wrapLineCount] = lineStyle;
                }
                // Jumping pos to the break point makes the loop restart just after it, so characters past
                // a word break are read again for the next line.
                pos = lineEnd;
                lineStart = lineEnd;

                if (hardBreak == true) {
                    // After a hard break pos is set to lineEnd and the loop increments it, so backing
                    // lineStart up keeps the cut character at the start of the next line rather than losing
                    // it.
                    lineStart--;
                }

                wrapLineCount += 1;

                lastSpace = -1;
                hasText = 0;

                if (nextStyle != -1)
                    lineStyle = nextStyle;
                int lineWidth;
                if ((lineWidth = textWidth(fontId, lineTexts[(wrapLineCount - 1)])) > contentWidth) {
                    contentWidth = lineWidth;
                }
            }
        }

        textPageCount = 0;

        // textPageCount ends as the number of pages, rounding up; for example 23 lines at 10 per page gives
        // 3.
        while (textPageCount * linesPerPage < wrapLineCount) {
            textPageCount++;
        }

        // The last scroll position that still fills the view; zero or negative when all lines fit.
        textScrollMax = (wrapLineCount - linesPerPage);

        wrapReady = true;
        loadingRequested = false;

        System.gc();
    }

    public final void run() {
      showLoadProgress = false;
      scoreListId = -1;
      frameReady = true;
      try {
         // The reads below must follow the resource's layout exactly: 39 bytes, then 678 shorts,
         // then 298 ints. If any count changes, every value read after it shifts.
         openResource("i", 0L);
         soundTypes = new byte[39];
         readResource(0, 39, soundTypes);
         dataTable = new short[678];
         for (int index = 0; index < 678; index++) {
            dataTable[index] = dataIn.readShort();
         }
         intTable = new int[298];
         for (int index = 0; index < 298; index++) {
            intTable[index] = dataIn.readInt();
         }
         closeResource();
      } catch (IOException e) {
      }
      if (!showLoadProgress) {
         clockBase = (int) System.currentTimeMillis();
         currentTime = 0;
         rawClock = 0;
         prevClock = 0;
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
         // settings[3] is consumed once per start. Its value moves into savedVolume and the
         // stored slot is cleared, so a later save does not carry it forward.
         savedVolume = settings[3];
         settings[3] = 0;
         loadSoundBank(1);
         introActive = true;
         pendingMenuId = -1;
         introStarted = false;
         initialized = false;
         menuTitle = -1;
         returnMenuId = -1;
         menuHighlightY = -1;
         confirmPromptShown = false;
         titleHidden = true;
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
         sinTable = sine;
         // Code that reads sinTable can check this flag, which is only set after the whole table
         // is filled.
         sineTableReady = true;
         playerNames = new String[7];
         formationCodes = readByteBlock(0, 3740, 10, null);
         initTables();
         loadStrings(1);
         showLoadProgress = true;
         loadSprites(2);
      }
      sessionLoaded = false;
      active = false;
      loadingFrame = false;
      frameDue = false;
      clearScreen = true;
      textEntryActive = false;
      loadingRequested = false;
      appSuspended = false;
      startGame();
      resetKeys();
      // Main loop. Every blocking or slow step re-checks gameThread, and clearing gameThread to
      // null is the only way out.
      mainLoop: while (true) {
         if (gameThread == null) {
            return;
         }
         idleAllowed = false;
         do {
            if (!appSuspended) {
               updateTimer();
               handleKeys();
               if (gameThread == null) {
                  return;
               }
               if (textEntryActive) {
                  clearScreen = false;
                  frameDue = true;
               } else if (active) {
                  int keepPlaying;
                  if (leavingMatch) {
                     keepPlaying = 0;
                  } else {
                     // Play time advances by the real elapsed step. The simulation below consumes
                     // the same time in fixed 30 ms slices.
                     playTime += frameDelta;
                     sceneUpdate: {
                        if (matchState != 12 && matchState != 15) {
                           if (pendingState >= 0) {
                              // pendingDelay is a countdown in ms. The requested scene only
                              // switches once it goes below zero.
                              if ((pendingDelay -= frameDelta) < 0) {
                                 if (pendingState == 10) {
                                    recordPenaltyResult();
                                 }
                                 setMatchState(pendingState);
                              }
                              // In these modes a pending switch to scene 10 while play is still in
                              // scene 0 ends the turn at once, and this frame's scene update is
                              // skipped.
                              if ((gameMode == 7 || gameMode == 3 || matchPeriod == 4) && pendingState == 10 && matchState == 0) {
                                 updateBall();
                                 break sceneUpdate;
                              }
                           }
                           sceneSwitch: switch (matchState) {
                              case 0:
                                 if (penaltyStage >= 3) {
                                    updateBall();
                                    break;
                                 }
                                 if (!dialogOpen) {
                                    // Fixed-step accumulator. Whatever real time has passed is
                                    // spent in 30 ms ticks, so the simulation does not depend on
                                    // the frame rate. For example, 75 ms pending gives two ticks
                                    // and leaves 15 ms for the next frame.
                                    frameAccum += frameDelta;
                                    while (frameAccum >= 30) {
                                       frameAccum -= 30;
                                       elapsedMs += 30;
                                       // A human-controlled actor only takes input while both its
                                       // action and stun timers have run out, which means both are
                                       // negative.
                                       if (actors[activeActor].tackleTimer < 0 && actors[activeActor].stunTimer < 0) {
                                          // Slot 0 of each team of 7 is the goalkeeper. Under
                                          // manual control it only moves sideways along the goal
                                          // line.
                                          if (activeActor % 7 == 0) {
                                             if (actors[activeActor].state == 1 || actors[activeActor].state == 6) {
                                                boolean leftHeld = isKeyHeld(131087);
                                                boolean rightHeld = isKeyHeld(131089);
                                                // The keeper's depth velocity is forced to zero, so
                                                // input can only change vx.
                                                actors[activeActor].velZ = 0;
                                                int speedX = actors[activeActor].velX;
                                                int maxSpeed = unitTypes[actors[activeActor].team].dribbleSpeed;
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
                                                if (speedX < 0 && actors[activeActor].posX < -1190133) {
                                                   speedX = 0;
                                                }
                                                if (speedX > 0 && actors[activeActor].posX > 1190133) {
                                                   speedX = 0;
                                                }
                                                actors[activeActor].velX = speedX;
                                                // The facing is fixed toward negative z while the
                                                // keeper is steered by hand.
                                                actors[activeActor].heading = 25165824;
                                                actors[activeActor].dirX = 0;
                                                actors[activeActor].dirZ = -65536;
                                             }
                                          } else if (!restartBallInFlight) {
                                             int steering = 0;
                                             if (passPressTime < 0 && shootPressTime < 0) {
                                                int maxSpin = unitTypes[actors[activeActor].team].turnLimit;
                                                if (isKeyHeld(131087)) {
                                                   // Above a speed of 18000 the spin changes at half
                                                   // the rate, which makes turning less sharp at speed.
                                                   if (actors[activeActor].speed > 18000) {
                                                      actors[activeActor].angularVel -= 110000;
                                                   } else {
                                                      actors[activeActor].angularVel -= 220000;
                                                   }
                                                   // Spin is clamped to ±maxSpin of the actor's unit
                                                   // type after each change.
                                                   if (actors[activeActor].angularVel < -maxSpin) {
                                                      actors[activeActor].angularVel = -maxSpin;
                                                   }
                                                   steering = 1;
                                                }
                                                if (isKeyHeld(131089)) {
                                                   if (actors[activeActor].speed > 18000) {
                                                      actors[activeActor].angularVel += 110000;
                                                   } else {
                                                      actors[activeActor].angularVel += 220000;
                                                   }
                                                   if (actors[activeActor].angularVel > maxSpin) {
                                                      actors[activeActor].angularVel = maxSpin;
                                                   }
                                                   steering = 1;
                                                }
                                                // Steering is ignored for 200 ticks after pointerShownAt
                                                // is set. A zero pointerShownAt disables this hold-off.
                                                if (steering != 0 && pointerShownAt != 0 && gameTime - pointerShownAt < 200) {
                                                   steering = 0;
                                                }
                                             }
                                             if (steering != 0) {
                                                clampSpeed(activeActor, unitTypes[actors[activeActor].team].runSpeed >> 1);
                                             } else {
                                                tryAccelerate(activeActor);
                                             }
                                          }
                                       }
                                       int thinkFlag = 0;
                                       // AI thinking runs only on every 8th fixed tick, counted by
                                       // aiTickCount. Movement still runs on every tick.
                                       if ((aiTickCount & 7) == 0) {
                                          thinkFlag = 1;
                                       }
                                       int thinkTick = thinkFlag;
                                       if (thinkFlag != 0) {
                                          sortByDistance();
                                       }
                                       // distanceOrder[0] and distanceOrder[7] are read here as the per-team
                                       // player chosen for the keeper comparisons below, indexed
                                       // by team.
                                       int[] keepers = {distanceOrder[0], distanceOrder[7]};
                                       if (ballCarrier >= 0) {
                                          // Possession side: with 7 slots per team, an owner index
                                          // divided by 7 gives that owner's team.
                                          possessionTeam = ballCarrier / 7;
                                       }
                                       for (int index = 0; index < 14; index++) {
                                          Actor actor;
                                          if ((actor = actors[index]).active) {
                                             if (thinkTick != 0) {
                                                updateHomePosition(index);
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
                                                if (index == ballCarrier && !ballInBox) {
                                                   ballCarrier = -1;
                                                   ballVelX = actors[index].velX;
                                                   ballVelY = actors[index].velY;
                                                   ballVelZ = actors[index].velZ;
                                                   ballX = actors[index].posX;
                                                   ballY = actors[index].posY;
                                                   ballZ = actors[index].posZ;
                                                   if (actor.state == 1 || actor.state == 4) {
                                                      if (ballVelX < 0) {
                                                         ballX -= 262144;
                                                      }
                                                      if (ballVelX > 0) {
                                                         ballX += 262144;
                                                      }
                                                   }
                                                }
                                                switch (actor.state) {
                                                   case 1: {
                                                      if (ballCarrier == index) {
                                                         setStateOnly(index, 6);
                                                         break;
                                                      }
                                                      if (checkCooldown(index)) {
                                                         // The keeper comes out to claim a slow ball inside
                                                         // the box (both components under 20000). It only
                                                         // does so when it is the team's chosen player and is
                                                         // closer than the opposing one, or within 16 units.
                                                         if (abs(ballVelX) < 20000 && abs(ballVelZ) < 20000 && ballInBox
                                                               && keepers[team] == index && (distances[index]
                                                               < distances[keepers[1 - team]] || distances[index] < 1048576)) {
                                                            setStateOnly(index, 3);
                                                            break;
                                                         }
                                                         if (ballCarrier < 0) {
                                                            int ballMoving = 0;
                                                            if (abs(ballVelX) + abs(ballVelZ) > 10000) {
                                                               ballMoving = 1;
                                                            }
                                                            int ballIncoming = 0;
                                                            if (team == 0 && ballZ < actor.posZ || team == 1 && ballZ > actor.posZ) {
                                                               ballIncoming = 1;
                                                            }
                                                            // A shot counts as a threat only when all of these
                                                            // hold: the ball moves with summed speed over 10000,
                                                            // it is still in front of the keeper, the team's
                                                            // reaction time has passed since the last hit, and
                                                            // the ball's depth velocity heads toward the
                                                            // keeper's side.
                                                            if ((ballMoving & ballIncoming) != 0 && elapsedMs - lastHitTime > unitTypes[team].reactionTime
                                                                  && (actor.posZ >> 16) * ballVelZ > 0) {
                                                               // Ticks until the ball reaches the keeper's depth.
                                                               // The crossing point adds half the sideways
                                                               // acceleration times ticks squared. Example: ballX
                                                               // 0, vx 1000, curlAccelX 0, 20 ticks gives crossX 20000.
                                                               int ticks = (actor.posZ - ballZ) / ballVelZ;
                                                               int crossX;
                                                               int gap = abs((crossX = ballX + ticks * ballVelX
                                                                     + ticks * ticks * curlAccelX / 2) - actor.posX);
                                                               // A sideways distance the keeper can cover per tick:
                                                               // half of its current speed plus its maximum keeper
                                                               // speed.
                                                               int reach = abs(actor.velX) + unitTypes[actors[index].team].sprintSpeed >> 1;
                                                               // Only shots crossing within ±1200620 (about 18.3
                                                               // units) of the goal centre get a save attempt.
                                                               if (crossX < 1200620 && crossX > -1200620) {
                                                                  int ballSpeed = approxDistance(ballVelX, ballVelZ);
                                                                  int travel;
                                                                  int arrival;
                                                                  // A dive happens when arrival is 1..23 ticks away
                                                                  // and the gap exceeds reach·arrival plus one unit.
                                                                  // In that case walking would not get there in time.
                                                                  if ((arrival = stepsToCover(travel = approxDistance(crossX - ballX, actor.posZ - ballZ),
                                                                        ballSpeed)) > 0 && arrival < 24
                                                                        && gap > reach * arrival + 65536) {
                                                                     actor.targetX = crossX;
                                                                     actor.targetZ = actor.posZ;
                                                                     actor.velX = (crossX - actor.posX) / arrival;
                                                                     actor.velX = clamp(actor.velX, -unitTypes[actors[index].team].sprintSpeed,
                                                                           unitTypes[actors[index].team].sprintSpeed);
                                                                     int height;
                                                                     int jumpHeight;
                                                                     // Ball height on arrival uses gravity 3200 per
                                                                     // tick². Example: y 0, vy 40000, arrival 10 gives
                                                                     // 400000 − 160000 = 240000. Two units (131072) are
                                                                     // subtracted for the keeper's own reach.
                                                                     if ((jumpHeight = (height = ballY + arrival * ballVelY
                                                                           - arrival * arrival * 3200 / 2) - 131072) < 0) {
                                                                        jumpHeight = 0;
                                                                     }
                                                                     // Launch speed is chosen so the keeper gains the
                                                                     // needed height by arrival. It is capped at 80000.
                                                                     actor.velY = jumpHeight / arrival + arrival * 3200 / 2;
                                                                     if (actor.velY > 80000) {
                                                                        actor.velY = 80000;
                                                                     }
                                                                     setStateOnly(index, 2);
                                                                     break;
                                                                  }
                                                                  int height;
                                                                  int jumpHeight;
                                                                  // Jump-only save: the same height forecast, but with
                                                                  // a 4-unit reach allowance.
                                                                  if ((jumpHeight = (height = ballY + arrival * ballVelY
                                                                        - arrival * arrival * 3200 / 2) - 262144) < 0) {
                                                                     jumpHeight = 0;
                                                                  }
                                                                  int riseTicks = isqrt(jumpHeight * 512 / 3200) >> 8;
                                                                  // A vertical jump is chosen only when the ball
                                                                  // arrives in less than half the time the rise would
                                                                  // take. arrival is forced to at least 1 so the
                                                                  // division below cannot be by zero.
                                                                  if (arrival < riseTicks / 2) {
                                                                     if (arrival == 0) {
                                                                        arrival = 1;
                                                                     }
                                                                     actor.velX = (crossX - actor.posX) / arrival;
                                                                     actor.velX = clamp(actor.velX, -unitTypes[actors[index].team].sprintSpeed,
                                                                           unitTypes[actors[index].team].sprintSpeed);
                                                                     actor.velZ = 0;
                                                                     actor.velY = riseTicks * 3200;
                                                                     if (actor.velY > 80000) {
                                                                        actor.velY = 80000;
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
                                                      // passReceiver points to one, and the ball otherwise.
                                                      if (passReceiver >= 0 && actors[passReceiver].team != team) {
                                                         trackX = actors[passReceiver].posX;
                                                         trackZ = actors[passReceiver].posZ;
                                                      } else {
                                                         trackX = ballX;
                                                         trackZ = ballZ;
                                                      }
                                                      int depth;
                                                      // Guard depth off the goal line: distance to the
                                                      // goal minus 4 units, but never less than 1 unit
                                                      // plus a quarter of that distance. It is capped at
                                                      // 15.5 units (1015808).
                                                      if ((depth = max(abs(trackZ - goalZ) - 262144,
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
                                                      int actorX = actor.posX;
                                                      int actorZ = actor.posZ;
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
                                                         steerLeft(index);
                                                      } else if (wantedX - 65536 > actorX) {
                                                         steerRight(index);
                                                      } else {
                                                         actor.velX = 0;
                                                      }
                                                      if (guardZ + 65536 < actorZ) {
                                                         int keeper = index;
                                                         // Depth is accelerated toward the guard line. Any
                                                         // velocity in the opposite direction is zeroed first
                                                         // so the turn is immediate.
                                                         if (actors[keeper].team == 0) {
                                                            if (actors[keeper].velZ > 0) {
                                                               actors[keeper].velZ = 0;
                                                            }
                                                            actors[keeper].velZ -= unitTypes[actors[keeper].team].acceleration;
                                                         } else {
                                                            if (actors[keeper].velZ < 0) {
                                                               actors[keeper].velZ = 0;
                                                            }
                                                            actors[keeper].velZ += unitTypes[actors[keeper].team].acceleration;
                                                         }
                                                         updateHeading(keeper);
                                                      } else if (guardZ - 65536 > actorZ) {
                                                         int keeper = index;
                                                         if (actors[keeper].team == 0) {
                                                            if (actors[keeper].velZ < 0) {
                                                               actors[keeper].velZ = 0;
                                                            }
                                                            actors[keeper].velZ += unitTypes[actors[keeper].team].acceleration;
                                                         } else {
                                                            if (actors[keeper].velZ > 0) {
                                                               actors[keeper].velZ = 0;
                                                            }
                                                            actors[keeper].velZ -= unitTypes[actors[keeper].team].acceleration;
                                                         }
                                                         updateHeading(keeper);
                                                      } else {
                                                         actor.velZ = 0;
                                                      }
                                                      actor.dirX = 0;
                                                      actor.dirZ = team == 0 ? -65536 : 65536;
                                                      break;
                                                   }
                                                   case 2:
                                                      // A dive or jump ends when the keeper is back on the
                                                      // ground with no vertical speed.
                                                      if (actor.velY == 0 && actor.posY == 0) {
                                                         setStateOnly(index, 4);
                                                      }
                                                      break;
                                                   case 3: {
                                                      if (ballCarrier == index) {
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
                                                      int deltaX = aimX - actors[keeper].posX;
                                                      int deltaZ = targetZ - actors[keeper].posZ;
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
                                                         actors[keeper].velX = 0;
                                                         actors[keeper].velZ = 0;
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
                                                      actors[keeper].velX = (actors[keeper].dirX >> 8)
                                                            * (actors[keeper].speed >> 8);
                                                      actors[keeper].velZ = (actors[keeper].dirZ >> 8)
                                                            * (actors[keeper].speed >> 8);
                                                      if (actors[keeper].team == 0) {
                                                         actors[keeper].heading = 25165824;
                                                         break;
                                                      }
                                                      actors[keeper].heading = 8388608;
                                                      break;
                                                   }
                                                   case 4:
                                                      actor.velZ = 0;
                                                      if (actor.velX < 0) {
                                                         if ((actor.velX += unitTypes[actors[index].team].deceleration) > 0) {
                                                            actor.velX = 0;
                                                         }
                                                      } else if (actor.velX > 0
                                                            && (actor.velX -= unitTypes[actors[index].team].deceleration) < 0) {
                                                         actor.velX = 0;
                                                      }
                                                      // Recovery time after landing is (120 − rating)·10
                                                      // ms. Example: rating 80 gives 400 ms.
                                                      if (actor.stateTime > (120 - unitTypes[actor.team].defense) * 10) {
                                                         setStateOnly(index, 5);
                                                      }
                                                      break;
                                                   case 5:
                                                      actor.velZ = 0;
                                                      actor.velX = 0;
                                                      if (actor.stateTime > 400) {
                                                         setStateOnly(index, 1);
                                                      }
                                                      break;
                                                   case 6: {
                                                      if (index != ballCarrier) {
                                                         setStateOnly(index, 1);
                                                         break;
                                                      }
                                                      actor.velZ = 0;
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
                                                      int striker = distanceOrder[(1 - team) * 7];
                                                      int gapX = abs(actors[striker].posX - actor.posX);
                                                      int gapZ = abs(actors[striker].posZ - actor.posZ);
                                                      int pressed = 0;
                                                      if (gapX < 327680 && gapZ < 655360) {
                                                         pressed = 1;
                                                      }
                                                      int underPressure = pressed;
                                                      if (pressed != 0) {
                                                         if (actors[striker].posX < 0) {
                                                            steerLeft(index);
                                                         } else {
                                                            steerRight(index);
                                                         }
                                                      } else {
                                                         actor.velX = 0;
                                                      }
                                                      // A CPU keeper (team 1) with the ball acts only
                                                      // after 400 ms. It passes if it is not pressed;
                                                      // after 2 s it puts the ball back into play.
                                                      if (team == 1 && ballCarrier == index && checkCooldown(index) && actor.stateTime > 400) {
                                                         if (underPressure == 0 && tryPass(index, false)) {
                                                            setStateOnly(index, 1);
                                                            break;
                                                         }
                                                         if (actor.stateTime > 2000) {
                                                            loftBallForward(index);
                                                            setStateOnly(index, 1);
                                                         }
                                                      }
                                                      break;
                                                   }
                                                   case 7:
                                                      if (actor.velY == 0 && actor.posY == 0) {
                                                         setStateOnly(index, 1);
                                                      }
                                                      break;
                                                   default:
                                                      break;
                                                }
                                             } else if ((index != activeActor || restartBallInFlight) && (matchState != 3 || setPieceTaker != index)) {
                                                // In mode 4 only slot 2 runs its AI, and only while
                                                // trainingScene is 302.
                                                if (gameMode == 4 && (index != 2 || trainingScene != 302)) {
                                                   continue;
                                                }
                                                switch (actor.state) {
                                                   case 1:
                                                      if (ballCarrier == index) {
                                                         setActorState(index, 2);
                                                         break;
                                                      }
                                                      if (checkCooldown(index)) {
                                                         if (!shouldChaseBall(index)) {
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
                                                            if (actors[player].stateTime < (100 - unitTypes[playerTeam].defense) * 10) {
                                                               intercepting = 0;
                                                            } else if (ballCarrier >= 0 && actors[ballCarrier].team != playerTeam
                                                                  && ballCarrier % 7 != 0) {
                                                               int distance;
                                                               if ((distance = distances[player]) > unitTypes[actors[player].team].tackleRange) {
                                                                  intercepting = 0;
                                                               } else if (dotProduct(actors[player].dirX, actors[player].dirZ,
                                                                     actors[ballCarrier].dirX, actors[ballCarrier].dirZ)
                                                                     > (100 - unitTypes[actors[player].team].defense) * 300) {
                                                                  intercepting = 0;
                                                               } else {
                                                                  setActorState(player, 7);
                                                                  // The intercept locks the player into state 7 for
                                                                  // 1600 ms.
                                                                  actors[player].tackleTimer = 1600;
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
                                                         int leadTicks = (distance = approxDistance(actor.posX - ballX, actor.posZ - ballZ))
                                                               / unitTypes[actors[index].team].runSpeed;
                                                         if (ballCarrier >= 0) {
                                                            actor.targetX = ballX + actors[ballCarrier].velX * leadTicks;
                                                            actor.targetZ = ballZ + actors[ballCarrier].velZ * leadTicks;
                                                         } else {
                                                            actor.targetX = ballX + ballVelX * leadTicks;
                                                            actor.targetZ = ballZ + ballVelZ * leadTicks;
                                                         }
                                                      }
                                                      moveActor(index, actor.targetX, actor.targetZ);
                                                      break;
                                                   case 2:
                                                   case 3: {
                                                      if (ballCarrier != index) {
                                                         setActorState(index, 6);
                                                         break;
                                                      }
                                                      if (checkCooldown(index)) {
                                                         int threatened = 0;
                                                         int opponent = keepers[1 - team];
                                                         int opponentDistance;
                                                         if ((opponentDistance = approxDistance(actor.posX - actors[opponent].posX,
                                                               actor.posZ - actors[opponent].posZ)) < 524288) {
                                                            int facing = 0;
                                                            if (dotProduct(actor.dirX, actor.dirZ, actors[opponent].posX - actor.posX,
                                                                  actors[opponent].posZ - actor.posZ) > -opponentDistance * 181 / 256) {
                                                               facing = 1;
                                                            }
                                                            threatened = facing;
                                                         }
                                                         // A decision to shoot is taken when touchTime is
                                                         // more than 100 ahead of elapsedMs, or on a random
                                                         // roll against attack out of 100.
                                                         if (actor.touchTime - elapsedMs > 100 || nextRandom() % 100 < unitTypes[team].attack) {
                                                            int player = index;
                                                            boolean pressed = false;
                                                            if (threatened != 0 || actor.turning) {
                                                               pressed = true;
                                                            }
                                                            boolean hurried = pressed;
                                                            int shooter = player;
                                                            int acted;
                                                            // style picks the priority: 1 only shoots, 2 shoots
                                                            // then passes then clears from the corner, 3 passes
                                                            // then shoots then clears.
                                                            switch (actors[shooter].role) {
                                                               case 1:
                                                                  if (tryPass(shooter, hurried)) {
                                                                     acted = 1;
                                                                     break;
                                                                  }
                                                                  acted = 0;
                                                                  break;
                                                               case 2:
                                                                  if (tryPass(shooter, hurried)) {
                                                                     acted = 1;
                                                                     break;
                                                                  }
                                                                  if (tryShoot(shooter, hurried)) {
                                                                     acted = 1;
                                                                     break;
                                                                  }
                                                                  // Corner clearance needs depth past 2195456 (pulled
                                                                  // in by 6 units when pressed) and a position wide of
                                                                  // ±1321205. Style 2 then clears on 10 of 32 rolls.
                                                                  // Style 3 clears whenever pressed, but otherwise its
                                                                  // roll above 30 succeeds only 1 time in 32.
                                                                  if (actors[shooter].posZ > 2195456 - (hurried ? 393216 : 0)
                                                                        && abs(actors[shooter].posX) > 1321205
                                                                        && (nextRandom() & 0x1f) > 21) {
                                                                     loftBallForward(shooter);
                                                                     acted = 1;
                                                                     break;
                                                                  }
                                                                  acted = 0;
                                                                  break;
                                                               case 3:
                                                                  if (tryShoot(shooter, hurried)) {
                                                                     acted = 1;
                                                                     break;
                                                                  }
                                                                  if (tryPass(shooter, hurried)) {
                                                                     acted = 1;
                                                                     break;
                                                                  }
                                                                  if (actors[shooter].posZ > 2195456 - (hurried ? 393216 : 0)
                                                                        && abs(actors[shooter].posX) > 1321205
                                                                        && (hurried || (nextRandom() & 0x1f) > 30)) {
                                                                     loftBallForward(shooter);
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
                                                         moveActor(index, actor.targetX, actor.targetZ);
                                                         break;
                                                      }
                                                      int opponent = keepers[1 - team];
                                                      int opponentX = actors[opponent].posX;
                                                      int opponentZ = actors[opponent].posZ;
                                                      int awayFromX = opponentX;
                                                      int player = index;
                                                      // Shielding steers toward the point mirrored away
                                                      // from the opponent, which is 2·position − opponent.
                                                      int awayX = (actors[player].posX << 1) - awayFromX;
                                                      int awayZ = (actors[player].posZ << 1) - opponentZ;
                                                      // Look 6 ticks ahead. If that point leaves the pitch
                                                      // (±35 by ±50 units), the holder keeps advancing
                                                      // instead of stopping.
                                                      int aheadX = actors[player].posX + 6 * actors[player].dirX;
                                                      int aheadZ = actors[player].posZ + 6 * actors[player].dirZ;
                                                      int leavingPitch = 0;
                                                      if (player == ballCarrier && (aheadX < -2293760 || aheadX > 2293760
                                                            || aheadZ < -3276800 || aheadZ > 3276800)) {
                                                         leavingPitch = 1;
                                                      }
                                                      applySteer(player, awayX, awayZ);
                                                      if (leavingPitch != 0) {
                                                         decelerate(player);
                                                         break;
                                                      }
                                                      tryAccelerate(player);
                                                      break;
                                                   }
                                                   case 4: {
                                                      if (ballCarrier == index) {
                                                         setActorState(index, 2);
                                                         break;
                                                      }
                                                      if (checkCooldown(index)) {
                                                         if (shouldChaseBall(index)) {
                                                            setActorState(index, 1);
                                                            break;
                                                         }
                                                         if (!isInsideRect(actor.posX, actor.posZ, actor.homeX - actor.zoneHalfWidth,
                                                               actor.homeZ - actor.zoneHalfDepth, actor.zoneHalfWidth << 1,
                                                               actor.zoneHalfDepth << 1)) {
                                                            setActorState(index, 6);
                                                            break;
                                                         }
                                                         // Support runs happen only while the team owns the
                                                         // ball and countBlockers finds a blocker. Eight random
                                                         // points, one per cell of the home zone, are tried.
                                                         if (possessionTeam == team && ballCarrier >= 0 && actors[ballCarrier].team == team
                                                               && countBlockers(index, 60000) > 0) {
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
                                                                  if (ballCarrier < 0) {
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
                                                                           - abs(approxDistance(actors[ballCarrier].posX - pointX,
                                                                           actors[ballCarrier].posZ - pointZ) - 1310720);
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
                                                      int deltaX = actor.posX - actor.targetX;
                                                      int deltaZ = actor.posZ - actor.targetZ;
                                                      // Away from the target the actor steers toward it.
                                                      // Close enough, it holds position, faces the ball
                                                      // and keeps drifting.
                                                      if (dotProduct(deltaX, deltaZ, deltaX, deltaZ) > 1638400) {
                                                         moveActor(index, actor.targetX, actor.targetZ);
                                                         break;
                                                      }
                                                      applySteer(index, ballX, ballZ);
                                                      decelerate(index);
                                                      break;
                                                   }
                                                   case 5: {
                                                      if (ballCarrier == index) {
                                                         setActorState(index, 2);
                                                         break;
                                                      }
                                                      if (ballCarrier >= 0) {
                                                         setActorState(index, 6);
                                                         break;
                                                      }
                                                      int offsetFromBallX = actor.posX - ballX;
                                                      int offsetFromBallZ = actor.posZ - ballZ;
                                                      int ballSpeed;
                                                      // A ball slower than 20000 is simply chased.
                                                      if ((ballSpeed = approxDistance(ballVelX, ballVelZ)) < 20000) {
                                                         moveActor(index, ballX, ballZ);
                                                         break;
                                                      }
                                                      // The ball direction is normalised to 16.16 by
                                                      // dividing by its speed, which is first shifted down
                                                      // by 8.
                                                      int directionX = (ballVelX << 8) / (ballSpeed >> 8);
                                                      int directionZ = (ballVelZ << 8) / (ballSpeed >> 8);
                                                      int along;
                                                      // along is the projection of the actor's offset onto
                                                      // the ball's path. Negative means the ball has
                                                      // already passed, so the actor chases instead.
                                                      if ((along = (offsetFromBallX >> 8) * (directionX >> 8)
                                                            + (offsetFromBallZ >> 8) * (directionZ >> 8)) < 0) {
                                                         moveActor(index, ballX, ballZ);
                                                         break;
                                                      }
                                                      // A stepsToCover result of −1 is treated as "can't
                                                      // meet the ball", and the actor falls back to
                                                      // chasing.
                                                      if (stepsToCover(along, ballSpeed) == -1) {
                                                         moveActor(index, ballX, ballZ);
                                                         break;
                                                      }
                                                      if (checkCooldown(index)) {
                                                         actor.targetX = (along >> 8) * (directionX >> 8) + ballX;
                                                         actor.targetZ = (along >> 8) * (directionZ >> 8) + ballZ;
                                                      }
                                                      // Once on the ball's path within one unit, the actor
                                                      // stops there and faces the opponent goal.
                                                      if (approxDistance(actor.posX - actor.targetX, actor.posZ - actor.targetZ) < 65536) {
                                                         decelerate(index);
                                                         int aimZ;
                                                         if (actors[index].team == 0) {
                                                            aimZ = -3276800;
                                                         } else {
                                                            aimZ = 3276800;
                                                         }
                                                         applySteer(index, 0, aimZ);
                                                         break;
                                                      }
                                                      moveActor(index, actor.targetX, actor.targetZ);
                                                      break;
                                                   }
                                                   case 6:
                                                      if (ballCarrier == index) {
                                                         setActorState(index, 2);
                                                         break;
                                                      }
                                                      if (checkCooldown(index)) {
                                                         if (shouldChaseBall(index)) {
                                                            setActorState(index, 1);
                                                            break;
                                                         }
                                                         int homeDeltaX = actor.posX - actor.homeX;
                                                         int homeDeltaZ = actor.posZ - actor.homeZ;
                                                         if (dotProduct(homeDeltaX, homeDeltaZ, homeDeltaX, homeDeltaZ) < 1638400) {
                                                            setActorState(index, 4);
                                                            break;
                                                         }
                                                      }
                                                      moveActor(index, actor.homeX, actor.homeZ);
                                                      break;
                                                   case 7:
                                                      if (actor.tackleTimer < 0) {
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
                                       aiTickCount++;
                                       stepMatchPhysics();
                                       if (clockRunning == 1) {
                                          if (pendingState < 0) {
                                             gameTicks += clockRate * 30;
                                          }
                                          // Team power fills by the regen of the team's unit type
                                          // and is capped at 1024. A sound plays once in scene 0
                                          // when team 0 first tops up.
                                          if (unitTypes[0].power < 1024) {
                                             unitTypes[0].power += unitTypes[actors[0].team].powerRegen;
                                          } else {
                                             unitTypes[0].power = 1024;
                                             if (matchState == 0 && !boostReadyAnnounced) {
                                                playSound(34, 1);
                                                boostReadyAnnounced = true;
                                             }
                                          }
                                          if ((unitTypes[1].power += unitTypes[actors[7].team].powerRegen) > 1024) {
                                             unitTypes[1].power = 1024;
                                          }
                                          // If player 0 holds the ball for over 5 s, the ball is
                                          // released and control moves on.
                                          if (ballCarrier == 0 && elapsedMs - actors[0].touchTime > 5000) {
                                             loftBallForward(0);
                                             switchControlledPlayer();
                                          }
                                       }
                                       if (gameMode != 2 && gameMode != 5 && gameMode != 9 && gameMode != 8) {
                                          if (gameMode == 1) {
                                             if (clockRunning == 1) {
                                                // The goal bonus decays by goalBonusStep per 30 ms
                                                // tick while bonusTimeLeft lasts, then resets to 0.
                                                if (bonusTimeLeft > 0) {
                                                   goalBonus -= goalBonusStep;
                                                   bonusTimeLeft -= 30;
                                                } else {
                                                   goalBonus = 0;
                                                }
                                             }
                                          } else if (gameMode == 6 && clockRunning == 1 && (goalsA != 0 || goalsB != 0)) {
                                             schedulePendingState(8, 1000);
                                          }
                                       } else {
                                          // Period boundaries are checked from the last stage
                                          // down, so one tick advances at most one stage. matchPeriod
                                          // counts the periods passed. A draw at a deciding
                                          // boundary schedules scene 9 to continue; otherwise
                                          // scene 8 follows.
                                          if (matchPeriod == 3 && isPeriodOver(72000000)) {
                                             if (goalsA == goalsB) {
                                                matchPeriod++;
                                                schedulePendingState(9, 1000);
                                             } else {
                                                schedulePendingState(8, 1000);
                                             }
                                          }
                                          if (matchPeriod == 2 && isPeriodOver(63000000)) {
                                             matchPeriod++;
                                             schedulePendingState(9, 1000);
                                          }
                                          if (matchPeriod == 1 && isPeriodOver(54000000)) {
                                             // After the first boundary a draw continues only in
                                             // modes 9 and 5, or in mode 2 when settings[21] is 1.
                                             if (goalsA == goalsB
                                                   && (gameMode == 9 || gameMode == 5 || gameMode == 2 && settings[21] == 1)) {
                                                matchPeriod++;
                                                schedulePendingState(9, 1000);
                                             } else {
                                                schedulePendingState(8, 1000);
                                             }
                                          }
                                          if (matchPeriod == 0 && isPeriodOver(27000000)) {
                                             matchPeriod++;
                                             schedulePendingState(9, 1000);
                                          }
                                       }
                                       updatePanCamera(30);
                                       // curlTime is a countdown in ms. While it runs and nobody
                                       // holds the ball, a trail event is queued each tick. When
                                       // it ends, the extra accelerations are cleared.
                                       if (curlTime >= 0) {
                                          if (ballCarrier < 0) {
                                             addPitchEffect(ballX, ballY, ballZ, 1);
                                          }
                                          curlTime -= 30;
                                       } else {
                                          dipAccel = 0;
                                          curlAccelZ = 0;
                                          curlAccelX = 0;
                                       }
                                    }
                                    // foulCallTime fires once. Scene 6 is requested unless the
                                    // defending team already has the ball, or has its focus player
                                    // near the ball inside its own zone.
                                    if (foulCallTime >= 0 && gameTime > foulCallTime) {
                                       foulCallTime = -1;
                                       int defendingTeam = 1 - actors[foulerIndex].team;
                                       if ((ballCarrier < 0 || actors[ballCarrier].team != defendingTeam) && (ballCarrier >= 0 || lastTouchActor < 0
                                             || actors[lastTouchActor].team != defendingTeam || ballX <= -1321205 || ballX >= 1321205
                                             || (defendingTeam != 0 || ballZ >= -1966080) && (defendingTeam != 1 || ballZ <= 1966080))) {
                                          setMatchState(6);
                                       }
                                    }
                                    if (blinkOn) {
                                       int markerFlag = 0;
                                       if (weather == 1) {
                                          markerFlag = 1;
                                       }
                                       // The marker type is 2 when weather is 1, and 3 otherwise.
                                       int markerType = 3 - markerFlag;
                                       for (int index = 0; index < 14; index++) {
                                          if (actors[index].boostTimer > 0 || actors[index].tackleTimer > 0 || actors[index].speed > 0
                                                && (weather == 1 || groundType == 2 && weather == 0)) {
                                             addPitchEffect(actors[index].posX, 0, actors[index].posZ, markerType);
                                          }
                                       }
                                    }
                                    // A held pass key stops counting once the controlled actor no
                                    // longer owns the ball.
                                    if (passPressTime >= 0 && activeActor != ballCarrier) {
                                       passPressTime = -1;
                                    }
                                    choosePassTarget();
                                 }
                                 break;
                              case 1:
                                 // The aim angle sways with the sine table over time. The >> 3
                                 // slows the sway, and boards at negative x get a half-turn
                                 // offset.
                                 throwAngle = sinTable[throwStartTime - gameTime >> 3 & 0x1ff] * 256 / 160 + (throwInX < 0 ? 65536 : 0);
                                 ballX = throwInX;
                                 ballY = 393216;
                                 ballZ = throwInZ;
                                 panTargetX = ballX * 9 / 10;
                                 panTargetZ = ballZ;
                                 if (throwInTaker >= 7 && gameTime > throwTime) {
                                    rotateActor(throwInTaker, actors[throwInReceiver].posX, actors[throwInReceiver].posZ);
                                    throwAngle = 65536 + (actors[throwInTaker].heading >> 8);
                                    takeThrowIn();
                                 }
                                 updatePanCamera(frameDelta);
                                 break;
                              case 2:
                                 updatePanCamera(frameDelta);
                                 if (setPieceKickTime > 0) {
                                    if (gameTime > setPieceKickTime) {
                                       takeSetPieceKick();
                                       setMatchState(0);
                                       break;
                                    }
                                    panTargetX = ballX;
                                    panTargetZ = ballZ;
                                    break;
                                 }
                                 updateAimCursor();
                                 // pulse counts down at twice the frame step and wraps back to
                                 // 2048.
                                 if ((aimPulse -= frameDelta << 1) < 0) {
                                    aimPulse = 2048;
                                 }
                                 passTarget = findNearestOutfielder(setPieceTaker / 7, setPieceTaker, kickTargetX, kickTargetZ);
                                 break;
                              case 3:
                                 if (setPieceKickTime > 0) {
                                    if (gameTime > setPieceKickTime) {
                                       takeSetPieceKick();
                                       setMatchState(0);
                                       break;
                                    }
                                    panTargetX = ballX;
                                    panTargetZ = ballZ;
                                    updatePanCamera(frameDelta);
                                    break;
                                 }
                                 updateAimCursor();
                                 break;
                              case 4:
                                 panTargetX = ballX;
                                 panTargetZ = ballZ;
                                 updatePanCamera(frameDelta);
                                 choosePassTarget();
                                 if (ballZ < 0) {
                                    // The CPU side waits 2 s, then resolves its attempt. One roll
                                    // in five goes to passBall and the rest to takeGoalKick.
                                    if (gameTime - keeperKickTime > 2000) {
                                       if (nextRandom() % 5 == 0) {
                                          passBall(ballCarrier, passTarget);
                                       } else {
                                          takeGoalKick();
                                       }
                                       setMatchState(0);
                                       break;
                                    }
                                 } else {
                                    // The two held keys turn the aim. The sign depends on which
                                    // half the ball is in, so the screen direction stays
                                    // consistent.
                                    if (isKeyHeld(131087) && passPressTime < 0) {
                                       if (ballZ > 0) {
                                          goalKickAngle -= 12 * frameDelta;
                                       } else {
                                          goalKickAngle += 12 * frameDelta;
                                       }
                                    }
                                    if (isKeyHeld(131089) && passPressTime < 0) {
                                       if (ballZ < 0) {
                                          goalKickAngle -= 12 * frameDelta;
                                       } else {
                                          goalKickAngle += 12 * frameDelta;
                                       }
                                    }
                                    // Aim stays within ±10752 of goalKickAimCenter, which is 42 table
                                    // steps at this >> 8 scale.
                                    goalKickAngle = clamp(goalKickAngle, goalKickAimCenter - 10752, goalKickAimCenter + 10752);
                                 }
                                 // The aim (goalKickAngle >> 8, a table index) turned into a 16.16 heading:
                                 // a quarter turn less the index, so that the heading's cosine
                                 // and sine are the aim's sine and cosine.
                                 actors[ballCarrier].heading = 128 - (goalKickAngle >> 8) << 16;
                                 // The table peak 16384 shifted left by 2 gives 65536, a 16.16
                                 // unit vector. The +128 index gives the cosine.
                                 actors[ballCarrier].dirX = sinTable[(actors[ballCarrier].heading >> 16) + 128 & 0x1ff] << 2;
                                 actors[ballCarrier].dirZ = sinTable[actors[ballCarrier].heading >> 16 & 0x1ff] << 2;
                                 // The taker stands 8 units behind the ball along the aim
                                 // direction.
                                 actors[ballCarrier].posX = ballX - 512 * (actors[ballCarrier].dirX >> 8);
                                 actors[ballCarrier].posZ = ballZ - 512 * (actors[ballCarrier].dirZ >> 8);
                                 break;
                              case 5:
                                 switch (penaltyStage) {
                                    case 2: {
                                       // After holding for 1024 ms the kick is released.
                                       // shootoutKickCount's low bit picks the direction and which unit
                                       // type's attack sets the depth speed.
                                       if (penaltyTimer > 1024) {
                                          stopSound();
                                          penaltyTimer = 0;
                                          int kickX = shotTargetRight ? -17151 : 17151;
                                          int kickY = 35000;
                                          int oddKick = 0;
                                          if ((shootoutKickCount & 1) == 1) {
                                             oddKick = 1;
                                          }
                                          int homeKick = oddKick;
                                          actors[penaltyKeeperId].velX = keeperDivesRight ? -24012 : 24012;
                                          actors[penaltyKeeperId].velY = 46666;
                                          if (homeKick != 0 || diveChosen) {
                                             actors[penaltyKeeperId].state = 2;
                                          }
                                          if (homeKick == 0) {
                                             kickX = -kickX;
                                             actors[penaltyKeeperId].velX = -actors[penaltyKeeperId].velX;
                                          }
                                          int kickZ = 20000 + unitTypes[1 - (shootoutKickCount & 1)].attack * 400;
                                          if (ballZ < 0) {
                                             kickZ = -kickZ;
                                          }
                                          launchBall(ballCarrier, kickX, kickY, kickZ);
                                          if (diveChosen) {
                                             penaltyGoal = keeperDivesRight ^ shotTargetRight;
                                          }
                                          penaltyStage = 3;
                                          break;
                                       }
                                       // Before release the taker is pushed forward in proportion
                                       // to the hold time and the frame step. The divide by 30
                                       // normalises to a 30 ms tick.
                                       int push = ((penaltyTimer >> 2) * 18000 >> 8) * frameDelta / 30;
                                       actors[penaltyTaker].posZ += ballZ < 0 ? -push : push;
                                       actors[penaltyTaker].stepCount += push >> 8;
                                       break;
                                    }
                                    case 3:
                                       // The follow-through lasts 1024 ms past the hold before
                                       // play resumes.
                                       if (gameTime > penaltyTimer + 1024) {
                                          setMatchState(0);
                                          if (gameMode == 3 || matchPeriod == 4 || gameMode == 7) {
                                             schedulePendingState(10, 5000);
                                          }
                                       }
                                       updateBall();
                                       break;
                                    default:
                                       break;
                                 }
                                 if (penaltyStage == 1) {
                                    setView(0, 1507328, 1088338, 1759210);
                                    break;
                                 }
                                 panTargetX = ballX;
                                 panTargetZ = ballZ;
                                 panTargetZ += ballZ <= 0 ? -540672 : 540672;
                                 updatePanCamera(frameDelta);
                                 actors[penaltyKeeperId].posZ = ballZ < 0 ? -3276800 : 3276800;
                                 penaltyTimer += frameDelta;
                                 break;
                              case 6:
                                 if (!refereeCallActive) {
                                    awardFoulRestart();
                                 }
                                 break;
                              case 7:
                                 updatePanCamera(frameDelta);
                                 if (kickoffTeam == 1 && gameTime - stateStartTime > 2000) {
                                    passBall(kickoffTaker, kickoffReceiver);
                                    setMatchState(0);
                                 }
                                 break;
                              case 8:
                                 frameAccum += frameDelta;
                                 while (frameAccum >= 30) {
                                    frameAccum -= 30;
                                    for (int index = 0; index < 14; index++) {
                                       int team = actors[index].team;
                                       if (index % 7 == 0) {
                                          Actor keeper = actors[index];
                                          actors[index].velZ = 0;
                                          keeper.velX = 0;
                                       } else if (team == 0 && matchWon == 0 || team == 1 && matchLost == 0) {
                                          if (index % 7 != 0) {
                                             int laneZ = team == 0 ? 262144 : -262144;
                                             switch (actors[index].state) {
                                                case 0:
                                                   moveActor(index, 2293760, laneZ);
                                                   if (abs(actors[index].posZ - laneZ) < 65536
                                                         && actors[index].posX > 2162688) {
                                                      actors[index].state = 1;
                                                   }
                                                   break;
                                                case 1:
                                                   moveActor(index, 9175040, laneZ);
                                                   // Players past 4587520 (70 units) are off-screen and
                                                   // change to their final state.
                                                   if (actors[index].posX > 4587520) {
                                                      actors[index].state = 2;
                                                   }
                                                   break;
                                                default:
                                                   break;
                                             }
                                          }
                                       } else {
                                          updateCelebration(index);
                                       }
                                    }
                                    stepMatchPhysics();
                                    updatePanCamera(30);
                                    if (messageTimer >= 0) {
                                       messageTimer -= 30;
                                    }
                                 }
                                 break;
                              case 9:
                                 frameAccum += frameDelta;
                                 while (frameAccum >= 30) {
                                    frameAccum -= 30;
                                    for (int index = 0; index < 14; index++) {
                                       int team = actors[index].team;
                                       if (index % 7 == 0) {
                                          Actor keeper = actors[index];
                                          actors[index].velZ = 0;
                                          keeper.velX = 0;
                                       } else {
                                          int laneZ = team == 0 ? 262144 : -262144;
                                          switch (actors[index].state) {
                                             case 0:
                                                moveActor(index, 2293760, laneZ);
                                                if (abs(actors[index].posZ - laneZ) < 65536
                                                      && actors[index].posX > 2162688) {
                                                   actors[index].state = 1;
                                                }
                                                break;
                                             case 1:
                                                moveActor(index, 9175040, laneZ);
                                                if (actors[index].posX > 4587520) {
                                                   actors[index].state = 2;
                                                }
                                                break;
                                             case 2:
                                                decelerate(index);
                                                break;
                                             default:
                                                break;
                                          }
                                       }
                                    }
                                    stepMatchPhysics();
                                    updatePanCamera(30);
                                    if (messageTimer >= 0) {
                                       messageTimer -= 30;
                                    }
                                 }
                                 break;
                              case 10:
                                 if (!panViewApplied) {
                                    updatePanView(0, 0);
                                    updatePanCamera(frameDelta);
                                 }
                                 break;
                              case 11:
                                 frameAccum += frameDelta;
                                 while (frameAccum >= 30) {
                                    frameAccum -= 30;
                                    walkOnTime += 30;
                                    switch (walkOnStage) {
                                       case 0:
                                          // The walk-on runs in stages: wait 2400 ms, slide
                                          // until walkerX reaches its floor of 2 units, wait until
                                          // lineupCount reaches 0, then rise until it passes 35
                                          // units.
                                          if (walkOnTime > 2400) {
                                             walkOnStage = 1;
                                          }
                                          break;
                                       case 1:
                                          walkerX -= 18000;
                                          walkerDistance += 70;
                                          ballRollPhase += 22;
                                          if (walkerX < 131072) {
                                             walkerX = 131072;
                                             walkOnStage = 2;
                                             bannerStage = 1;
                                             bannerTimer = 2048;
                                             walkerBaseFrame = 182;
                                             walkerDistance = 0;
                                             actors[0].active = true;
                                             actors[7].active = true;
                                          }
                                          break;
                                       case 2:
                                          if (lineupCount <= 0) {
                                             walkOnStage = 3;
                                             walkerBaseFrame = 154;
                                          }
                                          break;
                                       case 3:
                                          walkerX += 18000;
                                          walkerDistance += 70;
                                          if (walkerX > 2293760) {
                                             setMatchState(7);
                                             lineupDone = true;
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
                                                if (walkOnTime > slot * 600) {
                                                   actors[index].state = 1;
                                                }
                                                break;
                                             }
                                             case 1:
                                                moveActor(index, 0, team == 0 ? 262144 : -262144);
                                                if (actors[index].posX < 2293760) {
                                                   actors[index].state = 2;
                                                }
                                                break;
                                             case 2:
                                                moveActor(index, actors[index].targetX, actors[index].targetZ);
                                                if (isInsideRect(actors[index].posX, actors[index].posZ, actors[index].targetX - 131072,
                                                      actors[index].targetZ - 131072, 262144, 262144)) {
                                                   actors[index].state = 3;
                                                   // Each player reaching its spot decrements
                                                   // lineupCount. Stage 2 waits for it to reach zero.
                                                   lineupCount--;
                                                }
                                                break;
                                             case 3:
                                                decelerate(index);
                                                applySteer(index, 0, 0);
                                                break;
                                             default:
                                                break;
                                          }
                                       }
                                    }
                                    stepMatchPhysics();
                                    updatePanCamera(30);
                                    // lineupDone leaves the whole scene switch immediately, so no
                                    // further ticks of this frame run.
                                    if (lineupDone) {
                                       break sceneSwitch;
                                    }
                                 }
                                 if (walkOnStage < 2) {
                                    panTargetX = ballX = walkerX - 131072;
                                 }
                                 updateBanner();
                                 break;
                              case 13:
                                 if (gameTime - celebrationStart > 2000) {
                                    panTargetZ = 0;
                                    panTargetX = 0;
                                 } else {
                                    panTargetX = ballX;
                                    panTargetZ = ballZ;
                                 }
                                 updateBall();
                                 break;
                              default:
                                 break;
                           }
                           if (gameMode == 4) {
                              if (pendingScene >= 0 && gameTime >= pendingSceneTime) {
                                 setTrainingScene(pendingScene);
                                 if (pendingSceneSetup) {
                                    setupTrainingScene();
                                 }
                              }
                              switch (trainingScene) {
                                 case 102:
                                    if (actors[1].posZ < 1507328) {
                                       setTrainingScene(201);
                                    }
                                    break;
                                 case 202:
                                 case 203:
                                    if (actors[1].posZ < 0) {
                                       setTrainingScene(301);
                                    }
                                    break;
                                 case 302:
                                    passTarget = 2;
                                    break;
                                 case 303:
                                    if (ballCarrier == 1) {
                                       setTrainingScene(302);
                                    }
                                    if (ballCarrier == 2 && pendingScene < 0) {
                                       scheduleTrainingScene(401, 1000, false);
                                    }
                                    break;
                                 case 402:
                                    decelerate(1);
                                    break;
                                 case 502:
                                    moveActor(8, actors[8].posX, actors[8].posZ + 655360);
                                    moveActor(1, actors[1].posX, actors[1].posZ - 655360);
                                    moveActor(2, actors[2].posX, actors[2].posZ - 655360);
                                    if (actors[8].posZ > actors[2].posZ - 1310720) {
                                       setTrainingScene(601);
                                    }
                                    break;
                                 case 602:
                                    moveActor(8, actors[8].posX, actors[8].posZ + 655360);
                                    moveActor(1, actors[1].posX, actors[1].posZ - 655360);
                                    moveActor(2, actors[2].posX, actors[2].posZ - 655360);
                                    if (actors[8].posZ > actors[2].posZ) {
                                       setTrainingScene(601);
                                       setupTrainingScene();
                                    }
                                    break;
                                 case 702:
                                    decelerate(1);
                                    moveActor(8, actors[8].targetX, actors[8].targetZ);
                                    if (isInsideRect(actors[8].posX, actors[8].posZ, actors[8].targetX - 196608, actors[8].targetZ - 196608,
                                          393216, 393216)) {
                                       if (trainingScene == 502) {
                                          setTrainingScene(601);
                                          break;
                                       }
                                       actors[8].targetX = -327680 + nextRandom() % 1966080;
                                       actors[8].targetZ = 655360 + nextRandom() % 1310720;
                                    }
                                    break;
                                 case 802:
                                    if (actors[activeActor].posZ < 0) {
                                       setTrainingScene(901);
                                    }
                                    break;
                                 case 1002:
                                    if (pendingScene < 0 && (ballCarrier >= 0 || isInsideRect(ballX, ballZ, -2293760, -3276800, 4587520,
                                          6553600) && ballVelX == 0 && ballVelZ == 0)) {
                                       scheduleTrainingScene(1001, 1000, true);
                                    }
                                    break;
                                 default:
                                    break;
                              }
                              // Idle hint: after 20 s without a pending level or shown hint, mode
                              // 4 jumps to the first sub-step of the current hundred. Example:
                              // trainingScene 503 becomes 501.
                              if ((idleTimer += frameDelta) >= 20000 && pendingScene < 0 && !trainingShotTaken && trainingScene % 100 != 1) {
                                 scheduleTrainingScene(trainingScene - trainingScene % 100 + 1, 1000, true);
                              }
                           }
                        }
                     }
                     frameDue = true;
                     keepPlaying = 1;
                  }
                  if (keepPlaying == 0) {
                     if (gameThread == null) {
                        return;
                     }
                     unloadSoundBank(3);
                     menuOptions = null;
                     // The big per-match arrays are released only when matchDataLoaded is set.
                     if (matchDataLoaded) {
                        matchDataLoaded = true;
                        markingPoints = null;
                        markingSegments = null;
                        pitchArcs = null;
                        markingScreen = null;
                        actors = null;
                        unitTypes = null;
                        particleX = null;
                        particleY = null;
                        particleZ = null;
                        stripeZ = null;
                        stripeScreenRows = null;
                        baseStripeColors = null;
                        drawOrder = null;
                        distanceOrder = null;
                        distances = null;
                        shirtRects = null;
                        numberOffsets = null;
                        frameAnchors = null;
                        effectX = null;
                        effectY = null;
                        effectZ = null;
                        effectAge = null;
                        effectType = null;
                     }
                     saveStatistics();
                     dataTable[672] = 0;
                     resetTimer();
                     sessionLoaded = false;
                     active = false;
                     clearScreen = true;
                     frameDue = false;
                     startGame();
                     resetKeys();
                  }
               } else {
                  int menuIdle;
                  if (introActive) {
                     if (!introStarted && !confirmPromptShown) {
                        loadSoundBank(2);
                        playSound(13, 1);
                        introTime = 0;
                        introStarted = true;
                     }
                     frameDue = true;
                     menuIdle = 1;
                  } else if (!playRequested) {
                     // The menu window is scrolled so menuCursor stays within [menuScrollTop,
                     // menuScrollTop + visibleRows).
                     while (menuScrollTop > menuCursor) {
                        menuScrollTop--;
                     }
                     while (menuScrollTop + visibleRows <= menuCursor) {
                        menuScrollTop++;
                     }
                     if (menuKind == 0) {
                        int rowHeight = getFontHeight(0);
                        // Highlight y is a 36-pixel top margin plus the row within the window
                        // times the font height.
                        menuHighlightY = 36 + (menuCursor - menuScrollTop) * rowHeight;
                     } else {
                        menuHighlightY = -1;
                     }
                     if (confirmPromptShown) {
                        menuHighlightY = -1;
                     }
                     frameDue = true;
                     menuIdle = 1;
                  } else {
                     menuIdle = 0;
                  }
                  if (menuIdle == 0) {
                     if (gameThread == null) {
                        return;
                     }
                     frameDue = false;
                     clearScreen = true;
                     active = true;
                     // The first pass into play loads strings, sprites and sounds once. fading
                     // marks that this loading is done.
                     if (!sessionLoaded) {
                        unloadSoundBank(0);
                        currentText = null;
                        resetTimer();
                        sessionLoaded = true;
                        if (gameMode == 4) {
                           dataTable[648] = 2;
                        } else {
                           dataTable[648] = 0;
                        }
                        dataTable[672] = 2;
                        refereeCallActive = false;
                        loadStrings(3);
                        loadSprites(4);
                        stopSound();
                        loadSoundBank(3);
                        leavingMatch = false;
                        clearScreen = true;
                        needsRedraw = false;
                        startMatch();
                        menuOptions = new int[3];
                        visibleMenuRows = 3;
                     } else if (savedWrapText != null) {
                        wrapLines(savedWrapFont, savedWrapText, savedWrapWidth, savedWrapHeight, false);
                     }
                     resetKeys();
                  }
               }
               if (gameThread == null) {
                  return;
               }
               // After a full frame the thread yields until the painter reports it is ready and
               // no key event is pending.
               if (frameDue) {
                  instance.refreshScreen();
                  do {
                     keyEventPending = false;
                     try {
                        Thread.yield();
                     } catch (Exception e) {
                     }
                  } while (!frameReady || keyEventPending);
                  frameDue = false;
               } else {
                  if (gameThread == null) {
                     return;
                  }
                  try {
                     Thread.yield();
                  } catch (Exception e) {
                  }
               }
               // When the game is not active, idleAllowed is set and the last activity is over
               // 10 s old, the thread sleeps on keyLock for up to 10 s, which saves CPU. Another
               // thread notifying keyLock wakes it early.
               boolean idle = !active & idleAllowed;
               boolean stale = false;
               if (lastKeyPressTime + 10000 < (int) System.currentTimeMillis()) {
                  stale = true;
               }
               if (idle & stale) {
                  synchronized (keyLock) {
                     try {
                        keyLock.wait(10000L);
                     } catch (Exception e) {
                        lastKeyPressTime = (int) System.currentTimeMillis();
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

    // The Friendly's match lengths in minutes, for settings[17]: drawMatchSettings shows them, startMatch plays them.
    private static final int MATCH_MINUTES[] = { 2, 3, 5, };

    private static void drawMatchSettings() {
        final int ROW_LABELS[] = {92, 8, 14, 9, 18, 102};

        drawHeader(true, null);
        
        int i = choiceScrollTop;
        int rowY;

        // every item takes two rows: its title and, below it, its value
        for(rowY = 36; (i < ROW_LABELS.length) && (rowY <= 220 - 43); rowY += 16, i++) {
            
            // Row 0 has no value row, so its highlight bar covers the title; other items highlight their
            // value row instead.
            if (i == 0 && choiceCursor == i) {
                // ( x, y, width, height )
                drawGraphics.setColor( 0xFF8400 );
                drawGraphics.fillRect( 0, rowY - 1, 176, 18 );
            }
            if (i == 0) {
                drawGraphics.setColor(choiceCursor == 0 ? 0xFFFFFF : 0x000000 );
            }
            else {
                drawGraphics.setColor(0x7A7A7A);
            }
            drawText(0, labels[ROW_LABELS[i]],  88, rowY , 17);

            rowY += 16;
            // Stops before the value row when it would fall below the visible area, leaving the item's
            // title without its value.
            if (rowY > 220 - 43) break;
            if (i > 0 && choiceCursor == i) {
                drawGraphics.setColor( 0xFF8400 );
                drawGraphics.fillRect( 0, rowY - 1, 176, 18 );
            }
            
            
            drawGraphics.setColor(i == choiceCursor ? 0xFFFFFF : 0x000000);

            int valueLabel = -1;
            if (i == 1) {
                // Setting 17 is an index into MATCH_MINUTES, so it must stay in 0..2; handleMatchSettingsKeys wraps it to
                // that range.
                String s = new StringBuffer().append(MATCH_MINUTES[settings[17]]).toString();
                
                drawText(0, replaceArg(labels[65], s, 1), 88, rowY , 17);
                
            }
            if (i == 2) {
                // Settings 18 and 19 pick consecutive string entries, so 18 spans strings 15..17 and 19
                // spans 10..13.
                valueLabel = 15 + settings[18];
            }
            if (i == 3) {
                valueLabel = 10 + settings[19];
            }
            if (i == 4) {
                // Toggles 20 and 21 show string 48 when set to 1 and string 49 otherwise.
                valueLabel =  49 - (settings[20] == 1 ? 1 : 0);
            }
            if (i == 5){
                valueLabel =  49 - (settings[21] == 1 ? 1 : 0);
            }
            if (valueLabel != -1) {
                String s = labels[valueLabel];

                drawText(0, new StringBuffer("< ").append(s).append(" >").toString(), 88, rowY , 17);
                
            }
        }

        leftSoftKey = choiceCursor == 0 ? 43 : 45;
        rightSoftKey = 44;

        boolean canScrollUp = false;
        if (choiceScrollTop > 0) {
            canScrollUp = true;
        }
        boolean canScrollDown = false;
        // The options list has six items and four visible rows, so the first visible row ranges over
        // 0..2.
        if (choiceScrollTop < 2) {
            canScrollDown = true;
        }
        drawScrollArrows(canScrollUp, canScrollDown);
    }

    private static void handleMatchSettingsKeys(int keyCode) {

        boolean action = matchesKey(keyCode, 196612);
        int dir = 0;
        boolean left = matchesKey(keyCode, 131087);
        boolean right = matchesKey(keyCode, 131089);
        // Activating row 0 saves the options and ends the menu before any value is changed.
        if (choiceCursor == 0 && action) {
            saveOptions();
            playRequested = true;
            return;
        }
        if (left) {
            dir = -1;
        }
        // The action key steps a value forward, just as the right key does.
        if (right || action) {
            dir = 1;
        }
        if (dir != 0) {
            if (choiceCursor == 1) {
                settings[17] += dir;
                if (settings[17] < 0) {
                    settings[17] = 2;
                }
                if (settings[17] >= MATCH_MINUTES.length) {
                    settings[17] = 0;
                }
            }
            if (choiceCursor == 2) {
                settings[18] += dir;
                if (settings[18] < 0) {
                    settings[18] = 2;
                }
                if (settings[18] >= 3) {
                    settings[18] = 0;
                }
            }
            if (choiceCursor == 3) {
                settings[19] += dir;
                if (settings[19] < 0) {
                    settings[19] = 3;
                }
                if (settings[19] >= 4) {
                    settings[19] = 0;
                }
            }
            if (choiceCursor == 4) {
                // Only 0 and 1 are expected here; 1 - v swaps them.
                settings[20] = (byte)(1 - settings[20]);
            }
            if (choiceCursor == 5) {
                settings[21] = (byte)(1 - settings[21]);
            }
        }
        if (matchesKey(keyCode, 131072)) {
            choiceCursor--;
        }
        if (matchesKey(keyCode, 131074)) {
            choiceCursor++;
        }
        // Java's % keeps the sign, so a negative index is lifted first; -1 becomes 5, and 6 wraps to
        // 0.
        if (choiceCursor < 0) {
            choiceCursor += 6;
        }
        choiceCursor %= 6;
        // keep the selected row inside the visible window of four rows
        while (choiceScrollTop > choiceCursor) {
            choiceScrollTop--;
        }
        while (choiceScrollTop + 4 <= choiceCursor) {
            choiceScrollTop++;
        }
    }

    private static void leaveMatch() {
        if (gameMode >= 5) {
            int b1 = 10;
            pendingMenuId = 10;
            exitMode = 2;
            tourMatchQuit = true;
            if (gameMode >= 8 && roundIndex > 1) {
                saveTourEvent();
            }
        }
        leavingMatch = true;
    }

    private static void drawStadiumBackdrop(int x0, int ny, int ony) {
        int y = ny;
        adBoardX = -63;
        adBoardY = ny + 20;
        drawStandAdBoards();
        for(int t = 0; t < 2; t++) {
            // Takes the scroll from crowdPhase and turns it into a tile count 104 pixels wide; only
            // its parity picks between sprites 129 and 130.
            int u = ((0 + (crowdPhase >> 4)) >> 16) / 104;
            for(int x = -104; x < 176; x += 104) {
                int i = u & 1;
                if (crowdTilesSwapped) i = 1 - i;
                drawSprite(i + 129, x, y, 36, 0);
            }
            y -= 36;
            if (y <= -36) {
                return;
            }
        }

        if(y > 0) {

            int z = y - 110;
            if (z > 0) {
                z = 0;
            }
            int f = y - z;

            // sky gradient, fading the blue channel from 255 downwards
            if (z < 220 && z + f >= 0 && f >= 0) {

                // 8.8 fixed point: the strip height f is split into 32 bands, each yrc rows tall so that
                // no gaps are left.
                int decrease = ((f << 8) / 32);
                int yrc = (decrease >> 8) + 1;

                int skyBlue = 255;
                skyBlue <<= 8;

                for (int i5 = (z << 8); i5 < ((z + f) << 8) && (i5 >> 8) < 220; i5 += decrease) {
                    drawGraphics.setColor((skyBlue >> 8) & 0xFF);
                    drawGraphics.fillRect(0, i5 >> 8, 176, yrc);
                    // 816 is 3.1875 in 8.8, so across 32 bands the blue value falls from 255 to about 153.
                    skyBlue -= 816;
                }

            }

            int terrainX = 0;

            for(int l1 = -32; l1 < 176; l1 += 32) {
                drawSprite(135, l1, y, 36, 0);
                // The overlay sprite is drawn on every other 32-pixel terrain tile.
                if ((terrainX & 1) == 1) {
                    drawSprite(131, l1, y - 15, 33, 0);
                }
                terrainX++;
            }

            return;
        }
    }

    public GameScreen() {

        super(false);

    }

    public GameScreen(AppMidlet midlet) {

        super(false);

        GameScreen.midlet = midlet;

        instance = this;

        setFullScreenMode(true);

        gameThread = new Thread(this);

    }

    private static void drawMenuItems(int font, int x, int y, int first)
    {

        int idx = first;

        if (!wrapReady) return;

        while (idx < first + linesPerPage && idx < wrapLineCount)
        {

            // Indexes outside the 100-slot item arrays are skipped rather than read.
            if (idx < 0 || idx >= 100) { idx++; continue; }

            int flags = lineAligns[idx];

            int padY = x;

            boolean hasDesc = false;

            // The value -65535 marks an entry that also has a description. Its drawing flags
            // become 20, and the description is drawn indented by wrapWidth.
            if (flags == -65535) {

                flags = 20;

                hasDesc = true;

            }

            if ((flags & 0x01) != 0)

                padY = x + (wrapWidth >> 1);

            if ((flags & 0x08) != 0)

                padY = x + wrapWidth;

            drawText(font, lineTexts[idx], padY, y, flags);

            if (hasDesc) {

                drawText(font, lineValueTexts[idx], padY + wrapWidth, y, 0x18);

            }

            y += getFontHeight(font);

            idx++;

        }

    }

    private static void drawTextBox(int mode, String text, int x, int y, int w, int h, int padX, int padY, int align, boolean wrap)
    {

        contentWidth = 0;

            wrapLines(0, text, w - (padX << 1), h - (padY << 1), true);

        panelX = x + padX;

        panelY = y + padY;

        panelWidth = w - (padX << 1);

            panelHeight = h - (padY << 1);

        textOriginX = panelX;

        textOriginY = panelY;

        int totalHeight = wrapLineCount * getFontHeight(0);

        if (totalHeight < panelHeight)

            textOriginY += (panelHeight >> 1) - (totalHeight >> 1);

        if (align != 0)
        {

            if (textPageCount == 1)
            {

                int slack = h - (padY << 1) - totalHeight;

                    // With both vertical flags set, the panel shrinks around the text and stays
                    // centred. With only one flag set, the panel snaps to the bottom (flag 4) or
                    // the top (flag 8).
                    if ((align & 4) != 0 && (align & 8) != 0)
                    {

                        panelY += slack >> 1;

                        panelHeight -= slack;

                    }

                    else if ((align & 4) != 0)
                    {

                        textOriginY = panelY + panelHeight - totalHeight;

                        panelY = textOriginY;

                        panelHeight = totalHeight;

                    }

                    else if ((align & 8) != 0)
                    {

                        textOriginY = panelY;

                        panelHeight = totalHeight;

                    }

            }

            int slackX = w - (padX << 1) - contentWidth;

                {

                    if ((align & 1) != 0 && (align & 2) != 0)
                    {

                        panelX += slackX >> 1;

                        panelWidth -= slackX;

                    }

                    else if ((align & 1) != 0)
                    {

                        panelX += slackX >> 1;

                        panelWidth -= slackX >> 1;

                    }

                    else if ((align & 2) != 0)
                    {

                        panelWidth -= slackX >> 1;

                    }

                }

        }

        // The padding taken off before alignment is added back, so the panel rectangle includes
        // its margins.
        panelX -= padX;

        panelY -= padY;

        panelWidth += padX << 1;

        panelHeight += padY << 1;

        textFont = 0;

        panelScrollRow = 0;

    }

    private static boolean stepSelection(int direction)
	{
			if (direction == 2)
			{
				if (++panelScrollRow > textScrollMax)
				{
					panelScrollRow = textScrollMax;
					return false;
				}
			}
			else if (direction == 4)
			{
				if (--panelScrollRow < 0)
				{
					panelScrollRow = 0;
					return false;
				}
			}
		return true;
	}

    private static boolean stepSelectionByRow(int direction)
    {

            if (direction == 1)
            {

                panelScrollRow += linesPerPage;

                // Paging down is refused once the page would start past the last scrollable row
                // plus one page; the position is rolled back and false is returned.
                if (panelScrollRow > textScrollMax + linesPerPage - 1)
                {

                    panelScrollRow -= linesPerPage;

                    return false;

                }

            }

            else if (direction == 3)
            {

                panelScrollRow -= linesPerPage;

                if (panelScrollRow < 0)
                {

                    panelScrollRow += linesPerPage;

                    return false;

                }

            }

        return true;

    }

    // Runs the text entry screen until input ends and returns the text entered
    private static String promptText(String title, String labelKey, int maxLen, int type)
    {

        blinkCursor = false;

        savedWrapText = title;

        keypadLetters = readByteBlock(0, 0, 0x33, null);

        letterOffsets = readByteBlock(0, 0x33, 0xB, null);

        inputMaxLength = 8;

        playerName = "";

        inputLetterIndex = 0;

        textEntryActive = true;

        inputConfirmed = false;

        inputLastKey = -1;

        {

            inputKeyTime = currentTime;

        }

        boolean wasActive = active;

        active = false;

        resetKeys();

        frameDue = true;

        clearScreen = true;

        // Blocks the caller and runs its own frame loop until input finishes or the game thread
        // stops. The appSuspended pause is checked first, so a paused game does not consume keys.
        while (!inputConfirmed && gameThread != null)
        {

            while (appSuspended)
            {

                try
                {
                    Thread.sleep(100L);
                }
                catch (Exception ex) {}

                if (gameThread == null)
                    break;

            }

            updateTimer();

            handleKeys();

            if (gameThread == null)

                break;

            instance.refreshScreen();

            // Waits until a frame has been painted and no further redraw was requested while
            // waiting.
            do

                try
                {

                    keyEventPending = false;

                    Thread.yield();

                }

                catch (Exception ex) {}

            while (!frameReady || keyEventPending);

            frameDue = false;

        }

        keypadLetters = null;

        letterOffsets = null;

        textEntryActive = false;

        // Restores the active flag that was cleared on entry, so the prompt does not leave it
        // changed.
        active = wasActive;

        return playerName;

    }

    private static int nextRandom()
    {
    	if(random==null)
    	{
    		random=new Random();
    	}
    	return abs(random.nextInt());
    }

    /**
     * Returns the absolute value of a
     * @param a
     * @return
     */
    private static int abs(int a)
    {
    	if(a<0)
    	{
    		return -a;
    	}
    	return a;
    }

    /**
	 * Fast estimate of the length of (x, y), the distance between two points
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
    private static int approxDistance(int x, int y)
	{
		x = x < 0 ? -x : x;// abs(x);
		y = y < 0 ? -y : y;// abs(y);

		// Both deltas are dropped by 10 bits before multiplying, so a * 441 + b * 1007 cannot
		// overflow for large fixed-point inputs. The result is therefore about 1024 times smaller
		// in scale than the inputs.
		x >>= 10;
		y >>= 10;

		int a = (x < y) ? x : y;// min(x,y);
		int b = (x < y) ? y : x;// max(x,y);

		// Weighted min/max estimate of the length: for a = 0 and b = 1000, the result is 1007000,
		// roughly b scaled by 1007. When the two sides are not too unequal (b < 16a), b * 40 is
		// subtracted to trim the overestimate.
		x = a * 441 + b * 1007;
		if (b < (a << 4))
			x -= b * 40;

		return x;
	}

	/**
	 * Fills the screen below the horizon with the pitch stripe colours in stripeScreenRows
	 */
    private static void drawPitchStripes()
	{
		int y = stripeScreenRows[0] >> 16;
		int y1 = y << 16;
		int r = 0;
		int g = 0;
		int b = 0;
		int y2 = y << 16;
		int color2 = -1;
		int y3 = y;
		outer:
		for (int i = 0; i < stripeCount; ++i)
		{
			int prevY1 = y1;
			y1 = stripeScreenRows[i + i];
			int color1 = stripeScreenRows[i + i + 1];
			int r1 = (color1 >> 16) & 255;
			int g1 = (color1 >> 8) & 255;
			int b1 = color1 & 255;
			for (boolean isContinue = true; isContinue;)
			{
				isContinue = false;
				int yShift = 65536;
				// yShift is the part of the current 1-pixel row (65536 in 16.16 units) that this
				// segment covers. Rows split between two segments accumulate a weighted mix across
				// the passes of the outer loop.
				if (prevY1 > y2)
					yShift -= prevY1 - y2;
				if (y1 < y2 + 65536)
					yShift -= y2 + 65536 - y1;

				if (yShift != 65536)
				{
					r += r1 * yShift;
					g += g1 * yShift;
					b += b1 * yShift;
				}
				if (y1 >= y2 + 65536)
				{
					int color;
					if (yShift == 65536)
						color = color1;
					else
						color = (b >> 16) + ((g >> 8) & 65280) + (r & 16711680);
					// Runs of rows with the same colour are batched into a single fillRect, which
					// is only flushed when the colour changes. The row loop stops at row 220, and
					// the last run is drawn after the loop.
					if (color != color2)
					{
						if (color2 != -1)
						{
							drawGraphics.setColor(color2);
							drawGraphics.fillRect(0, y3, 176, y - y3);
						}
						y3 = y;
						color2 = color;
					}
					if (y < 220)
					{
						isContinue = true;
						y++;
						y2 += 65536;
						b = 0;
						g = 0;
						r = 0;
					}
					else
						break outer;
				}
			}
		}
		drawGraphics.setColor(color2);
		drawGraphics.fillRect(0, y3, 176, y - y3);
	}

	/**
	 * Blends two colours by ratio (0..256)
	 * @param from
	 * @param to
	 * @param ratio
	 * @return
	 */
    private static int blendColor(int from, int to, int ratio)
	{
		// The red and blue channels are blended together in one multiply using the 0xff00ff mask,
		// and green is blended separately, so no channel spills into its neighbour. The final >> 8
		// divides by 256. A ratio of 0 returns from, and 256 returns to.
		return ((((from & 0xff00ff) * (256 - ratio) + (to & 0xff00ff) * ratio) & 0xff00ff00) | (((from & 0x00ff00) * (256 - ratio) + (to & 0x00ff00) * ratio) & 0x00ff0000)) >>> 8;
	}

	/**
	 * Measures the width of a string in the bitmap font
	 * 
	 * @param s1
	 * @return
	 */
    private static int measureText(String text)
	{
		String lowerText = text.toLowerCase();
		int i = 0;
		for (int j = 0; j < lowerText.length(); j++)
		{
			char c = lowerText.charAt(j);
			boolean flag = false;
			if (c == ' ')
				flag = true;
			boolean wasSpace = flag;
			if (c >= '0' && c <= '9')
				i += imageWidth(48 + (c - 48));
			else if (c == '.')
				i += 3;
			else if (c == ':')
				i += 5;
			else if (c == '-')
				i += 7;
			else if (c == '/')
				i += 6;
			else if (c == '*')
				i += 6;
			else if (c >= 'a' && c <= 'z')
				i += imageWidth(63 + (c - 97));
			else if (wasSpace)
				i += 3;
			// Glyphs overlap by one pixel, so 1 is subtracted after every glyph except spaces and
			// the last character. drawAlignedText advances by width - 1 to match.
			if (!((wasSpace) || (j >= lowerText.length() - 1)))
				i--;
		}

		return i;
	}

	/**
	 * Draws bitmap font text with the given alignment
	 * 
	 * @param s1
	 * @param x
	 * @param y
	 * @param align
	 */
    private static void drawAlignedText(String text, int x, int y, int align)
	{
		// Text is drawn from a baseline 9 pixels down. Flag 32 moves it back up to the top, and
		// flag 2 centres it vertically by moving up 4.
		y += 9;
		String lowerText = text.toLowerCase();
		int i = measureText(lowerText);
		if ((align & 8) != 0)
			x -= i;
		else if ((align & 1) != 0)
			x -= i >> 1;
		if ((align & 32) != 0)
			y -= 9;
		else if ((align & 2) != 0)
			y -= 4;

		for (int j = 0; j < lowerText.length(); j++)// one character at a time
		{
			int k = -1;
			char c = lowerText.charAt(j);
			if (c >= '0' && c <= '9')
			{
				k = 48 + (c - 48);
				i = imageWidth(k);
			}
			else if (c >= 'a' && c <= 'z')
			{
				k = 63 + (c - 97);
				i = imageWidth(k);
			}
			else if (c == ' ')
			{
				x += 3;
			}
			else if (c == '.')
			{
				k = 58;
				i = 3;
			}
			else if (c == ':')
			{
				k = 59;
				i = 5;
			}
			else if (c == '*')
			{
				k = 60;
				i = 6;
			}
			else if (c == '-')
			{
				k = 61;
				i = 7;
			}
			else if (c == '/')
			{
				k = 62;
				i = 6;
			}
			if (k != -1)
			{
				drawSprite(k, x, y, 36, 0);
				x += i - 1;
			}
		}

	}

	/**
	 * Maps a world x to the radar's x offset, 0..29
	 * 
	 * @return
	 */
    private static int radarX(int x)
	{
		// The value is shifted up by 2293760, exactly half of 4587520, so x = -2293760 gives 0 and
		// x = 2293759 gives 29. Values outside that span give offsets below 0 or above 29 without
		// any clamp.
		return (((x + 2293760) * 30) / 4587520);
	}

	/**
	 * Maps a world z to the radar's y offset, 0..43
	 * 
	 * @return
	 */
    private static int radarY(int z)
	{
		// In the same way: the offset 3276800 is half of 6553600, so z = 0 gives 22. Out-of-range
		// z is not clamped.
		return (((z + 3276800) * 44) / 6553600);
	}

	/**
	 * Adds a pitch effect to the circular buffer, with its age set to 0
	 */
    private static void addPitchEffect(int x, int y, int z, int type)
	{

		effectX[nextEffectSlot] = x;
		effectY[nextEffectSlot] = y;
		effectZ[nextEffectSlot] = z;
		effectAge[nextEffectSlot] = 0;
		effectType[nextEffectSlot] = type;

		nextEffectSlot++;
		// Circular buffer of 100 slots: when full, the oldest event is overwritten without any
		// warning.
		if (nextEffectSlot == 100)
			nextEffectSlot = 0;
	}

	/**
	 * Dot product of two fixed-point vectors
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return
	 */
    private static int dotProduct(int x1, int y1, int x2, int y2)
	{
		return ((x1 >> 8) * (x2 >> 8) + (y1 >> 8) * (y2 >> 8));
	}

	/**
	 * Length of a fixed-point vector
	 * @param x
	 * @param y
	 * @return
	 */
    private static int lengthFixed(int x, int y)
	{
		// Both components are pre-shifted in dotProduct, which keeps the squares in range. The
		// root is shifted back up by 8 bits to return to the callers' fixed-point scale.
		return isqrt(dotProduct(x,y, x,y) >> 8) << 8;
	}

	/**
	 * Square root, with 4 fraction bits
	 * 
	 * @param n
	 * @return
	 */
    private static int isqrt(int n)
	{
		int base = 0;
		int shift = 0;
		int exp = 14;

		// Halves n in steps of two bits until it fits under 1 << 22, so the squared trial value in
		// the bit loop below stays inside int range. The shift is restored on the result, though
		// that loses the low bits.
		while (n >= (1 << 22))
		{
			n >>= 2;
			shift++;
		}

		for (int i = exp; i >= 0; --i)
		{
			// Builds the root one bit at a time from bit 14 down. A bit is kept when the square,
			// scaled down by 8 bits, stays strictly below n.
			int a = base | (1 << i);
			a *= a;
			a >>= 8;
			if (a < n)
				base |= (1 << i);
		}

		return base << shift;
	}

	/**
	 * Whether a point lies inside a rectangle
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param w
	 * @param h
	 * @return
	 */
    private static boolean isInsideRect(int x1, int y1, int x2, int y2, int w, int h)
	{
		if (x1 >= x2 && y1 >= y2 && x1 < x2 + w && y1 < y2 + h)
			return true;
		else
			return false;
	}

	/**
	 * Tells which side of the actor's heading line a point lies on.
	 */
    private static boolean isLeftOfEdge(int actorId, int px, int py)
	{
		int ax = actors[actorId].posX;
		int ay = actors[actorId].posZ;
		int bx = actors[actorId].posX + actors[actorId].dirX;
		int by = actors[actorId].posZ + actors[actorId].dirZ;

		int edgeX = (bx - ax) >> 8;
		int edgeY = (by - ay) >> 8;
		int toX = (px - ax) >> 8;
		int toY = (py - ay) >> 8;

		// Sign of the 2D cross product between the actor's heading edge and the vector to the
		// point. Zero counts as left, so points exactly on the line return true.
		return (edgeX * toY - edgeY * toX <= 0);
	}

    private static int min(int a, int b)
	{
		return (a < b ? a : b);
	}

    private static int max(int a, int b)
	{
		return (a < b ? b : a);
	}

    private static int clamp(int a, int mn, int mx)
	{
		if (a < mn)
			return mn;
		else if (a > mx)
			return mx;
		else
			return a;
	}

    private static int lerpFixed14(int a, int b, int t)
	{
		// t runs from 0 to 16383, and b is weighted by 16383 - t rather than 16384 - t. Because of
		// that, the two weights sum to one less than 1 << 14.
		return (a * t >> 14) + (b * ((1 << 14) - 1 - t) >> 14);
	}

    private static int lerpByte(int a, int b, int t)
	{
		// b is weighted by 255 - t, so t = 0 does not return exactly b.
		return (a * t >> 8) + (b * (256 - 1 - t) >> 8);
	}

	// Fixed-point sine from the table, linearly interpolated
    private static int sinFixed(int angle)
	{
		// The integer part (bits 16 and up) indexes a 512-entry table and wraps with & 0x1ff. The
		// low 16 bits are the fraction used to interpolate toward the next entry, which also
		// wraps, so entry 511 blends with entry 0.
		int a = (angle >> 16) & 0x1ff;
		int m00 = sinTable[a];
		int m10 = sinTable[(a + 1) & 0x1ff];
		int m01 = angle & 0xffff;
		return m00 + ((m01 * (m10 - m00)) >> 16);
	}

    private static void startRefereeCall(int stageNo)
    {
    	playSound(25, 1);
    	refereeCallId = stageNo;
        refereeCallTime = -1;
    	refereeCallPhase = 0;
    	refereeCallTicks = 0;
    	refereeShakeX = 0;
    	refereeShakeTime = 0;
        refereeCallActive = true;
        final int[] stageLabelIds={125,135,136,125,137,138,102,139};
        // stageNo must be between 1 and 8; it selects the text label for this stage.
        drawTextBox(0, labels[stageLabelIds[refereeCallId-1]], 43, 0, 131, 207, 0, 6, 15, true);

    }

    private static boolean updateRefereeCall()
    {
    	if (!refereeCallActive)
    		return false;

    	final int[] phaseStarts={0,0,200,700,2200,2700,4200,4700,6200};
        if (refereeCallTime == -1)
        {
        	refereeCallTime = 0;
        	refereeCallPhase = 0;
        }
        else
        	refereeCallTime += frameDelta;

        // Phase boundaries come from table phaseStarts. When refereeCallTime passes the end of the current phase,
        // the animation moves to the next one. For stages 1, 5 and 6, phases 3 through 6 are
        // skipped by jumping straight to phase 7.
        if (refereeCallTime > phaseStarts[refereeCallPhase + 1])
        {
        	refereeCallPhase++;
        	refereeCallTicks += 3;

            if (refereeCallId == 1 || refereeCallId == 5 || refereeCallId == 6)
                if (refereeCallPhase > 2 && refereeCallPhase < 7)
                {
                	refereeCallPhase = 7;
                    refereeCallTime = phaseStarts[7];
                }
        }

        // Once past phase 7 the animation turns itself off and reports true one last time. After
        // that, later calls return false.
        if (refereeCallPhase > 7)
        {
            refereeCallActive = false;
            return true;
        }

        drawGraphics.setColor(0xffffff);
        drawGraphics.fillRect(0, panelY, 176, panelHeight);

        drawGraphics.setColor(0xb32127);
        drawHLine(0, panelY, 176);
        drawHLine(0, panelY + panelHeight, 176);

        if ((refereeCallId == 1 && refereeCallPhase >= 7) || (refereeCallId != 1 && refereeCallPhase > 2))
        	drawMenuItems(textFont, textOriginX, textOriginY, panelScrollRow);

        boolean hasUp = (panelScrollRow > 0);

        boolean hasDown = (panelScrollRow < textScrollMax);

        drawScrollArrows(hasUp, hasDown);

        int color1 = (refereeCallId == 3 ? 0xff0000 : 0xffff00);
        int y1 = panelY + panelHeight;
        int phaseElapsed = refereeCallTime - phaseStarts[refereeCallPhase];
        int phaseLength = (refereeCallPhase >= 7 ? 0 : (phaseStarts[refereeCallPhase + 1] - phaseStarts[refereeCallPhase]));

        drawSprite(297, 41, y1, 40, 0);

        if (refereeCallPhase == 0)
            drawSprite(296, 36, y1, 40, 0);
        else if (refereeCallPhase == 2 || refereeCallPhase == 4 || (refereeCallPhase == 5 && phaseElapsed < (phaseLength >> 1)))
            drawSprite(298, 36, y1 - 3, 40, 0);
        else
            drawSprite(296, 36, y1 - 3, 40, 0);

        if ((refereeCallPhase > 0 && refereeCallPhase < 5) || (refereeCallPhase == 5 && phaseElapsed < (phaseLength >> 1)))
        {
            int x = 33;
            if (refereeCallPhase == 2 || refereeCallPhase == 4)
            {
                final int delta = 2;

                if (refereeCallTime - refereeShakeTime >= 100)
                {
                    // Jitter in the range -1 to 2 is re-rolled at most once every 100 time units.
                    refereeShakeX = delta - nextRandom() % (2 * delta);
                    refereeShakeTime = refereeCallTime;
                }

                x += refereeShakeX;
            }
            drawSprite(299, x, y1, 40, 0);
        }

        if ((refereeCallId == 2 || refereeCallId == 3) && refereeCallPhase >= 4 && refereeCallPhase < 7)
        {
        	int x = 17;
            int y = y1;
            setClipRect(0, 0, 176, y1);
            if (refereeCallPhase == 4)
            {
            	// Phase 4 slides the sprite in and phase 6 slides it back out, across up to 15 by
            	// 35 pixels in proportion to elapsed time. phaseLength is nonzero in both phases, since
            	// phase 7 is never reached here.
            	x += ((phaseLength - phaseElapsed) * 15) / phaseLength;
            	y += ((phaseLength - phaseElapsed) * 35) / phaseLength;
            }
            if (refereeCallPhase == 6)
            {
            	x += (phaseElapsed * 15) / phaseLength;
            	y += (phaseElapsed * 35) / phaseLength;
            }

            drawGraphics.setColor(color1);
            drawGraphics.fillRect(x - 15, y - 35, 14, 17);
            drawGraphics.setColor(0x000000);
            drawGraphics.drawRect(x - 15, y - 35, 14, 17);
            drawSprite(295, x, y, 40, 0);
            setClipRect(0, 0, 176, 220);
        }

        return true;

    }

    private static void resetPlayersToFormation()
	{
		int i, unitCount;

		unitCount = 14;

		for (i = 0; i < unitCount; i++)
		{
			actors[i].velZ = 0;
			actors[i].velY = 0;
			actors[i].velX = 0;
			actors[i].dirZ = 0;
			actors[i].dirX = 0;
			actors[i].speed = 0;
			actors[i].stepCount = 0;

			// Units 0 to 6 and 7 to 13 form two teams with opposite headings, each with its own
			// first frame and quadrant.
			if (i < 7)
			{
				actors[i].heading = 3 * 8 << 20;

				actors[i].frame = 156;

				actors[i].quadrant = 2;
			}
			else
			{
				actors[i].heading = 1 * 8 << 20;

				actors[i].frame = 160;

				actors[i].quadrant = 6;
			}

			actors[i].prevHeading = actors[i].heading;
			// x component of the heading
			actors[i].dirX = sinTable[((actors[i].heading >> 16) + 128) & 0x1ff] << 2;
			// z component of the heading
			actors[i].dirZ = sinTable[(actors[i].heading >> 16) & 0x1ff] << 2;

			actors[i].angularVel = 0;

			actors[i].posX = actors[i].formationX;
			// on the ground
			actors[i].posY = 0;

			actors[i].posZ = actors[i].formationZ;
			actors[i].lapCount = 0;
			actors[i].boostTimer = -1;
			actors[i].tackleTimer = -1;
			actors[i].stunTimer = -1;
			actors[i].spinTimer = -1;
			actors[i].kickTimer = -1;

			if (i % 7 == 0)
				actors[i].state = 1;
			else
				actors[i].state = 6;

			actors[i].drift = 0; 

			int team = 0;
			if (i<7)
			{
				team = 1;
			}
			actors[i].team = 1 - team;
			actors[i].animFrame = 0;
			actors[i].cellKey = -1;
		}
		passTarget = -1;
		restartBallInFlight = false;
		shootPressTime = -1;

		passPressTime = -1;
		UnitType pTemp = unitTypes[0];
		pTemp.power = 1024;
		pTemp = unitTypes[0 + 1];
		pTemp.power = 1024;
		curlTime = -1;
	}

    private static void setPlayerPosition(int actor, int x, int y)
	{
		actors[actor].posX = x;
		actors[actor].posY = 0;
		actors[actor].posZ = y;
	}

    private static void choosePassTarget()
	{
		int i, targetIndex, score, bestScore, distance, delX, delY, unitType;
		passTarget = -1;
		bestScore = 0;

		if (ballCarrier < 0)
			return;

		unitType = actors[ballCarrier].team;

		for (i = unitTypes[unitType].firstActor; i < unitTypes[unitType].endActor; i++)
		{
			targetIndex = i;
			if (targetIndex == ballCarrier)
				continue;
			delX = actors[targetIndex].posX - actors[activeActor].posX;
			delY = actors[targetIndex].posZ - actors[activeActor].posZ;
			distance = approxDistance(delX, delY);
			delX >>= 8;
			delY >>= 8;

			int velXDotVelX = delX * (actors[activeActor].dirX>>8) + delY*(actors[activeActor].dirZ>>8);

			// Distances under 65536 score 0, so targets that close are never picked and the
			// division by distance >> 8 can never be by zero. Otherwise the score is the
			// projection onto the facing direction minus the distance, which favours targets that
			// are ahead and near.
			score = (distance < 65536 ? 0 : (((velXDotVelX << 8) / (distance >> 8)) - (distance >> 8)));

			if (score > bestScore)
			{
				bestScore = score;
				passTarget = targetIndex;
			}
		}
		// A best score below 1000 counts as no target, so passTarget stays -1 unless some target is
		// clearly in front.
		if (bestScore < 1000)
			passTarget = -1;
	}

	// The actor passes to target, ahead of its run (with no target, along its own heading)
    private static void passBall(int actor, int target)
	{
		int speed, distance, multiplier;

		if (target >= 0)
		{
			speed = unitTypes[actors[actor].team].passSpeed;
			int delX = actors[actor].posX - actors[target].posX;
			int delY = actors[actor].posZ - actors[target].posZ;
			distance = approxDistance(delX, delY);

			if (distance < (64 << 14))
				speed = ((speed) * (3)) >> 2;
			else if (distance < (128 << 14))
				speed = ((speed) * ((distance >> 16) + 32)) >> 6;

			multiplier = stepsToCover(distance, speed);
			// A negative lead from stepsToCover is clamped to 0, so the unit never aims behind the
			// target.
			multiplier = (multiplier < 0) ? 0 : multiplier;

			kickBallTo(
					actor,

					(actors[target].posX + (actors[target].velX * multiplier)),
					(actors[target].posZ + (actors[target].velZ * multiplier)), speed);

			// Every index that is a multiple of 7 (0 and 7) is left out of this state change.
			// These are the two goalkeepers.
			if ((target % 7) != 0)
				setActorState(target, 5);
		}
		else
		{
			int angle, targetX, targetY;

			speed = unitTypes[actors[actor].team].passSpeed;
			angle = actors[actor].heading;
			kickAngle = angle;
			targetX = sinTable[((angle >> 16) + 128) & 0x1ff] << 2;
			targetY = sinTable[(angle >> 16) & 0x1ff] << 2;

			kickBall(actor, targetX, targetY, speed);
		}
		passReceiver = target;
	}

    private static void loftBallForward(int actorIndex) {
        int ballXLocal = ballX;
        int ballZLocal = ballZ;
        int angle = actors[actorIndex].heading;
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
                // firstActor is never picked; the pick must also differ from the mover and lie
                // inside the deep rectangle.
                if ((index = unitTypes[teamIndex].firstActor + 1 + (nextRandom() % 6)) != actorIndex
                        && isInsideRect(actors[index].posX, actors[index].posZ, -1321205, -3276800, 2642411, 1081344)) {
                    flag = true;
                    touchTargetX = actors[index].posX;
                    touchTargetY = actors[index].posZ;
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
        // teams share one loftBallTo path.
        if (actors[actorIndex].team == 1) {
            touchTargetX = -touchTargetX;
            touchTargetY = -touchTargetY;
        }

        loftBallTo(actorIndex, angleAdjustment2, touchTargetX, touchTargetY);
        int nearest = pickReceiverNear(actorIndex, touchTargetX, touchTargetY);
        // Only the clearance branch sets flag, so only then is the receiver recorded in passReceiver.
        if (flag) {
            passReceiver = nearest;
        }

    }

    private static void launchBall(int actorIndex, int dx, int dy, int dz) {
        ballVelX = dx;
        ballVelY = dy;
        ballVelZ = dz;
        setBallHolder(-1);
        int horizontalSpeed;
        // Clamp the divisor to at least 1 so a zero horizontal vector cannot divide by zero in the
        // normalisation below.
        if ((horizontalSpeed = approxDistance(dx, dz) >> 8) < 1) {
            horizontalSpeed = 1;
        }
        int dxNorm = (dx << 8) / horizontalSpeed;
        int dyNorm = (dy << 8) / horizontalSpeed;
        int dzNorm = (dz << 8) / horizontalSpeed;
        // A kick stronger than half the team's maximum power plays the heavier sound 30; weaker
        // kicks play 29. horizontalSpeed is the speed shifted down by 8, so half the power is kickSpeed >> 9.
        if (horizontalSpeed > unitTypes[actors[actorIndex].team].kickSpeed >> 9) {
            playSound(30, 1);
        } else {
            playSound(29, 1);
        }
        actors[actorIndex].kickTimer = 300;
        // Place the ball 768 fixed units ahead of the kicker along the normalised direction, plus
        // one step of velocity, so it starts clear of the kicker.
        ballX = actors[actorIndex].posX + (dxNorm >> 8) * 768 + ballVelX;
        ballY = actors[actorIndex].posY + (dyNorm >> 8) * 768 + ballVelY;
        ballZ = actors[actorIndex].posZ + (dzNorm >> 8) * 768 + ballVelZ;
        kickAngle = actors[actorIndex].heading;
        lastHitTime = elapsedMs;
        setPieceShot = false;
    }

    private static void loftBallTo(
            int unitIndex, int length, int targetX, int targetY) {
        int halfLen = length >> 1;
        int dx = targetX - actors[unitIndex].posX;
        int dy = targetY - actors[unitIndex].posZ;
        int lift = isqrt((halfLen >> 8) * 25 >> 8) << 8;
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
        int maxSpeed = unitTypes[actors[unitIndex].team].kickSpeed >> 8;
        // Scale both components by the same ratio so the direction is kept while the speed is
        // capped at the team's maximum power.
        if (speed > maxSpeed) {
            ux = ux * maxSpeed / speed;
            uy = uy * maxSpeed / speed;
        }

        // Vertical lift is boosted by half again; the horizontal components pass in the x and z
        // slots of launchBall.
        launchBall(unitIndex, ux, lift * 3 / 2, uy);
    }

    private static void shootAtGoal(int toTeamIndex, boolean flag) {
        int angleAdjustment;
        int targetX;
        angleAdjustment = 450232;
        if (actors[toTeamIndex].team == 0) {
            targetX = -3276800;
            if (flag) {
                // For team 0 with flag set, the sign flips when the actor is far left, or when
                // actor 7 is on the right and this actor is not far right.
                if (actors[toTeamIndex].posX < -600310 || (actors[7].posX > 0 && actors[toTeamIndex].posX < 600310)) {
                    angleAdjustment = -angleAdjustment;
                }
            } else if (!isLeftOfEdge(toTeamIndex, 0, targetX)) {
                angleAdjustment = -angleAdjustment;
            }
        } else {
            targetX = 3276800;
            if (flag) {
                if (actors[toTeamIndex].posX < -600310 || (actors[0].posX > 0 && actors[toTeamIndex].posX < 600310)) {
                    angleAdjustment = -angleAdjustment;
                }
            } else if (isLeftOfEdge(toTeamIndex, 0, targetX)) {
                angleAdjustment = -angleAdjustment;
            }
        }
        // The random spread widens as accuracy drops: range (130 - accuracy) << 10, shifted down
        // by 66560 to centre it roughly on zero.
        angleAdjustment = angleAdjustment + (nextRandom() % (130 - unitTypes[actors[toTeamIndex].team].attack << 10) - 66560);
        int dampener = unitTypes[actors[toTeamIndex].team].kickSpeed;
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
        kickBallTo(toTeamIndex, randomOffset2, targetX, dampener);
    }

    private static int pickReceiverNear(int from, int targetX, int targetZ) {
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
            if (actors[i].active && i != from && i % 7 != 0 && (currentDist = approxDistance(actors[i].posX - targetX, actors[i].posZ - targetZ)) < closestDist) {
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

    private static void kickBall(int actorIndex, int dx, int dz, int power) {
        // Only the actor that currently holds the ball may start a move.
        if (actorIndex != ballCarrier) {
            return;
        }
        // The first random draw is discarded.
        nextRandom();
        ballVelX = (dx >> 8) * (power >> 8);
        ballVelZ = (dz >> 8) * (power >> 8);
        // Vertical speed is half the power plus a random share of it, halved again by the shift
        // order: (power>>1) + ((rand % power) >> 1).
        ballVelY = (power >> 1) + nextRandom() % power >> 1;
        actors[actorIndex].kickTimer = 300;
        kickAngle = actors[actorIndex].heading;
        ballX = actors[actorIndex].posX + (dx >> 8) * 768 + ballVelX;
        ballY = actors[actorIndex].posY + ballVelY;
        ballZ = actors[actorIndex].posZ + (dz >> 8) * 768 + ballVelZ;
        setBallHolder(-1);
        if (power > unitTypes[actors[actorIndex].team].kickSpeed >> 1) {
            playSound(30, 1);
        } else {
            playSound(29, 1);
        }

        lastHitTime = elapsedMs;
        setPieceShot = false;
    }

    private static void kickBallTo(int actorIndex, int targetX, int targetZ, int speed) {
        int dx = targetX - actors[actorIndex].posX;
        int dz = targetZ - actors[actorIndex].posZ;
        int remaining;
        // Nothing happens when the target is within 256 fixed units, which also keeps the
        // normalisation divisor nonzero.
        if ((remaining = lengthFixed(dx, dz)) > 256) {
            kickBall(actorIndex, (dx << 8) / (remaining >> 8), (dz << 8) / (remaining >> 8), speed);
            kickAngle = actors[actorIndex].heading;
        }

    }

    private static void resetBallAndPlayers() {
        ballVelZ = 0;
        ballVelY = 0;
        ballVelX = 0;
        ballZ = 0;
        ballY = 0;
        ballX = 0;
        ballRollPhase = 0;
        ballCarrier = -1;
        lastTouchActor = -1;
        ballCellKey = -1;
        // Units are rebuilt before positions are reset, so resetPlayersToFormation sees fresh unit data.
        resetPlayersToFormation();
        possessionTeam = -1;
        aiTickCount = 0;
        resetPlayState();
        passPressTime = -1;
        shootPressTime = -1;
        curlTime = -1;
        pointerShownAt = 0;

        // Both teams return to the default scale of 1024.
        UnitType firstType = unitTypes[0];
        unitTypes[1].power = 1024;
        firstType.power = 1024;

        dipAccel = 0;
        curlAccelZ = 0;
        curlAccelX = 0;
        dialogOpen = false;
        foulerIndex = -1;
        oneTouchQueued = false;
        passReceiver = -1;
        restartBallInFlight = false;
        lastHitTime = -1;
        foulCallTime = -1;

    }

    private static void loadMatchTeams() {
        int level = homeTeamId;
        int awayTeam = awayTeamId;

        byte[] mapData = readByteBlock(0, 2672, 666, null);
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
        homeNumbers = mapData[offset] % 7;
        homeStripe = readColor(offset + 6);
        homeShirt = readColor(offset + 9);
        setupTeamStats(0, settings[10], bgHue, bgSat, bgLum);

        openBlock(17 + level);
        int i;
        try {
            for (i = 0; i < 7; i++) {
                actors[i].name = dataIn.readUTF();
            }
        } catch (IOException e) {
        }
        closeResource();

        offset = awayTeam * 18;
        int awayHue = mapData[offset + 3];
        int awaySat = mapData[offset + 4];
        int awayLum = mapData[offset + 5];

        // In modes 1 and 3 the away colours are brightened once challengeLevel reaches 36: each step of
        // 36 adds 320/256 to the multiplier.
        if (gameMode == 1 || gameMode == 3) {
            int k = challengeLevel / 36;
            if (k > 0) {
                k = (k * 320);
                awayHue = (awayHue * k) >> 8;
                awaySat = (awaySat * k) >> 8;
                awayLum = (awayLum * k) >> 8;

            }

        }

        awayNumbers = mapData[offset] % 7;
        awayStripe = readColor(offset + 12);
        awayShirt = readColor(offset + 15);
        setupTeamStats(1, mapData[offset + 2], awayHue, awaySat, awayLum);

        openBlock(17 + awayTeam);
        try {
            for (i = 7; i < 14; i++) {
                actors[i].name = dataIn.readUTF();
            }
        } catch (IOException e) {
        }
        closeResource();

        // resetBallAndPlayers runs only after both teams' names and colours are loaded.
        resetBallAndPlayers();
        kickoffTeam = 0;

        byte[] array = readByteBlock(0, 4310, 21, null);
        byte kitNumber = settings[18];
        byte size = settings[19];
        groundBounce = array[kitNumber * 3];
        groundFriction = array[kitNumber * 3 + 1];
        groundSlide = array[kitNumber * 3 + 2];
        // The kit colour is offset by an entry three slots past size in the same table.
        groundBounce += array[(size + 3) * 3];
        groundFriction += array[(size + 3) * 3 + 1];
        groundSlide += array[(size + 3) * 3 + 2];
        goalsB = 0;
        goalsA = 0;
        panX = 0;
        panZ = 0;

        gameTicks = 0;
        frameAccum = 0;
        for (i = 0; i < 14; i++) {
            actors[i].bookings = 0;
            actors[i].active = true;
        }

        int width = matchLength;
        int height = pointsStart;

        // clockRate is inversely proportional to the board width; mode 1 overrides it with 300.
        clockRate = 54000000 / width;
        matchPeriod = 0;
        if (gameMode == 1) {
            clockRate = 300;
            bonusTimeLeft = width;
            goalBonus = height << 8;
            // goalBonusStep spreads thirty times the scaled height across the width, e.g. height 100
            // and width 200 give 25600*30/200 = 3840.
            goalBonusStep = goalBonus * 30 / width;
        }

    }

    private static void initGame(final int width, final int height) {
        matchDataLoaded = true;
        clockRunning = 1;
        markingPoints = readIntBlock(0, 3412, 216, null);
        markingSegments = readByteBlock(0, 3374, 38, null);
        pitchArcs = readIntBlock(0, 3628, 112, null);
        shirtRects = readByteBlock(0, 3846, 232, null);
        numberOffsets = readByteBlock(0, 4078, 116, null);
        frameAnchors = readByteBlock(0, 4194, 116, null);
        markingScreen = new int[markingPoints.length];
        actors = new Actor[14];
        for (int i2 = 0; i2 < 14; i2++) {
            actors[i2] = new Actor();
        }

        unitTypes = new UnitType[2];
        unitTypes[0] = new UnitType();
        unitTypes[1] = new UnitType();
        int[] stripeSpacing = {16, 8, 4};
        int[] stripeColors = readIntBlock(0, 3750, 96, null);
        if (gameMode == 2) {
            groundType = settings[18];
            weather = settings[19];
        } else if (gameMode == 4) {
            groundType = 0;
            weather = 0;
        } else {
            if (gameMode >= 5) {
                byte[] trackData;
                // Track data holds two bytes per track: groundType then weather.
                groundType = (trackData = readByteBlock(0, 2606, 66, null))[currentTrack << 1];
                weather = trackData[(currentTrack << 1) + 1];
                // Stored value 4 means random, choosing 0, 1 or 3; 2 is remapped to 3 so it is
                // never selected here.
                if (weather == 4) {

                    weather = (byte) (nextRandom() % 3);
                    if (weather == 2) {
                        weather++;
                    }
                }
            } else {
                groundType = (byte) (nextRandom() % 3);
                weather = (byte) (nextRandom() % 4);
            }
        }
        // Each (groundType, weather) pair picks two consecutive entries: weather*2 + groundType*8.
        int stripeColorIndex = (weather << 1) + (groundType << 2 << 1);
        int evenStripeColor = stripeColors[stripeColorIndex];
        int oddStripeColor = stripeColors[stripeColorIndex + 1];
        int stripeGap = stripeSpacing[groundType];
        // Enough stripes to cover the visible strip plus two extra; spacing 16 gives 2 + 7 = 9
        // stripes.
        stripeCount = 2 + 118 / stripeGap;
        stripeScreenRows = new int[stripeCount << 1];
        stripeZ = new int[stripeCount];
        baseStripeColors = new int[stripeCount << 1];
        int stripePos = -64;
        // Alternating stripes, each entry holding a position and a colour.
        for (int i3 = 0; i3 < stripeCount; i3++) {
            stripeScreenRows[i3 + i3] = stripePos << 16;
            stripeScreenRows[i3 + i3 + 1] = (i3 & 1) == 1 ? oddStripeColor : evenStripeColor;
            baseStripeColors[i3 + i3] = stripePos << 16;
            baseStripeColors[i3 + i3 + 1] = (i3 & 1) == 1 ? oddStripeColor : evenStripeColor;
            stripeZ[i3] = stripePos << 16;
            stripePos += stripeGap;
        }

        effectX = new int[100];
        effectY = new int[100];
        effectZ = new int[100];
        effectAge = new int[100];
        effectType = new int[100];
        nextEffectSlot = 0;
        // Particle arrays exist only for weather 1 and 2; other code must not touch them
        // otherwise.
        if (weather == 1 || weather == 2) {
            particleX = new int[105];
            particleY = new int[105];
            particleZ = new int[105];
            for (int i3 = 0; i3 < 105; i3++) {
                particleX[i3] = -2580480 + nextRandom() % (2580480 * 2);
                particleY[i3] = nextRandom() % 1680000;
                particleZ[i3] = -3686400 + nextRandom() % (3686400 * 2);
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
        distanceOrder = new int[14];
        distances = new int[14];
        for (int i3 = 0; i3 < 14; i3++) {
            distanceOrder[i3] = i3;
        }
        // The board size must be stored before loadMatchTeams, which reads it.
        matchLength = width;
        pointsStart = height;
        loadMatchTeams();
    }

    private static boolean isPeriodOver(int bodyIndex) {
        // Re-evaluate only when time has moved back past bodyIndex or auto fire is off; either way
        // the tick is recorded.
        if (gameTicks > bodyIndex || clockRunning != 1) {
            gameTicks = bodyIndex;
            // Near the centre line the turn always switches; otherwise only when the ball is on
            // the side matching the focused actor's team.
            if (abs(ballZ) < 1638400) {
                return true;
            }
            boolean homeTouchedLast = false;
            if (actors[lastTouchActor].team == 0) {
                homeTouchedLast = true;
            }
            boolean ballOnLeft = false;
            if (ballZ > 0) {
                ballOnLeft = true;
            }
            if (homeTouchedLast == ballOnLeft) {
                return true;
            }
        }
        return false;
    }

    private static void setBallHolder(int targetIndex) {
        ballCarrier = targetIndex;
        pointerShownAt = -1;
        shootPressTime = -1;
        passPressTime = -1;
    }

    private static void switchControlledPlayer() {
        if (activeActor % 7 == 0) {
            setStateOnly(activeActor, 1);
        } else {
            if (actors[activeActor].tackleTimer >= 0) {
                setActorState(activeActor, 7);
            } else {
                if (actors[activeActor].stunTimer >= 0) {
                    setActorState(activeActor, 8);
                } else {
                    setActorState(activeActor, 6);
                }
            }
        }
        oneTouchQueued = false;
        int nextActor = activeActor;
        // In match states 2 and 3, distances are sorted from the kick target, so ball coordinates are
        // swapped in temporarily and restored after.
        if (matchState == 3 || matchState == 2) {
            int bx = ballX;
            int bz = ballZ;
            ballX = kickTargetX;
            ballZ = kickTargetZ;
            sortByDistance();
            int i = 0;
            int candidate = 0;
            // Skip the current actor and the keeper slot 0; this assumes the sorted list holds
            // another candidate.
            do {
                candidate = distanceOrder[i++];
            } while (candidate == activeActor || candidate == 0);
            nextActor = candidate;
            ballX = bx;
            ballZ = bz;
        } else {
            boolean foundExclusiveWinner = false;
            // Prefer a teammate on the opposite side of the opponent's facing line from the
            // current actor.
            if (ballCarrier >= 7) {
                boolean left1 = dotProduct(actors[activeActor].posX - actors[ballCarrier].posX, actors[activeActor].posZ - actors[ballCarrier].posZ, actors[ballCarrier].dirX, actors[ballCarrier].dirZ) < 0;
                for (int n = 0; n < 14 / 2; n++) {
                    int k = distanceOrder[n];
                    if (ballCarrier >= 7 && k != activeActor && k != 0 &&
                            (left1 != (dotProduct(actors[k].posX - actors[ballCarrier].posX, actors[k].posZ - actors[ballCarrier].posZ, actors[ballCarrier].dirX, actors[ballCarrier].dirZ) < 0))) {
                        nextActor = k;
                        foundExclusiveWinner = true;
                        break;
                    }
                }
            }
            if (!foundExclusiveWinner) {
                for (int n = 0; n < 14 / 2; n++) {
                    int k = distanceOrder[n];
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
        int currentAngle = actors[actorIndex].heading;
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

        actors[actorIndex].heading = currentAngle;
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
                    if (actors[actorIndex].posX > 0) {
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
            actors[actorIndex].turning = false;
        }
        actors[actorIndex].state = state;
        actors[actorIndex].stateTime = 0;
        actors[actorIndex].stateStep = 0;
    }

    private static void setStateOnly(int actorIndex, int state) {
        actors[actorIndex].state = state;
        actors[actorIndex].stateTime = 0;
        actors[actorIndex].stateStep = 0;
    }

    private static boolean shouldChaseBall(int actorIndex) {
        int offset;
        int myTeam = actors[actorIndex].team;
        if (myTeam == 0) {
            offset = 0;
        } else {
            offset = 7;
        }
        // A ball held by a teammate or by either keeper, neither stunned nor tackling, is not chased.
        if (ballCarrier >= 0 && actors[ballCarrier].stunTimer < 0 && actors[ballCarrier].tackleTimer < 0) {
            if (actors[ballCarrier].team == myTeam) {
                return false;
            }
            if (ballCarrier % 7 == 0) {
                return false;
            }
        }

        int nearest;
        // The nearest actor of the team always chases the ball; the second only when it is on the ball
        // side or the nearest is engaged.
        if ((nearest = distanceOrder[offset]) == actorIndex) {
            return true;
        }
        if (distanceOrder[offset + 1] == actorIndex) {

            boolean isHomeTeam = false;
            if (myTeam == 0) {
                isHomeTeam = true;
            }
            boolean left = false;
            if (actors[nearest].posZ < ballZ) {
                left = true;
            }

            if (isHomeTeam == left || actors[nearest].tackleTimer >= 0 || actors[nearest].stunTimer >= 0) {
                return true;
            }
        }
        if (nearest % 7 != 0) {
            return false;
        }
        return false;
    }

    private static void applySteer(int index, int targetX, int targetZ) {
        int turnLimit = unitTypes[actors[index].team].turnLimit;
        if (isLeftOfEdge(index, targetX, targetZ)) {
            // The steer changes by 220000 per call and is clamped to ±turnLimit of the actor's
            // unit type.
            actors[index].angularVel -= 220000;
            if (actors[index].angularVel < -turnLimit) {
                actors[index].angularVel = -turnLimit;
            }
        } else {
            actors[index].angularVel += 220000;
            if (actors[index].angularVel > turnLimit) {
                actors[index].angularVel = turnLimit;
            }
        }
    }

    private static void moveActor(int index, int targetX, int targetZ) {
        boolean turning = false;
        int dx = targetX - actors[index].posX;
        int dz = targetZ - actors[index].posZ;
        // The two vectors are scaled down by 256 before multiplying so the product stays in int
        // range. A negative dot means the target is behind the current velocity, so the actor
        // slows down instead of speeding up.
        int dot = (dx >> 8) * (actors[index].velX >> 8)
                + (dz >> 8) * (actors[index].velZ >> 8);
        if (dot < 0) {
            turning = true;
        }
        if (!turning && ballCarrier == index) {
            // Looks ahead by 8 times the unit heading vector to test the field bounds of ±2293760
            // in X and ±3276800 in Z.
            int futureX = actors[index].posX + (8 * actors[index].dirX);
            int futureZ = actors[index].posZ + (8 * actors[index].dirZ);
            // heading out of the field bounds: turn back towards the middle
            if (futureX < -2293760 || futureX > 2293760 || futureZ < -3276800
                    || futureZ > 3276800) {
                actors[index].targetX = 0;
                if (futureZ < actors[index].posZ) {
                    // The turn target is halfway between the actor's Z and the goal line it is
                    // heading towards. For example, with posZ = 3000000 heading +Z, the target is
                    // (3000000+3276800)>>1 = 3138400.
                    actors[index].targetZ = (actors[index].posZ - 3276800) >> 1;
                } else {
                    actors[index].targetZ = (actors[index].posZ + 3276800) >> 1;
                }
                actors[index].turning = true;
                turning = true;
            }
        }
        applySteer(index, targetX, targetZ);
        if (turning) {
            decelerate(index);
        } else {
            tryAccelerate(index);
        }
    }

    private static void tryAccelerate(int index) {
        boolean trapped = false;
        // In gameMode 4, some actors are held still, depending on their index and on trainingScene. Any
        // actor outside 1, 2 and 8 is always held. Held actors decelerate instead of accelerating.
        if (gameMode == 4) {
            if (index < 1) {
                trapped = true;
            }
            if (index > 2 && index != 8) {
                trapped = true;
            }
            if (index == 1) {
                if (trainingScene < 500) {
                    if (trainingScene >= 302) {
                        trapped = true;
                    }
                } else if (activeActor != 1) {
                    trapped = true;
                }
            }
            if (index == 2 && trainingScene < 303) {
                trapped = true;
            }
            if (index == 8 && (trainingScene < 500 || trainingScene >= 800)) {
                trapped = true;
            }
        }
        if (trapped) {
            decelerate(index);
            return;
        }
        int maxSpeed = unitTypes[actors[index].team].runSpeed;
        if (actors[index].boostTimer >= 0) {
            // A non-negative boost raises the top speed by boost*18000/1024. For example, a boost
            // of 512 adds 9000.
            maxSpeed += (actors[index].boostTimer * (18000)) / 1024;
        }
        actors[index].speed += unitTypes[actors[index].team].acceleration;
        if (actors[index].speed > maxSpeed) {
            actors[index].speed = maxSpeed;
        }
    }

    private static void decelerate(int index) {
        actors[index].speed -= unitTypes[actors[index].team].deceleration;
        if (actors[index].speed < 0) {
            actors[index].speed = 0;
        }
    }

    private static void clampSpeed(int index, int minSpeed) {
        // In gameMode 4 with trainingScene 302, the actor fully decelerates instead of easing towards
        // minSpeed. Otherwise the speed drops by 1200 per call and never goes below minSpeed.
        if (gameMode == 4 && trainingScene == 302) {
            decelerate(index);
        } else {
            if (actors[index].speed > minSpeed) {
                actors[index].speed -= 1200;
            }
            if (actors[index].speed < minSpeed) {
                actors[index].speed = minSpeed;
            }
        }
    }

    private static void steerLeft(int index) {
        // For type 0, steering is mirrored: left lowers velX and right raises it, and the reverse
        // holds for the other type. A velocity still pointing the opposite way is zeroed first, so
        // the turn takes effect at once.
        if (actors[index].team == 0) {
            if (actors[index].velX > 0) {
                actors[index].velX = 0;
            }
            actors[index].velX -= unitTypes[actors[index].team].acceleration;
        } else {
            if (actors[index].velX < 0) {
                actors[index].velX = 0;
            }
            actors[index].velX += unitTypes[actors[index].team].acceleration;
        }
        updateHeading(index);
    }

    private static void steerRight(int index) {
        if (actors[index].team == 0) {
            if (actors[index].velX < 0) {
                actors[index].velX = 0;
            }
            actors[index].velX += unitTypes[actors[index].team].acceleration;
        } else {
            if (actors[index].velX > 0) {
                actors[index].velX = 0;
            }
            actors[index].velX -= unitTypes[actors[index].team].acceleration;
        }
        updateHeading(index);
    }

    private static void updateHeading(int index) {
        int type = actors[index].team;
        int dist = approxDistance(actors[index].velX, actors[index].velZ);
        int maxDist = unitTypes[actors[index].team].dribbleSpeed;
        // A near-zero velocity resets the actor to rest, facing its default direction for its
        // type: type 0 faces -Z and the other type faces +Z.
        if (dist < 256) {
            actors[index].dirX = 0;
            actors[index].dirZ = type == 0 ? -65536 : 65536;
            actors[index].heading = type == 0 ? (384 << 16) : (128 << 16);
            actors[index].speed = 0;
            actors[index].velX = 0;
            actors[index].velZ = 0;
        } else {
            if (dist > maxDist) {
                actors[index].speed = maxDist;
            } else {
                actors[index].speed = dist;
            }
            // The heading unit vector is in 16.16 fixed point. dist must be at least 256 here, or
            // dist >> 8 is 0. The branch above makes sure of that.
            actors[index].dirX = (actors[index].velX << 8) / (dist >> 8);
            actors[index].dirZ = (actors[index].velZ << 8) / (dist >> 8);
            actors[index].heading = type == 0 ? (384 << 16) : (128 << 16);
            // Over the range limit, the velocity is rebuilt from the capped speed and the unit
            // direction, so the length of the velocity equals maxDist.
            if (dist > maxDist) {
                actors[index].velX = (actors[index].speed >> 8) * (actors[index].dirX >> 8);
                actors[index].velZ = (actors[index].speed >> 8) * (actors[index].dirZ >> 8);
            }
        }
    }

    // Counts opposing actors that could cut off a pass from the ball to this actor.
    private static int countBlockers(int index, int range) {
        int first, last;
        int type = actors[index].team;
        if (type == 0) {
            first = 7;
            last = 14;
        } else {
            first = 0;
            last = 7;
        }
        int blockers = 0;
        // The range 7..13 is the opposite team for type 0, and 0..6 is the opposite team for any
        // other type. Dead actors never count, because cannotIntercept returns true for them.
        for (int other = first; other < last; other++) {
            if (!cannotIntercept(other, ballX, ballZ, actors[index].posX,
                    actors[index].posZ, range)) {
                blockers++;
            }
        }
        return blockers;
    }

    private static boolean cannotIntercept(int index, int originX, int originZ, int targetX, int targetZ, int reach) {
        if (!actors[index].active) {
            return true;
        }
        int dx = targetX - originX;
        int dz = targetZ - originZ;
        int vx = dx;
        int vz = dz;
        int ox = actors[index].posX - originX;
        int oz = actors[index].posZ - originZ;
        // An actor farther from the origin than the target lies beyond the pass and cannot block
        // it. The lengths are compared with lengthFixed, while approxDistance is used below.
        if (lengthFixed(ox, oz) > lengthFixed(vx, vz)) {
            return true;
        }
        int dist = approxDistance(vx, vz);
        // A pass shorter than 256 is treated as zero length. Without this exit, dist >> 8 would be
        // 0 and the divisions below would divide by zero.
        if (dist < 256) {
            return true;
        }
        // These give the unit direction of the pass in 16.16 fixed point: the vector shifted up by
        // 8, divided by the length shifted down by 8. For example, a vector of (3<<16, 0) with a
        // length of 3<<16 gives nx = 65536, which is 1.0.
        int nx = (vx << 8) / (dist >> 8);
        int nz = (vz << 8) / (dist >> 8);
        // A negative projection means the actor stands behind the origin and cannot cut the pass
        // off.
        int dot = (ox >> 8) * (nx >> 8) + (oz >> 8) * (nz >> 8);
        if (dot < 0) {
            return true;
        }
        int perpDist = approxDistance((dot >> 8) * (nx >> 8) - ox, (dot >> 8) * (nz >> 8) - oz);
        // The discriminant mixes the squared reach, scaled down by 16, with 50 times the distance
        // along the line, also scaled down by 16. A negative result means the pass is treated as
        // unreachable for this actor, so it does not block.
        int disc = (reach >> 4) * (reach >> 4) - 50 * (dot >> 4);
        if (disc < 0) {
            return true;
        }
        int rootVal = isqrt(disc);
        // Intercept test: the pass is cut off when this actor's sideways gap to the pass line,
        // weighted by the mean of reach and the root term, is smaller than its distance along the
        // line times its maximum speed. Both sides are scaled down by 256 so the products stay
        // within int range.
        if ((perpDist >> 8) * ((rootVal + reach) >> 1) < (dot >> 8) * unitTypes[actors[index].team].runSpeed) {
            return false;
        }
        return true;
    }

    /**
     * Counts the steps needed for a decaying step size, starting at start, to add up to limit. A
     * limit of 0 or less returns 0.
     */
    private static int stepsToCover(int limit, int start) {
        int step = start;
        int sum = 0;
        int steps = 0;
        while (sum < limit) {
            steps++;
            sum += step;
            // Each step loses a drag of step² * 1000 >> 16 on the >>8-scaled value. If the speed
            // falls to zero or below before the sum reaches limit, the target is never reached and
            // -1 is returned.
            if ((step -= (step >> 8) * (step >> 8) * (1000) >> 16) <= 0) {
                return -1;
            }
        }
        return steps;
    }

    private static int findNearestOutfielder(int side, int exclude, int x, int z) {
        int first, last;
        if (side == 0) {
            first = 1;
            last = 7;
        } else {
            first = 8;
            last = 14;
        }
        int best = Integer.MAX_VALUE;
        int bestIndex = -1;
        for (int j = first; j < last; j++) {
            if (actors[j].active) {
                int dx = actors[j].posX - x;
                int dz = actors[j].posZ - z;
                int dist = dotProduct(dx, dz, dx, dz);
                // The exclude check happens after the distance test, so an excluded nearer actor
                // is simply skipped. The result is -1 when no live actor other than exclude is
                // found. Index 0 and index 7 are never searched.
                if (dist < best && j != exclude) {
                    best = dist;
                    bestIndex = j;
                }
            }
        }
        return bestIndex;
    }

    private static int findNearestOutfielderToBall(int side) {
        return findNearestOutfielder(side, -1, ballX, ballZ);
    }

    private static boolean tryShoot(int index, boolean preferForward) {
        int reach = unitTypes[actors[index].team].kickSpeed;
        nextRandom();
        // The first nextRandom call discards a value, which keeps the random sequence aligned. The
        // threshold falls between 800001 and 1000000 only if nextRandom is non-negative.
        int threshold = 1000000 - nextRandom() % 200000;
        int type = actors[index].team;
        int ownGoalZ = type == 0 ? -3276800 : 3276800;
        // The score starts higher the closer the actor is to ownGoalZ. Each opponent that could
        // cut the shot off costs 1500000, which in practice rules the shot out.
        int score = 3276800 - lengthFixed(actors[index].posX, actors[index].posZ - ownGoalZ);
        score += reach * 10;
        for (int other = unitTypes[1 - type].firstActor; other < unitTypes[1 - type].endActor; other++) {
            if (!cannotIntercept(other, actors[index].posX, actors[index].posZ, 0, ownGoalZ, reach)) {
                score -= 1500000;
            }
        }
        for (int other = unitTypes[type].firstActor; other < unitTypes[type].endActor; other++) {
            boolean belowTeam = type == 0;
            boolean belowAi = actors[other].posZ < actors[index].posZ;
            if (belowTeam == belowAi) {
                score -= 100000;
            }
        }
        if (!preferForward) {
            // Without preferForward the score is halved, so shooting becomes much less likely.
            score /= 2;
        }
        if (score > threshold) {
            shootAtGoal(index, true);
            setActorState(index, 6);
            return true;
        }
        return false;
    }

    // Picks the best-placed teammate to pass to, if any scores high enough.
    private static boolean tryPass(int index, boolean preferForward) {
        int type = actors[index].team;
        int base = type == 0 ? 0 : 7;
        int end = base + 7;
        // Index 0 and index 7, which hold index % 7 == 0, skip the per-type cooldown. Every other
        // actor must wait unitTypes[type].passDelay ms since touchTime.
        if (index % 7 != 0 && elapsedMs - actors[index].touchTime < unitTypes[type].passDelay) {
            return false;
        }
        int bestIndex = -1;
        int bestValue = 0;
        for (int k = base; k < end; k++) {
            if (k == index) {
                continue;
            }
            boolean needBoost = preferForward;
            int dx = actors[k].posX - actors[index].posX;
            int dz = actors[k].posZ - actors[index].posZ;
            int dist = approxDistance(dx, dz);
            int dot = (dx >> 8) * (actors[index].dirX >> 8)
                    + (dz >> 8) * (actors[index].dirZ >> 8);
            int score;
            // The distance is clamped to 256 so that dist >> 8 is never 0 in the division below.
            if (dist < 256) {
                dist = 256;
            }
            score = (dot << 8) / (dist >> 8);
            boolean ownSide = actors[index].team == 0;
            boolean otherSide = actors[k].posZ < actors[index].posZ;
            if (ownSide == otherSide) {
                score += 50000;
            }
            if (countBlockers(k, unitTypes[actors[index].team].passSpeed) > 0) {
                score -= 60000;
            }
            if (needBoost) {
                score += 30000;
            }
            int value = score;
            if (score > bestValue) {
                bestIndex = k;
                bestValue = value;
            }
        }
        // The best score must reach at least 90000. A score of zero or less never qualifies,
        // because bestValue starts at 0.
        if (bestValue < 90000) {
            bestIndex = -1;
        }
        if (bestIndex >= 0) {
            passBall(index, bestIndex);
            if (index % 7 == 0) {
                setStateOnly(index, 1);
            } else {
                setActorState(index, 6);
            }
            return true;
        }
        return false;
    }

    // Shell sort of each team's actor order by distance to the ball.
    private static void sortByDistance() {
        int[] gaps = {7, 3, 1};
        // Squared distances to the ball come from dotProduct(dx, dz, dx, dz). Large offsets can
        // overflow int.
        for (int actor = 0; actor < 14; actor++) {
            if (actors[actor].active) {
                int dx = actors[actor].posX - ballX;
                int dz = actors[actor].posZ - ballZ;
                distances[actor] = dotProduct(dx, dz, dx, dz);
            } else {
                distances[actor] = Integer.MAX_VALUE;
            }
        }
        for (int side = 0; side < 2; side++) {
            int base = side == 0 ? 0 : 7;
            for (int gapIndex = 0; gapIndex < 3; gapIndex++) {
                int gap = gaps[gapIndex];
                for (int pos = gap; pos < 7; pos++) {
                    int cur = pos;
                    // distanceOrder holds actor indices, seven per team: 0..6 for side 0 and 7..13 for
                    // side 1. Each gap pass is an insertion sort by distances. Dead actors sort
                    // last because their distance is Integer.MAX_VALUE.
                    int item = distanceOrder[base + pos];
                    int itemDist = distances[item];
                    while (true) {
                        int prevIdx = distanceOrder[base + cur - gap];
                        int prevDist = distances[prevIdx];
                        // The cur < gap test comes after reading distanceOrder[base + cur - gap], so
                        // when pos >= gap the index is always in range. The second check below
                        // stops the walk before cur - gap goes negative.
                        if (cur < gap || prevDist <= itemDist) {
                            break;
                        }
                        distanceOrder[base + cur] = prevIdx;
                        cur -= gap;
                        if (cur < gap) {
                            break;
                        }
                    }
                    distanceOrder[base + cur] = item;
                }
            }
        }
    }

    private static boolean checkCooldown(int index) {
        if (gameTime < actors[index].nextTime) {
            return false;
        }
        int delay;
        // Actors with index % 7 == 0 are always ready again on the next check. Other actors wait
        // attackDelay when their type equals possessionTeam, and defenseDelay otherwise.
        if (index % 7 == 0) {
            delay = 0;
        } else if (actors[index].team == possessionTeam) {
            delay = unitTypes[actors[index].team].attackDelay;
        } else {
            delay = unitTypes[actors[index].team].defenseDelay;
        }
        actors[index].nextTime = gameTime + delay;
        return true;
    }

    private static void updateHomePosition(int index) {
        int type = actors[index].team;
        int targetIndex = ballCarrier;
        if (targetIndex >= 0) {
            if (actors[targetIndex].team != type || targetIndex % 7 == 0) {
                targetIndex = -1;
            }
        }
        if (targetIndex < 0) {
            if (matchState == 0 && type == possessionTeam) {
                // Operator precedence makes this (x + attackX) >> 1, the midpoint.
                actors[index].homeX = actors[index].formationX + actors[index].attackX >> 1;
                actors[index].homeZ = actors[index].formationZ + actors[index].attackZ >> 1;
            } else {
                int offsetY = 0;
                int leftY1 = actors[1].formationZ;
                int leftY2 = actors[6].formationZ;
                if (type == 0) {
                    if (ballZ > leftY1) {
                        offsetY = ballZ - leftY1;
                        if (leftY1 + offsetY > 3276800) {
                            offsetY = 3276800 - leftY1;
                        }
                    } else if (ballZ + (512 << 11) < leftY2) {
                        offsetY = ballZ + (512 << 11) - leftY2;
                    }
                }
                int rightY1 = actors[8].formationZ;
                int rightY2 = actors[13].formationZ;
                if (type == 1) {
                    if (ballZ < rightY1) {
                        offsetY = ballZ - rightY1;
                        if (rightY1 + offsetY < -3276800) {
                            offsetY = -3276800 - rightY1;
                        }
                    } else if (ballZ - (512 << 11) > rightY2) {
                        offsetY = ballZ - (512 << 11) - rightY2;
                    }
                }
                actors[index].homeX = actors[index].formationX;
                actors[index].homeZ = actors[index].formationZ + offsetY;
                if (actors[index].role == 1 && unitTypes[type].defenderCount == 2) {
                    actors[index].homeX >>= 1;
                }
            }
            // Scales homeX by 30/32. For example, 1000000 becomes 937500. homeZ is kept within
            // ±3080192.
            actors[index].homeX = actors[index].homeX * 30 >> 5;
            actors[index].homeZ = clamp(actors[index].homeZ, -3080192, 3080192);
        } else {
            // The target's progress between y and attackZ is scaled to 0..256 after a shift of 64.
            // The result is clamped, and then used to place this actor the same fraction along its
            // own x→corner line. An attackZ - y smaller than 256 would divide by zero.
            int offset = (actors[targetIndex].posZ - actors[targetIndex].formationZ)
                    / (actors[targetIndex].attackZ - actors[targetIndex].formationZ >> 8);
            offset += 64;
            if (offset < 0) {
                offset = 0;
            }
            if (offset > 256) {
                offset = 256;
            }
            actors[index].homeX = actors[index].formationX + (offset * (actors[index].attackX - actors[index].formationX) >> 8);
            actors[index].homeZ = actors[index].formationZ + (offset * (actors[index].attackZ - actors[index].formationZ) >> 8);
            actors[index].homeZ += type == 0 ? -200000 : 200000;
        }
    }

    private static void startBanner(int holdTime) {
        bannerStage = -1;
        bannerTimer = 2048;
        bannerHoldTime = holdTime;
    }

    private static void updateBanner() {
        if (bannerTimer > 0) {
            bannerTimer -= frameDelta;
        }
        // The charge state moves from -1 to 0 to 1 to 2 each time bannerTimer runs out. Level 0
        // lasts bannerHoldTime ms and level 1 lasts 2048 ms. At 2 it stops, and drawBanner hides the bar.
        if (bannerStage < 2 && bannerTimer <= 0) {
            if (++bannerStage == 0) {
                bannerTimer = bannerHoldTime;
            } else if (bannerStage == 1) {
                bannerTimer = 2048;
            }
        }
    }

    private static void drawBanner(int posX, int posY) {
        if (bannerStage == 2) {
            return;
        }
        int barY = 55;
        if (bannerStage < 0 && bannerTimer > 0) {
            barY = lerpByte(-55, 55, bannerTimer >> 3);
        } else if (bannerStage > 0 && bannerTimer > 0) {
            barY = lerpByte(55, -55, bannerTimer >> 3);
        }
        boolean compact = false;
        if (matchPeriod != 0 || matchState == 13) {
            compact = true;
        }
        drawScorePanel(-1, true, compact, false, 0, barY);
    }

    private static void moveChoiceCursor(int key) {
        if (matchesKey(key, 131072)) {
            choiceCursor--;
        }
        if (matchesKey(key, 131074)) {
            choiceCursor++;
        }
        // Wraps the selection within 0..choiceCount-1. choiceCount must not be zero, or the modulo
        // throws. The window start choiceScrollTop then moves just enough to keep choiceCursor visible.
        if (choiceCursor < 0) {
            choiceCursor += choiceCount;
        }
        choiceCursor %= choiceCount;
        while (choiceScrollTop > choiceCursor) {
            choiceScrollTop--;
        }
        while (choiceScrollTop + min(choiceCount, visibleMenuRows) <= choiceCursor) {
            choiceScrollTop++;
        }
    }

    private static void drawScorePanel(int index, boolean showBorder,
            boolean showScore, boolean showExtra, int hintCount, int panelY) {
        int height = 3;
        if (index >= 0) {
            height += 18;
        }
        height += 15 + 5;
        if (showExtra) {
            height += 15;
        }
        if (hintCount > 0) {
            height += getFontHeight(0) * hintCount + 3;
        }
        visibleMenuRows = hintCount;
        // Drops hint rows until the panel fits within 220 minus one line. visibleMenuRows is left
        // holding the number of rows that fit, and both the drawing loop and moveChoiceCursor read it.
        while (height > 220 - getFontHeight(0)) {
            height -= getFontHeight(0);
            visibleMenuRows--;
        }
        int y = panelY - (height >> 1);
        drawGraphics.setColor(0x00FFFFFF);
        drawGraphics.fillRect(0, y - 3, 176, height + 6);
        drawGraphics.setColor(0xB22026);
        drawGraphics.fillRect(0, y - 2, 176, 2);
        drawGraphics.fillRect(0, y - 3 + height + 3, 176, 2);
        y += 3;
        if (index >= 0) {
            drawText(0, labels[index], 88, y, 17);
            y += 18;
        }
        boolean scoreMode = showScore;
        int rowY = y;
        String scoreText;
        scoreText = "";
        if (scoreMode) {
            scoreText = new StringBuffer().append(scoreText).append(goalsA)
                    .append(" - ").append(goalsB).toString();
        } else {
            scoreText = new StringBuffer().append(scoreText).append('-')
                    .toString();
        }
        // labels[66] holds fixed three-character codes, indexed by homeTeamId and awayTeamId. The
        // string must be at least 3*(index+1) long.
        String leftLabel = labels[66].substring(homeTeamId * 3, homeTeamId * 3 + 3);
        String rightLabel = labels[66].substring(awayTeamId * 3, awayTeamId * 3 + 3);
        measureText(scoreText);
        int rightWidth = measureText(rightLabel);
        int totalWidth = 50 + measureText(leftLabel) + measureText(scoreText) + rightWidth;
        rowY += 4;
        drawPanel(88 - totalWidth / 2, rowY, totalWidth, 9);
        drawSprite(homeTeamId, 88 - totalWidth / 2, rowY, 16 + 4, 0);
        drawAlignedText(leftLabel, 88 - totalWidth / 2 + 16 + 3, rowY, 16 + 4);
        drawAlignedText(scoreText, 88, rowY, 17);
        drawAlignedText(rightLabel, 88 + totalWidth / 2, rowY, 24);
        drawSprite(awayTeamId, 88 + totalWidth / 2 - rightWidth - 3, rowY, 24, 0);
        rowY += 9 + 8;
        y += 15 + 5;
        if (showExtra) {
            String starsText = new StringBuffer().append(
                    tourEventData[tourEventOffsets[currentTrack] + 1]).toString();
            int starsX = 88 - (measureText(starsText) + 3 + 11 >> 1);
            drawSprite(107, starsX, y + 4, 6, 0);
            starsX += 7 * 2;
            drawAlignedText(starsText, starsX, y + 4, 6);
            y += 12;
        }
        if (hintCount > 0) {
            int rowEnd = choiceScrollTop + min(visibleMenuRows, hintCount);
            for (int row = choiceScrollTop; row < rowEnd; row++) {
                if (row == choiceCursor) {
                    drawGraphics.setColor(0xFF8400);
                    drawGraphics.fillRect(0, y, 176, getFontHeight(0));
                    drawGraphics.setColor((255) << 16 | (255) << 8 | 255);
                    drawText(0, labels[menuOptions[row]], 88, y, 17);
                } else {
                    drawGraphics.setColor((255) << 16 | (255) << 8 | 255);
                    drawGraphics.fillRect(0, y, 176, getFontHeight(0));
                    drawGraphics.setColor(0x00000000);
                    drawText(0, labels[menuOptions[row]], 88, y, 17);
                }
                y += row == rowEnd - 1 ? getFontHeight(0) + 3 : getFontHeight(0);
            }
            return;
        }
    }

    private static void drawPitchScene()
    {
        if(weather == 2)
        {
            // Snow slowly tints the depth bands toward 13948116 as the match clock runs; the fade
            // weight is capped at 204.
            int fade = gameTicks >> 18;
            if(fade > 204)
                fade = 204;
            for(int band = 0; band < stripeCount; band++)
                stripeScreenRows[band + band + 1] = blendColor(baseStripeColors[band + band + 1], 13948116, fade);
        }

        projectStripeRows(stripeZ, stripeScreenRows);
        drawPitchStripes();
        drawPitchLines();

        for(int fx = 0; fx < 100; fx++)
            if(effectType[fx] != 0)
            {
                effectAge[fx] += frameDelta;
                int spr = 0;
                if(effectType[fx] == 1)
                {
                    // Type 1 runs four frames over 552 time units (138 each), then the effect is
                    // skipped; types 2 and 3 run two frames over 400 and 600.
                    spr = (effectAge[fx] << 2) / 552;
                    if(spr >= 4)
                        continue;
                    spr += 123;
                }
                if(effectType[fx] == 2)
                {
                    spr = (effectAge[fx] << 1) / 400;
                    if(spr >= 2)
                        continue;
                    spr += 127;
                }
                if(effectType[fx] == 3)
                {
                    spr = (effectAge[fx] << 1) / 600;
                    if(spr >= 2)
                        continue;
                    spr += 125;
                }
                projectPoint(effectX[fx], effectY[fx], effectZ[fx]);
                drawSprite(spr, screenX, screenY, 3, 0);
            }

        // pick animation frames for all players
        for(int j = 0; j < 14; j++)
        {
            Actor player = actors[j];
            int unit = actors[j].team;

            // Indices 0 and 7 take goalkeeper frames; the other twelve take outfield frames chosen
            // by octant.
            if(j % 7 == 0)
            {
                int mir = 0;
                // Two-frame idle cycle: step is 0 for the first 250 units of each 500 and 1 for
                // the rest.
                int step = (player.stepCount % 500 << 1) / 500;
                if(ballCarrier == j)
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
                else if(player.kickTimer > 0)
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
                if(matchState == 1 && j == throwInTaker)
                    player.frame = 210;
                // Action playing overrides locomotion
                else if(player.tackleTimer >= 0)
                    player.frame = son + 186;
                else if(player.boostTimer >= 0)
                    player.frame = son + 194;
                else if(player.kickTimer >= 0)
                    player.frame = son + 202;
                else if(player.stunTimer >= 0)
                    player.frame = 211;
                else
                    player.frame = son + 154 + ((player.stepCount % 800 << 2) / 800 << 3);
            }
        }

        // Draws scenery for the far side before the sorted sprites, and for the near side after
        // them, so players overlap the correct edge.
        drawGoal(-3276800);

        // goal posts
        int cs = (currentTime >> 4) % 3;
        drawGraphics.setColor(0);
        projectPoint(-2293760, 0, -3276800);
        int sx1 = screenX, sy1 = screenY;
        projectPoint(-2293760, 420000, -3276800);
        drawGraphics.drawLine(sx1, sy1, sx1, screenY);
        drawSprite(cs + 143, sx1, screenY, 20, 0);
        projectPoint(2293760, 0, -3276800);
        int sx2 = screenX, sy2 = screenY;
        projectPoint(2293760, 420000, -3276800);
        drawGraphics.drawLine(sx2, sy2, sx2, screenY);
        drawSprite(cs + 143, sx2, screenY, 20, 0);
        projectPoint(2293760, 0, 3276800);
        int sx3 = screenX, sy3 = screenY;
        projectPoint(2293760, 420000, 3276800);
        drawGraphics.drawLine(sx3, sy3, sx3, screenY);
        drawSprite(cs + 143, sx3, screenY, 20, 0);
        projectPoint(-2293760, 0, 3276800);
        int sx4 = screenX, sy4 = screenY;
        projectPoint(-2293760, 420000, 3276800);
        drawGraphics.drawLine(sx4, sy4, sx4, screenY);
        drawSprite(cs + 143, sx4, screenY, 20, 0);

        // shot indicator arrow
        if(ballCarrier >= 0 && ballCarrier < 7 && (matchState == 2 || matchState == 3) && setPieceKickTime < 0)
        {
            int tx = kickTargetX;
            int lift = 0;
            int tz = kickTargetZ;
            // Aim beyond a goal line is drawn as a crosshair on the goal plane; the overshoot past
            // the line becomes the height on the goal.
            if(abs(kickTargetZ) > 3276800)
            {
                int goalZ;
                int ar;
                if(kickTargetZ < -3276800)
                {
                    goalZ = -3276800;
                    ar = -kickTargetZ - 3276800;
                }
                else
                {
                    goalZ = 3276800;
                    ar = kickTargetZ - 3276800;
                }
                int nxD = 0, nzD = 0, nxS = 0, nzS = 0;
                projectPoint(tx, ar, goalZ);
                int cx = screenX, cy = screenY;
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
                int radius = max(131072, approxDistance(kickTargetX - actors[setPieceTaker].posX, kickTargetZ - actors[setPieceTaker].posZ) >> 3);
                projectPoint(kickTargetX, 0, kickTargetZ);
                int cx = screenX, cy = screenY;
                drawSprite(293, cx, cy, 3, 0);
                projectPoint(tx + radius, 0, tz);
                int nxD = screenX - cx, nzD = screenY - cy;
                // Depth axis uses two-thirds of the radius so the ring looks flattened in
                // perspective.
                projectPoint(tx, 0, tz + (radius << 1) / 3);
                int nxS = screenX - cx, nzS = screenY - cy;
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
                int entryZ = entry >= 0 ? actors[entry].posZ : entry == -1 ? ballZ : 0;
                int other;
                // Insertion step of the shell sort: shift deeper entries up by gap until one is
                // not deeper than entryZ. Entries below -1 sort at depth 0 on the first read, but
                // the loop update reads ballZ for any negative entry.
                for(int otherZ = (other = drawOrder[q - gap]) >= 0 ? actors[other].posZ : other == -1 ? ballZ : 0; q >= gap && otherZ > entryZ; otherZ = (other = drawOrder[q - gap]) >= 0 ? actors[other].posZ : ballZ)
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
                if(actors[j].active)
                {
                    projectPoint(actors[j].posX, 0, actors[j].posZ);
                    int sx = actors[j].markerX = screenX;
                    int sy = actors[j].markerY = screenY;

                    projectPoint(actors[j].posX, actors[j].posY, actors[j].posZ);
                    actors[j].screenX = screenX;
                    actors[j].screenY = screenY;

                    if(gameMode == 4 && trainingScene < 500 && (j < 1 || j > 2))
                    {
                        drawSprite(98, sx, sy + 4, 33, 0);
                    }
                    else if(j % 7 == 0)
                    {
                        drawShadow(sx, sy);
                        if(j == activeActor)
                            drawControlledPlayerMarker(sx, sy);
                        drawSprite(actors[j].frame, actors[j].screenX, actors[j].screenY, 33, actors[j].flipState);
                    }
                    else
                    {
                        // Each number style owns a block of 8 sprites starting at 212.
                        int numberBase = (j < 7 ? homeNumbers << 3 : awayNumbers << 3) + 212;
                        int shirtColor = j < 7 ? homeShirt : awayShirt;
                        int stripeColor = j < 7 ? homeStripe : awayStripe;
                        int frameIndex = actors[j].frame - 154;
                        int flipping = 0;
                        int baseFrame = 154 + (frameIndex & 7);
                        int halfWidth = imageWidth(baseFrame) >> 1;
                        int spriteX = frameAnchors[frameIndex << 1] + actors[j].screenX - halfWidth;
                        int spriteY = frameAnchors[(frameIndex << 1) + 1] + actors[j].screenY - imageHeight(baseFrame);
                        int shirtX = shirtRects[frameIndex << 2] + spriteX;
                        byte shirtW = shirtRects[(frameIndex << 2) + 2];
                        int numberX = spriteX + numberOffsets[(frameIndex << 1) + 1];
                        int numberFrame = frameIndex;
                        // Frames 56 and up are mirrored when the ball is on the positive X side,
                        // so the sprite, shirt and number offsets are reflected about the anchor.
                        if(frameIndex >= 56 && ballX > 0)
                        {
                            spriteX = actors[j].screenX + halfWidth - frameAnchors[frameIndex << 1];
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
                        drawShadow(sx, sy);
                        if(j == activeActor)
                            drawControlledPlayerMarker(sx, sy);

                        // shirt body, then the stripe in the other colour
                        int swapColors = 0;
                        // Octant 4 swaps shirt and stripe colours.
                        if((frameIndex & 7) == 4)
                            swapColors = 1;
                        drawGraphics.setColor(swapColors != 0 ? stripeColor : shirtColor);
                        drawGraphics.fillRect(shirtX, shirtRects[(frameIndex << 2) + 1] + spriteY, shirtW, shirtRects[(frameIndex << 2) + 3]);
                        int stripeOffset = 0;
                        // Stripe width and offset depend on the frame's view angle: odd frames
                        // give three-quarters of the shirt width, others give half.
                        int stripeW = (frameIndex & 1) == 1 ? shirtW * 3 >> 2 : shirtW >> 1;
                        if((frameIndex & 3) >> 1 == 1)
                            stripeOffset = shirtW >> 2;
                        else if((frameIndex & 3) == 0)
                            stripeOffset = shirtW >> 1;
                        drawGraphics.setColor(swapColors != 0 ? shirtColor : stripeColor);
                        drawGraphics.fillRect(shirtX + stripeOffset, shirtRects[(frameIndex << 2) + 1] + spriteY, stripeW, shirtRects[(frameIndex << 2) + 3]);
                        drawSprite(actors[j].frame, spriteX, spriteY, flipping == 0 ? 20 : 24, flipping);
                        // With settings[29] equal to 1 the numbers cycle over time, each player
                        // offset by two; otherwise they follow the body frame.
                        drawSprite(((settings[29] == 1 ? (gameTime >> 7) + (j << 1) : numberFrame) & 7) + numberBase,
                                   numberX, spriteY + numberOffsets[frameIndex << 1], 33, 0);
                    }
                }
            }
            else if(entry == -1)
            {
                if(matchState == 0 && (ballCarrier == 7 || ballCarrier == 0))
                {
                    // ball held by the goalkeeper
                    int dx2 = 0;
                    // The held ball sits at mid-height of the keeper sprite, at the hands during a
                    // dive, or at the top when state is 7.
                    int dy2 = -imageHeight(actors[7].frame) >> 1;
                    int anchor = 17;
                    if(actors[7].state != 2 && actors[7].state != 4)
                    {
                        if(actors[7].state == 7)
                        {
                            dy2 = -imageHeight(actors[7].frame);
                            anchor = 17;
                        }
                    }
                    else if(actors[7].velX < 0)
                    {
                        dx2 = -imageWidth(actors[7].frame) >> 1;
                        anchor = 6;
                    }
                    else
                    {
                        dx2 = imageWidth(actors[7].frame) >> 1;
                        anchor = 10;
                    }
                    drawBallSprite(actors[7].screenX + dx2, actors[7].screenY + dy2, anchor);
                }
                else if(matchState != 0 || ballCarrier != 0)
                {
                    if(matchState != 5 || penaltyStage != 1)
                    {
                        // ball shadow, then the ball
                        projectPoint(ballX, 0, ballZ);
                        drawSprite(122, screenX, screenY, 3, 0);
                        projectPoint(ballX, ballY, ballZ);
                        drawBallSprite(screenX, screenY, 33);
                    }
                    // Side arrows at the ball's screen row are drawn only while a restart for unit
                    // 0 waits to begin.
                    if(ballCarrier == -1 && curlTime >= 0 && actors[lastTouchActor].team == 0 && curlAccelX == 0 && curlAccelZ == 0 && (matchState == 0 || gameMode == 4))
                    {
                        drawSprite(94, 10, screenY, 6, 0);
                        drawSprite(95, 166, screenY, 10, 0);
                    }
                }
            }
            else if(matchState == 11)
            {
                // Intro walker uses the same 4-frame, 800-unit run cycle as outfield players.
                int animStep = (walkerDistance % 800 << 2) / 800 << 3;
                int frame = walkerBaseFrame + animStep;
                projectPoint(walkerX, 0, 0);
                int sx = screenX;
                int sy = screenY;
                int frameIndex = frame - 154;
                int baseFrame = 154 + (frameIndex & 7);
                int spriteX = frameAnchors[frameIndex << 1] + screenX - (imageWidth(baseFrame) >> 1);
                int spriteY = frameAnchors[(frameIndex << 1) + 1] + screenY - imageHeight(baseFrame);
                drawShadow(sx, sy);
                int shirtX = shirtRects[frameIndex << 2] + spriteX;
                byte shirtW = shirtRects[(frameIndex << 2) + 2];
                drawGraphics.setColor(0xFFFFFF);
                drawGraphics.fillRect(shirtX, shirtRects[(frameIndex << 2) + 1] + spriteY, shirtW, shirtRects[(frameIndex << 2) + 3]);
                drawGraphics.setColor(0);
                drawGraphics.fillRect(shirtX + 2, shirtRects[(frameIndex << 2) + 1] + spriteY, shirtW - 4, shirtRects[(frameIndex << 2) + 3]);
                drawSprite(frame, spriteX, spriteY, 20, 0);
                int numberFrame = (frameIndex & 7) / 4;
                drawSprite(numberFrame + 268, spriteX + numberOffsets[(frameIndex << 1) + 1], spriteY + numberOffsets[frameIndex << 1], 33, 0);
            }
        }

        drawGoal(3276800);

        // rain (1) or snow (2)
        if(weather == 1 || weather == 2)
        {
            int change = frameDelta;
            int startColor, endColor;
            int fall;
            if(weather == 1)
            {
                startColor = 13948116;
                endColor = 12505301;
                fall = change << 12;
            }
            else
            {
                startColor = 0xFFFFFF;
                endColor = 13948116;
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
                drawGraphics.setColor(blendColor(startColor, endColor, depth / 25));
                projectPoint(particleX[k], particleY[k], particleZ[k]);
                if(weather == 1)
                {
                    drawGraphics.fillRect(screenX, screenY, 1, 6);
                }
                else
                {
                    drawHLine(screenX - 1, screenY, screenX + 2);
                    drawGraphics.drawLine(screenX, screenY - 1, screenX, screenY + 1);
                }
            }
        }

        if(settings[14] == 1 && matchState != 8 && matchState != 5 && matchState != 10 && matchState != 9 && matchState != 13
                && (matchState != 11 || walkOnStage >= 2 && bannerTimer < 0)
                && (matchState != 0 || pendingState != 10))
        {
            if(gameMode != 4 || !dialogOpen)
            {
                // match clock
                if(gameMode != 6 && gameMode != 4 && (matchPeriod >= 2 || gameTicks < 45000000 || blinkOn))
                {
                    int timePos = gameTicks;
                    // After the second period starts, the clock shows time since 54000000, except
                    // in sub-state 9 of period 2.
                    if(matchPeriod >= 2 && (matchPeriod != 2 || pendingState != 9))
                        timePos -= 54000000;
                    // 600000 units per minute and 10000 per second, so 45000000 is 75 minutes.
                    int minutes = timePos / 600000;
                    int seconds = timePos / 10000 % 60;
                    String clock = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(':')
                            .append(seconds < 10 ? "0" : "").append(seconds).toString();
                    drawAlignedText(clock, 176 - measureText(clock) - 4, 4, 20);
                }

                // Points are shown once they pass a third of the target; the counter keeps 8
                // fractional bits.
                if(gameMode == 1 && (goalBonus >> 8 > pointsStart / 3 || blinkOn))
                    drawAlignedText(new StringBuffer().append(goalBonus >> 8).toString(), 172, 15, 24);

                // score with both badges
                if(gameMode != 4)
                {
                    drawSprite(homeTeamId, 4, 4, 20, 0);
                    String score = new StringBuffer().append(goalsA).append(" - ").append(goalsB).toString();
                    int scoreWidth = measureText(score);
                    drawAlignedText(score, 22, 4, 20);
                    drawSprite(awayTeamId, scoreWidth + 20 + 4, 4, 20, 0);
                }

                // gauge bar
                if(gameMode != 4 || trainingScene >= 200)
                {
                    drawGraphics.setColor(0);
                    drawGraphics.fillRect(4, 207, 30, 9);
                    int red = 0;
                    int green = 255;
                    if(unitTypes[0].power < 1024)
                    {
                        // Below 1024 the bar colour goes from dark yellow toward yellow; at 1024
                        // and above it is green.
                        red = 128 + (unitTypes[0].power >> 3);
                        green = 128 + (unitTypes[0].power >> 3);
                    }
                    drawGraphics.setColor(red << 16 | green << 8);
                    // Fill width is 29 px scaled by gauge/1024; a gauge of 0 gives a negative
                    // width.
                    drawGraphics.fillRect(5, 208, 29 * (unitTypes[0].power - 1) >> 10, 7);
                }
                if(gameMode != 4)
                {
                    drawSelectedName();
                }

                // minimap
                drawGraphics.setColor(0xFFFFFF);
                drawGraphics.drawRect(142, 172, 30, 44);
                drawGraphics.drawLine(142, 194, 171, 194);
                for(int j = 0; j < 14; j++)
                    if(actors[j].active && (gameMode != 4 || j >= 1 && j <= 2 || trainingScene >= 500 && j == 8) && j != activeActor)
                    {
                        drawGraphics.setColor(j < 7 ? 0xFF0000 : 0x99);
                        drawGraphics.fillRect(142 + radarX(actors[j].posX) - 1, 172 + radarY(actors[j].posZ) - 1, 2, 2);
                    }
                // Index 0 fails this test, so selecting player 0 draws no cross.
                if(activeActor > 0)
                {
                    drawGraphics.setColor(0xFFFF00);
                    drawGraphics.fillRect(142 + radarX(actors[activeActor].posX) - 1 - 1, 172 + radarY(actors[activeActor].posZ) - 1, 4, 2);
                    drawGraphics.fillRect(142 + radarX(actors[activeActor].posX) - 1, 172 + radarY(actors[activeActor].posZ) - 1 - 1, 2, 4);
                }

                drawGraphics.setColor(0xFFFFFF);
                drawGraphics.fillRect(142 + radarX(ballX) - 1, 172 + radarY(ballZ) - 1, 2, 2);
                if((matchState == 3 || matchState == 2) && ballCarrier >= 0 && ballCarrier < 7)
                {
                    drawGraphics.setColor(16709227);
                    drawGraphics.drawLine(142 + radarX(ballX), 172 + radarY(ballZ), 142 + radarX(kickTargetX), 172 + radarY(kickTargetZ));
                }

                // marker at the screen edge for a selected player who is off screen
                if(activeActor != ballCarrier && activeActor % 7 != 0)
                {
                    int target = activeActor;
                    // Adding 128 to the 512-entry sine table gives the cosine, a quarter turn
                    // ahead.
                    int offX = sinTable[(actors[target].heading >> 16) + 128 & 0x1ff] << 3;
                    int offZ = sinTable[actors[target].heading >> 16 & 0x1ff] << 3;
                    projectPoint(actors[target].posX + offX, 0, actors[target].posZ + offZ);
                    int edgeX = clamp(screenX, 10, 166);
                    int edgeY = clamp(screenY, 10, 210);
                    // The marker is drawn only when the projected point falls off screen, clamped
                    // 10 px inside the edges; the black copy 3 px lower acts as a shadow.
                    if(screenX < 10 || screenX > 166 || screenY < 10 || screenY > 210)
                    {
                        // Scales the player's box down to marker size.
                        int markW = (actors[target].dirX << 6) / 249660;
                        int markH = (actors[target].dirZ << 6) / 249660;
                        int left = edgeX - (markW >> 1);
                        int top = edgeY - (markH >> 1);

                        drawGraphics.setColor(0);
                        fillMarkerTriangle(left, top + 3, markW, markH);

                        drawGraphics.setColor(16709227);
                        fillMarkerTriangle(left, top, markW, markH);
                    }
                }
            }
        }
        else if(matchState == 0 && pendingState == 10)
            drawSelectedName();
        if(gameMode != 4 || trainingScene == 302)
            drawPassTargetMarker();
    }

    /**
     * Draws an arrow at the pointer target, clamped to the screen. It shows only for 500 units
     * after pointerShownAt, or indefinitely while that is negative.
     */
    private static void drawPassTargetMarker()
    {
        if(passTarget >= 0 && ballCarrier >= 0 && ballCarrier < 7 && (pointerShownAt < 0 || gameTime - pointerShownAt < 500))
        {
            int dir = 0;
            int dx = actors[passTarget].screenX - actors[ballCarrier].screenX;
            int dy = actors[passTarget].screenY - actors[ballCarrier].screenY;
            if(!isInsideRect(actors[passTarget].screenX, actors[passTarget].screenY, 4, 4, 167, 211))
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

            int px = clamp(actors[passTarget].screenX, 4, 171);
            int py = clamp(actors[passTarget].screenY, 4, 215);

            if(matchState == 2 || matchState == 3)
            {
                drawSprite(136, px, py, 3, dir);
            }
            else
            {
                // Sprite 137 marks a target that countBlockers reports as blocked for the controlled unit's slot.
                if(countBlockers(passTarget, unitTypes[actors[ballCarrier].team].passSpeed) == 0)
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
        if(matchState != 5 && (matchState != 0 || pendingState != 10))
            index = activeActor;
        else
            index = lastTouchActor;
        String str = actors[index].name;
        if(actors[index].bookings == 1)
            str = new StringBuffer().append(str).append(" *").toString();
        // Centres the text, a 16 px badge and a 6 px gap on the 88 px screen midline.
        int x2 = 88 - (measureText(str) + 6 + 16) / 2;
        drawSprite(index < 7 ? homeTeamId : awayTeamId, x2, 216, 36, 0);
        drawAlignedText(str, x2 + 16 + 3, 216, 36);
    }

    private static void drawPitchLines() {
        int[] mapX = markingPoints;
        int[] mapY = markingScreen;
        int trackCnt = markingPoints.length / 2;
        int height = -cameraHeight >> 8;
        // project every track point onto the screen; points behind the camera are marked with MIN_VALUE
        for (int seg = 0, tp = 0; seg < trackCnt; seg++, tp += 2) {
            int dx = mapX[tp] - cameraPosX;
            // Track points are stored as x,z pairs in markingPoints, and their projected screen x,y is
            // written back into the same slot pair of markingScreen. So markingScreen must be at least as long as
            // markingPoints.
            int dz = cameraPosZ - mapX[tp + 1] >> 8;
            int sy = height * cosTilt + dz * sinTilt;
            int depth;
            // A depth below 1 means the point is behind the camera or too close to it. The
            // sentinel keeps the division from hitting zero, and later draw loops skip any point
            // that carries it.
            if ((depth = dz * cosTilt - height * sinTilt >> 8) >= 1) {
                // 88 and 110 are half of the 176 by 220 screen, so the projected point is centred
                // there. The << 6 and >> 5 together scale by two before the divide by depth.
                mapY[tp]     = 88 + (((dx << 6) / depth) >> 5);
                mapY[tp + 1] = 110 - (((sy << 6) / depth) >> 5);
            } else {
                mapY[tp] = Integer.MIN_VALUE;
            }
        }
        drawGraphics.setColor(0xFFFFFF);
        for (int track = 0; track < markingSegments.length; track += 2) {
            // markingSegments holds pairs of track point indices, and each pair is one line segment. A
            // segment is drawn only when both of its ends were projected in front of the camera.
            if (mapY[markingSegments[track] << 1] != Integer.MIN_VALUE &&
                mapY[markingSegments[track + 1] << 1] != Integer.MIN_VALUE) {
                drawGraphics.drawLine(
                    mapY[markingSegments[track] << 1], mapY[(markingSegments[track] << 1) + 1],
                    mapY[markingSegments[track + 1] << 1], mapY[(markingSegments[track + 1] << 1) + 1]
                );
            }
        }
        // arcs: center point index, radius, start angle, end angle
        for (int td = 0; td < pitchArcs.length; td += 4) {
            // Angles are stored in units of 1/512 turn and are shifted into 16.16 fixed point
            // here. The sine table uses the same 512 steps, and adding 128 (a quarter turn) gives
            // the cosine.
            int start = pitchArcs[td + 2] << 16;
            int stop  = pitchArcs[td + 3] << 16;
            int cx    = markingPoints[pitchArcs[td] << 1];
            int cz    = markingPoints[(pitchArcs[td] << 1) + 1];
            int rad   = pitchArcs[td + 1];
            // The segment count comes from the stop angle in steps of 10. For example, a stop of
            // 40 gives 4 points. A stop below 10 gives seg = 0, and exactly 10 gives seg = 1,
            // which makes the divisor on the next line zero.
            int seg   = stop / 0xa0000;
            int angle = start;
            // The step divides stop, not stop minus start, so the arc always spans a width of stop
            // no matter where it starts.
            int step  = stop / (seg - 1);
            projectPoint(cx + (rad >> 8) * (sinTable[(angle >> 16) + 128 & 511] >> 6), 0,
                         cz + (rad >> 8) * (sinTable[(angle >> 16) & 511] >> 6));
            int prevX = screenX;
            int prevY = screenY;
            angle += step;
            for (int i = 1; i < seg; i++, angle += step) {
                projectPoint(cx + (rad >> 8) * (sinTable[(angle >> 16) + 128 & 511] >> 6), 0,
                             cz + (rad >> 8) * (sinTable[(angle >> 16) & 511] >> 6));
                // This joins consecutive arc points, but only when both projected in front of the
                // camera. The off-screen marker from projectPoint is the same MIN_VALUE sentinel
                // used for track points.
                if (screenX != Integer.MIN_VALUE && prevX != Integer.MIN_VALUE) {
                    drawGraphics.drawLine(prevX, prevY, screenX, screenY);
                }
                prevX = screenX;
                prevY = screenY;
            }
        }
    }

    private static void drawAdBoardChange(int index, int x, int y) {
        int frame = index + 1;
        // strip height grows over the last 500 ticks of each 3000-tick cycle
        int stripHeight = (currentTime % 3000 - 2500) * 5 / 500;
        for (int row = 0; row < 4; row++) {
            int offset = row * 20 / 4;
            int spriteId = 132 + frame % 3;
            int left = x - anchorOffsetX(24, 63);
            int top = y - 20 + offset - anchorOffsetY(24, stripHeight);
            // Work is skipped for strips that lie fully off the 176 by 220 screen. The clip is
            // then narrowed to the scrolled viewport so the sprite draws only inside the strip.
            if (left < 176 && top < 220 && left + 63 >= 0 && top + stripHeight >= 0) {
                int clipLeft = left;
                int clipTop = top;
                int clipRight = left + 63;
                int clipBottom = top + stripHeight;
                if (clipLeft < clipX) {
                    clipLeft = clipX;
                }
                if (clipTop < clipY) {
                    clipTop = clipY;
                }
                if (clipRight > clipWidth + clipX) {
                    clipRight = clipWidth + clipX;
                }
                if (clipBottom > clipHeight + clipY) {
                    clipBottom = clipHeight + clipY;
                }
                drawGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                drawSprite(spriteId, left, top - offset, 0, 0);
                applyClip();
            }
        }
    }

    private static void drawGoalAdBoards() {
        // The horizon band is skipped when its projected y falls outside 0 to 239.
        if (screenY < 0 || screenY >= 240) return;
        int i = currentTime / 3000;
        int tx = screenX - 63;
        int j = i;
        // Sign tiles are 63 pixels wide. The first loop fills rightward from the horizon point,
        // and the second fills leftward, stepping the tile index back one place in its cycle of
        // three (it stays non-negative) so neighbouring signs keep cycling through sprites 132 to 134.
        for (int x = screenX; x < 176 + 63; x += 63) {
            drawSprite(132 + (j % 3), x, screenY, 40, 0);
            if (currentTime % 3000 > 2500) drawAdBoardChange(j, x, screenY);
            j++;
        }
        for (; tx > 0; tx -= 63) {
            i = (i + 2) % 3;
            drawSprite(132 + (i % 3), tx, screenY, 40, 0);
            if (currentTime % 3000 > 2500) drawAdBoardChange(i, tx, screenY);
        }
    }

    private static void drawGoal(int z) {
        if (z < 0) {
            // These are fixed-point world units, with 65536 equal to 1.0. Posts are placed from
            // -39 to +39 in steps of 14 units, at a fixed offset beyond the gate plane.
            int i = -2555904;
            while (i < 2555904) {
                projectPoint(i, 0, z - 327680);
                drawSprite(147, screenX, screenY, 33, 0);
                i += 917504;
            }
        }
        if (z < 0) {
            projectPoint(0, 0, z - 262144);
            drawGoalAdBoards();
        }
        projectPoint(-600310, 0, z);
        int lx = screenX;
        int ly = screenY;
        projectPoint(600310, 0, z);
        int rx = screenX;
        int ry = screenY;
        projectPoint(-600310, 560000, z);
        int height = ly - screenY;
        // The phase offsets the tiled texture by half the projected gate width, taken modulo the
        // tile width of 20.
        int phase = ((rx - lx) >> 1) % 20;
        if (z < 0) {
            drawSprite(151, lx - 2, ly, 36, 0);
            drawSprite(151, rx + 3, ry, 40, 4);
            drawSprite(149, lx - 2, ly - height, 36, 0);
            drawSprite(149, rx + 3, ly - height, 40, 4);
            drawTiledLayer(150, lx - 2, ly - height, 6, height - 16, 0, 0);
            drawTiledLayer(150, (rx + 3) - 6, ly - height, 6, height - 16, 0, 0);
            drawTiledLayer(153, (lx - 2) + 6, ly - height, ((rx + 5) - lx) - 12, height - 16, phase, 0);
            drawTiledLayer(152, (lx - 2) + 6, (ly - height) - 16, ((rx + 5) - lx) - 12, 16, phase, 0);
            drawGraphics.setColor(0xd7ddf0);
            drawGraphics.drawLine((lx - 3) + 6, (ly - height) - 16, (rx + 3) - 6, (ly - height) - 16);
            drawGraphics.setColor(0xa0a0a0);
            drawGraphics.drawLine((lx - 3) + 6, ly - 16, (rx + 3) - 6, ly - 16);
        }
        drawGraphics.setColor(0xa0a0a0);
        drawGraphics.drawLine(lx, ly, lx, ly - height);
        drawGraphics.drawLine(rx, ry, rx, ry - height);
        drawGraphics.drawLine(lx, ly - height, rx, ry - height);
        drawGraphics.setColor(0xd7ddf0);
        drawGraphics.drawLine(lx - 1, ly, lx - 1, (ly - height) - 1);
        drawGraphics.drawLine(rx + 1, ry, rx + 1, (ry - height) - 1);
        drawGraphics.drawLine(lx - 1, (ly - height) - 1, rx + 1, (ry - height) - 1);
        drawGraphics.setColor(0xffffff);
        drawGraphics.drawLine(lx - 2, ly, lx - 2, (ly - height) - 2);
        drawGraphics.drawLine(rx + 2, ry, rx + 2, (ry - height) - 2);
        drawGraphics.drawLine(lx - 2, (ly - height) - 2, rx + 2, (ry - height) - 2);
        // When z is below zero the gate is drawn from one side, and when it is above zero from the
        // other. Each branch draws its backdrop in the order that keeps near parts painted last.
        if (z > 0) {
            drawTiledLayer(152, lx - 1, ly - height, (rx - lx) + 3, 16, phase, 0);
            drawTiledLayer(153, lx - 1, (ly - height) + 16, (rx - lx) + 3, ((height + 16) - 16), phase, 0);
            drawGraphics.setColor(0xd7ddf0);
            drawGraphics.drawLine(lx - 1, (ly - height) + 16, rx + 1, (ly - height) + 16);
            drawGraphics.setColor(0xa0a0a0);
            drawGraphics.drawLine(lx - 1, ly + 16, rx + 1, ly + 16);
            drawGraphics.setColor(0xd7ddf0);
            drawGraphics.drawLine(lx - 1, (ly - height) - 1, lx - 1, ly + 16);
            drawGraphics.drawLine(rx + 1, (ly - height) - 1, rx + 1, ly + 16);
        }
        if (z > 0) {
            projectPoint(0, 0, z + 0x40000);
            // Nothing after this point is drawn when the horizon projects below the screen, and
            // that includes the posts.
            if (screenY > 240) return;
            drawGoalAdBoards();
        }
        if (z > 0) {
            int j = -2555904;
            while (j < 2555904) {
                projectPoint(j, 0, z + 327680);
                drawShadow(screenX, screenY);
                drawSprite(146, screenX, screenY, 33, 0);
                j += 917504;
            }
        }
    }

    private static void fillMarkerTriangle(int x, int y, int w, int h) {
        // The base half-width is a quarter of the perpendicular of (w, h), so the triangle's apex
        // sits at (x+w, y+h).
        int hw = -h >> 2;
        int hh = w >> 2;
        DirectUtils.getDirectGraphics(drawGraphics).fillTriangle(
            x - hw, y - hh,
            x + hw, y + hh,
            x + w,  y + h,
            drawGraphics.getColor() & 0xffffff | 0xff000000
        );
    }

    private static void drawTiledLayer(int spriteId, int x, int y, int width, int height, int phase, int flip) {
        setClipRect(x, y, width, height);
        int fw = imageWidth(spriteId);
        int fh = imageHeight(spriteId);
        // Tiling starts one frame before the origin so that a non-zero phase still covers the left
        // and top edges. The clip trims the overflow.
        for (int dy = y - fh; dy < y + height; dy += fh) {
            for (int dx = (x - fw) + phase; dx < x + width; dx += fw) {
                drawSprite(spriteId, dx, dy, 20, 0);
            }
        }
        // This resets the clip to the full 176 by 220 screen, not to whatever clip was set before.
        setClipRect(0, 0, 176, 220);
    }

    private static void drawControlledPlayerMarker(int x, int y) {
        if (matchState > 7) return;
        // A negative start time means no pass or shoot key is held, and in that case the idle arrow
        // sprite 286 is shown.
        int startTime = max(passPressTime, shootPressTime);
        int spriteId = 286;
        if (startTime >= 0) {
            int elapsed = gameTime - startTime;
            if (elapsed >= 500 && (gameMode != 4 || trainingScene >= 500)) spriteId = 288;
            else spriteId = 287;
        }
        drawSprite(spriteId, x, y, 3, 0);
        // The pointer triangle is drawn only when the active actor is not the current target. The
        // tip sits 1.5 direction lengths ahead, and the base is half a length wide.
        if (activeActor != ballCarrier) {
            int index = activeActor;
            int baseX = actors[index].posX;
            int baseZ = actors[index].posZ;
            int dirX = actors[index].dirX << 1;
            int dirZ = actors[index].dirZ << 1;
            baseX += dirX * 3 / 4;
            baseZ += dirZ * 3 / 4;
            drawGraphics.setColor(0xeff3ad);
            projectPoint(baseX - dirZ / 4, 0, baseZ + dirX / 4);
            int x1 = screenX;
            int y1 = screenY;
            projectPoint(baseX + dirZ / 4, 0, baseZ - dirX / 4);
            int x2 = screenX;
            int y2 = screenY;
            projectPoint(baseX + dirX * 3 / 4, 0, baseZ + dirZ * 3 / 4);
            DirectUtils.getDirectGraphics(drawGraphics).fillTriangle(x1, y1, x2, y2, screenX, screenY, drawGraphics.getColor() & 0xffffff | 0xff000000);
        }
    }

    private static void drawShadow(int x, int y) {
        if (weather == 3) {
            drawSprite(140, x - 5, y + 3, 36, 0);
            drawSprite(140, x + 5, y + 3, 40, 4);
            drawSprite(140, x - 5, y - 3, 20, 5);
            drawSprite(140, x + 5, y - 3, 24, 2);
            return;
        } else {
            drawSprite(141, x, y, 3, 0);
            return;
        }
    }

    private static void drawBallSprite(int x, int y, int anchor) {
        int vx = ballVelX >> 10;
        int vz = ballVelZ >> 10;
        // This rotates the heading by a fixed angle in 8.8 fixed point. The quadrant of the result
        // picks the flip, and the dominant axis picks between the 112 and 117 sprite sets.
        int rotX = (vx * 60547) / 2 + (vz * 25079) / 2 >> 8;
        int rotZ = vx * -12539 + (vz * 60547) / 2 >> 8;
        int flip = 0;
        int spriteId = 112;
        if (rotX > 0 && rotZ > 0) {
            flip = 1;
            if (abs(rotX) < abs(rotZ)) spriteId = 117;
        } else if (rotX < 0 && rotZ > 0) {
            flip = 2;
            if (abs(rotX) > abs(rotZ)) spriteId = 117;
        } else if (rotX < 0 && rotZ < 0) {
            flip = 3;
            if (abs(rotX) < abs(rotZ)) spriteId = 117;
        } else if (abs(rotX) > abs(rotZ)) {
            spriteId = 117;
        }
        // The frame changes every 16 ticks of ballRollPhase and cycles through 5 frames.
        int frame = (ballRollPhase >> 4) % 5;
        drawSprite(spriteId + frame, x, y, anchor, flip);
    }

    private static void drawPanel(int panelX, int panelY, int width, int height) {
        drawGraphics.setColor(0xe9e9e9);
        drawGraphics.fillRect(panelX - 4, panelY, width + 8, height);
        drawGraphics.fillRect(panelX, panelY - 4, width, 4);
        drawGraphics.fillRect(panelX, panelY + height, width, 3);
        drawGraphics.setColor(0x767676);
        drawHLine(panelX, panelY - 4, panelX + width);
        drawHLine(panelX, (panelY + height + 4) - 1, panelX + width);
        drawVLine(panelX - 4, panelY, panelY + height);
        drawVLine((panelX + width + 4) - 1, panelY, panelY + height);
        drawSprite(89, panelX, panelY, 40, 0);
        drawSprite(89, panelX + width, panelY, 36, 1);
        drawSprite(89, panelX + width, panelY + height, 20, 2);
        drawSprite(89, panelX, panelY + height, 24, 3);
    }

    /**
     * Advances every active actor by one 30-unit tick, then moves the ball, resolves the field
     * boundaries, separates or tackles overlapping players and lets players take the ball. The
     * method returns early when a tackle is judged a foul, so the remaining pair and ball checks
     * are skipped for that tick.
     */
    private static void stepMatchPhysics() {
        for (int idx = 0; idx < 14; idx++) {
            if (actors[idx].active) {
                if (actors[idx].boostTimer >= 0)
                    actors[idx].boostTimer -= 30;
                if (actors[idx].tackleTimer >= 0) {
                    // The cooldown threshold grows with groundSlide. With groundSlide = 0 it is 1600 * 192
                    // >> 9 = 600, and with groundSlide = 64 it is 1600 * 256 >> 9 = 800. Above the
                    // threshold the actor keeps bouncing; below it the actor is released while the
                    // cooldown still runs down.
                    if (actors[idx].tackleTimer >= (1600 * (128 + 32 + 32 + groundSlide)) >> 9) {
                        clampSpeed(idx, unitTypes[actors[idx].team].reach);
                    } else
                        decelerate(idx);
                    actors[idx].tackleTimer -= 30;
                }
                if (actors[idx].stunTimer >= 0) {
                    // decelerate is called on every tick while stunTimer is non-negative, so a
                    // locked actor keeps being released until the timer drops below zero.
                    decelerate(idx);
                    actors[idx].stunTimer -= 30;
                }
                if (actors[idx].spinTimer >= 0)
                    actors[idx].spinTimer -= 30;
                if (actors[idx].kickTimer >= 0)
                    actors[idx].kickTimer -= 30;
                // Indices 0 and 7 skip steering, so their velocity is left as set elsewhere. Only
                // their travelled distance is counted, taken from the current velocity.
                if (idx % 7 != 0) {
                    actors[idx].heading += actors[idx].angularVel;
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
                        actors[idx].heading = (kickAngle * 3 + actors[idx].heading * 5) >> 3;
                    // The angle's high 16 bits index a 512-entry sine table. Adding 128, a quarter
                    // turn, gives the cosine, and "& 511" wraps negative and overflowing angles.
                    // The addition binds tighter than "&", so the offset is applied before
                    // masking.
                    actors[idx].dirX = sinTable[(actors[idx].heading >> 16) + 128 & 511] << 2;
                    actors[idx].dirZ = sinTable[(actors[idx].heading >> 16) & 511] << 2;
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
                if (ballCarrier == idx) {
                    int dist = approxDistance(actors[idx].velX, actors[idx].velZ);
                    ballRollPhase += (dist / 800);
                }
                if (actors[idx].posY < 0) {
                    actors[idx].posY = 0;
                    actors[idx].velY = 0;
                }
                if (matchState == 0) {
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
        // Ball physics and boundary resolution are skipped entirely when matchState is 13 or 11.
        if (matchState != 13 && matchState != 11) {
            if (ballCarrier < 0) {
                ballX += ballVelX;
                ballY += ballVelY;
                ballZ += ballVelZ;
                ballVelX += curlAccelX;
                ballVelZ += curlAccelZ;
                int dist = approxDistance(ballVelX, ballVelZ);
                if (ballY == 0)
                    ballRollPhase += (dist / 800);
                else
                    ballRollPhase += (dist / 1200);
                int oldX = ballVelX;
                int oldY = ballVelY;
                int oldZ = ballVelZ;
                int prevX = ballVelX;
                int prevY = ballVelY;
                int prevZ = ballVelZ;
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
                    if (ballY == 0 && ballVelY == 0)
                        residual -= (400 * (128 + groundFriction)) >> 7;
                    int remain = residual - ((dot * 1000) >> 16);
                    if (remain < 256)
                        remain = 0;
                    ballVelX = (ballVelX >> 4) * (remain >> 4) / (dist >> 8);
                    ballVelY = (ballVelY >> 4) * (remain >> 4) / (dist >> 8);
                    ballVelZ = (ballVelZ >> 4) * (remain >> 4) / (dist >> 8);
                } else
                    ballVelX = ballVelZ = 0;
                if (ballY != 0 || ballVelY != 0) {
                    // Gravity is 3200 per tick, partly offset by dipAccel.
                    ballVelY -= 3200;
                    ballVelY += dipAccel;
                    if (ballY < 0) {
                        restartBallInFlight = false;
                        ballY = 0;
                        // On landing the vertical speed is reversed and scaled by (128 + groundBounce) /
                        // 256. Bounces below 12800 are dropped to 0 so the ball settles instead of
                        // jittering. The horizontal speed keeps 7/8 of its value.
                        ballVelY = -(ballVelY * (128 + groundBounce)) >> 8;
                        if (ballVelY < 12800)
                            ballVelY = 0;
                        ballVelX = ballVelX * 7 >> 3;
                        ballVelZ = ballVelZ * 7 >> 3;
                        if (weather == 1)
                            addPitchEffect(ballX, ballY, ballZ, 2);
                        if (weather == 0 && groundType == 2)
                            addPitchEffect(ballX, ballY, ballZ, 3);
                    }
                }
            } else {
                // A held ball sits 512 units times the direction ahead of the holder's feet and
                // takes the holder's velocity, so it is re-placed on every tick instead of
                // integrated.
                ballX = actors[ballCarrier].posX + ((actors[ballCarrier].dirX >> 8) << 9);
                ballY = 0;
                ballZ = actors[ballCarrier].posZ + ((actors[ballCarrier].dirZ >> 8) << 9);
                ballVelX = actors[ballCarrier].velX;
                ballVelY = 0;
                ballVelZ = actors[ballCarrier].velZ;
            }
            resolve: {
                // ball outside the field bounds
                if (!isInsideRect(ballX, ballZ, -2293760, -3276800, 4587520, 6553600)) {
                    // In mode 4 with no level pending, leaving the field starts a transition
                    // picked from trainingScene. The fallback rounds trainingScene down to its hundred and
                    // adds 1, so 402 becomes 401.
                    if (gameMode == 4 && pendingScene < 0) {
                        if (pendingScene < 0)
                            if (trainingScene == 1003)
                                scheduleTrainingScene(1601, 1000, false);
                            else if (trainingScene == 1002)
                                scheduleTrainingScene(1001, 1000, true);
                            else if (ballZ < -3276800 && ballX > -600310 && ballX < 600310 && ballY < 560000 && trainingScene == 402 && trainingShotTaken)
                                scheduleTrainingScene(501, 1000, true);
                            else
                                scheduleTrainingScene(trainingScene - trainingScene % 100 + 1, 1000, true);
                    } else if (pendingState < 0 && matchState == 0 && !(gameMode == 4 && pendingScene >= 0)) {
                        // A goal or goal-line case needs the ball to be past an end line and still
                        // moving outward.
                        if (ballVelZ < 0 && ballZ < -3276800 || ballVelZ > 0 && ballZ > 3276800) {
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
                                        stopSound();
                                        playSound(26, 1);
                                    } else {
                                        goalsB++;
                                        playSound(27, 1);
                                    }
                                    penaltyStage = -1;
                                    kickoffTeam = 1 - winner;
                                    // Modes 6, 1 and 3 continue the match with phase 8; every
                                    // other mode leaves for scene 13.
                                    if (gameMode != 6 && gameMode != 1 && gameMode != 3) {
                                        setMatchState(13);
                                        break resolve;
                                    }
                                    schedulePendingState(8, 1000);
                                    break resolve;
                                }
                                // ball hit the goal frame: deflect it in a random direction once
                                if (!goalFrameHit) {
                                    goalFrameHit = true;
                                    int nextZ = ballVelZ;
                                    int nextX;
                                    // A low ball deflects its horizontal x speed, while a ball at
                                    // crossbar height deflects its vertical speed instead.
                                    if (ballY < 560000)
                                        nextX = ballVelX;
                                    else
                                        nextX = ballVelY;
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
                                        ballVelX = nextX;
                                    else
                                        ballVelY = nextX;
                                    ballVelZ = nextZ;
                                    break resolve;
                                }
                            }
                            int focusOwner = 0;
                            if (actors[lastTouchActor].team == 0)
                                focusOwner = 1;
                            int sideZ = 0;
                            if (ballZ < 0)
                                sideZ = 1;
                            // When the ball went over the end line, the value derived from
                            // lastTouchActor's team is compared against the end the ball left by.
                            // Equal values start phase 4; otherwise phase 2 starts with the end
                            // stored in attackingPositive.
                            if (focusOwner == sideZ) {
                                schedulePendingState(4, 1000);
                            } else {
                                boolean side = ballZ > 0;
                                boolean sideCopy = side;
                                attackingPositive = side;
                                schedulePendingState(2, 1000);
                            }
                            setBallHolder(-1);
                        } else if (ballX < -2293760 || ballX > 2293760) {
                            if (ballX < 0)
                                throwInX = -2293760;
                            else
                                throwInX = 2293760;
                            throwInZ = ballZ;
                            setBallHolder(-1);
                            schedulePendingState(1, 1000);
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
                                    ballVelY = 0;
                                    ballVelZ = 0;
                                    ballVelX = 0;
                                }
                            } else if (ballY < 560000) {
                                // A ball that started above the crossbar cannot drop into the net
                                // through its roof, so it is lifted back and its vertical speed is
                                // reversed and halved.
                                ballY = 560001;
                                ballVelY = -ballVelY >> 1;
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
                            ballVelZ = 0;
                            ballVelY = 0;
                            ballVelX = 0;
                        }
                        // Crossing the back wall at 3538944 below 262144 height undoes the move
                        // and reverses z at half speed.
                        if (prevAbsZ < 3538944 && absZ >= 3538944 && ballY < 262144) {
                            ballX -= ballVelX;
                            ballY -= ballVelY;
                            ballZ -= ballVelZ;
                            ballVelZ = -ballVelZ >> 1;
                        }
                    }
                } else {
                    goalFrameHit = false;
                    // The ball gets the same coarse cell mask as the players, so only players
                    // sharing a cell test against it.
                    int colX = 1 + ballX * 6 / 4587521;
                    int colZ = 1 + ballZ * 6 / 6553601;
                    int newKey = (colZ << 3) + colX;
                    if (newKey != ballCellKey) {
                        ballHitMask = 49 << ((colZ + colX) - 2);
                        ballCellKey = newKey;
                    }
                }
            }
            if (matchState == 0) {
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
                                        if (actors[idx].tackleTimer >= 0 && actors[other].stunTimer < 0) {
                                            first = idx;
                                            second = other;
                                        } else if (actors[other].tackleTimer >= 0 && actors[idx].stunTimer < 0) {
                                            first = other;
                                            second = idx;
                                        }
                                        // a tackle: may knock the other player down or be called a foul
                                        if (first >= 0 && foulCallTime < 0 && matchPeriod < 4) {
                                            vibrate(150);
                                            if (gameMode == 4) {
                                                if (second == 8) {
                                                    setActorState(8, 8);
                                                    actors[8].stunTimer = 2400;
                                                    actors[first].tackleTimer >>= 1;
                                                    ballCarrier = activeActor;
                                                    scheduleTrainingScene(801, 1000, false);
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
                                                if (sameSide != 0 && ((gameMode != 2 || settings[20] == 1)
                                                        && actors[first].tackleTimer > 800) && first != ballCarrier
                                                        && (ballCarrier < 0 || ballCarrier == second
                                                        || actors[second].team != actors[ballCarrier].team)) {
                                                    if (second != ballCarrier)
                                                        needHit = 1;
                                                    if (second % 7 == 0) {
                                                        needHit = 1;
                                                        bookingPending = true;
                                                    }
                                                    int dotVal;
                                                    int dotScaled;
                                                    if ((dotScaled = ((dotVal = dotProduct(actors[first].dirX,
                                                            actors[first].dirZ, actors[second].dirX, actors[second].dirZ)) + 65536) >> 1) > 63000) {
                                                        needHit = 1;
                                                        if ((nextRandom() & 31) > 8)
                                                            bookingPending = true;
                                                    } else {
                                                        int excess;
                                                        // A steeper angle beyond the tackler team's strength
                                                        // * 100 gives a chance of a foul of about excess /
                                                        // 65536. The chance of bookingPending is about a quarter
                                                        // of that.
                                                        if (dotScaled >= 0 && (excess = dotScaled - unitTypes[actors[first].team].defense * 100) > 0) {
                                                            int rnd1 = nextRandom() & (char) -1;
                                                            int rnd2 = nextRandom() & (char) -1;
                                                            if (rnd1 > 65536 - excess)
                                                                needHit = 1;
                                                            if (needHit != 0 && (rnd2 > (65536 - (excess / 4))))
                                                                bookingPending = true;
                                                        }
                                                    }
                                                }
                                                if (ballCarrier == second) {
                                                    // The holder loses the ball with a random nudge of
                                                    // ±16384 horizontally and a random upward speed.
                                                    ballVelX += (nextRandom() & 0x7fff) - 16384;
                                                    ballVelZ += (nextRandom() & 0x7fff) - 16384;
                                                    ballVelY = nextRandom() & 0x7fff;
                                                    setBallHolder(-1);
                                                }
                                                // Indices 0 and 7 are never knocked down.
                                                if (second % 7 != 0) {
                                                    setActorState(second, 8);
                                                    actors[second].stunTimer = 2400;
                                                }
                                                if (needHit != 0) {
                                                    foulCallTime = gameTime + 2000;
                                                    foulerIndex = first;
                                                    setPieceSpotX = actors[second].posX;
                                                    setPieceSpotZ = actors[second].posZ;
                                                    // Returning here ends the whole tick, so the
                                                    // remaining pairs and ball pickups wait for the next
                                                    // call.
                                                    return;
                                                }
                                                // A tackle that is not a foul halves the tackler's
                                                // cooldown.
                                                actors[first].tackleTimer >>= 1;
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
                        if (ballCarrier != idx && (actors[idx].hitMask & ballHitMask) != 0L) {
                            if (idx % 7 == 0 || actors[idx].stunTimer < 0) {
                                // The ball must be vertically within the player's reach, from
                                // 65536 below the feet to 0xA0000 above.
                                if ((ballY - 65536) < (actors[idx].posY + 0x80000 + 0x20000)
                                        && (ballY + 65536) > actors[idx].posY) {
                                    if ((dist = approxDistance(ballX - actors[idx].posX, ballZ - actors[idx].posZ)) < 0x30000) {
                                        curlTime = -1;
                                        restartBallInFlight = false;
                                        // goalkeeper: catch the ball or parry it
                                        if (idx % 7 == 0) {
                                            if (ballCarrier < 0 && ballY > 0)
                                                vibrate(50);
                                            penaltyStage = -1;
                                            lastTouchActor = idx;
                                            restartBallInFlight = false;
                                            int limitY = team == 0 ? 2195456 : -3276800;
                                            actors[idx].touchTime = elapsedMs;
                                            // Keepers of kind 2 or 4 parry the ball instead of
                                            // catching it, either by random chance or when the
                                            // ball is outside the catch box in front of their
                                            // goal.
                                            if ((actors[idx].state == 2 || actors[idx].state == 4)
                                                    && ((nextRandom() / 2817057 & 7) >= 5
                                                    || !isInsideRect(ballX, ballZ, -600310, limitY, 1200620, 1081344))) {
                                                ballX -= ballVelX;
                                                ballY -= ballVelY;
                                                ballZ -= ballVelZ;
                                                ballVelX = abs(ballVelZ) >> 1;
                                                if (actors[idx].velX < 0)
                                                    ballVelX = -ballVelX;
                                                ballVelZ = abs(ballVelZ >> 4);
                                                if (ballZ > 0)
                                                    ballVelZ = -ballVelZ;
                                            } else {
                                                setBallHolder(idx);
                                                if (ballCarrier < 7)
                                                    activeActor = ballCarrier;
                                                passReceiver = -1;
                                                oneTouchQueued = false;
                                            }
                                            // Ball-contact sounds are spaced at least 500 apart by
                                            // touchSoundTime.
                                            if (gameTime - touchSoundTime > 500) {
                                                touchSoundTime = gameTime;
                                                playSound(28, 1);
                                            }
                                            // "continue" skips the outfield pickup logic below for
                                            // keepers.
                                            continue;
                                        }
                                        if (ballCarrier < 0) {
                                            lastTouchActor = idx;
                                            if (ballY >= (actors[idx].posY + 262144) || (gameMode == 4 && idx != 1 && idx != 2)) {
                                                // ball too high to take: header if the player can jump, else rebound
                                                if (actors[idx].posY == 0 && actors[idx].velY == 0
                                                        && ballY >= (actors[idx].posY + 524288)) {
                                                    int target = idx;
                                                    ballCarrier = target;
                                                    int savedY = ballY;
                                                    shootAtGoal(target, true);
                                                    ballY = savedY + ballVelY;
                                                    ballVelX >>= 1;
                                                    ballVelZ >>= 1;
                                                    int offset;
                                                    // The vertical speed is randomised to between -|v|/2
                                                    // and |v|/2. nextRandom() % offset divides by zero
                                                    // if ballVelY is 0.
                                                    ballVelY = -((offset = abs(ballVelY)) >> 1) + (nextRandom() % offset);
                                                    actors[target].spinTimer = -1;
                                                    actors[target].velY = 60000;
                                                } else {
                                                    ballX -= ballVelX;
                                                    ballY -= ballVelY;
                                                    ballZ -= ballVelZ;
                                                    ballVelX = -ballVelX >> 3;
                                                    if (ballVelY > 0)
                                                        ballVelY >>= 3;
                                                    ballVelZ = -ballVelZ >> 3;
                                                }
                                            } else {
                                                setBallHolder(idx);
                                                lastTouchActor = idx;
                                                actors[idx].touchTime = elapsedMs;
                                                if (ballCarrier < 7)
                                                    activeActor = ballCarrier;
                                                // When oneTouchQueued is set for this player, the ball
                                                // is played on at once instead of being trapped.
                                                if (oneTouchQueued && passReceiver == idx) {
                                                    shootAtGoal(idx, true);
                                                    vibrate(50);
                                                } else if (gameTime - touchSoundTime > 500) {
                                                    touchSoundTime = gameTime;
                                                    if (team == 0)
                                                        playSound(37, 1);
                                                    else if (team == 1 && lastTouchActor < 7)
                                                        playSound(38, 1);
                                                }
                                                passReceiver = -1;
                                                oneTouchQueued = false;
                                            }
                                        } else if (gameMode != 4 && (ballCarrier < 0
                                                || (dist < 0x20000 && ballCarrier % 7 != 0 && actors[ballCarrier].team != actors[idx].team))) {
                                            // ball stolen from an opponent
                                            setBallHolder(idx);
                                            lastTouchActor = idx;
                                            if (ballCarrier < 7)
                                                activeActor = ballCarrier;
                                            ballX = actors[ballCarrier].posX + ((actors[ballCarrier].dirX >> 8) << 9);
                                            ballY = 0;
                                            ballZ = actors[ballCarrier].posZ + ((actors[ballCarrier].dirZ >> 8) << 9);
                                            ballVelX = actors[ballCarrier].velX;
                                            ballVelY = 0;
                                            ballVelZ = actors[ballCarrier].velZ;
                                            if (gameTime - touchSoundTime > 500) {
                                                touchSoundTime = gameTime;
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

	/**
	 * Rebuilds the perspective transform after the world focus point changes.
	 * The values are cached to avoid recomputing the same projection inputs during a frame.
	 */
    private static void setView(int offsetX1, int pitch1, int offsetY1, int elapsed1) {
		// Returns early when all four inputs match the cached ones, so repeated calls within a
		// frame cost nothing.
		if (offsetX1 == cameraPosX
			&& pitch1 == cameraHeight
			&& offsetY1 == cameraPosZ
			&& elapsed1 == cameraTilt) {
			return;
		}
		cameraPosX = offsetX1;
		cameraHeight = pitch1;
		cameraPosZ = offsetY1;
		// The interpolated trig values are recomputed only when the angle changes; a pure move
		// keeps the cached cosTilt and sinTilt.
		if (cameraTilt != elapsed1) {
			cameraTilt = elapsed1;
			// The upper 16 bits select the table entry, so one full turn of the angle spans 512 <<
			// 16.
			int angleIndex = elapsed1 >> 16;
			// The low 16 bits of cameraTilt are the fraction between two table entries; the cast to
			// char gives the mask 0xFFFF.
			int frac = cameraTilt & (char) -1;
			// Linear interpolation between neighbouring sine entries; the +128 offset on a
			// 512-entry table (mask 0x1ff) is a quarter turn, so this reads the cosine. Example:
			// frac 32768 weights both entries by half.
			cosTilt = (sinTable[angleIndex + 128 & 0x1ff] * (65536 - frac) + sinTable[angleIndex + 129 & 0x1ff] * frac) >> 22;
			sinTilt = (sinTable[angleIndex & 0x1ff] * (65536 - frac) + sinTable[angleIndex + 1 & 0x1ff] * frac) >> 22;
		}
	}

	/**
	 * Projects one world-space point using the current global view transform.
	 */
    private static void projectPoint(int x1, int y1, int z1) {
		int dx = x1 - cameraPosX;
		int dy = y1 - cameraHeight >> 8;
		int dz = cameraPosZ - z1 >> 8;
		
		int sum = dy * cosTilt + dz * sinTilt;
		int diff = dz * cosTilt - dy * sinTilt >> 8;
		
		// Points with depth below 1 lie at or behind the view plane; dividing by them would flip
		// or blow up the result.
		if (diff >= 1) {
			// 88 and 110 are half of the 176 by 220 screen, so the view axis maps to the screen
			// centre.
			screenX = 88 + ((dx << 6) / diff >> 5);
			screenY = 110 - ((sum << 6) / diff >> 5);
		} else {
			// Integer.MIN_VALUE marks the point as not visible; screenY is left unchanged in that
			// case, so callers must test screenX first.
			screenX = Integer.MIN_VALUE;
		}
	}

	/**
	 * Writes the projected screen row of each height into every second entry of the output array.
	 */
    private static void projectStripeRows(int[] heights, int[] depthColumns) {
	    int pitchUnits = -cameraHeight >> 8;
	    int baseY = pitchUnits * cosTilt;
	    int baseZ = pitchUnits * sinTilt;
	    for (int k = 0; k < stripeCount; k++) {
	        int worldY = -heights[k] + cameraPosZ >> 8;
	        int px = baseY + worldY * sinTilt;
	        int diff   = worldY * cosTilt - baseZ >> 8;
	        if (diff < 1) {
	            continue; // behind the camera, same rule as projectPoint
	        }
	
	        // Only even entries are written, and entries for points behind the camera keep their
	        // old value.
	        depthColumns[k + k] = 7208960 - (((px << 6) / diff << 11));
	    }
	}

	/**
	 * Initializes one side's team data and derives its tuning values from the ratings.
	 */
    private static void setupTeamStats(int side, int code, int attack, int defense, int level) {
		UnitType unit;
		(unit = unitTypes[side]).attack = attack;
		unit.defense = defense;
		applyFormation(side, code);
		// Lower ratings give longer delays, for example defense 60 gives 25 + 40 * 20 = 825.
		unit.defenseDelay = 25 + (100 - defense) * 20;
		// The attack delay never drops below 50, even for attack ratings of 90 and above.
		unit.attackDelay = max(50, (90 - attack) * 20);
		// Each side owns seven consecutive actor slots, so side 1 covers actors 7 to 13.
		unit.firstActor = side * 7;
		unit.endActor = (side + 1) * 7;
		// Level 100 gives 18000 * 150 / 150 = 18000; level 0 gives a third of that.
		unit.runSpeed = 18000 * (level + 50) / 150;
		unit.acceleration = 1600 * (level + 156) >> 8;
		unit.deceleration = 1200 * (level + 156) >> 8;
		unit.turnLimit = 800000 * (level + 156) >> 8;
		unit.kickSpeed = 100000 * (attack + 412) >> 9;
		unit.passSpeed = 60000 * (attack + 412) >> 9;
		unit.powerRegen = 6 * (level + 156) >> 8;
		unit.tackleRange = 3211264 - (1638400 * (defense + 156) >> 8);
		unit.passDelay = (110 - attack) * 40;
		unit.dribbleSpeed = 18000 * (level + 156) >> 8;
		// Shifting left by 2 and right by 9 halves the dribble value, so sprint speed equals half
		// of dribbleSpeed.
		unit.sprintSpeed = 18000 * (level + 156) << 2 >> 9;
		unit.reactionTime = (100 - defense) * 6;
		// Only side 0 gets the 120 shorter reaction time.
		if (side == 0) {
			unit.reactionTime -= 120;
		}
	}

	/**
	 * Assigns goalkeeper, defenders, midfielders and forwards slots for a line-up template.
	 */
    private static void applyFormation(int side, int code) {
		int countA;
		if (side == 0) {
			// Choosing a line-up for side 0 also stores it in settings byte 10 and saves the
			// options at once.
			formationIndex = code;
			settings[10] = (byte)code;
			saveOptions();
		}
		unitTypes[side].formation = code;
		byte flags = formationCodes[code];
		// Each two-bit field of the formation code holds a line size minus one, so every line has
		// 1 to 4 actors.
		countA = (flags & 3) + 1;
		int countB = (flags >> 2 & 3) + 1;
		int countC = (flags >> 4 & 3) + 1;
		unitTypes[side].defenderCount = countA;
		unitTypes[side].midfielderCount = countB;
		unitTypes[side].forwardCount = countC;
		// Only side 0 writes slots 0 to 6; every other value writes 7 to 13.
		int baseIndex = side == 0 ? 0 : 7;
		for (int seg = 0; seg < 7; seg++) {
			int attackPosX, formationPosX, attackPosZ, formationPosZ, size, weight, kind;
			if (seg == 0) {
				// Slot 0 is always the goalkeeper with its own fixed zone.
				attackPosX = 0; formationPosX = 0; attackPosZ = 2949120; formationPosZ = 2949120; size = 1310720; weight = 327680; kind = 0;
			} else if (seg <= countA) {
				size = 4587520 / (countA * 2); weight = 655360;
				// The width 4587520 is split into countA equal bands and each actor sits at the
				// centre of its band; with 2 defenders the centres are -1146880 and 1146880.
				attackPosX = formationPosX = -2293760 + seg * 4587520 / countA - size; formationPosZ = 2097152; attackPosZ = 2097152 - 2359296; kind = 1;
			} else if (seg <= countA + countB) {
				size = 4587520 / (countB * 2); weight = 655360;
				attackPosX = formationPosX = -2293760 + (seg - countA) * 4587520 / countB - size; formationPosZ = 1179648; attackPosZ = 1179648 - 2359296; kind = 2;
			} else {
				size = 4587520 / (countC * 2); weight = 655360;
				attackPosX = formationPosX = -2293760 + (seg - countA - countB) * 4587520 / countC - size; formationPosZ = 262144; attackPosZ = 262144 - 2359296; kind = 3;
			}
			// Side 1 is mirrored through the origin so both sides attack opposite ends.
			if (side == 1) {
				formationPosX = -formationPosX; formationPosZ = -formationPosZ; attackPosX = -attackPosX; attackPosZ = -attackPosZ;
			}
			actors[baseIndex + seg].formationX = formationPosX;
			actors[baseIndex + seg].formationZ = formationPosZ;
			actors[baseIndex + seg].attackX = attackPosX;
			actors[baseIndex + seg].attackZ = attackPosZ;
			actors[baseIndex + seg].zoneHalfWidth = size;
			actors[baseIndex + seg].zoneHalfDepth = weight;
			actors[baseIndex + seg].role = kind;
		}
	}

	/**
	 * Handles key edges while a cutscene or info screen is visible.
	 */
    private static void handleTrainingKeys(int keys) {
		boolean pressed = matchesKey(keys, 196612);
		boolean held = matchesKey(keys, 131074);
		boolean tapped = matchesKey(keys, 131072);
		// Scene codes ending in 01 are text panels; any other code is an active scene.
		if (trainingScene % 100 == 1) {
			// The panel can only be left once panelScrollRow reaches textScrollMax; before that the
			// keys scroll the text.
			if (pressed && panelScrollRow >= textScrollMax) {
				// Scene 1601 is the last one and ends in leaveMatch instead of moving to the
				// next scene.
				if (trainingScene == 1601) {
					leaveMatch();
					return;
				}
				setTrainingScene(trainingScene + 1);
				return;
			}
			if (pressed || held) {
				stepSelectionByRow(1);
				return;
			}
			if (tapped) {
				stepSelectionByRow(3);
			}
			return;
		}
		if ((trainingScene == 202 || trainingScene == 402 || trainingScene == 702 || trainingScene == 802 || trainingScene == 902)
				&& matchesKey(keys, 131099) && unitTypes[0].power >= 1024 && actors[activeActor].boostTimer < 0) {
			actors[activeActor].boostTimer = 1024;
			actors[activeActor].speed += 18000;
			unitTypes[0].power -= 1024;
			playSound(35, 1);
			boostReadyAnnounced = false;
		}
		if (trainingScene == 302 && matchesKey(keys, 131091)) {
			passPressTime = gameTime;
		}
		if ((trainingScene == 402 || trainingScene == 902) && ballCarrier >= 0 && matchesKey(keys, 131095)) {
			shootPressTime = gameTime;
		}
		if (trainingScene == 602 && matchesKey(keys, 131093)) {
			activeActor = 2;
			setTrainingScene(701);
		}
		boolean leftKey = matchesKey(keys, 131087);
		boolean rightKey = matchesKey(keys, 131089);
		if (trainingScene == 1002 && (leftKey || rightKey)) {
			int deltaX = ballVelX * 360 >> 13;
			int deltaY = ballVelZ * 360 >> 13;
			// A higher attack rating gives a larger scale and therefore a smaller side push.
			int scale = (unitTypes[actors[lastTouchActor].team].attack << 8) / 100;
			curlAccelX = lerpByte(0, deltaY, 255 - scale);
			curlAccelZ = lerpByte(0, -deltaX, 255 - scale);
			// The right key reverses the perpendicular push that the left key gives.
			if (rightKey) {
				curlAccelX = -curlAccelX;
				curlAccelZ = -curlAccelZ;
			}
			setTrainingScene(1003);
		}
	}

	/**
	 * Handles the key events that complete the actions of the current scene.
	 */
    private static void handleTrainingActionKeys(int keys) {
		if (trainingScene == 302 && matchesKey(keys, 131091)) {
			passBall(1, 2);
			passPressTime = -1;
			setTrainingScene(303);
		}
		if ((trainingScene == 402 || trainingScene == 902) && ballCarrier >= 0 && matchesKey(keys, 131095)) {
			if (trainingScene == 402) {
				rotateActor(ballCarrier, 0, -3276800);
				kickBallTo(ballCarrier, 0, -3276800, unitTypes[actors[ballCarrier].team].kickSpeed);
				trainingShotTaken = true;
				ballVelY >>= 1;
			} else if (gameTime - shootPressTime < 500) {
				scheduleTrainingScene(901, 1000, true);
			} else {
				curlTime = 1500;
				int reach = max(2621440, ballZ + 3276800) >> 8;
				loftBallTo(activeActor, 524288 + (reach << 6),
						ballX + (sinFixed(actors[activeActor].heading + 8388608) >> 6) * reach,
						ballZ + (sinFixed(actors[activeActor].heading) >> 6) * reach);
				setTrainingScene(1001);
			}
			shootPressTime = -1;
		}
		if (trainingScene == 702 && matchesKey(keys, 131097)) {
			setActorState(activeActor, 7);
			actors[activeActor].tackleTimer = 1600;
			actors[activeActor].speed += 18000;
		}
	}

    private static void scheduleTrainingScene(int scene, int delay, boolean keepPending) {
		pendingScene = scene;
		// The delay argument is not used; the switch always happens 1000 ticks later.
		pendingSceneTime = gameTime + 1000;
		pendingSceneSetup = keepPending;
	}

	/**
	 * Starts a story/info scene and opens its text panel.
	 */
    private static void setTrainingScene(int scene) {
		// Clears held keys so a press that ended the previous scene does not carry into the new
		// one.
		resetKeys();
		idleTimer = 0;
		trainingScene = scene;
		pendingScene = -1;
		trainingShotTaken = false;
		int label = -1;
		switch (scene) {
		case 101: label = 155; break;
		case 201: label = 156; break;
		case 301: label = 157; break;
		case 401: label = 158; break;
		case 501: label = 159; break;
		case 601: label = 160; break;
		case 701: label = 161; break;
		case 801: label = 162; break;
		case 901: label = 163; break;
		case 1001: label = 164; break;
		case 1601:
			label = 165;
			initSave(true);
			break;
		}
		// Codes without a label, such as the action scenes whose codes end in 02, close the text panel.
		if (label >= 0) {
			drawTextBox(0, labels[label], 5, 6, 166, 219 - getFontHeight(1024) - 6, 5, 5, 15, true);
			dialogOpen = true;
		} else {
			dialogOpen = false;
		}
	}

	/**
	 * Finalizes camera and actor placement when a cutscene scene starts.
	 */
    private static void setupTrainingScene() {
		// Scene codes below 500 place actor 1 on the centre line as the focus target.
		if (trainingScene < 500) {
			ballCarrier = 1;
			actors[1].posX = 0;
			actors[1].heading = 25165824;
		}
		switch (trainingScene) {
		case 101: actors[1].posZ = 3014656; break;
		case 201: actors[1].posZ = 1507328; break;
		case 301: actors[1].posZ = 0; break;
		case 401:
			activeActor = 2;
			ballCarrier = 2;
			actors[1].posZ = 0;
			actors[2].posX = 0;
			actors[2].posZ = -819200;
			actors[2].heading = 0;
			break;
		case 501:
		case 601:
			for (int i = 0; i < 14; i++) {
				actors[i].active = false;
			}
			resetPlayersToFormation();
			actors[1].active = true;
			actors[1].posX = -589824;
			actors[1].posZ = 2752512;
			actors[1].heading = 25165824;
			actors[2].active = true;
			actors[2].posX = 0;
			actors[2].posZ = 2293760;
			actors[2].heading = 25165824;
			actors[8].active = true;
			actors[8].posX = -262144;
			actors[8].posZ = -327680;
			actors[8].heading = 8388608;
			actors[8].targetX = -327680;
			actors[8].targetZ = 1441792;
			activeActor = 1;
			ballCarrier = 8;
			// Scene 601 uses the same layout as 501, shifted by 655360 along z.
			if (trainingScene == 601) {
				actors[1].posZ -= 655360;
				actors[2].posZ -= 655360;
				actors[8].posZ += 655360;
			}
			ballX = actors[8].posX;
			ballZ = actors[8].posZ + 131072;
			break;
		case 801:
			if (ballZ > 3276800) {
				actors[2].posZ = 1966080;
			} else {
				actors[2].posX = 0;
			}
			if (actors[2].posZ < 655360) {
				actors[2].posZ = 655360;
			}
			actors[2].heading = 25165824;
			break;
		case 901:
		case 1001:
			actors[2].posX = 0;
			actors[2].posZ = 0;
			actors[2].heading = 25165824;
			actors[2].dirX = 0;
			actors[2].dirZ = -65536;
			ballX = 0;
			ballZ = -131072;
			ballCarrier = 2;
			// Scene 1001 jumps into 902 and replays its key handling; moving shootPressTime back 500
			// makes the second press look late, so the long-move branch runs.
			if (trainingScene == 1001) {
				setTrainingScene(902);
				handleTrainingKeys(131095);
				shootPressTime -= 500;
				handleTrainingActionKeys(131095);
			}
			break;
		}
		// The camera is snapped to the focus actor when there is one, otherwise to the ball.
		if (ballCarrier >= 0) {
			resetPan(actors[ballCarrier].posX, actors[ballCarrier].posZ);
		} else {
			resetPan(ballX, ballZ);
		}
	}

	/**
	 * Smoothly eases the camera towards the requested focus point in fixed steps.
	 */
    private static void updatePanCamera(int ticks) {
		panTickAccum += ticks;
		// Easing runs in fixed 30-tick steps so the result does not depend on frame rate; leftover
		// ticks carry into the next call.
		while (panTickAccum >= 30) {
			int speed = 45;
			if (matchState == 2 || matchState == 3) {
				speed = 50;
			}
			panTargetX = clamp(panTargetX, -2000000, 2000000);
			panTargetZ = clamp(panTargetZ, -2816000, 2858000);
			// With speed 45 the blend is 45 * 30 >> 6 = 21 of 255 per step.
			int fade = min(speed * 30 >> 6, 255);
			// Values are shifted right by 4 before the byte blend and back afterwards, which keeps
			// the product in int range and drops the low 4 bits.
			panX = lerpByte(panX >> 4, panTargetX >> 4, 255 - fade) << 4;
			panZ = lerpByte(panZ >> 4, panTargetZ >> 4, 255 - fade) << 4;
			updatePanView(panX, panZ);
			panTickAccum -= 30;
		}
	}

	/**
	 * Instantly centers the camera on the requested focus point.
	 */
    private static void resetPan(int goalX, int penaltyY) {
		panTickAccum = 0;
		panTargetX = goalX;
		panTargetZ = penaltyY;
		updatePanView(goalX, penaltyY);
	}

	/**
	 * Applies an already smoothed camera position to the projection system.
	 */
    private static void updatePanView(int frameX, int frameY) {
		panViewApplied = true;
		panX = frameX;
		panZ = frameY;
		int frac;
		if (frameY < -1638400) {
			frac = 0;
		} else if (panZ > 1638400) {
			frac = 65536;
		} else {
			// The y position maps onto 0 to 65536 across -1638400 to 1638400, so the tilt follows
			// how far the focus is along the field.
			frac = (panZ + 1638400) / 50;
		}
		int angle = 32768 + (sinFixed(8388608 - (frac << 8)) << 1);
		int dist = 3407872 + angle * 13;
		int dist2 = 5242880 + angle * 12;
		int offset = (dist >> 8) * (sinFixed(dist2 + 8388608) >> 6) / (sinFixed(dist2) >> 6) << 8;
		setView(panX, dist, panZ + offset, dist2);
	}

	/**
	 * Rotates the sequence left by one place, leaving its first entry where it is.
	 */
    private static void advanceLeagueRound() {
		// Entry 0 stays fixed and entry 1 moves to the end.
		short first = entrantTeams[1];
		for (int i = 1; i < entrantCount - 1; i++) {
			entrantTeams[i] = entrantTeams[i + 1];
		}
		entrantTeams[entrantCount - 1] = first;
		roundIndex++;
		setTeams(0, entrantTeams[entrantCount - 1], 3);
	}

	/**
	 * Swaps each unflagged entry of the first half with its mirror entry, halves the
	 * sequence and rebuilds the hit buffers from it.
	 */
    private static void advanceKnockoutRound() {
		roundIndex++;
		resumeTour = true;
		// Entries marked in tieWinners keep their place.
		for (int i = 0; i < entrantCount / 2; i++) {
			if (!tieWinners[i]) {
				short swap = entrantTeams[entrantCount - i - 1];
				entrantTeams[entrantCount - i - 1] = entrantTeams[i];
				entrantTeams[i] = swap;
			}
		}
		// With an odd count the middle entry and the upper half are dropped.
		entrantCount /= 2;
		freeLeagueTable();
		allocLeagueTable(entrantCount);
		for (int i = 0; i < entrantCount; i++) {
			addLeagueTeam(entrantTeams[i]);
		}
	}

	/**
	 * Resets the teams and the path state for a new track.
	 */
    private static void openSkillScreen() {
		setTeams(0, 0, 2);
		tourScreen = 12;
		pendingStatPoints[0] = 0;
		pendingStatPoints[1] = 0;
		pendingStatPoints[2] = 0;
		statCursor = 0;
	}

	/**
	 * Tests one flag bit of the settings block; the flags start at byte 24.
	 */
    private static boolean isSaveBitSet(int bit) {
		// Bit 10 reads byte 25, mask 1 << 2.
		int index = 24 + bit / 8;
		if ((settings[index] & 1 << bit % 8) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Loads tuning tables and seeds the puzzle state used by the current track.
	 */
    private static void initWorldTour() {
		stopSound();
		playSound(0, 0);
		skillScreenOnEntry = false;
		tourEventData = readShortBlock(0, 2026, 580, null);
		tourEventOffsets = new short[33];
		pendingStatPoints = new int[3];
		short offset = 0;
		int maxCount = 0;
		int spare = 0;
		for (int k = 0; k < 33; k++) {
			tourEventOffsets[k] = offset;
			// Kinds 0 and 1 take 7 header shorts plus their data; every other kind takes 5 shorts.
			if (tourEventData[offset] == 1 || tourEventData[offset] == 0) {
				int perEntry;
				if ((perEntry = tourEventData[offset + 6] / tourEventData[offset + 5]) > maxCount) {
					maxCount = perEntry;
				}
				offset += tourEventData[offset + 6] + 7;
			} else {
				offset += 5;
			}
		}
		// One more than the largest per-entry count, which leaves room for slot 0 that loadTourEvent
		// sets to zero.
		maxCount++;
		tourMapMesh = readShortBlock(0, 62, 1832, null);
		tourNodeCoords = readShortBlock(0, 1894, 132, null);
		if (tourScreen == 12) {
			stopSound();
			playSound(3, 0);
		}
		short kind;
		if (resumeTour || tourMatchQuit) {
			if ((kind = tourEventData[tourEventOffsets[currentTrack]]) == 0 || kind == 1) {
				loadTourEvent();
			}
		} else {
			entrantTeams = new short[maxCount];
			tieWinners = new boolean[maxCount];
			currentTrack = -1;
			tourTier = 1;
			tourScreen = 1;
			travelStartTime = -1;
			mapZoom = 0;
			mapScrollY = 0;
			regionUnlocked = false;
		}
		if (settings[30] != 0) {
			if ((eventSaveData = loadRecord("komplex")) == null) {
				settings[30] = 0;
				saveOptions();
			} else if (settings[30] - 1 != eventSaveData[0]) {
				settings[30] = 0;
				saveOptions();
			}
		}
		if (settings[23] > 0 && !resumeTour) {
			skillScreenOnEntry = true;
			tourTier = 1;
			currentTrack = 0;
			openSkillScreen();
			unspentStars = settings[23];
		}
		pointsHintShown = false;
		resumeTour = false;
		tourMatchQuit = false;
	}

	/**
	 * Loads the active track state from the stored save record or generates a fresh one.
	 */
    private static void loadTourEvent() {
		// settings[30] holds the saved track plus one, with 0 meaning none; a fresh track is dealt
		// whenever it does not match.
		if (settings[30] - 1 != currentTrack) {
			short base = tourEventOffsets[currentTrack];
			short stride = tourEventData[base + 5];
			entrantCount = tourEventData[base + 6] / stride + 1;
			entrantTeams[0] = 0;
			int pos = base + 7;
			for (int index = 1; index < entrantCount; index++) {
				// Takes one random option from each stride-sized group.
				int pick = nextRandom() % stride;
				entrantTeams[index] = tourEventData[pos + pick];
				pos += stride;
			}
			for (int index = 1; index < entrantCount; index++) {
				// Shuffles only indices 1 and up; slot 0 stays 0.
				int pick = nextRandom() % (entrantCount - 1) + 1;
				short swap = entrantTeams[index];
				entrantTeams[index] = entrantTeams[pick];
				entrantTeams[pick] = swap;
			}
			roundIndex = 1;
			if (tourEventData[base] == 1) {
				int remaining;
				totalRounds = 0;
				// Counts the halvings until one entry remains, for example 8 entries give 3.
				for (remaining = entrantCount; remaining > 1; remaining >>= 1) {
					totalRounds++;
				}
			}
		} else {
			byte value;
			short base = tourEventOffsets[currentTrack];
			if (tourEventData[base] == 0) {
				try {
					recordInput = new ByteArrayInputStream(eventSaveData);
					recordReader = new DataInputStream(recordInput);
					recordReader.readByte();
					roundIndex = recordReader.readByte();
					totalRounds = recordReader.readByte();
					allocLeagueTable(entrantCount = recordReader.readByte());
					tableTeamCount = entrantCount;
					for (int index = 0; index < entrantCount; index++) {
						entrantTeams[index] = recordReader.readByte();
						tableTeamIds[index] = recordReader.readByte();
						tableRecords[index] = recordReader.readInt();
						tableOrder[index] = recordReader.readByte();
					}
					recordInput = null;
					recordReader = null;
					return;
				} catch (Exception e) {
					return;
				}
			} else if (tourEventData[base] == 1) {
				try {
					recordInput = new ByteArrayInputStream(eventSaveData);
					recordReader = new DataInputStream(recordInput);
					recordReader.readByte();
					roundIndex = recordReader.readByte();
					totalRounds = recordReader.readByte();
					// Kind 1 stores entrantCount times 2 to the power roundIndex - 1 entries, for
					// example 8 entries with roundIndex 2 gives 16 bytes.
					int total = (entrantCount = recordReader.readByte()) * (1 << roundIndex - 1);
					for (int index = 0; index < total; index++) {
						value = recordReader.readByte();
						entrantTeams[index] = value;
					}
					recordInput = null;
					recordReader = null;
					return;
				} catch (Exception e) {
					return;
				}
			}
		}
	}

	/**
	 * Serializes the current track state into the save record.
	 */
    private static void saveTourEvent() {
		try {
			recordBuffer = new ByteArrayOutputStream();
			recordWriter = new DataOutputStream(recordBuffer);
			short base = tourEventOffsets[currentTrack];
			short kind;
			if ((kind = tourEventData[base]) == 0) {
				// The first byte is the track index; loadTourEvent skips it when it reads the record
				// back.
				recordWriter.writeByte((byte)currentTrack);
				recordWriter.writeByte((byte)roundIndex);
				recordWriter.writeByte((byte)totalRounds);
				recordWriter.writeByte((byte)entrantCount);
				for (int index = 0; index < entrantCount; index++) {
					recordWriter.writeByte((byte)entrantTeams[index]);
					recordWriter.writeByte((byte)tableTeamIds[index]);
					recordWriter.writeInt(tableRecords[index]);
					recordWriter.writeByte((byte)tableOrder[index]);
				}
			} else if (kind == 1) {
				recordWriter.writeByte((byte)currentTrack);
				recordWriter.writeByte((byte)roundIndex);
				recordWriter.writeByte((byte)totalRounds);
				recordWriter.writeByte((byte)entrantCount);
				int total = entrantCount << roundIndex - 1;
				for (int index = 0; index < total; index++) {
					recordWriter.writeByte((byte)entrantTeams[index]);
				}
			}
			eventSaveData = recordBuffer.toByteArray();
			recordBuffer = null;
			recordWriter = null;
			saveRecord("komplex", eventSaveData);
			// Stored as track plus one so that 0 still means no saved track.
			settings[30] = (byte)(currentTrack + 1);
			saveOptions();
		} catch (Exception e) {
		}
	}

    private static void winTourEvent() {
        // Points are granted only on the first clear of a track; a repeat clear just returns to
        // tourScreen state 2.
        if (!isSaveBitSet(currentTrack)) {
            resumeTour = true;
            // Save bits for tracks start at settings byte 24, one bit per track; e.g. track 10 is
            // bit 2 of byte 25.
            int offset = 24 + currentTrack / 8;
            byte bits = settings[offset];
            int mask = 1 << currentTrack % 8;
            settings[offset] = (byte) (bits | mask);
            byte total = settings[22];
            unspentStars = tourEventData[tourEventOffsets[currentTrack] + 1];
            // Crossing the 10 or the 30 point total in this step raises regionUnlocked; a single event
            // that jumps past both thresholds still sets it once.
            if (total < 10 && total + unspentStars >= 10 || total < 30 && total + unspentStars >= 30) {
                regionUnlocked = true;
            }

            int newTotal = total + unspentStars;
            // The running total is stored as a byte, so it wraps once it goes past 127.
            settings[22] = (byte) newTotal;
            settings[23] = (byte) unspentStars;
            saveOptions();
            openSkillScreen();
        } else {
            tourScreen = 2;
        }

        short type;
        // Event types 0 and 1 also load their track after the save work is done.
        if ((type = tourEventData[tourEventOffsets[currentTrack]]) == 0 || type == 1) {
            loadTourEvent();
        }

    }

    private static void simulateOtherMatches() {
        // Pairs slot i with its mirror slot entrantCount-1-i; slot 0 and its mirror are skipped, and
        // an odd entrant count leaves its middle slot unpaired.
        for (int i = 1; i < entrantCount / 2; ++i) {
            short home = entrantTeams[i];
            short away = entrantTeams[entrantCount - 1 - i];
            // Each team record in teamDataTable is 18 bytes long; bytes 3, 4 and 5 are read here as
            // the stats that make up its strength.
            int homeBase = home * 18;
            int awayBase = away * 18;
            int[] homeStats = new int[3];
            int[] awayStats = new int[3];
            homeStats[0] = teamDataTable[homeBase + 5];
            homeStats[1] = teamDataTable[homeBase + 3];
            homeStats[2] = teamDataTable[homeBase + 4];
            awayStats[0] = teamDataTable[awayBase + 5];
            awayStats[1] = teamDataTable[awayBase + 3];
            awayStats[2] = teamDataTable[awayBase + 4];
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

            // When tourScreen is 8, a draw is never left standing; a coin flip adds the deciding goal.
            if (tourScreen == 8 && homeScore == awayScore) {
                if (nextRandom() % 1000 < 500) {
                    ++homeScore;
                } else {
                    ++awayScore;
                }
            }

            // A tied score that is left standing marks the away slot as the winner.
            if (homeScore > awayScore) {
                tieWinners[i] = true;
                tieWinners[entrantCount - 1 - i] = false;
            } else {
                tieWinners[i] = false;
                tieWinners[entrantCount - 1 - i] = true;
            }

            recordLeagueResult(home, away, homeScore, awayScore);
        }

    }

    private static void travelToEvent(int step) {
        int previousTrack = currentTrack;
        currentTrack += step;
        short fromNode = tourEventData[tourEventOffsets[previousTrack] + 3];
        short toNode = tourEventData[tourEventOffsets[currentTrack] + 3];
        travelFromX = tourNodeCoords[fromNode << 1];
        travelFromY = tourNodeCoords[(fromNode << 1) + 1];
        travelToX = tourNodeCoords[toNode << 1];
        travelToY = tourNodeCoords[(toNode << 1) + 1];
        // The difference between node coordinates is shifted right by 8 before squaring, which
        // keeps the squared distance within int range.
        int dx = (tourNodeCoords[fromNode << 1] - tourNodeCoords[toNode << 1]) >> 8;
        int dy = (tourNodeCoords[(fromNode << 1) + 1] - tourNodeCoords[(toNode << 1) + 1]) >> 8;
        travelDuration = isqrt(dx * dx + dy * dy);
        // Short hops are made three times longer, so a travel time never falls between 501 and
        // 1500 unless it was already that long; e.g. a distance of 400 becomes 1200.
        if (travelDuration <= 500) {
            travelDuration *= 3;
        }

        tourScreen = 3;
        travelStartTime = currentTime;
        short entry = tourEventOffsets[currentTrack];
        short type;
        if ((type = tourEventData[entry]) == 0 || type == 1) {
            loadTourEvent();
        }

    }

    /**
     * Returns progress from start as a share of 1024, clamped to 1024 once duration has passed or
     * when duration is 0; e.g. 250 ticks into 1000 gives 256.
     */
    private static int computeRatio(int start, int duration) {
        if (currentTime - start <= duration && duration != 0) {
            return ((currentTime - start) << 10) / duration;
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

    private static int getEventType() {
        short entry = tourEventOffsets[currentTrack];
        return tourEventData[entry];
    }

    private static void drawTeamTicker(int y) {
        drawGraphics.setColor(8026746);
        drawHLine(0, 184, 176);
        drawGraphics.setColor(13948116);
        drawGraphics.fillRect(0, 185, 176, 12);
        // The strip scrolls one pixel per 32 ticks, and cells are 43 pixels wide; index starts at
        // the first cell that is partly visible.
        int offset = -(currentTime >> 5);
        int index = -offset / 43;
        int x = offset % 43 - 43;
        while (x < 176) {
            short team = entrantTeams[index % entrantCount];
            drawSprite(team, x, 186, 20, 0);
            // labels[66] packs three-character team codes end to end, indexed by team number.
            drawAlignedText(labels[66].substring(team * 3, team * 3 + 3), x + 19, 186, 20);
            x += 43;
            index++;
        }
    }

    private static void drawWorldTour() {
        int[] typeLabels = new int[]{95, 96, 87, 98, 97};
        if (tourScreen == 0) {
            return;
        }
        if (tourScreen == 18) {
            idleAllowed = false;
            drawGraphics.setColor(10605605);
            drawGraphics.fillRect(0, 0, 176, 220);
            // Background rows are 18 pixels tall and scroll down one pixel per 16 ticks; starting
            // one row above the screen hides the gap at the top.
            int rowY = (currentTime >> 4) % 18 - 18;
            int row = 0;

            while (rowY < 220) {
                int phase = (currentTime >> 2) + (row << 4);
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
            if ((spriteY = 220 - (endingScrollY >> 16) - 24) > -24) {
                drawSprite(46, 88, spriteY, 33, 0);
            }

            if (!endingDone) {
                drawGraphics.setColor(16777215);
                drawMenuItems(0, 5, 220 - (endingScrollY >> 16), endingLine);
            }

            drawSoftKeys(89, -1);
            // endingScrollY is 16.16 fixed point; the top 16 bits give the scroll offset in pixels.
            endingScrollY += frameDelta << 10;
            // Once the list has scrolled 235 pixels, the next entry is shown and 15 pixels' worth
            // (983040 = 15 << 16) is taken back off.
            if (!endingDone && (endingScrollY >> 16) >= 235) {
                ++endingLine;
                if (endingLine >= wrapLineCount) {
                    endingDone = true;
                    endingDoneTime = currentTime;
                }

                endingScrollY -= 983040;
            }

            // Three seconds after the last entry, the scene moves on through dispatchAction.
            if (endingDone && currentTime - endingDoneTime >= 3000) {
                dispatchAction(13, 1);
            }

        } else {
            if (tourScreen != 4 && tourScreen != 8) {
                if (tourScreen == 9 || tourScreen == 11 || tourScreen == 10) {
                    drawTeamSelect();
                    leftSoftKey = 89;
                    rightSoftKey = 44;
                    return;
                }

                if (tourScreen == 7) {
                    drawLeagueTable();
                    return;
                }

                if (tourScreen == 12) {
                    drawTeamSelect();
                    return;
                }

                if (tourScreen == 3) {
                    if (currentTime > travelStartTime + travelDuration) {
                        tourScreen = 2;
                        mapScrollX = -travelToX;
                        mapScrollY = -travelToY;
                        mapZoom = 880;
                    } else {
                        int ratio = computeRatio(travelStartTime, travelDuration);
                        mapScrollX = -lerp(travelFromX, travelToX, ratio);
                        mapScrollY = -lerp(travelFromY, travelToY, ratio);
                        if (travelDuration > 800) {
                            // The zoom dips along a half sine during travel, and it dips deeper on
                            // trips over 800 ticks.
                            mapZoom = lerp(880, 498, sinTable[ratio / 4 & 511] >> 4);
                        } else {
                            mapZoom = lerp(880, 752, sinTable[ratio / 4 & 511] >> 4);
                        }
                    }
                } else if (tourScreen == 5) {
                    if (currentTime > travelStartTime + 1000) {
                        tourScreen = 2;
                        mapScrollX = -travelToX;
                        mapScrollY = -travelToY;
                        mapZoom = 880;
                    } else {
                        int ratio = computeRatio(travelStartTime, 1000);
                        mapScrollX = -lerp(travelFromX, travelToX, ratio);
                        mapScrollY = -lerp(travelFromY, travelToY, ratio);
                        mapZoom = lerp(117, 880, ratio);
                    }
                } else if (tourScreen == 6) {
                    if (currentTime > travelStartTime + 1000) {
                        tourScreen = 1;
                        mapScrollX = -travelToX;
                        mapScrollY = -travelToY;
                        mapZoom = 117;
                    } else {
                        int ratio = computeRatio(travelStartTime, 1000);
                        mapScrollX = -lerp(travelFromX, travelToX, ratio);
                        mapScrollY = -lerp(travelFromY, travelToY, ratio);
                        mapZoom = lerp(880, 117, (sinTable[ratio / 8] >> 5) << 1);
                    }
                } else if (tourScreen == 2) {
                    mapZoom = 880;
                } else if (tourScreen == 1) {
                    mapZoom = 117;
                }

                String header = null;
                if (tourScreen == 2 || tourScreen == 3 || tourScreen == 5 || tourScreen == 6) {
                    header = labels[19 + tourTier - 1];
                }

                drawHeader(true, header);
                setClipRect(0, 30, 176, 166);
                // tourMapMesh holds a vertex count, then x,y pairs, then a triangle count, then
                // three vertex indices per triangle.
                short vertexCount = tourMapMesh[0];
                short triangleCount = tourMapMesh[(vertexCount << 1) + 1];
                int pos = (vertexCount << 1) + 2;
                drawGraphics.setColor(15395562);

                for (int i = 0; i < triangleCount; ++i) {
                    short vertex = tourMapMesh[pos++];
                    int x1 = tourMapX(vertex);
                    int y1 = tourMapY(vertex);
                    vertex = tourMapMesh[pos++];
                    int x2 = tourMapX(vertex);
                    int y2 = tourMapY(vertex);
                    vertex = tourMapMesh[pos++];
                    int x3 = tourMapX(vertex);
                    int y3 = tourMapY(vertex);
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
                        DirectUtils.getDirectGraphics(drawGraphics).fillTriangle(x1, y1, x2, y2, x3, y3, drawGraphics.getColor() & 16777215 | -16777216);
                    }
                }

                for (int i = 0; i < 33; ++i) {
                    short entry = tourEventOffsets[i];
                    short type = tourEventData[entry];
                    short region = tourEventData[entry + 2];
                    short node = tourEventData[entry + 3];
                    int x = 88 + ((tourNodeCoords[node << 1] + mapScrollX) * mapZoom >> 15);
                    // Positions are centred vertically inside the 166-pixel clip area below the
                    // header; the same offset is used in tourMapY so that markers line up with the
                    // mesh.
                    int y = 196 - (166 - getFontHeight(0) - 24) / 2 + ((tourNodeCoords[(node << 1) + 1] + mapScrollY) * mapZoom >> 15);
                    if (region == tourTier) {
                        if (tourScreen == 2 && currentTrack == i) {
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
                                // icon is drawn only while blinkOn is set.
                                if (settings[30] - 1 != i || blinkOn) {
                                    drawSprite(icon, x, y, 3, 0);
                                }
                            } else {
                                drawSprite(39, x, y, 3, 0);
                                if (settings[30] - 1 != i || blinkOn) {
                                    drawSprite(icon, x, y, 3, 0);
                                }
                            }

                            if (type > 1) {
                                drawSprite(tourEventData[entry + 4], x, y + 9 + 2, 17, 0);
                            }
                        } else if (isSaveBitSet(i)) {
                            if (settings[30] - 1 != i || blinkOn) {
                                drawSprite(40, x, y, 3, 0);
                            }
                        } else if (settings[30] - 1 != i || blinkOn) {
                            drawSprite(41, x, y, 3, 0);
                        }
                    }
                }

                String title = "";
                if (tourScreen == 1) {
                    int[] targets = new int[]{19, 38, 33};
                    int[] ranges = new int[]{0, 8, 19, 33};
                    int points = 0;

                    // ranges marks the first track of each tier, so tourTier must be 1 to
                    // 3, matching the targets array.
                    for (int i = ranges[tourTier - 1]; i < ranges[tourTier]; ++i) {
                        if (isSaveBitSet(i)) {
                            points += tourEventData[tourEventOffsets[i] + 1];
                        }
                    }

                    String progress = (new StringBuffer()).append(points).append(" / ").append(targets[tourTier - 1]).toString();
                    int x = 88 - (measureText(progress) + 3 + 11) / 2;
                    int iconOffset = 0;
                    if (points == 0) {
                        iconOffset = 1;
                    }

                    drawSprite(107 - iconOffset, x, 57, 6, 0);
                    x += 14;
                    drawAlignedText(progress, x, 57, 6);
                    title = labels[19 + tourTier - 1];
                } else if (tourScreen == 2) {
                    short entry = tourEventOffsets[currentTrack];
                    if (!isSaveBitSet(currentTrack)) {
                        drawSprite(106, 87, 57, 10, 0);
                    } else {
                        drawSprite(107, 87, 57, 10, 0);
                    }

                    drawGraphics.setColor(16777215);
                    drawAlignedText((new StringBuffer()).append(tourEventData[entry + 1]).toString(), 89, 57, 6);
                    if (getEventType() == 1 || getEventType() == 0) {
                        drawTeamTicker(184);
                    }
                }

                if (tourScreen == 3 || tourScreen == 2) {
                    short entry = tourEventOffsets[currentTrack];
                    short labelIndex = tourEventData[entry + 4];
                    if (tourEventData[entry] != 1 && tourEventData[entry] != 0) {
                        title = labels[typeLabels[tourEventData[entry]]];
                    } else {
                        title = labels[labelIndex];
                    }
                }

                drawGraphics.setColor(11739431);
                if (tourScreen == 2 || tourScreen == 1) {
                    drawText(0, replaceArg(labels[93], title, 1), 88, 51, 33);
                }

                setClipRect(0, 0, 176, 220);
                if (tourScreen == 16) {
                    leftSoftKey = 40;
                    rightSoftKey = 41;
                    drawTextPanel();
                } else if (tourScreen == 1 && pointsHintShown || tourScreen == 13 || tourScreen == 14) {
                    drawTextPanel();
                    leftSoftKey = 89;
                    rightSoftKey = -1;
                    if (tourScreen == 1 && pointsHintShown) {
                        leftSoftKey = -1;
                        rightSoftKey = 44;
                    }
                } else if (tourScreen != 3) {
                    leftSoftKey = 43;
                    rightSoftKey = 44;
                }

            } else {
                drawTeamSelect();
                leftSoftKey = 89;
                if (roundIndex == 1) {
                    rightSoftKey = 44;
                } else {
                    rightSoftKey = 94;
                }

            }
        }
    }

    private static int tourMapX(int index) {
        return 88 + ((tourMapMesh[(index << 1) + 1] + mapScrollX) * mapZoom >> 15);
    }

    private static int tourMapY(int index) {
        return 196 - (166 - getFontHeight(0) - 24) / 2 + ((tourMapMesh[(index << 1) + 2] + mapScrollY) * mapZoom >> 15);
    }

    private static void loseTourEvent() {
        resumeTour = true;
        if (!isSaveBitSet(currentTrack)) {
            tourScreen = 13;
            drawMessage(labels[121]);
        } else {
            tourScreen = 2;
        }

    }

    private static void offerHint() {
        pointsHintShown = false;
        byte total = settings[22];
        int missing = 0;
        if (tourTier == 2) {
            // At difficulties 2 and 3 the hint reports how many points are still missing to reach
            // 10 or 30; at tier 1 no hint is shown.
            missing = 10 - total;
        } else if (tourTier == 3) {
            missing = 30 - total;
        }

        if (missing > 0) {
            String message = replaceArg(labels[33], (new StringBuffer()).append(missing).toString(), 1);
            drawMessage(message);
            pointsHintShown = true;
        }

    }

    private static void drawTextPanel() {
        int x = panelX;
        int y = panelY;
        int width = panelWidth;
        int height = panelHeight;
        drawGraphics.setColor(16777215);
        drawGraphics.fillRect(x, y, width, height);
        drawGraphics.setColor(0);
        drawGraphics.drawRect(x, y, width, height);
        drawMenuItems(textFont, textOriginX, textOriginY, panelScrollRow);
        boolean canScrollUp = false;
        if (panelScrollRow > 0) {
            canScrollUp = true;
        }

        boolean canScrollDown = false;
        if (panelScrollRow < textScrollMax) {
            canScrollDown = true;
        }

        drawScrollArrows(canScrollUp, canScrollDown);
    }

    private static void startTourEvent(int eventOffset) {
        short type = tourEventData[eventOffset];
        playSound(1, 1);
        if (type == 0) {
            // Type 0 starts a fresh league unless this track is the saved one, in which case it
            // goes straight to the league table.
            if (settings[30] - 1 != currentTrack) {
                allocLeagueTable(entrantCount);

                for (int i = 0; i < entrantCount; ++i) {
                    addLeagueTeam(entrantTeams[i]);
                }

                gameMode = 8;
                tourScreen = 4;
            } else {
                tourScreen = 7;
                gameMode = 8;
                playRequested = true;
            }

            totalRounds = entrantCount - 1;
            setTeams(0, entrantTeams[entrantCount - 1], 3);
        } else if (type == 1) {
            tourScreen = 8;
            gameMode = 9;
            allocLeagueTable(entrantCount);

            for (int i = 0; i < entrantCount; ++i) {
                addLeagueTeam(entrantTeams[i]);
            }

            simulateOtherMatches();
            setTeams(0, entrantTeams[entrantCount - 1], 3);
        } else if (type == 2) {
            tourScreen = 9;
            totalRounds = 0;
            setTeams(0, tourEventData[eventOffset + 4], 3);
        } else if (type == 3) {
            tourScreen = 11;
            totalRounds = 0;
            setTeams(0, tourEventData[eventOffset + 4], 3);
        } else if (type == 4) {
            tourScreen = 10;
            totalRounds = 0;
            setTeams(0, tourEventData[eventOffset + 4], 3);
        }

        stopSound();
        playSound(9 + tourTier - 1, 0);
    }

    private static void drawMessage(String message) {
        drawTextBox(0, message, 5, 36, 166, 157, 5, 5, 15, true);
    }

    private static void startArcadeRun() {
        baseScore = 0;
        challengeLevel = 0;
        challengeOpponents = readByteBlock(0, 3338, 36, null);
        homeTeamId = 0;
        awayTeamId = challengeOpponents[0];
        startArcadeLevel();
    }

    private static void startArcadeLevel() {
        if (gameMode == 1) {
            setTeams(homeTeamId, awayTeamId, 3);
            setMatchState(12);
            gameStage = 1;
        } else if (gameMode == 3) {
            startPenaltyShootout();
        }
    }

    private static void handleArcadeResultKey(int key) {
        if (matchesKey(key, 196612)) {
            if (matchState == 12) {
                stopSound();
                if (gameMode == 1) {
                    setMatchState(11);
                }

                gameStage = 2;
                return;
            }

            if (gameStage == 3) {
                if (gameMode == 1) {
                    // Mode 1 adds 5000 plus goalBonus scaled down by 256; other modes give
                    // 1000 plus a bonus that falls by 1000 for each 2 points of shootoutKickCount, floored
                    // at zero.
                    baseScore += 5000 + (goalBonus >> 8);
                } else {
                    int timeBonus;
                    if ((timeBonus = 5000 - (shootoutKickCount / 2 - 1) * 1000) < 0) {
                        timeBonus = 0;
                    }

                    baseScore += timeBonus + 1000;
                }

                ++challengeLevel;
                // The next level is picked from the 36-entry grid cyclically.
                awayTeamId = challengeOpponents[challengeLevel % 36];
                loadMatchTeams();
                startArcadeLevel();
            }

            if (gameStage == 4) {
                // Mode 1 uses score table 0, and every other mode uses table 1.
                int table = 1 - (gameMode == 1 ? 1 : 0);
                int score = baseScore;
                if (scoreListId != table || highScores == null) {
                    loadRecords(table);
                }

                int rank = -1;
                for (int i = 0; i < 10; ++i) {
                    // A score enters the table only if it is strictly above a stored score; ties
                    // rank below the existing entries.
                    if (score > highScores[i]) {
                        rank = i;
                        break;
                    }
                }

                highScorePlace = rank + 1;
                if (highScorePlace > 0) {
                    gameStage = 5;
                    String name = promptText(labels[142], null, 148, 8);
                    int newScore = baseScore;
                    int rounds = challengeLevel;
                    if (scoreListId != table || highScores == null) {
                        loadRecords(table);
                    }

                    // the table holds 5 int columns and 2 name columns of 10 rows each
                    int inserted = -1;
                    for (int row = 0; row < 10; ++row) {
                        if (newScore > highScores[row]) {
                            // Rows from the insertion point through row 8 shift down one place in
                            // every column, and row 9 drops out.
                            for (int from = 8; from >= row; --from) {
                                for (int column = 0; column < 5; ++column) {
                                    highScores[from + 1 + column * 10] = highScores[from + column * 10];
                                }

                                for (int column = 0; column < 2; ++column) {
                                    highNames[from + 1 + column * 10] = highNames[from + column * 10];
                                }
                            }

                            highScores[row] = newScore;
                            // Columns are score, position, rounds, time in seconds and a tie flag,
                            // each at an offset of 10 times the column.
                            highScores[row + 10] = row;
                            highScores[row + 20] = rounds;
                            highScores[row + 30] = (int) (System.currentTimeMillis() / 1000L);
                            highScores[row + 40] = 0;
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
                            if (highScores[row] == lastScore && highScores[row + 40] != 0) {
                                highScores[row + 10] = position;
                            } else {
                                highScores[row + 10] = row + 1;
                                position = row + 1;
                                lastScore = highScores[row];
                            }
                        }

                        saveRecords();
                    }

                    pendingMenuId = 4;
                    shownScoreTable = table;
                    extraMenuPushed = true;
                }

                leaveMatch();
            }

        }
    }

    private static void allocLeagueTable(int size) {
        tableTeamIds = new int[size];
        tableRecords = new int[size];
        tableOrder = new int[size];
        tableTeamCount = 0;
        tableColumn = 0;
        tableScroll = 0;
    }

    private static void freeLeagueTable() {
        tableTeamIds = null;
        tableRecords = null;
        tableOrder = null;
    }

    private static void addLeagueTeam(int teamId) {
        // Throws once more teams are added than the size given to allocLeagueTable.
        tableTeamIds[tableTeamCount] = teamId;
        tableRecords[tableTeamCount] = 0;
        ++tableTeamCount;
        sortLeagueTable();
    }

    // Insertion sort by points (wins * 3 + draws); entry 0 moves behind others on a tie.
    private static void sortLeagueTable() {
        for (int i = 0; i < tableTeamCount; i++) {
            // Each pass appends index i and then bubbles it upward, so tableOrder always holds a
            // permutation of 0..tableTeamCount-1 sorted by points.
            tableOrder[i] = i;
            // Points are wins times 3 plus draws, read from the 3-bit fields at bits 13 and 8. The
            // second clause also moves entry 0 toward the back on a tie, so tied rows keep entry 0
            // behind the others.
            for (int j = i; j > 0 && ((((tableRecords[tableOrder[j - 1]] >> 13) & 7) * 3 + ((tableRecords[tableOrder[j - 1]] >> 8) & 7) < ((tableRecords[tableOrder[j]] >> 13) & 7) * 3 + ((tableRecords[tableOrder[j]] >> 8) & 7)) || (tableOrder[j - 1] == 0 && (((tableRecords[tableOrder[j - 1]] >> 13) & 7) * 3 + ((tableRecords[tableOrder[j - 1]] >> 8) & 7)) == (((tableRecords[tableOrder[j]] >> 13) & 7) * 3 + ((tableRecords[tableOrder[j]] >> 8) & 7)))); j--) {
                int g = tableOrder[j - 1];
                tableOrder[j - 1] = tableOrder[j];
                tableOrder[j] = g;
            }
        }
    }

    // Score layout: wins from bit 13, draws from bit 8, losses from bit 5, plus a low counter.
    private static void recordLeagueResult(int team1, int team2, int points1, int points2) {
        int idx1 = 0;
        int idx2 = 0;
        int g1 = 0;
        int g2 = 0;
        int g3 = 0;
        int g4 = 0;
        // If a team id is not found, its index stays 0 and entry 0 gets the points.
        for (int i = 0; i < tableTeamCount; i++) {
            if (tableTeamIds[i] == team1) {
                idx1 = i;
            }
            if (tableTeamIds[i] == team2) {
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
        // The first team gets g2 + g4: 8192 plus 3 on a win (one win and 3 in the low counter),
        // 256 plus 1 on a draw, and 32 on a loss. A fourth win would reach 32768 and a ninth draw
        // would carry into bit 11, since each field is only three bits wide.
        tableRecords[idx1] += g2 + g4;
        tableRecords[idx2] += g1 + g3;
        sortLeagueTable();
    }

    private static void drawLeagueTable() {
        int[] menuItemDefs = {106, 103, 104, 105};
        int[] offsets = {80, 104, 122, 140, 158};
        drawHeader(true, labels[95]);
        drawGraphics.setColor(11739431);
        drawText(0, replaceArg(labels[93], labels[menuItemDefs[tableColumn]], 1), 88, 36, 17);
        // Each row is 17 pixels tall. At most 8 rows are shown, so the table is at most 136 pixels
        // high.
        int tableHeight = tableTeamCount * 17;
        if (tableTeamCount > 8) {
            tableHeight = 136;
        }
        int rowY = 59;
        int textY = 59 + abs(0) / 2;
        drawGraphics.setColor(13948116);
        drawGraphics.drawRect(20, 55, 135, tableHeight);
        for (int column = 0; column < 4; column++) {
            int lineX = offsets[column] - 3;
            drawGraphics.drawLine(lineX, 55, lineX, 55 + tableHeight);
        }
        drawGraphics.setColor(13948116);
        // tableColumn runs from 0 to 3 and indexes offsets[tableColumn + 1], so offsets needs five
        // entries.
        drawGraphics.fillRect(offsets[tableColumn] - 3, 56, offsets[tableColumn + 1] - offsets[tableColumn], tableHeight - 1);
        // tableScroll is the scroll offset. It shows rows tableScroll to tableScroll+7 in sorted
        // order.
        for (int row = tableScroll; row < tableTeamCount && row < tableScroll + 8; row++) {
            int entry = tableOrder[row];
            // Team id 0 is drawn with a highlighted background.
            if (tableTeamIds[entry] == 0) {
                drawGraphics.setColor(16756224);
                drawGraphics.fillRect(20, rowY - 4, 136, 17);
                drawGraphics.setColor(13369344);
                drawGraphics.fillRect(offsets[tableColumn] - 3, rowY - 4, offsets[tableColumn + 1] - offsets[tableColumn] + 1, 17);
            }
            if (row > 0) {
                drawGraphics.setColor(13948116);
                drawHLine(20, rowY - 4, 155);
            }
            drawAlignedText(new StringBuffer().append(row + 1).toString(), 23, textY, 20);
            drawSprite(tableTeamIds[entry], 35, rowY, 20, 0);
            // labels[66] holds one 3-character code per team id, so the slice starts at id * 3.
            drawAlignedText(labels[66].substring(tableTeamIds[entry] * 3, (tableTeamIds[entry] * 3) + 3), 53, textY, 20);
            drawAlignedText(new StringBuffer().append(((tableRecords[entry] >> 13) & 7) * 3 + ((tableRecords[entry] >> 8) & 7)).toString(), 89, textY, 17);
            drawAlignedText(new StringBuffer().append((tableRecords[entry] >> 13) & 7).toString(), 110, textY, 17);
            drawAlignedText(new StringBuffer().append((tableRecords[entry] >> 8) & 7).toString(), 128, textY, 17);
            drawAlignedText(new StringBuffer().append((tableRecords[entry] >> 5) & 7).toString(), 146, textY, 17);
            rowY += 17;
            textY += 17;
        }
        if (tableTeamCount > 8) {
            boolean canScrollUp = false;
            if (tableScroll > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (tableScroll < tableTeamCount - 8) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
        }
    }

    private static void handleLeagueTableKeys(int keys) {
        boolean oneShot = matchesKey(keys, 131087);
        boolean nextKey = matchesKey(keys, 131089);
        boolean pressed = matchesKey(keys, 196612);
        if (tableTeamCount > 8) {
            // When the list is longer than 8 rows, up and down keys scroll the list and consume
            // the key press.
            if (matchesKey(keys, 131072) && tableScroll > 0) {
                tableScroll--;
                return;
            } else if (matchesKey(keys, 131074) && tableScroll < tableTeamCount - 8) {
                tableScroll++;
                return;
            }
        }
        // Left and right keys cycle tableColumn through 0..3 with wrap-around.
        if (oneShot && --tableColumn < 0) {
            tableColumn = 3;
        }
        if (nextKey && ++tableColumn > 3) {
            tableColumn = 0;
        }
        if (pressed) {
            // On the final deal, tableOrder[0] == 0 means entry 0 is ranked first, and that chooses
            // which path runs.
            if (roundIndex == totalRounds + 1) {
                if (tableOrder[0] == 0) {
                    winTourEvent();
                } else {
                    loseTourEvent();
                }
                freeLeagueTable();
                pendingMenuId = 10;
                leavingMatch = true;
                return;
            }
            resetLeagueTableView();
            setMatchState(12);
        }
    }

    private static void takeThrowIn() {
        // Adding 8388608 to the angle (shifted by 8) moves the sine lookup by a quarter turn,
        // which gives the cosine for the X push.
        int pushX = -sinFixed((throwAngle << 8) + 8388608) << 2;
        int pushY = -sinFixed(throwAngle << 8) << 2;
        kickBall(throwInTaker, pushX, pushY, (unitTypes[actors[throwInTaker].team].kickSpeed * 3) >> 3);
        playSound(33, 1);
        // Indices divisible by 7 (0 and 7) are the two goalkeepers, so their state is left as it
        // is.
        if (throwInReceiver % 7 != 0) {
            setActorState(throwInReceiver, 5);
        }
        passReceiver = throwInReceiver;
        restartBallInFlight = true;
        setMatchState(0);
        actors[throwInTaker].kickTimer = 300;
        actors[throwInTaker].spinTimer = -1;
    }

    private static void setupPenalty(boolean firstSide) {
        int sideIndex = firstSide ? 1 : 0;
        boolean spreadOut = false;
        // Players spread into a row unless matchPeriod is 4 or gameMode is 3 or 7. In those cases the
        // kicker is picked at random.
        if (!(matchPeriod == 4 || gameMode == 3 || gameMode == 7)) {
            spreadOut = true;
        }
        int lastSlot = firstSide ? lastAwayTaker : lastHomeTaker;
        if (spreadOut) {
            int startIndex = firstSide ? 14 - 1 : 7 - 1;
            ballCarrier = startIndex;
            // This walks down from the last slot on that side to the nearest active actor. It
            // relies on at least one being active.
            while (!actors[ballCarrier].active) {
                ballCarrier--;
            }
        } else {
            do {
                // Picks from slots 1..6, offset by 7 for the second side. It never repeats the
                // previous kicker for that side.
                ballCarrier = (nextRandom() % 6) + (sideIndex * 7) + 1;
            } while (!actors[ballCarrier].active || lastSlot == ballCarrier);
        }
        if (firstSide) {
            lastAwayTaker = ballCarrier;
            penaltyKeeperId = 0;
        } else {
            lastHomeTaker = ballCarrier;
            penaltyKeeperId = 7;
        }
        int target = ballCarrier;
        penaltyTaker = target;
        lastTouchActor = target;
        resetPlayersToFormation();
        setPlayerPosition(ballCarrier, 0, firstSide ? 2195456 : -2195456);
        setPlayerPosition(penaltyKeeperId, 0, firstSide ? 3276800 : -3276800);
        int slot = firstSide ? 0 : 1;
        int mass = firstSide ? 8388608 : -8388608;
        int rowY = firstSide ? 2129920 : -2129920;
        if (!spreadOut) {
            rowY = 0;
        }
        int index = 0;
        while (index < 14) {
            int column = slot % 11;
            // Goalkeeper slots 0 and 7 are never repositioned and keep their mass.
            if (index % 7 != 0) {
                if (index != ballCarrier) {
                    // Spreads 11 columns evenly across ±1321205. Slot advances by 2, so a side
                    // fills every other column starting at 0 or 1.
                    int posX = -1321205 + ((2642411 * column) / (11 - 1));
                    int posY = rowY;
                    // Players near the centre line bend the row into an arc.
                    if (posX > -393216 && posX < 393216) {
                        // Near the centre line, the row is pulled in toward the middle. At posX =
                        // 0 the factor is 29/35 of rowY, and it rises as |posX| grows.
                        posY = (posY * (((abs(posX >> 8) * abs(posX >> 8)) / 393216) + 29)) / 35;
                    }
                    setPlayerPosition(index, posX, posY);
                    slot += 2;
                }
                actors[index].heading = mass;
            }
            index++;
        }
        actors[ballCarrier].heading = mass;
        refreshActors();
        if (sideIndex == 0) {
            activeActor = ballCarrier;
        } else {
            activeActor = findNearestOutfielderToBall(1 - sideIndex);
        }
    }

    private static void handlePenaltyKeys(int keyCode) {
        if ((penaltyStage == 2 || penaltyStage == 3) && !diveChosen && (matchesKey(keyCode, 131087) || matchesKey(keyCode, 131089))) {
            // Only an even shootoutKickCount takes the direction here. A second press is blocked by
            // diveChosen.
            if ((shootoutKickCount & 1) == 0) {
                keeperDivesRight = matchesKey(keyCode, 131089);
                if (penaltyStage == 3) {
                    actors[penaltyKeeperId].velX = keeperDivesRight ? 24012 : -24012;
                    actors[penaltyKeeperId].velY = 46666;
                    actors[penaltyKeeperId].state = 2;
                }
                penaltyGoal = keeperDivesRight ^ shotTargetRight;
            }
            diveChosen = true;
        }
        if (penaltyStage == 1 && (matchesKey(keyCode, 131095) || matchesKey(keyCode, 131091))) {
            penaltyTimer = 0;
            penaltyStage = 2;
            penaltyGoal = !(keeperDivesRight) ^ !(shotTargetRight);
            return;
        } else if (penaltyStage == 0 && matchesKey(keyCode, 196612)) {
            penaltyTimer = gameTime;
            if ((shootoutKickCount & 1) == 1) {
                penaltyStage = 1;
                return;
            } else {
                penaltyStage = 2;
                penaltyTimer = 0;
                return;
            }
        } else {
            return;
        }
    }

    private static void recordPenaltyResult() {
        // Each pair of shootoutKickCount values shares one bit. For example, 1 and 2 map to bit 0, and 3
        // and 4 map to bit 1.
        int bit = 1 << ((shootoutKickCount - 1) >> 1);
        int soundId = 7;
        // The sound differs depending on whether the flip result goes against the kicker's parity.
        if ((((shootoutKickCount & 1) == 1) && !penaltyGoal) || ((shootoutKickCount & 1) == 0 && penaltyGoal)) {
            soundId = 8;
        }
        playSound(soundId, 1);
        if (penaltyGoal) {
            if ((shootoutKickCount & 1) == 1) {
                // Odd shootoutKickCount values set bits in homeShootoutBits, and even values set bits in awayShootoutBits.
                homeShootoutBits |= (byte) bit;
            } else {
                awayShootoutBits |= (byte) bit;
            }
        }
        penaltyStage = -1;
    }

    private static void startPenaltyShootout() {
        stopSound();
        shootoutPhase = 0;
        shootoutKickCount = 0;
        homeShootoutBits = 0;
        awayShootoutBits = 0;
        lastHomeTaker = -1;
        lastAwayTaker = -1;
        setMatchState(10);
        gameStage = 2;
    }

    private static void drawPenaltyTally(int x, int y, byte value, int totalBits) {
        drawGraphics.setColor(7763574);
        drawGraphics.fillRect(65, y - 8, 81, 17);
        drawGraphics.setColor(12961221);
        // Draws one 16-pixel box per bit, lowest bit first. It uses a byte mask, so totalBits
        // should stay at 7 or below.
        for (byte mask = 1; mask < 1 << totalBits; mask <<= 1) {
            drawGraphics.fillRect(x - 8 + 1, y - 8 + 1, 15, 15);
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
        if (shootoutPhase == 2) {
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

    private static void setupKickOff(int typeIndex) {
        resetPlayersToFormation();
        UnitType type = unitTypes[typeIndex];
        UnitType type2 = unitTypes[1 - typeIndex];
        int topZoneStart;
        int bottomZoneEnd;
        if (type.forwardCount > 1) {
            topZoneStart = (type.endActor - 1) - ((type.forwardCount + 1) >> 1);
            bottomZoneEnd = topZoneStart + 1;
        } else {
            bottomZoneEnd = type.endActor - 1;
            topZoneStart = (type.endActor - type.forwardCount) - ((type.midfielderCount + 1) >> 1);
        }
        while (!actors[bottomZoneEnd].active || bottomZoneEnd == topZoneStart) {
            // Steps forward through the side's six slots with wrap-around until it reaches an
            // active actor that differs from the other zone slot.
            bottomZoneEnd = (bottomZoneEnd - type.firstActor - 1 + 1) % 6 + type.firstActor + 1;
        }
        while (!actors[topZoneStart].active || topZoneStart == bottomZoneEnd) {
            // The same as above, stepping backward. The +6 keeps the modulus non-negative.
            topZoneStart = (topZoneStart - type.firstActor - 1 - 1 + 6) % 6 + type.firstActor + 1;
        }
        setPlayerPosition(bottomZoneEnd, 65536, 131072);
        actors[bottomZoneEnd].heading = 20971520;
        setPlayerPosition(topZoneStart, -393216, 0);
        actors[topZoneStart].heading = -4194304;
        if (typeIndex == 1) {
            // The second type mirrors both placements through the origin and offsets the mass by
            // 16777216.
            setPlayerPosition(bottomZoneEnd, -actors[bottomZoneEnd].posX, -actors[bottomZoneEnd].posZ);
            actors[bottomZoneEnd].heading += 16777216;
            setPlayerPosition(topZoneStart, -actors[topZoneStart].posX, -actors[topZoneStart].posZ);
            actors[topZoneStart].heading += 16777216;
        }
        kickoffTaker = bottomZoneEnd;
        kickoffReceiver = topZoneStart;
        if ((type2.forwardCount & 1) == 1) {
            int middle = type2.endActor - 1 - (type2.forwardCount >> 1);
            actors[middle].posZ = 655360;
            if (typeIndex == 0) {
                actors[middle].posZ = -actors[middle].posZ;
            }
        } else {
            int middle = type2.endActor - 1 - (type2.forwardCount >> 1);
            actors[typeIndex + middle].posX = 655360;
            actors[(middle + 1) - typeIndex].posX = -655360;
        }
        // Copies positions into the previous fields so no movement is seen on the first frame.
        for (int index = 0; index < 14; index++) {
            actors[index].targetX = actors[index].posX;
            actors[index].targetZ = actors[index].posZ;
        }
        refreshActors();
        ballCarrier = kickoffTaker;
        if (typeIndex == 0) {
            activeActor = kickoffTaker;
        } else {
            activeActor = distanceOrder[0];
        }
    }

    private static void takeGoalKick() {
        int sinX = sinTable[(goalKickAngle >> 8) & 511] * 30;
        // Adding 128 to a 512-entry table is a quarter turn, so this reads the cosine.
        int cosY = sinTable[((goalKickAngle >> 8) + 128) & 511] * 30;
        int actualX = sinX << 3;
        int actualY = cosY << 3;
        int distance = approxDistance(actualX, actualY);
        loftBallTo(ballCarrier, distance / 2, actors[ballCarrier].posX + actualX, actors[ballCarrier].posZ + actualY);
    }

    private static void setupSetPiece(boolean noWall) {
        resetPlayersToFormation();
        int side = 1 - actors[foulerIndex].team;
        boolean firstTeam = false;
        if (side == 0) {
            firstTeam = true;
        }
        boolean isFirstTeam = firstTeam;
        UnitType unitType = unitTypes[side];
        UnitType unitType2 = unitTypes[1 - side];
        setPieceTaker = unitType.firstActor + unitType.defenderCount + 1;
        // Skips inactive actors. Past the stop index, it jumps to stop + 1.
        while (!actors[setPieceTaker].active) {
            if (++setPieceTaker >= unitType.endActor) {
                setPieceTaker = unitType.endActor + 1;
            }
        }
        ballCarrier = setPieceTaker;
        lastTouchActor = setPieceTaker;
        setPlayerPosition(setPieceTaker, setPieceSpotX, setPieceSpotZ);
        for (int index = 0; index < 14; index++) {
            if (index % 7 != 0) {
                updateHomePosition(index);
                setPlayerPosition(index, actors[index].homeX, actors[index].homeZ);
            }
        }
        for (int index = unitType.firstActor + 1; index < unitType.endActor; index++) {
            actors[index].posX >>= 1;
            // Team players are halved in X, shifted toward one end, and clamped to a slightly
            // tighter band than the opponents.
            actors[index].posZ = clamp(actors[index].posZ + (isFirstTeam ? -983040 : 983040), -2686976, 2686976);
        }
        for (int index = unitType2.firstActor + 1; index < unitType2.endActor; index++) {
            actors[index].posX >>= 1;
            actors[index].posZ = clamp(actors[index].posZ + (isFirstTeam ? -983040 : 983040), -3014656, 3014656);
        }
        actors[0].posZ = 3276800;
        actors[7].posZ = -3276800;
        if (!noWall) {
            int referenceY = isFirstTeam ? -3276800 : 3276800;
            int distance = approxDistance(setPieceSpotX, referenceY - setPieceSpotZ);
            int wallX = setPieceSpotX < 0 ? -469238 : 469238;
            int stepX = setPieceSpotX < 0 ? 131072 : -131072;
            int stepY = 0;
            if (abs(setPieceSpotX) > abs(setPieceSpotZ - referenceY)) {
                stepX >>= 1;
                stepY = isFirstTeam ? 65536 : -65536;
            }
            int endIndex;
            if (distance > 3276800) {
                endIndex = unitType2.firstActor + 1 + unitType2.defenderCount;
            } else if (distance > 1966080 && stepY == 0) {
                endIndex = unitType2.endActor - unitType2.forwardCount;
            } else {
                endIndex = unitType2.endActor;
            }
            // Divides by distance in whole units. A distance under 65536 gives a division by zero.
            int centerX = setPieceSpotX + (wallX - setPieceSpotX) * 10 / (distance >> 16);
            int centerY = setPieceSpotZ + (referenceY - setPieceSpotZ) * 10 / (distance >> 16);
            int index = unitType2.firstActor + 1 + unitType2.defenderCount;
            int count = 0;
            while (index < endIndex) {
                setPlayerPosition(index, centerX + (count * stepX), centerY + (count * stepY));
                index++;
                count++;
            }
            return;
        }
    }

    private static void takeSetPieceKick() {
        int team;
        int minY = (team = actors[setPieceTaker].team) == 0 ? -3276800 : 2228224;
        int audioX = kickTargetX;
        int audioY = kickTargetZ;
        int ballDeltaX = kickTargetX - ballX;
        int ballDeltaY = kickTargetZ - ballZ;
        if (matchState == 2 && isInsideRect(kickTargetX, kickTargetZ, -1310720, minY, 2621440, 1048576)) {
            audioX += ballDeltaX >> 3;
            audioY += ballDeltaY >> 3;
        }
        curlTime = 1000;
        curlAccelX = 0;
        curlAccelZ = 0;
        int moveTime = 524288 + (approxDistance(ballDeltaX, ballDeltaY) >> 2);
        // A target beyond the end line (|y| > 3276800) gets a longer move time from the overshoot.
        int overshoot = abs(audioY) - 3276800;
        if (overshoot > 0) {
            moveTime = overshoot + 786432;
        }
        loftBallTo(setPieceTaker, moveTime, audioX, audioY);
        if (audioY > -3276800 && audioY < 3276800) {
            curlTime = -1;
        } else {
            setPieceShot = true;
        }
        if (team == 0) {
            vibrate(150);
        }
        if (matchState == 2) {
            // In mode 2 the ball follows the actor's offset from the nearest corner reference.
            int deltaX = actors[setPieceTaker].posX - (ballX > 0 ? 2293760 : -2293760);
            int deltaY = actors[setPieceTaker].posZ - (ballZ > 0 ? 3276800 : -3276800);
            ballX -= deltaX;
            ballZ -= deltaY;
        }
        if (passTarget < 0) {
            passReceiver = pickReceiverNear(setPieceTaker, kickTargetX, kickTargetZ);
        } else {
            if (passTarget % 7 != 0) {
                setActorState(passTarget, 5);
            }
            passReceiver = passTarget;
        }
        pickReceiverNear(team == 0 ? 7 : 0, kickTargetX, kickTargetZ);
        if (team == 1) {
            passReceiver = -1;
        }
        restartBallInFlight = true;
    }

    private static void updateAimCursor() {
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
        if (tiltX != 0 && abs(aimVelX) < 65536) {
            // Holding a direction adds velocity until |value| reaches 65536. Releasing it pulls
            // the value toward half each tick.
            aimVelX += frameDelta * tiltX / 1000;
        } else if (tiltX == 0) {
            int target = aimVelX >> 1;
            aimVelX = lerpFixed14(aimVelX, target, (frameDelta << 14) / 1000);
        }
        if (tiltY != 0 && abs(aimVelY) < 65536) {
            aimVelY += frameDelta * tiltY / 1000;
        } else if (tiltY == 0) {
            int target = aimVelY >> 1;
            aimVelY = lerpFixed14(aimVelY, target, (frameDelta << 14) / 1000);
        }
        // Small residues snap to zero so the cursor comes to a stop.
        if (abs(aimVelX) < 100) {
            aimVelX = 0;
        }
        if (abs(aimVelY) < 100) {
            aimVelY = 0;
        }
        aimVelX = clamp(aimVelX, -65536, 65536);
        aimVelY = clamp(aimVelY, -65536, 65536);
        int moveX = frameDelta * aimVelX >> 5;
        int moveY = frameDelta * aimVelY >> 5;
        // Splits a large move into steps of at most about one unit, so the ring clamp is applied
        // along the way.
        int steps = 1 + (max(abs(moveX), abs(moveY)) >> 16);
        int stepX = moveX / steps;
        int stepY = moveY / steps;
        for (int step = 0; step < steps; step++) {
            kickTargetX += stepX;
            kickTargetZ += stepY;
            int offX = kickTargetX - ballX;
            int offY = kickTargetZ - ballZ;
            int maxRadius = matchState != 2 ? 40 : 60;
            // Keep the cursor inside a ring around the ball, between 6 and maxRadius.
            int lengthSquared;
            // Values are in 16.16 fixed point. After the shift, lengthSquared is compared in
            // pixel-squared units against maxRadius².
            if ((lengthSquared = dotProduct(offX, offY, offX, offY)) >> 16 > maxRadius * maxRadius) {
                // isqrt of the squared length shifted by 8 gives the length in 8.8 form. Scaling
                // back by 8 places the cursor on the ring edge.
                int length = isqrt(dotProduct(offX, offY, offX, offY) >> 8);
                kickTargetX = ballX + (offX * maxRadius / length << 8);
                kickTargetZ = ballZ + (offY * maxRadius / length << 8);
            }
            // This uses the length from before the outer clamp. It is only true when the cursor
            // started inside the inner ring.
            if (lengthSquared >> 16 < 36) {
                int length = isqrt(dotProduct(offX, offY, offX, offY) >> 8);
                kickTargetX = ballX + (offX * 6 / length << 8);
                kickTargetZ = ballZ + (offY * 6 / length << 8);
            }
        }
        if (matchState == 2) {
            kickTargetX = clamp(kickTargetX, -2293760, 2293760);
            if (ballZ < 0) {
                kickTargetZ = clamp(kickTargetZ, -3276800, 0);
            } else {
                kickTargetZ = clamp(kickTargetZ, 0, 3276800);
            }
        } else {
            kickTargetX = clamp(kickTargetX, -2293760, 2293760);
            kickTargetZ = clamp(kickTargetZ, -3836800, 3836800);
        }
        panTargetX = kickTargetX;
        panTargetZ = kickTargetZ;
        actors[setPieceTaker].posX = ballX;
        actors[setPieceTaker].posZ = ballZ;
        rotateActor(setPieceTaker, kickTargetX, kickTargetZ);
        // Pulls the actor back from the ball along its move vector, scaled by 2.
        actors[setPieceTaker].posX -= (actors[setPieceTaker].dirX >> 8) << 9;
        actors[setPieceTaker].posZ -= (actors[setPieceTaker].dirZ >> 8) << 9;
        updatePanCamera(frameDelta);
    }

    private static void awardFoulRestart() {
        int kicker;
        ballX = setPieceSpotX;
        ballY = 0;
        ballZ = setPieceSpotZ;
        ballVelZ = 0;
        ballVelY = 0;
        ballVelX = 0;
        boolean inWidth = false;
        if (setPieceSpotX < 1321205 && setPieceSpotX > -1321205) {
            inWidth = true;
        }
        boolean withinWidth = inWidth;
        boolean inDepth = false;
        if (abs(setPieceSpotZ) < 3276800 && abs(setPieceSpotZ) > 2195456) {
            inDepth = true;
        }
        boolean withinDepth = inDepth;
        boolean firstTeamFlag = false;
        if (foulerIndex < 7) {
            firstTeamFlag = true;
        }
        boolean firstTeam = firstTeamFlag;
        boolean negativeFlag = false;
        if (setPieceSpotZ < 0) {
            negativeFlag = true;
        }
        boolean negativeSide = negativeFlag;
        // A start inside the width and between the two depth lines, on the opponent's half,
        // restarts with the ball placed on the mark.
        if (withinWidth && withinDepth && (firstTeam ^ negativeSide)) {
            ballVelZ = 0;
            ballY = 0;
            ballVelY = 0;
            ballVelX = 0;
            ballX = 0;
            if (ballZ < 0) {
                ballZ = -2555904;
                kicker = 1;
            } else {
                ballZ = 2555904;
                kicker = 0;
            }
            // shootoutKickCount starts at 1 for the negative end and 0 for the positive end. Its parity
            // later chooses the kicker.
            shootoutKickCount = kicker;
            boolean positiveSide = false;
            if (ballZ >= 0) {
                positiveSide = true;
            }
            setupPenalty(positiveSide);
            setMatchState(5);
            return;
        }
        setMatchState(3);
    }

    private static void finishMatch() {
        resetKeys();
        if (gameMode == 1 || gameMode == 3) {
            if (goalsA < goalsB) {
                gameStage = 4;
            } else {
                gameStage = 3;
                tallyTime = 0;
            }
        }
        if (gameMode == 2) {
            switch (choiceCursor) {
                case 1:
                    {
                        int screen = 9;
                        pendingMenuId = 9;
                        break;
                    }
                case 2:
                    startMatch();
                    return;
                default:
                    break;
            }
            leavingMatch = true;
            return;
        }
        if (replayRequested) {
            startMatch();
        }
    }

    // Players of the scoring team run in a circle and jump
    private static void updateCelebration(int index) {
        // Each player gets an evenly spaced starting phase: (index - firstActor - 1) steps of
        // 33554432 / 6, so six outfield players are spread one sixth of the full circle apart. The
        // mask 0x1ffffff keeps the phase inside one 25-bit turn as gameTime advances.
        int dancePhase = (index - unitTypes[actors[index].team].firstActor - 1) * 33554432 / 6 + gameTime * 3900 & 0x1ffffff;
        // The top 9 bits of the phase index a 512-entry sine table. Adding 128, a quarter of 512,
        // turns the sine into a cosine, so danceX and danceY trace a circle.
        int danceX = (sinTable[(dancePhase >> 16) + 128 & 0x1ff] << 2) * 10;
        int danceY = (sinTable[dancePhase >> 16 & 0x1ff] << 2) * 10;
        int jump;
        // The jump uses a scrambled phase per player, so the jumps are out of step with each
        // other. Negative sine values are cut to zero, so a player only rises from the ground and
        // never sinks below it.
        if ((jump = (sinTable[(dancePhase + index * 2190979 << 3) + index * 1782174 >> 16 & 0x1ff] << 2) * 3) < 0) {
            jump = 0;
        }
        switch (actors[index].state) {
            case 0:
                moveActor(index, danceX, danceY);
                // A player who is still running to the circle switches to dancing once within
                // 65536 of the spot on each axis, a 131072-wide square around the target.
                if (isInsideRect(actors[index].posX, actors[index].posZ, danceX - 65536, danceY - 65536, 131072, 131072)) {
                    actors[index].state = 1;
                }
                return;
            case 1:
                decelerate(index);
                // The animation frame is advanced by hand here because x and y are set directly
                // below rather than walked to.
                actors[index].stepCount += unitTypes[actors[index].team].runSpeed >> 8;
                actors[index].posX = danceX;
                actors[index].posY = jump;
                actors[index].posZ = danceY;
                // 8388608 is a quarter of the 33554432 full turn, so the player faces along the
                // circle.
                actors[index].heading = dancePhase + 8388608;
                break;
            default:
                break;
        }
    }

    private static void updateBall() {
        // The simulation runs at a fixed 30 ms step however long the frame took. For example, a 75
        // ms frame runs two steps and keeps 15 ms for the next frame.
        frameAccum += frameDelta;
        while (frameAccum >= 30) {
            frameAccum -= 30;
            ballX += ballVelX;
            // ball crossed a goal line
            if (abs(ballZ += ballVelZ) > 3276800) {
                // When the line is not open to the ball and no goal sequence is running, the ball
                // stops at the line and comes back at one eighth of its speed. penaltyStage becomes
                // -1 so this bounce happens once per approach.
                if (!penaltyGoal && penaltyStage >= 0) {
                    ballZ = clamp(ballZ, -3276800, 3276800);
                    ballVelZ = -ballVelZ >> 3;
                    penaltyStage = -1;
                } else {
                    // A goal counts only when penaltyStage has reached 3 or more and the penalty
                    // state (10) is not about to begin. The ball's side picks the conceding team:
                    // ballY > 0 means team 0 conceded.
                    if (pendingState != 10 && penaltyStage >= 3) {
                        penaltyStage = -1;
                        int side = 0;
                        if (ballZ > 0) {
                            side = 1;
                        }
                        int team = 1 - side;
                        int conceding = team;
                        kickoffTeam = team;
                        if (team == 1) {
                            goalsA++;
                            stopSound();
                            playSound(26, 1);
                        } else {
                            goalsB++;
                            stopSound();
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
                    penaltyStage = -1;
                    // A ball far out of the pitch is pulled back inside the bounds and stopped
                    // dead, so it can never drift off forever.
                    if (ballX < -600310 || ballX > 600310 || abs(ballZ) > 3407872) {
                        ballX = clamp(ballX, -534774, 534774);
                        ballZ = clamp(ballZ, -3407872, 3407872);
                        ballVelZ = 0;
                        ballVelY = 0;
                        ballVelX = 0;
                    }
                }
            }
            if (ballY != 0 || ballVelY != 0) {
                // Gravity acts only while the ball is in the air or moving up or down. On landing
                // it bounces back with half its vertical speed, and the height is capped at
                // 560000.
                ballVelY -= 3200;
                if ((ballY += ballVelY) < 0) {
                    ballY = 0;
                    ballVelY = -ballVelY >> 1;
                }
                if (ballY > 560000) {
                    ballY = 560000;
                    ballVelY = 0;
                }
            }
            // Each step keeps 63/64 of the ground speed, about 1.6% friction per 30 ms.
            ballVelX = ballVelX * 63 >> 6;
            ballVelZ = ballVelZ * 63 >> 6;
            l1: {
                if (pendingState != 10 && penaltyStage < 3) {
                    if (matchState == 13) {
                        // Every seventh index (0 and 7) is a goalkeeper. During the celebration
                        // the keepers stand still, the conceding team plays on as normal, and the
                        // scoring team runs the dance.
                        for (int index = 0; index < 14; index++) {
                            int team = actors[index].team;
                            if (index % 7 == 0) {
                                Actor player = actors[index];
                                actors[index].velZ = 0;
                                player.velX = 0;
                            } else if (team == kickoffTeam) {
                                decelerate(index);
                            } else {
                                updateCelebration(index);
                            }
                        }
                        updateGoalkeepers();
                    }
                } else {
                    // goalkeeper dive
                    int diver = penaltyKeeperId;
                    // State 2 is a dive in flight with its own stronger gravity. On touching the
                    // ground the keeper keeps 1/256 of his sideways speed and lies down (state 5)
                    // for 1000 ms before standing up again (state 1).
                    if (actors[diver].state == 2) {
                        if (actors[diver].posY != 0 || actors[diver].velY != 0) {
                            actors[diver].velY -= 5000;
                        }
                        actors[diver].posX += actors[diver].velX;
                        actors[diver].posY += actors[diver].velY;
                        actors[diver].posZ += actors[diver].velZ;
                        if (actors[diver].posY < 0) {
                            actors[diver].posY = 0;
                            actors[diver].velY = 0;
                            actors[diver].velX = actors[diver].velX >> 8;
                            actors[diver].state = 5;
                            actors[diver].timer = 1000;
                            break l1;
                        }
                    }
                    if (actors[diver].state == 5) {
                        actors[diver].timer -= 30;
                        if (actors[diver].timer < 0) {
                            actors[diver].state = 1;
                        }
                    }
                }
            }
            // updatePlayers is called once per fixed step so that player and ball movement stay in
            // step.
            updatePlayers(30);
        }
        updateBanner();
    }

    private static void resetPlayState() {
        oneTouchQueued = false;
        throwInZ = 0;
        throwInX = 0;
        aimPulse = 0;
        chargeTime = 0;
        inputHold = 0;
        // -1 means no state is pending, which lets schedulePendingState accept the next request.
        pendingState = -1;
        pendingDelay = -1;
        panViewApplied = false;
    }

    private static void startMatch() {
        matchState = -1;
        penaltyStage = -1;
        int offset = 0;
        // settings[8] chooses between the two intro states, 15 and 16.
        if (settings[8] == 0) {
            offset = 1;
        }
        int introState = offset + 15;
        if (gameMode == 2) {
            // The match length is the one the settings screen shows: settings[17] 0, 1 or 2 gives 2, 3
            // or 5 minutes. For example, a value of 1 gives 180000 ms.
            initGame(MATCH_MINUTES[settings[17]] * 60000, 0);
            setMatchState(introState);
        }
        if (gameMode == 5 || gameMode == 9) {
            startTourMatch();
        }
        if (gameMode == 8) {
            if (tourScreen == 7) {
                setMatchState(14);
            } else {
                startTourMatch();
            }
        }
        if (gameMode == 6) {
            initGame(60000, 0);
            setMatchState(introState);
        }
        if (gameMode == 1) {
            startArcadeRun();
            initGame(60000, 5000);
            setMatchState(12);
        }
        if (gameMode == 3) {
            startArcadeRun();
            initGame(60000, 0);
            startPenaltyShootout();
        }
        if (gameMode == 7) {
            shootoutPhase = 0;
            shootoutKickCount = 0;
            homeShootoutBits = 0;
            awayShootoutBits = 0;
            initGame(60000, 0);
            setMatchState(10);
        }
        if (gameMode == 4) {
            tutorialStep = 0;
            tutorialSteps = 4;
            initGame(60000, 0);
            setMatchState(0);
            resetPlayerStates();
            // The tutorial places both teams by formation first and then overrides the positions
            // by hand. The goalkeepers (0 and 7) are switched off, and player 1 starts with the
            // ball near the home goal.
            setupTeamStats(0, unitTypes[0].formation, 100, 100, 20);
            setupTeamStats(1, unitTypes[1].formation, 100, 100, 20);
            actors[0].active = false;
            actors[7].active = false;
            actors[3].posX = 0;
            actors[3].posZ = 2228224;
            actors[4].posX = -131072;
            actors[4].posZ = 1966080;
            actors[5].posX = 131072;
            actors[5].posZ = 1966080;
            actors[6].posX = -262144;
            actors[6].posZ = 1703936;
            actors[8].posX = 262144;
            actors[8].posZ = 1703936;
            actors[9].posX = -393216;
            actors[9].posZ = 1441792;
            actors[10].posX = 393216;
            actors[10].posZ = 1441792;
            for (int index = 11; index < 14; index++) {
                // Indices 11 to 13 stand side by side at x = -196608, 0 and 196608.
                actors[index].posX = (index - 12) * 196608;
                actors[index].posZ = -1310720;
            }
            lastTouchActor = 1;
            ballCarrier = 1;
            activeActor = 1;
            actors[1].posX = 0;
            actors[1].posZ = 3014656;
            actors[1].heading = 25165824;
            actors[2].posX = 0;
            actors[2].posZ = -819200;
            actors[2].heading = 4194304;
            resetPan(0, 2858000);
            setTrainingScene(101);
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
        stateStartTime = gameTime;
        switch (matchState) {
            case 8:
                finishMatch();
                break;
            case 10:
                {
                    ballVelZ = 0;
                    ballY = 0;
                    ballVelY = 0;
                    ballVelX = 0;
                    ballX = 0;
                    // Even penalty turns shoot at the positive end and odd turns at the negative
                    // end.
                    if ((shootoutKickCount & 1) == 0) {
                        ballZ = 2555904;
                    } else {
                        ballZ = -2555904;
                    }
                    boolean towardPositive = false;
                    if (ballZ >= 0) {
                        towardPositive = true;
                    }
                    setupPenalty(towardPositive);
                    break;
                }
            case 11:
                // The lineup state turns the goalkeepers off, so leaving it must turn them back
                // on.
                actors[0].active = true;
                actors[7].active = true;
                break;
            case 13:
                stopSoundIfPlaying(26);
                stopSoundIfPlaying(27);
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
                    throwStartTime = gameTime;
                    // The throw-in happens 1000 to 3047 ms after the state starts, with a random
                    // delay.
                    throwTime = gameTime + 1000 + (nextRandom() & 0x7ff);
                    resetPlayerStates();
                    // The throw-in goes to the team that did not touch the ball last.
                    int teamIndex = 1 - actors[lastTouchActor].team;
                    UnitType team;
                    throwInTaker = (team = unitTypes[teamIndex]).firstActor + team.defenderCount + 1;
                    // This steps through the team until it finds an active player for the throw.
                    // It relies on at least one such player existing, since the loop has no other
                    // exit.
                    while (!actors[throwInTaker].active) {
                        if (++throwInTaker >= team.endActor) {
                            throwInTaker = team.endActor + 1;
                        }
                    }
                    ballCarrier = lastTouchActor = throwInTaker;
                    for (int index = 0; index < 14; index++) {
                        if (index % 7 != 0) {
                            updateHomePosition(index);
                            setPlayerPosition(index, actors[index].homeX, actors[index].homeZ);
                            rotateActor(index, throwInX, throwInZ);
                        }
                    }
                    setPlayerPosition(throwInTaker, throwInX, throwInZ);
                    throwInReceiver = findNearestOutfielder(teamIndex, throwInTaker, throwInX, throwInZ);
                    int deltaX = actors[throwInReceiver].posX - actors[throwInTaker].posX;
                    int deltaY = actors[throwInReceiver].posZ - actors[throwInTaker].posZ;
                    int dist;
                    // A receiver more than 12 units away (786432 in 16.16) is moved to 12 units
                    // from the throw spot along the same direction.
                    if ((dist = approxDistance(deltaX, deltaY)) > 786432) {
                        int distUnits = dist >> 16;
                        setPlayerPosition(throwInReceiver, throwInX + deltaX * 12 / distUnits, throwInZ + deltaY * 12 / distUnits);
                    }
                    // Indices below 7 are the home team. If the home side has the ball, the user
                    // controls the thrower; otherwise control goes to the home player nearest the
                    // ball.
                    if (ballCarrier < 7) {
                        activeActor = ballCarrier;
                    } else {
                        sortByDistance();
                        activeActor = findNearestOutfielderToBall(0);
                    }
                    playSound(25, 1);
                    break;
                }
            case 2:
                {
                    ballVelY = 0;
                    ballY = 0;
                    // The corner is taken from the corner flag on the attacking end, on the same
                    // side of the pitch as the ball.
                    ballZ = setPieceSpotZ = attackingPositive ? 3276800 : -3276800;
                    ballX = setPieceSpotX = ballX < 0 ? -2293760 : 2293760;
                    foulerIndex = attackingPositive ? 0 : 7;
                    setupSetPiece(true);
                    aimVelY = 0;
                    aimVelX = 0;
                    setPieceKickTime = -1;
                    passTarget = -1;
                    nextRandom();
                    lastTouchActor = ballCarrier;
                    if (actors[setPieceTaker].team == 1) {
                        // When team 1 takes the kick, it aims at a random spot in front of the
                        // goal and kicks after 2 s.
                        kickTargetX = -1321205 + nextRandom() % 2642411;
                        kickTargetZ = 3276800 - nextRandom() % 1081344;
                        setPieceKickTime = gameTime + 2000;
                        activeActor = findNearestOutfielder(0, 0, kickTargetX, kickTargetZ);
                    } else {
                        kickTargetX = ballX * 30 / 35;
                        kickTargetZ = ballZ;
                        activeActor = ballCarrier;
                    }
                    setPlayerPosition(setPieceTaker, ballX, ballZ);
                    rotateActor(setPieceTaker, kickTargetX, kickTargetZ);
                    // The kicker is stepped back behind the ball along the direction he faces, so
                    // his run-up reaches the ball.
                    actors[setPieceTaker].posX -= actors[setPieceTaker].dirX >> 8 << 9;
                    actors[setPieceTaker].posZ -= actors[setPieceTaker].dirZ >> 8 << 9;
                    break;
                }
            case 3:
                kickTargetX = setPieceSpotX;
                kickTargetZ = setPieceSpotZ;
                shotStage = -1;
                setPieceKickTime = -1;
                aimVelY = 0;
                aimVelX = 0;
                playSound(25, 1);
                ballX = setPieceSpotX;
                ballY = 0;
                ballZ = setPieceSpotZ;
                setupSetPiece(false);
                kickTargetX += actors[setPieceTaker].dirX * 3;
                kickTargetZ += actors[setPieceTaker].dirZ * 3;
                if (actors[setPieceTaker].team == 1) {
                    // A team 1 free kick close to the home goal and inside the two diagonals is
                    // shot straight at the goal mouth.
                    if (approxDistance(ballX, ballZ - 3276800) < 1638400 && ballX < 3877110 - ballZ && ballX > ballZ - 3877110) {
                        kickTargetX = -600310 + nextRandom() % 1200620;
                        kickTargetZ = 3276800;
                    } else if (ballZ > 0) {
                        kickTargetX = -1321205 + nextRandom() % 2642411;
                        kickTargetZ = 3276800 - nextRandom() % 1081344;
                    } else {
                        int receiver;
                        // This picks a random receiver from 8 to 13 who is not the kicker.
                        while ((receiver = 8 + nextRandom() % 6) == setPieceTaker) {}
                        kickTargetX = actors[receiver].posX;
                        kickTargetZ = actors[receiver].posZ;
                    }
                    setPieceKickTime = gameTime + 2000;
                    setPlayerPosition(setPieceTaker, ballX, ballZ);
                    rotateActor(setPieceTaker, kickTargetX, kickTargetZ);
                    actors[setPieceTaker].posX -= actors[setPieceTaker].dirX >> 8 << 9;
                    actors[setPieceTaker].posZ -= actors[setPieceTaker].dirZ >> 8 << 9;
                    activeActor = findNearestOutfielder(0, 0, kickTargetX, kickTargetZ);
                } else {
                    activeActor = ballCarrier;
                }
                lastTouchActor = ballCarrier;
                break;
            case 4:
                // The goal kick is placed at the corner of the box on the ball's side and end.
                ballX = ballX < 0 ? -600309 : 600309;
                ballVelY = 0;
                ballY = 0;
                ballZ = ballZ < 0 ? -2916352 : 2916352;
                ballVelZ = 0;
                ballVelX = 0;
                keeperTarget = -1;
                actors[0].state = 1;
                actors[7].state = 1;
                resetPlayerStates();
                if (ballZ < 0) {
                    ballCarrier = 7;
                    lastTouchActor = 7;
                    // Both aim components get the same random value within ±5376.
                    goalKickAimCenter = goalKickAngle = -5376 + nextRandom() % 10752;
                    sortByDistance();
                    activeActor = findNearestOutfielderToBall(0);
                } else {
                    ballCarrier = 0;
                    activeActor = 0;
                    lastTouchActor = ballCarrier;
                    goalKickAngle = 65536;
                    goalKickAimCenter = 65536;
                }
                keeperKickTime = gameTime;
                playSound(25, 1);
                break;
            case 5:
                {
                    penaltyStage = 0;
                    int odd = 0;
                    if ((shootoutKickCount & 1) == 1) {
                        odd = 1;
                    }
                    int soundId = 15 - odd;
                    // The message box and the sound change with whose penalty turn it is: an odd
                    // turn plays sound 14 and an even turn plays sound 15.
                    drawTextBox(0, (shootoutKickCount & 1) == 1 ? labels[133] : labels[134], 5, 36, 166, 157, 5, 5, 15, true);
                    stopSound();
                    playSound(soundId, 1);
                    diveChosen = false;
                    boolean keeperRight = false;
                    if (nextRandom() % 1000 > 500) {
                        keeperRight = true;
                    }
                    keeperDivesRight = keeperRight;
                    boolean shooterRight = false;
                    if (nextRandom() % 1000 > 500) {
                        shooterRight = true;
                    }
                    shotTargetRight = shooterRight;
                    // On even turns the keeper always dives the wrong way and the shot is allowed
                    // over the line.
                    if ((shootoutKickCount & 1) == 0) {
                        keeperDivesRight = !shotTargetRight;
                        penaltyGoal = true;
                    }
                    break;
                }
            case 6:
                {
                    int severity = 1;
                    if (bookingPending) {
                        bookingPending = false;
                        actors[foulerIndex].bookings++;
                        // The first booking is a yellow card. The second is a red card, and the
                        // player is made inactive.
                        if (actors[foulerIndex].bookings == 1) {
                            recordYellowCards++;
                            severity = 2;
                        }
                        if (actors[foulerIndex].bookings == 2) {
                            recordRedCards++;
                            severity = 3;
                            actors[foulerIndex].active = false;
                            int team = actors[foulerIndex].team;
                            int sentOff = 0;
                            for (int member = unitTypes[team].firstActor; member < unitTypes[team].endActor; member++) {
                                if (!actors[member].active) {
                                    sentOff++;
                                }
                            }
                            // too many players sent off: the match is lost 5:0
                            if (sentOff >= 3) {
                                if (team == 0) {
                                    goalsA = 0;
                                    goalsB = 5;
                                } else {
                                    goalsA = 5;
                                    goalsB = 0;
                                }
                                setMatchState(8);
                            }
                        }
                    }
                    startRefereeCall(severity);
                    break;
                }
            case 7:
                setupKickOff(kickoffTeam);
                placeBall(0, 0);
                stopSound();
                break;
            case 8:
                replayRequested = false;
                resetKeys();
                choiceScrollTop = 0;
                choiceCursor = 0;
                if (gameMode != 6 && gameMode != 7 && (matchPeriod != 1 || settings[21] != 0) && matchPeriod != 4) {
                    startRefereeCall(6);
                } else {
                    startRefereeCall(8);
                }
                matchLost = 0;
                matchWon = 0;
                // The season totals are added once per match end, on entering state 8.
                recordGoalsScored += goalsA;
                recordGoalsConceded += goalsB;
                if (goalsA > goalsB) {
                    matchWon = 1;
                    stopSound();
                    playSound(22, 0);
                    recordWins++;
                } else if (goalsB > goalsA) {
                    matchLost = 1;
                    playSound(23, 1);
                    losses++;
                } else {
                    playSound(24, 1);
                    draws++;
                }
                if (gameMode == 1 || gameMode == 3) {
                    int notLost = 0;
                    if (goalsA >= goalsB) {
                        notLost = 1;
                    }
                    gameStage = 4 - notLost;
                }
                for (int index = 0; index < 14; index++) {
                    if (index % 7 != 0) {
                        actors[index].state = 0;
                    }
                }
                panTargetZ = 0;
                // A drawn match keeps the outro going for a very long time by using a large delay.
                if (goalsA == goalsB) {
                    panTargetX = 2000000;
                } else {
                    panTargetX = 0;
                }
                frameAccum = 0;
                messageTimer = -1;
                // The values stored in menuOptions are indexes into labels. Mode-specific entries
                // replace the default three options.
                menuOptions[0] = 154;
                menuOptions[1] = 153;
                menuOptions[2] = 152;
                if (gameMode >= 5 && gameMode <= 7) {
                    if (matchWon == 1 && !isSaveBitSet(currentTrack)) {
                        menuOptions[0] = 126;
                    } else {
                        menuOptions[0] = 128;
                        menuOptions[1] = 127;
                    }
                } else if (gameMode == 8) {
                    if (roundIndex < totalRounds) {
                        menuOptions[0] = 129;
                    } else {
                        menuOptions[0] = 89;
                    }
                } else if (gameMode == 9) {
                    if (matchWon == 1) {
                        int[] options;
                        int slot;
                        int textId;
                        if (roundIndex < totalRounds) {
                            options = menuOptions;
                            slot = 0;
                            textId = 129;
                        } else {
                            options = menuOptions;
                            slot = 0;
                            textId = isSaveBitSet(currentTrack) ? 128 : 126;
                        }
                        options[slot] = textId;
                    } else {
                        menuOptions[0] = 128;
                    }
                }
                if (gameMode >= 5 && gameMode <= 7) {
                    if (matchWon == 1) {
                        choiceCount = 1;
                    } else {
                        choiceCount = 2;
                    }
                } else if (gameMode == 8) {
                    // entrantTeams[0] and entrantTeams[entrantCount - 1] are taken as the two
                    // teams of this match. This needs entrantCount of 1 or more.
                    recordLeagueResult(entrantTeams[0], entrantTeams[entrantCount - 1], goalsA, goalsB);
                    choiceCount = 1;
                } else if (gameMode == 9) {
                    choiceCount = 1;
                } else {
                    choiceCount = 3;
                }
                // competition finished: drop the saved progress
                if ((gameMode == 9 || gameMode == 8) && roundIndex == totalRounds) {
                    deleteRecord("komplex");
                    settings[30] = 0;
                    saveOptions();
                }
                choiceCursor = 0;
                break;
            case 9:
                {
                    int panel = 5;
                    if (matchPeriod == 2 || matchPeriod == 4) {
                        panel = 6;
                    }
                    startRefereeCall(panel);
                    playSound(21, 0);
                    for (int index = 0; index < 14; index++) {
                        if (index % 7 != 0) {
                            actors[index].state = 0;
                        }
                    }
                    frameAccum = 0;
                    panTargetX = 2000000;
                    panTargetZ = 0;
                    messageTimer = -1;
                    choiceCount = 2;
                    menuOptions[0] = 151;
                    menuOptions[1] = 69;
                    if (matchPeriod == 2) {
                        menuOptions[0] = 102;
                    }
                    if (matchPeriod == 4) {
                        menuOptions[0] = 98;
                    }
                    choiceScrollTop = 0;
                    choiceCursor = 0;
                    break;
                }
            case 11:
                stopSound();
                playSound(20, 1);
                setupKickOff(kickoffTeam);
                for (int index = 0; index < 14; index++) {
                    if (index % 7 != 0) {
                        actors[index].posX = 2818048;
                        actors[index].posZ = index < 7 ? 262144 : -262144;
                        actors[index].heading = 16777216;
                        actors[index].state = 0;
                    }
                }
                // All outfield players line up off the pitch at x = 2818048, home players on one
                // side and away players on the other, all facing the same way. The ball is placed
                // just ahead of them.
                walkerX = 2949120;
                walkOnTime = 0;
                walkOnStage = 0;
                walkerDistance = 0;
                walkerBaseFrame = 158;
                ballCarrier = -1;
                ballX = walkerX - 131072;
                ballY = 0;
                ballZ = 0;
                lineupCount = 0;
                // Only active outfield players are counted for the lineup walk.
                for (int index = 0; index < 14; index++) {
                    if (index % 7 != 0 && actors[index].active) {
                        lineupCount++;
                    }
                }
                lineupDone = false;
                frameAccum = 0;
                lineupIndex = 0;
                resetPan(2000000, 0);
                actors[0].active = false;
                actors[7].active = false;
                startBanner(1000000000);
                break;
            case 13:
                frameAccum = 0;
                for (int index = 0; index < 14; index++) {
                    actors[index].state = 0;
                }
                celebrationStart = gameTime;
                startBanner(2048);
                break;
            case 16:
                drawTextBox(0, labels[120], 5, 36, 166, 157, 0, 0, 0, true);
                break;
            default:
                break;
        }
        resetKeys();
    }

    private static void startTourMatch() {
        initGame(120000, 0);
        int offset = 0;
        if (settings[8] == 0) {
            offset = 1;
        }
        // Intro state 15 or 16, picked by settings[8] in the same way as in startMatch.
        setMatchState(offset + 15);
    }

    private static void drawMenuBackground() {
      drawGraphics.setColor(10605605);
      drawGraphics.fillRect(0, 0, 176, 220);
      if (sineTableReady) {
         int phase = 0;

         // row of pulsing dots driven by the wave table
         for(int x = (currentTime >> 6) % 22; x < 187; x += 22) {
            // Sample index is (currentTime/4 + phase) wrapped to 0..511 by the mask, so the table is
            // read as a 512-entry cycle; each dot is shifted 32 samples so the row forms a
            // travelling wave.
            int size = 11 + (sinTable[(currentTime >> 2) + phase & 511] * 5 >> 14);
            // Maps a wave sample of about ±16384 to a blend weight of about 0..256, e.g. sample
            // 8192 gives 128 + 64 = 192, weighted toward the second colour.
            int blend = 128 + (sinTable[(currentTime >> 2) + phase & 511] << 7 >> 14);
            drawGraphics.setColor(blendColor(10605605, 16777215, blend));
            drawGraphics.fillArc(x - (size >> 1), 110 - (size >> 1), size, size, 0, 360);
            phase += 32;
         }
      }
   }

    private static void setTeams(int newPage, int newDepth, int newMode) {
      homeTeamId = newPage;
      awayTeamId = newDepth;
      teamScreenMode = newMode;
      // Mode 1 lists the squad, so names for the new home team must be loaded before the screen
      // draws them.
      if (newMode == 1) {
         loadTeamNames();
      }

      if (sessionLoaded) {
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
      openBlock(17 + homeTeamId);
      int index = 0;

      try {
         // Reads at most seven names; an IOException stops early and leaves the remaining entries
         // holding the previous team's names.
         while(index < 7) {
            playerNames[index] = dataIn.readUTF();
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
      int homeOffset = homeTeamId * 18;
      int awayOffset;
      // Modes 1 and 2 show one team only, so the away side reuses the home record.
      if (teamScreenMode != 2 && teamScreenMode != 1) {
         awayOffset = awayTeamId * 18;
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
      if (sessionLoaded && (gameMode == 1 || gameMode == 3)) {
         title = replaceArg(labels[100], (new StringBuffer()).append(challengeLevel + 1).toString(), 1);
      } else if (menuStack[menuDepth] == 10 || sessionLoaded) {
         if (tourScreen == 8 || sessionLoaded && gameMode == 9) {
            title = labels[96];
         }

         if (tourScreen == 4 || tourScreen == 7 || sessionLoaded && gameMode == 8) {
            title = labels[95];
         }

         if (tourScreen == 10) {
            title = labels[97];
         }

         if (tourScreen == 9) {
            title = labels[87];
         }

         if (tourScreen == 11) {
            title = labels[98];
         }

         if (tourScreen == 12) {
            title = labels[35];
         }
      }

      drawHeader(true, title);
      int y = 73;
      if (teamScreenMode != 2 && teamScreenMode != 1) {
         if ((teamScreenMode == 0 || teamScreenMode == 3) && ((tourScreen == 4 || tourScreen == 7) && gameMode == 8 || tourScreen == 8 && gameMode == 9)) {
            if (teamScreenMode == 3) {
               y = 62;
            }

            String info;
            if (roundIndex != totalRounds) {
               info = replaceArg(labels[99], (new StringBuffer()).append(roundIndex).toString(), 1);
               info = replaceArg(info, (new StringBuffer()).append(totalRounds).toString(), 2);
            } else {
               info = labels[101];
            }

            drawGraphics.setColor(0);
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
         nameX = leftCenter - (measureText(labels[66].substring(homeTeamId * 3, homeTeamId * 3 + 3)) + 16 + 3) / 2;
      } else {
         nameX = 88 - (measureText(labels[66].substring(homeTeamId * 3, homeTeamId * 3 + 3)) + 16 + 3) / 2;
      }

      drawSprite(homeTeamId, nameX, y, 20, 0);
      // Skips past the 16-pixel icon and the 3-pixel gap.
      nameX += 19;
      drawAlignedText(labels[66].substring(homeTeamId * 3, homeTeamId * 3 + 3), nameX, y, 20);
      if (teamScreenMode != 1 && teamScreenMode != 2) {
         drawSprite(61, 88, y + 4, 3, 0);
         int awayX = rightCenter - (measureText(labels[66].substring(awayTeamId * 3, awayTeamId * 3 + 3)) + 16 + 3) / 2;
         drawSprite(awayTeamId, awayX, y, 20, 0);
         awayX += 19;
         drawAlignedText(labels[66].substring(awayTeamId * 3, awayTeamId * 3 + 3), awayX, y, 20);
      }

      y += 17;
      if (teamScreenMode == 2) {
         y += 4;
         drawGraphics.setColor(16777215);
         if (unspentStars > 0) {
            drawSprite(107, 87, y, 10, 0);
            leftSoftKey = -1;
         } else {
            drawSprite(106, 87, y, 10, 0);
            leftSoftKey = 89;
         }

         rightSoftKey = -1;
         drawAlignedText((new StringBuffer()).append(unspentStars).toString(), 89, y, 6);
         y += 8;
         String statName = labels[28 + statCursor];
         drawGraphics.setColor(11739431);
         drawText(0, statName, 88, y, 17);
         y += 17;
      }

      if (teamScreenMode == 0 || teamScreenMode == 3 || teamScreenMode == 1) {
         int homeShirtX = teamScreenMode != 0 && teamScreenMode != 3 ? 70 : leftCenter;
         drawGraphics.setColor(readColor(homeOffset + 9));
         drawGraphics.fillRect(homeShirtX - 9 + 4, y + 1, 11, 13);
         drawGraphics.setColor(readColor(homeOffset + 6));
         drawGraphics.fillRect(homeShirtX - 9 + 4 + 3, y + 1, 4, 13);
         drawSprite(90, homeShirtX, y, 17, 0);
         int awayShirtX = teamScreenMode != 0 && teamScreenMode != 3 ? 106 : rightCenter;
         drawGraphics.setColor(readColor(awayOffset + 15));
         drawGraphics.fillRect(awayShirtX - 9 + 4, y + 1, 11, 13);
         drawGraphics.setColor(readColor(awayOffset + 12));
         drawGraphics.fillRect(awayShirtX - 9 + 4 + 3, y + 1, 4, 13);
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
      if (homeTeamId == 0) {
         homeStats[0] = settings[13];
         homeStats[1] = settings[11];
         homeStats[2] = settings[12];
      } else {
         homeStats[0] = teamDataTable[homeOffset + 5];
         homeStats[1] = teamDataTable[homeOffset + 3];
         homeStats[2] = teamDataTable[homeOffset + 4];
      }

      if (teamScreenMode != 1 && teamScreenMode != 2) {
         if (awayTeamId == 0) {
            awayStats[0] = settings[13];
            awayStats[1] = settings[11];
            awayStats[2] = settings[12];
         } else {
            awayStats[0] = teamDataTable[awayOffset + 5];
            awayStats[1] = teamDataTable[awayOffset + 3];
            awayStats[2] = teamDataTable[awayOffset + 4];
            int boost;
            // From challenge level 36 upward the opponent is scaled by boost*320/256, i.e. 1.25x
            // per step of 36, e.g. a stat of 60 at boost 1 becomes 75; results are capped at 100.
            if (sessionLoaded && gameMode == 1 && (boost = challengeLevel / 36) > 0) {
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
            drawGraphics.setColor(2517510);
            // Stats are out of 100 and the bar box is 62 wide, so 100 maps to 63 and fills the
            // interior; the home bar is right-aligned so both bars grow outward from the centre.
            int homeBar = homeStats[stat] * 63 / 100;
            drawGraphics.fillRect(leftX + 1 + (62 - homeBar), y + 1, homeBar, 10);
            drawGraphics.setColor(8026746);
            drawGraphics.drawRect(leftX, y, 62, 10);
            int awayBar = awayStats[stat] * 63 / 100;
            drawGraphics.setColor(2517510);
            drawGraphics.fillRect(rightX, y + 1, awayBar, 10);
            drawGraphics.setColor(8026746);
            drawGraphics.drawRect(rightX, y, 62, 10);
         } else {
            int bar = homeStats[stat] * 109 / 100;
            if (teamScreenMode == 2) {
               if (stat == statCursor) {
                  drawGraphics.setColor(16745472);
                  drawGraphics.fillRect(0, y - 1, 176, 13);
                  drawGraphics.setColor(16777215);
                  drawText(0, "<", 23, y - 1 - 1, 24);
                  drawText(0, ">", 153, y - 1 - 1, 20);
               }

               drawGraphics.setColor(11776807);
               // Bonus points count double on the bar, e.g. a bonus of 5 adds 10% of the 109-pixel
               // width, about 10 pixels.
               int bonusBar = (pendingStatPoints[stat] * 109 << 1) / 100;
               drawGraphics.fillRect(leftX + bar, y + 1, bonusBar, 10);
               drawGraphics.setColor(16777215);
               // The remainder up to the 108-pixel frame is painted white so an earlier, longer
               // bar does not show through.
               drawGraphics.fillRect(leftX + bar + bonusBar, y + 1, 108 - bar - bonusBar, 10);
            }

            drawSprite(stat + 91, leftX - 3, y, 24, 0);
            drawGraphics.setColor(2517510);
            drawGraphics.fillRect(leftX, y + 1, bar, 10);
            drawGraphics.setColor(8026746);
            drawGraphics.drawRect(leftX, y, 108, 10);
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
            drawAlignedText(playerNames[row], leftX, rowY, 20);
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
         if (sessionLoaded && roundIndex > 1 && matchState == 12) {
            rightSoftKey = 94;
         }
      }

   }

    private static void handleTeamSelectKeys(int keys) {
      int previousHome = homeTeamId;
      if (teamScreenMode == 3) {
         // Mode 3 is the pre-match screen: confirming either starts mode 3 directly with a cleared
         // score, or prepares a normal match.
         if (matchesKey(keys, 196612)) {
            if (gameMode == 3) {
               shootoutPhase = 0;
               shootoutKickCount = 0;
               homeShootoutBits = 0;
               awayShootoutBits = 0;
               initGame(60000, 0);
               setMatchState(10);
               return;
            }

            prepareMatch();
            setMatchState(11);
         }
         return;
      }

      if (teamScreenMode == 1) {
         // Teams wrap both ways over 0..36, so 37 teams are cycled.
         if (matchesKey(keys, 131087) && --homeTeamId < 0) {
            homeTeamId = 36;
         }

         if (matchesKey(keys, 131089) && ++homeTeamId >= 37) {
            homeTeamId = 0;
         }

         if (previousHome != homeTeamId) {
            loadTeamNames();
         }
      }

      if (teamScreenMode == 0) {
         if (matchesKey(keys, 99) && --homeTeamId < 0) {
            homeTeamId = 36;
         }

         if (matchesKey(keys, 101) && ++homeTeamId >= 37) {
            homeTeamId = 0;
         }

         if (matchesKey(keys, 131087) && --awayTeamId < 0) {
            awayTeamId = 36;
         }

         if (matchesKey(keys, 131089) && ++awayTeamId >= 37) {
            awayTeamId = 0;
         }

         // The choice is written back every key press so that saveOptions, when called, stores the
         // current pairing.
         settings[15] = (byte)homeTeamId;
         settings[16] = (byte)awayTeamId;
         if (matchesKey(keys, 196612)) {
            if (gameMode == 2) {
               saveOptions();
               pushMenu(16);
               return;
            }

            playRequested = true;
         }
      }
   }

   // Reads three unsigned bytes from the team data as a packed RGB colour.
    private static int readColor(int offset) {
      int red = teamDataTable[offset];
      int green = teamDataTable[offset + 1];
      int blue = teamDataTable[offset + 2];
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

    private static void saveStatistics() {
      try {
         recordBuffer = new ByteArrayOutputStream();
         recordWriter = new DataOutputStream(recordBuffer);
         // The eight record fields are written in this order; initSave reads them back in the same
         // order, so both must change together.
         recordWriter.writeInt(playTime);
         recordWriter.writeInt(recordWins);
         recordWriter.writeInt(losses);
         recordWriter.writeInt(draws);
         recordWriter.writeInt(recordGoalsScored);
         recordWriter.writeInt(recordGoalsConceded);
         recordWriter.writeInt(recordYellowCards);
         recordWriter.writeInt(recordRedCards);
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
            playTime = recordReader.readInt();
            recordWins = recordReader.readInt();
            losses = recordReader.readInt();
            draws = recordReader.readInt();
            recordGoalsScored = recordReader.readInt();
            recordGoalsConceded = recordReader.readInt();
            recordYellowCards = recordReader.readInt();
            recordRedCards = recordReader.readInt();
            recordInput = null;
            recordReader = null;
         } catch (Exception e) {
            return;
         }
      } else {
         playTime = 0;
         recordWins = 0;
         losses = 0;
         draws = 0;
         recordGoalsScored = 0;
         recordGoalsConceded = 0;
         recordYellowCards = 0;
         recordRedCards = 0;
      }

   }

    private static void handleMenuAction(int opcode) {
      if (opcode == 12) {
         playRequested = true;
         startMatch();
      }

      if (opcode == 18) {
         gameMode = 4;
         playRequested = true;
      }

      if (opcode == 19) {
         if (settings[6] == 0) {
            extraMenuPushed = true;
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
            playRequested = true;
         }
      }

      if (opcode == 23) {
         gameMode = 3;
         playRequested = true;
      }

      // Full reset: record, stats (40 each) and progress flags go back to defaults, then
      // initSave(false) reloads the now zeroed record before the options are saved.
      if (opcode == 31) {
         playTime = 0;
         recordWins = 0;
         losses = 0;
         draws = 0;
         recordGoalsScored = 0;
         recordGoalsConceded = 0;
         recordYellowCards = 0;
         recordRedCards = 0;
         saveStatistics();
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
      if (menuKind != 2) {
         drawHeader(true, null);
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

      drawGraphics.setColor(10605605);
      drawGraphics.fillRect(0, 0, 176, 30);
      drawGraphics.fillRect(0, 196, 176, 24);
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

      drawGraphics.setColor(11739431);
      drawGraphics.fillRect(0, 28, 176, 2);
      drawGraphics.fillRect(0, 197, 176, 2);
      drawGraphics.setColor(16777215);
      drawHLine(0, 27, 176);
      drawHLine(0, 199, 176);
      drawHLine(0, 196, 176);
      drawGraphics.fillRect(0, 30, 176, 166);
      if (menuStack[menuDepth] != 0 && !titleHidden) {
         String text = null;
         if (message != null) {
            text = message;
         } else if (menuTitle != -1) {
            text = labels[menuTitle];
         }

         if (text != null) {
            drawGraphics.setColor(16777215);
            count = 0;
            drawText(1024, text, 88, 7, 17);
         }
      } else {
         drawSprite(46, 88, 2, 17, 0);
      }

      if ((!sessionLoaded || !active && sessionLoaded) && !confirmPromptShown && menuKind == 0) {
         drawGraphics.setColor(16745472);
         // The height works out to the font height; menuHighlightY cancels out.
         drawGraphics.fillRect(0, menuHighlightY, 176, menuHighlightY + getFontHeight(0) - menuHighlightY);
      }
   }

    private static void drawHighScoreTable() {
      StringBuffer buffer = new StringBuffer();
      loadRecords(shownScoreTable);

      for(int i = 0; i < 10; ++i) {
         String[] stats = new String[]{(new StringBuffer()).append(highScores[i + 10]).toString(), (new StringBuffer()).append(highNames[i]).toString(), (new StringBuffer()).append(highScores[i]).toString(), (new StringBuffer()).append(highScores[i + 20]).toString()};
         buffer.append(formatString(labels[36], stats));
      }

      drawTextBox(0, buffer.toString(), 0, 36, 176, 157, 11, 0, 0, true);
      clearRecords();
   }

    private static void drawFormationScreen() {
      String title = null;
      // The second test is always true once sessionLoaded holds, so this reduces to sessionLoaded.
      if (sessionLoaded && (active || !sessionLoaded)) {
         title = labels[69];
      }

      drawHeader(false, title);
      drawGraphics.setColor(13948116);
      drawGraphics.fillRect(46, 41, 84, 127);
      drawGraphics.setColor(16777215);
      drawGraphics.drawRect(47, 42, 81, 124);
      drawHLine(47, 104, 128);
      drawGraphics.drawRect(67, 42, 40, 19);
      drawGraphics.drawRect(67, 147, 40, 19);
      drawGraphics.drawArc(67, 84, 41, 41, 0, 360);
      // each two-bit field of the code holds the player count of one line, minus one
      byte code;
      // A code of 0x25 gives 1+1 = 2 defenders, 1+1 = 2 midfielders and 2+1 = 3 forwards; each
      // line is at most four players.
      int defenders = ((code = formationCodes[formationIndex]) & 3) + 1;
      int midfielders = (code >> 2 & 3) + 1;
      int forwards = (code >> 4 & 3) + 1;
      drawGraphics.setColor(153);
      // The pitch interior is 81 pixels wide; players sit at the centres of equal slots, e.g.
      // three defenders use 27-pixel slots at x 60, 87, 114.
      int spacing = 81 / defenders;
      int x = 47 + spacing / 2;
      // Actor 0 is the keeper, drawn separately at the bottom; outfield players follow in line
      // order from index 1.
      int player = 1;

      for(int i = 0; i < defenders; ++i) {
         drawSprite((actors[player].active ? 1 : 0) + 102, x, 135, 3, 0);
         x += spacing;
         ++player;
      }

      spacing = 81 / midfielders;
      x = 47 + spacing / 2;

      for(int i = 0; i < midfielders; ++i) {
         drawSprite(actors[player].active ? 104 : 102, x, 104, 3, 0);
         x += spacing;
         ++player;
      }

      spacing = 81 / forwards;
      x = 47 + spacing / 2;

      for(int i = 0; i < forwards; ++i) {
         drawSprite(actors[player].active ? 105 : 102, x, 73, 3, 0);
         x += spacing;
         ++player;
      }

      drawSprite(103, 88, 163, 3, 0);
      drawGraphics.setColor(11739431);
      drawText(0, (new StringBuffer("< ")).append(labels[107 + formationIndex]).append(" >").toString(), 88, 190, 33);
      leftSoftKey = 148;
      rightSoftKey = -1;
   }

    private static void handleFormationKeys(int keys) {
      if (matchesKey(keys, 131087)) {
         // Formation index wraps over 0..9, matching the ten formation names at labels 107..116.
         if (--formationIndex < 0) {
            formationIndex = 9;
         }

         needsRedraw = true;
      }

      if (matchesKey(keys, 131089)) {
         if (++formationIndex > 9) {
            formationIndex = 0;
         }

         needsRedraw = true;
      }

      if (matchesKey(keys, 196612)) {
         // The formation is applied before leaving so the next state sees the chosen lineup.
         applyFormation(0, formationIndex);
         if (sessionLoaded && (active || !sessionLoaded)) {
            if (matchPeriod != 0) {
               setMatchState(9);
               refereeCallActive = false;
               return;
            }

            setMatchState(11);
         } else {
            dispatchAction(13, 1);
            resetKeys();
         }
      }

   }

    /**
     * dataTable[44 + image] holds an image's size as width << 8 | height.
     */
    private static int imageWidth(int image) {
        return dataTable[image + 44] >> 8 & 0xff;
    }

    private static int imageHeight(int image) {
        return dataTable[image + 44] & 0xff;
    }

    /**
     * slotImageTransforms holds image << 3 | transform for each slot (see initTables). Without a listed
     * copy the image itself is returned and drawn untransformed.
     */
    private static int transformedImageIndex(int image, int transform) {
        if (transform != 0) {
            for (int slot = dataTable[43]; slot < 358; slot++) {
                if (slotImageTransforms[slot] == (image << 3 | transform)) {
                    return slot;
                }
            }
        }
        return image;
    }

    /**
     * Sets up slotImageTransforms, the content of each slot of images as image << 3 | transform. Slots
     * below dataTable[43] (the image count) hold the images themselves; the slots after them hold
     * the transformed copies listed from intTable[136] on, where an entry with transform 0
     * leaves its slot unused (-1).
     */
    private static void initTables() {
        int count = dataTable[43];
        for (int slot = 0; slot < 358; slot++) {
            int entry = slot < count ? slot << 3 : intTable[slot - count + 136];
            slotImageTransforms[slot] = slot >= count && (entry & 7) == 0 ? -1 : entry;
        }
    }

    /**
     * Sprite group g is images dataTable[38 + g] up to dataTable[39 + g]. The art is not in the
     * resources, so each image is a transparent placeholder of its size; its transformed copies
     * are made with it. Filled slots are kept, so a loaded group is skipped.
     */
    private static void loadSprites(int group) {
        int first = dataTable[group + 38];
        int end = dataTable[group + 39];
        for (int slot = 0; slot < 358; slot++) {
            int image = slotImageTransforms[slot] >> 3;
            if (image < first || image >= end || images[slot] != null) {
                continue;
            }
            int width = imageWidth(image);
            int height = imageHeight(image);
            if (width == 0 || height == 0) {
                continue;
            }
            int transform = slotImageTransforms[slot] & 7;
            if (transform == 0) {
                images[slot] = Image.createRGBImage(new int[width * height], width, height, true);
            } else if (images[image] != null) {
                // transform t turns the image clockwise by t * 90 degrees, from 4 on after a
                // left-right mirror; the array gives the matching Sprite.TRANS_ value
                images[slot] = Image.createImage(images[image], 0, 0, width, height,
                        new int[] {0, 5, 3, 6, 2, 1, 7, 4}[transform]);
            }
        }
    }

    /**
     * Releases the sound bank that loading level `level` brought in (a match loads bank 3, the
     * menus bank 0), to be loaded again on next use. Strings and sprites stay loaded, since the
     * pause menu draws the menu labels without loading them again.
     */
    private static void unloadSoundBank(int level) {
        stopBankSound(level);
        if (soundInitialized && soundBankLoaded[level]) {
            int first = dataTable[level + 348];
            for (int sound = first; sound < first + dataTable[level + 344]; sound++) {
                // only these types were given a slot by loadSoundBank
                if (soundTypes[sound] == 1 || soundTypes[sound] == 11) {
                    soundData[dataTable[sound + 352]] = null;
                }
            }
            soundBankLoaded[level] = false;
        }
    }

    /**
     * Called by drawStadiumBackdrop with the board row's start in adBoardX and its foot in
     * adBoardY. Advances the crowd animation and draws the advertising boards (63 by 20) below
     * the stand.
     */
    private static void drawStandAdBoards() {
        // drawStadiumBackdrop swaps the crowd frame each time crowdPhase >> 20 passes another 104,
        // here every 416 ms; the remainder keeps it in range
        crowdPhase = (crowdPhase + (frameDelta << 18)) % (208 << 20);
        // the boards change every 3 s, as in drawGoalAdBoards
        int board = currentTime / 3000;
        for (int x = adBoardX; x < 176; x += 63) {
            drawSprite(132 + board++ % 3, x, adBoardY, 36, 0);
        }
    }

    private static void updatePlayers(int step) {
        for (int index = 0; index < 14; index++) {
            Actor actor = actors[index];
            if (!actor.active) {
                continue;
            }
            if (actor.boostTimer >= 0) {
                actor.boostTimer -= step;
            }
            if (actor.tackleTimer >= 0) {
                actor.tackleTimer -= step;
            }
            if (actor.stunTimer >= 0) {
                actor.stunTimer -= step;
            }
            if (actor.spinTimer >= 0) {
                actor.spinTimer -= step;
            }
            if (actor.kickTimer >= 0) {
                actor.kickTimer -= step;
            }
            // The keepers are not moved here: updateBall flies the diving keeper itself and
            // updateGoalkeepers holds them during the celebration.
            if (index % 7 == 0) {
                continue;
            }
            // One movement step, as in stepMatchPhysics: the spin turns the heading and decays by
            // 100000 towards zero, and the velocity follows the heading at the current speed.
            actor.heading += actor.angularVel;
            if (actor.angularVel > 0) {
                actor.angularVel -= 100000;
                if (actor.angularVel < 0) {
                    actor.angularVel = 0;
                }
            } else if (actor.angularVel < 0) {
                actor.angularVel += 100000;
                if (actor.angularVel > 0) {
                    actor.angularVel = 0;
                }
            }
            actor.dirX = sinTable[(actor.heading >> 16) + 128 & 511] << 2;
            actor.dirZ = sinTable[(actor.heading >> 16) & 511] << 2;
            actor.velX = (actor.dirX >> 8) * (actor.speed >> 8);
            actor.velZ = (actor.dirZ >> 8) * (actor.speed >> 8);
            actor.stepCount += actor.speed >> 8;
            if (actor.posY != 0 || actor.velY != 0) {
                actor.velY -= 5000;
            }
            actor.posX += actor.velX;
            actor.posY += actor.velY;
            actor.posZ += actor.velZ;
            if (actor.posY < 0) {
                actor.posY = 0;
                actor.velY = 0;
            }
        }
    }

    private static void updateGoalkeepers() {
        // The caller has stopped the keepers' sideways and depth motion; a keeper caught in a
        // jump or dive when the goal went in still has to come back down to the ground.
        for (int index = 0; index < 14; index += 7) {
            Actor keeper = actors[index];
            if (keeper.posY != 0 || keeper.velY != 0) {
                keeper.velY -= 5000;
                keeper.posY += keeper.velY;
                if (keeper.posY < 0) {
                    keeper.posY = 0;
                    keeper.velY = 0;
                }
            }
        }
    }

    private static void refreshActors() {
        // The callers set positions and headings by hand: the direction and velocity are made to
        // follow the new headings, and each team's order by distance to the ball (distanceOrder) is
        // rebuilt for the new positions.
        for (int index = 0; index < 14; index++) {
            Actor actor = actors[index];
            actor.dirX = sinTable[(actor.heading >> 16) + 128 & 511] << 2;
            actor.dirZ = sinTable[(actor.heading >> 16) & 511] << 2;
            actor.velX = (actor.dirX >> 8) * (actor.speed >> 8);
            actor.velZ = (actor.dirZ >> 8) * (actor.speed >> 8);
        }
        sortByDistance();
    }

    // Stops every outfield player and clears his timers, so a restart begins from standing players
    // that head back to their spots (state 6). The keepers are left to the caller.
    private static void resetPlayerStates() {
        for (int index = 0; index < 14; index++) {
            if (index % 7 != 0) {
                Actor actor = actors[index];
                actor.speed = 0;
                actor.angularVel = 0;
                actor.velX = 0;
                actor.velY = 0;
                actor.velZ = 0;
                actor.boostTimer = -1;
                actor.tackleTimer = -1;
                actor.stunTimer = -1;
                actor.spinTimer = -1;
                actor.kickTimer = -1;
                setActorState(index, 6);
            }
        }
    }

    // Puts the ball still on the ground at (x, z).
    private static void placeBall(int x, int z) {
        ballX = x;
        ballY = 0;
        ballZ = z;
        ballVelX = 0;
        ballVelY = 0;
        ballVelZ = 0;
    }

    // Leaving the league table: the next table opens at the top, with the points column marked.
    private static void resetLeagueTableView() {
        tableScroll = 0;
        tableColumn = 0;
    }

    private static void prepareMatch() {
        // Competition matches last 120000 ms, as in startTourMatch. initGame also loads both teams,
        // which the resumed league (tourScreen 7) has not done yet in this session.
        initGame(120000, 0);
    }

    /**
     * Releases a sound player that has come to the end of its media by itself, as stopSound does,
     * so that currentSound no longer names a sound that has ended. A looping player posts
     * END_OF_MEDIA at every pass while it is still started, so only a stopped one is released.
     */
    private static final class PlayerEventHandler implements PlayerListener {
        public void playerUpdate(Player source, String event, Object data) {
            if (PlayerListener.END_OF_MEDIA.equals(event) && source == player
                    && source.getState() != Player.STARTED) {
                stopSound();
            }
        }
    }
}
