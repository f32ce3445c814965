import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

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
    private static int frameCounter;
    private static int frameCount;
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
    private static byte[] imageBytes = new byte[11589];
    private static Image[] images = new Image[358];
    private static boolean[] soundBankLoaded;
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
    private static int selectedIndex = -1;
    private static int hoverIndex = -1;
    private static Graphics graphics = null;
    private static int scrollOffset = 0;
    private static int clipY = 0;
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    private static int cursorX3;
    private static int rowCounter;
    private static int gameTime;
    private static int frameDelta;
    private static boolean arrowsVisible;
    private static int pendingEvent;
    private static boolean gameOver;
    private static int lastEvent;
    private static int lives;
    private static int cursorX4;
    private static int averageDelta;
    private static int flashTimer;
    private static int[] padding = new int[4];
    private static byte[] settings;
    private static byte[] blockTypes;
    private static short[] dataTable;
    private static int[] angleTable;
    private static boolean loadFailed;
    private static DataInputStream dataIn;
    private static String[] labels = new String[166];
    private static int[] counters = new int[20];
    private static boolean[] flags2 = new boolean[111];
    private static boolean[] achieved = new boolean[20];
    private static int scoreOffset = 0;
    private static boolean dirty2;
    private static Graphics graphics2;
    private static boolean active;
    public static boolean debug;
    private static boolean firstFrame;
    private static boolean clearScreen;
    private static GameScreen instance;
    private static int currentLevel;
    private static Object keyLock = new Object();
    private static boolean gameOver2;
    private static boolean endingFlag;
    private static int nextTimingCheck;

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
        graphics2.drawImage(images[slot], left, top, 0);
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
        int offset = angleTable[first + 4];
        try {
            openResource("s", offset);
            for (int sound = first; sound < first + count; sound++) {
                tick(3, sound);
                byte type = blockTypes[sound];
                int size = angleTable[sound + 43];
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
        byte type = blockTypes[sound];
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
        Graphics target = graphics2;
        int fontIndex = font & 0x7F;
        int fontKey = fontIndex & 0x7F;

        // setFont is skipped when the target, font and frame are unchanged since the last call.
        if (graphics != target || selectedIndex != fontKey || hoverIndex != cursorX3) {
            graphics = target;
            selectedIndex = fontKey;
            hoverIndex = cursorX3;
            target.setFont(getFont(fontKey));
        }

        int color = graphics2.getColor();
        graphics2.setColor(0);

        if ((font & 0x400) != 0) {
            graphics2.drawString(text, x - 1, y, anchor);
            graphics2.drawString(text, x, y - 1, anchor);
            graphics2.drawString(text, x + 1, y, anchor);
            graphics2.drawString(text, x, y + 1, anchor);
        }

        graphics2.setColor(color);
        graphics2.drawString(text, x, y, anchor);
    }

    private static int textWidth(int font, String text) {
        Font fontObj;
        return (fontObj = getFont(font)).stringWidth(text);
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
        scrollOffset = x;
        clipY = y;
        screenWidth = w;
        screenHeight = h;
        applyClip();
    }

    private static void applyClip() {
        graphics2.setClip(scrollOffset, clipY, screenWidth, screenHeight);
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
        graphics2.fillRect(x1, y, x2 - x1, 1);
    }

    private static void drawVLine(int x, int y1, int y2) {
        if (y2 < y1) {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        graphics2.fillRect(x, y1, 1, y2 - y1);
    }

    /**
     * Restarts the timing state. flashTimer is subtracted from the clock here and in updateTimer
     * so both work on the same base.
     */
    private static void resetTimer() {
        cursorX3 = 0;
        cursorX4 = 0;
        frameDelta = 0;
        gameTime = 0;
        gameOver = false;
        rowCounter = (int) System.currentTimeMillis() - flashTimer;

        for (int i = 0; i < 4; i++) {
            padding[i] = 0;
        }

        arrowsVisible = true;
        pendingEvent = 0;
    }

    /**
     * Advances the smoothed clock. padding keeps the last four raw timestamps; averageDelta is the
     * mean step over up to four samples, e.g. samples 0,16,33,50 give (50-0)/3 = 16.
     */
    private static void updateTimer() {
        cursorX3++;
        lives = rowCounter;
        lastEvent = (int) System.currentTimeMillis() - flashTimer;
        int delta = lastEvent - lives;

        for (int i = 0; i < 3; i++) {
            padding[i] = padding[i + 1];
        }

        padding[3] = lastEvent;
        if (cursorX4 < 4) {
            cursorX4++;
        }

        // smooth the frame time over the last few samples
        averageDelta = (lastEvent - padding[4 - cursorX4]) / cursorX4;
        frameDelta = rowCounter;
        rowCounter += averageDelta;
        // Pulls the predicted clock a quarter of the way toward the real time, e.g. predicted 100
        // vs real 120 gives 105, so drift fades without jumps.
        rowCounter += (lastEvent - rowCounter) >> 2;
        frameDelta = rowCounter - frameDelta;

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
        if (rowCounter - pendingEvent > 300) {
            arrowsVisible = true ^ arrowsVisible;
            pendingEvent = rowCounter;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", settings);
    }

    /**
     * Progress hook called during loading; does nothing unless loadFailed is set. At most every
     * 100 ms of smoothed time it waits for a frame.
     */
    private static void tick(int kind, int index) {
        if (!loadFailed) {
            return;
        }

        updateTimer();
        // If the smoothed clock went backwards past the last check, the mark is moved 1000 ms
        // earlier so the next call passes the 100 ms test at once.
        if (nextTimingCheck > rowCounter) {
            nextTimingCheck = rowCounter - 1000;
        }

        if (rowCounter - nextTimingCheck > 100) {
            waitForFrame();
            nextTimingCheck = rowCounter;
        }

        clearScreen = true;
    }

    /**
     * A pending end state sends a synthetic key before sound is stopped and an active game is
     * restarted.
     */
    public final void hideNotify() {
        if (gameOver2 && !endingFlag) {
            instance.keyPressed(dataTable[4] - 50);
        }

        clearScreen = true;
        stopSound();
        if (active) {
            restartGame();
        }

        debug = true;
    }

    /**
     * Clears queued keys so input from before the pause is dropped.
     */
    public final void showNotify() {
        resetKeys();
        clearScreen = true;
        firstFrame = true;
        if (gameOver2 && !endingFlag) {
            instance.keyPressed(dataTable[4] - 50);
        }

        debug = false;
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
            tick(4, (int) offset);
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
            throw rethrow$(thrown);
        }
    }

    private static void openBlock(int blockIndex) {
        openResource(new StringBuffer("b").append(dataTable[blockIndex + 391]).toString(),
                angleTable[blockIndex + 82]);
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
            openResource("l", angleTable[index]);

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
            String s;
            return s = new StringBuffer().append(text.substring(0, indexOf)).append(value)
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
        scoreOffset = 0;

        for (int i1 = 0; i1 < 111; i1++) {
            flags2[i1] = false;
        }
    }

    /**
     * Queues a press event. Codes are accepted only in -50..60 so that key+50 fits the 111-slot
     * range; anything else still wakes waiters on keyLock but is not queued.
     */
    public final void keyPressed(int key) {
        // Stamped and notified before the range check, so even rejected keys count as activity for
        // anything waiting on keyLock.
        currentLevel = (int) System.currentTimeMillis();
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

        dirty2 = true;
        if (scoreOffset >= 19) {
            resetKeys();
        }

        key += 50;
        counters[scoreOffset] = key;
        achieved[scoreOffset] = true;
        scoreOffset++;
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

        dirty2 = true;
        if (scoreOffset >= 19) {
            resetKeys();
        }

        key += 50;
        counters[scoreOffset] = key;
        achieved[scoreOffset] = false;
        scoreOffset++;
    }
}
