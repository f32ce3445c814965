import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable
{
  private static int[] crcTable;
  private static int bufferPos;
  private static int chunkStart;
  private static byte[] trnsTag = "tRNS".getBytes();
  private static byte[] idatTag = "IDAT".getBytes();
  private static byte[] pngBuffer = new byte[4096];
  private static boolean pngReady;
  private static int pngLength;
  private static PlayerListener playerListener = new PlayerEventListener();
  private static Player player;
  private static VolumeControl volumeControl;
  private static Font largeFont = Font.getFont(64, 1, 16);
  private static int count;
  private static int pendingKey = -1;
  private static int lastKey = -1;
  private static int screenWidth = 176;
  private static int screenHeight = 220;
  private static int frameCounter;
  private static int animTick2;
  private static int frameStart;
  private static int elapsedTicks;
  private static boolean arrowsVisible;
  private static byte[] settings;
  private static short[] dataTable;
  private static boolean canMove;
  private static String[] labels = new String[166];
  private static Graphics graphics2;
  private static ByteArrayOutputStream recordBuffer;
  private static DataOutputStream recordWriter;
  private static ByteArrayInputStream recordInput;
  private static DataInputStream recordReader;
  private static boolean fading;
  private static boolean active;
  private static GameMIDlet midlet;
  private static GameScreen instance;
  private static boolean boss;
  private static boolean gameOver2;
  private static boolean endingFlag;
  private static int[] ammo = new int[5];
  private static int[] ammoMax = new int[5];
  private static int[] cooldowns = new int[11];
  private static int activeMenu;
  private static int cameraX;
  private static int cameraY;
  private static int autoMode;
  private static int camY2;
  private static int bulletCount;
  private static int menuState;
  private static int spawnCount;
  private static int buttonCount;
  private static int bonus2;
  private static int listTop;
  private static int[] levelPoints;
  private static String[] highNames;
  private static int visibleLines;
  private static int camY;
  private static int helpPage;
  private static int scrollSpeed;
  private static int[] itemFlags = new int[100];
  private static String[] itemNames = new String[100];
  private static String[] itemDescs = new String[100];
  private static boolean hasItems;
  private static int anchorX2;
  private static int anchorY;
  private static int contentWidth;
  private static int barX;
  private static int barPosition;
  private static int ammoCount;
  private static int penalty;
  private static int enemyX;
  private static int enemyY;
  private static String errorText;
  private static int panelIndex;
  private static int panelOffset;
  private static int panelX;
  private static int panelY;
  private static int panelStep;
  private static int introTime;
  private static int elapsedMillis;
  private static int wonCount;
  private static int lostCount;
  private static int drawCount;
  private static int totalWins;
  private static int totalLosses;
  private static int keyConfirm;
  private static int keyCancel;
  private static int leftSoftKey;
  private static int rightSoftKey;
  private static int actionMode;
  private static boolean confirmed;
  private static int dragX3;
  private static int dragY4;

  private static void rebuildMenu()
  {
    int menuId = ammo[activeMenu];
    int menuBase = dataTable[(menuId + 527)];

    autoMode = dataTable[(445 + menuBase)];
    camY2 = dataTable[(445 + menuBase + 1)];
    cameraY = 0;
    bulletCount = 0;

    // menu kinds: 0 item list, 1 text page, 2 custom screen
    if (autoMode == 0)
    {
      int firstEnabled = -1;

      // Slot 2 of a menu record holds the item count, and item ids start at slot 3. Items with id
      // -1 or state 2 are skipped, so cameraY ends as the number of shown items.
      for (int slot = 3; slot < dataTable[(445 + menuBase + 2)] + 3; slot++) {
        short item = dataTable[(445 + menuBase + slot)];

        if ((item != -1) && (dataTable[(546 + (item << 2) + 2)] != 2))
        {
          cooldowns[cameraY] = item;

          if (firstEnabled == -1) {
            firstEnabled = cameraY;
          }

          cameraY += 1;
        }
      }

      // If the saved cursor lies beyond the shown items, it moves to the first one; with no items
      // it stays unchanged.
      cameraX = (cameraX >= cameraY) && (firstEnabled > -1) ? firstEnabled : cameraX;
    }
    else if (autoMode == 1)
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
            int totalSeconds = elapsedMillis / 1000;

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

            String[] values = { time, wonCount + lostCount + drawCount + "", wonCount + "", lostCount + "", drawCount + "", totalWins + "", totalLosses + "", keyConfirm + "", keyCancel + "" };

            text = formatString(labels[68], values);
          }

        }

        break;
      default:
        text = "";
      }

      wrapLines(0, text, 166, 157, false);

      spawnCount = 0;
      // Text pages leave one entry in cameraY, so later code that treats cameraY as an item count
      // sees one entry.
      cameraY++;
    }
    else if (autoMode == 2)
    {
      if (menuId == 16) {
        dragX3 = (dragY4 = 0);
      }

      if (menuId == 10) {
        loadTuneTables();
      }
      if (menuId == 9) {
        setTeams(settings[15], settings[16], 0);
      }
      if (menuId == 13) {
        setTeams(0, 0, 1);
      }

      if (menuId == 4) {
        drawStatsTable();
      }

      if ((menuId == 18) || (menuId == 17))
        drawTextBox(0, menuId == 18 ? labels[78] : labels[84], 5, 36, 166, 157, 0, 0, 0, true);
    }
  }

  /**
   * The previous menu's cursor is saved in ammoMax before descending. ammo and ammoMax have 5
   * slots, so nesting deeper than index 4 overflows.
   */
  private static void pushMenu(int menuId)
  {
    if (activeMenu >= 0) {
      ammoMax[activeMenu] = cameraX;
    }

    activeMenu += 1;
    ammo[activeMenu] = menuId;

    cameraX = 0;

    rebuildMenu();
  }

  /**
   * Restores the cursor saved by pushMenu; callers must not pop when activeMenu is 0.
   */
  private static void popMenu()
  {
    activeMenu -= 1;

    cameraX = ammoMax[activeMenu];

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

  private static void checkRemoteUrl()
  {
    boolean opened = false;

    opened = openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"));

    if (opened) {
      stopGame();
    }

  }

  private static void drawScrollArrows(boolean up, boolean down)
  {
    if (canMove == true) {
      return;
    }

    int halfSize = getFontHeight(0) >> 1;
    int centerX = 88;
    int y = 219 - getFontHeight(1024) + (getFontHeight(0) >> 1);

    // dark shadow first, then the orange arrows one pixel up and right
    graphics2.setColor(0);

    // The DirectGraphics colour is passed as ARGB with full alpha, taken from the current Graphics
    // colour.
    if (up == true) {
      DirectUtils.getDirectGraphics(graphics2).fillTriangle(centerX - halfSize, y - 1, centerX, y - halfSize - 1, centerX + halfSize, y - 1, 0xFF000000 | 0xFFFFFF & graphics2.getColor());
    }
    if (down == true) {
      DirectUtils.getDirectGraphics(graphics2).fillTriangle(centerX - halfSize, y + 1, centerX, y + halfSize + 1, centerX + halfSize, y + 1, 0xFF000000 | 0xFFFFFF & graphics2.getColor());
    }

    // The orange pass is shifted up one and right one from the shadow.
    y--;

    graphics2.setColor(16745472);

    if (up == true) {
      DirectUtils.getDirectGraphics(graphics2).fillTriangle(centerX - halfSize + 1, y - 1, centerX + 1, y - halfSize - 1, centerX + halfSize + 1, y - 1, 0xFF000000 | 0xFFFFFF & graphics2.getColor());
    }

    if (down == true)
      DirectUtils.getDirectGraphics(graphics2).fillTriangle(centerX - halfSize + 1, y + 1, centerX + 1, y + halfSize + 1, centerX + halfSize + 1, y + 1, 0xFF000000 | 0xFFFFFF & graphics2.getColor());
  }

  private static void drawSoftKeys(int leftLabel, int rightLabel)
  {
    if (canMove == true) {
      return;
    }

    count = 0;
    graphics2.setColor(16777215);

    if (leftLabel != -1) {
      drawText(1024, labels[leftLabel], 2, 219 - getFontHeight(1024), 20);
    }
    if (rightLabel != -1)
      drawText(1024, labels[rightLabel], 174, 219 - getFontHeight(1024), 24);
  }

  private static void drawFrame()
  {
    setClipRect(0, 0, 176, 220);

    if (endingFlag == true) {
      drawBackground();
      graphics2.setColor(0);
      drawMenuItems(0, 5, 36, bonus2 * visibleLines);
      drawScrollArrows((bonus2 > 0 ? 1 : 0) != 0, (bonus2 < helpPage - 1 ? 1 : 0) != 0);
      drawSoftKeys(40, 41);

      return;
    }

    if (gameOver2 == true) {
      graphics2.setColor(10605605);
      graphics2.fillRect(0, 0, 176, 220);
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

          for (int rowY = (animTick2 >> 5) % 18 - 18; rowY < 220; rowY += 18) {
            drawSprite(47, slide - 56, rowY, 20, 0);
            drawSprite(47, 232 - slide, rowY, 24, 4);
          }

          drawSprite(110, 65, 160, 36, 0);
          drawSprite(111, 88, 156, 33, 0);
        }
      }
      // the sequence closes itself with a key press after 18 seconds
      introTime += elapsedTicks;
      if (introTime >= 18000) {
        // Sends a synthetic key built from a table value to close the sequence through normal key
        // handling.
        instance.keyPressed(dataTable[4] - 50);
      }
      drawSoftKeys(118, -1);

      return;
    }

    boss = true;

    drawBackground();

    int leftKey = -1;
    int y = 36;
    boolean canScrollUp = false;
    boolean canScrollDown = false;
    int rightKey = -1;

    if (activeMenu > 0)
      rightKey = 44;
    else if (fading == true)
      rightKey = 47;
    else {
      rightKey = 46;
    }

    switch (autoMode) {
    case 0:
      for (int index = bulletCount; (index < cameraY) && (index - bulletCount < buttonCount); index++) {
        int entry = cooldowns[index] << 2;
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
        else if (index == cameraX) {
          color = 16777215;
          if ((type != 4) && (type != 5))
            leftKey = 43;
          else {
            leftKey = 45;
          }
        }

        count = 0;
        graphics2.setColor(color);
        drawText(0, label, textX, y, 17);

        if (((type == 5) || (type == 6)) && (index == cameraX))
        {
          int boxWidth = textWidth(0, labels[dataTable[(546 + ((entry >> 2 << 2) + 3))]] + (type == 5 ? " : " : ""));

          boxWidth += (type == 5 ? 44 : 1);
          boxWidth += 2;
          boxWidth += 2;

          if (!canMove)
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
            if ((clamped == 0) || (arrowsVisible == true))
            {
              graphics2.setColor(0);
              DirectUtils.getDirectGraphics(graphics2).fillTriangle(leftX - 1, centerY - halfHeight, leftX - arrowWidth, centerY, leftX - 1, centerY + halfHeight, 0xFF000000 | 0xFFFFFF & graphics2.getColor());

              DirectUtils.getDirectGraphics(graphics2).fillTriangle(rightX + 1, centerY - halfHeight, rightX + arrowWidth, centerY, rightX + 1, centerY + halfHeight, 0xFF000000 | 0xFFFFFF & graphics2.getColor());
            }
          }
        }
        y += getFontHeight(0);
      }

      if (bulletCount > 0) {
        canScrollUp = true;
      }
      if (bulletCount < cameraY - buttonCount) {
        canScrollDown = true;
      }
      drawScrollArrows((canScrollUp ? 1 : 0) != 0, (canScrollDown ? 1 : 0) != 0);
      drawSoftKeys(leftKey, rightKey);
      break;
    case 1:
      graphics2.setColor(0);
      drawMenuItems(0, 5, 36, spawnCount);

      if (spawnCount > 0) {
        canScrollUp = true;
      }
      if (spawnCount < scrollSpeed) {
        canScrollDown = true;
      }
      drawScrollArrows((canScrollUp ? 1 : 0) != 0, (canScrollDown ? 1 : 0) != 0);

      drawSoftKeys(-1, rightKey);

      break;
    case 2:
      int screenId = ammo[activeMenu];

      rightSoftKey = -1;
      leftSoftKey = -1;

      if (screenId == 16) {
        drawMenu();
      }

      if (screenId == 10) {
        renderScene2();
      }

      if ((screenId == 9) || (screenId == 13)) {
        drawTeamSelect();
      }

      if (screenId == 8) {
        drawLineupPanel();
      }

      if (screenId == 4)
      {
        drawHeader(true, actionMode == 0 ? labels[87] : labels[98]);

        graphics2.setColor(0);
        drawMenuItems(barX, anchorX2, anchorY, barPosition);

        if (barPosition > 0) {
          canScrollUp = true;
        }
        if (barPosition < scrollSpeed) {
          canScrollDown = true;
        }
        drawScrollArrows((canScrollUp ? 1 : 0) != 0, (canScrollDown ? 1 : 0) != 0);

        if (confirmed == true)
          leftSoftKey = 89;
        else {
          rightSoftKey = 44;
        }

        if (arrowsVisible == true) {
          drawSprite(37, 0, 110, 6, 4);
          drawSprite(37, 176, 110, 10, 0);
        }
      }

      if ((screenId == 18) || (screenId == 17))
      {
        drawHeader(true, null);

        graphics2.setColor(0);
        drawMenuItems(barX, anchorX2, anchorY, barPosition);

        if (barPosition > 0) {
          canScrollUp = true;
        }
        if (barPosition < scrollSpeed) {
          canScrollDown = true;
        }
        drawScrollArrows((canScrollUp ? 1 : 0) != 0, (canScrollDown ? 1 : 0) != 0);

        leftSoftKey = 89;

        if (barPosition < scrollSpeed) {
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
        graphics2.setColor(0);
      else {
        graphics2.setColor(13948116);
      }

      graphics2.fillRect(x + segment * (segmentWidth >> 8), y + 1, (segmentWidth >> 8) - 1, height - 2);
    }
  }

  private static boolean loadRecords(int listId)
  {
    if (levelPoints == null)
    {
      levelPoints = new int[50];
      highNames = new String[20];
    }

    listTop = listId;

    // The record layout is 50 ints (scores, ranks, a value per rank, timestamps, zeros in blocks
    // of 10), then 20 UTF strings. It must match saveRecords.
    byte[] data = loadRecord("420" + listTop);

    if (data != null) {
      try {
        recordInput = new ByteArrayInputStream(data);
        recordReader = new DataInputStream(recordInput);

        for (int i = 0; i < levelPoints.length; i++) {
          levelPoints[i] = recordReader.readInt();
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
    if (listTop < 0) {
      return false;
    }

    boolean saved = false;
    try
    {
      recordBuffer = new ByteArrayOutputStream();
      recordWriter = new DataOutputStream(recordBuffer);

      for (int i = 0; i < levelPoints.length; i++) {
        recordWriter.writeInt(levelPoints[i]);
      }
      for (int i = 0; i < highNames.length; i++) {
        recordWriter.writeUTF(highNames[i]);
      }
      byte[] data = recordBuffer.toByteArray();

      recordBuffer = null;
      recordWriter = null;

      return saveRecord("420" + listTop, data);
    }
    catch (Exception ignored) {
    }
    return saved;
  }

  private static void resetRecords(int listId)
  {
    if (levelPoints == null)
    {
      levelPoints = new int[50];
      highNames = new String[20];
    }

    listTop = listId;

    for (int rank = 0; rank < 10; rank++)
    {
      levelPoints[(rank + 10)] = (rank + 1);

      // Default scores fall evenly by rank; for example list 0 runs from 200000 to 15500.
      levelPoints[rank] = (listId == 0 ? 200000 - rank * 20500 : 150000 - rank * 15000);

      levelPoints[(rank + 20)] = (listId == 0 ? 30 - rank * 3 : 32 - rank * 3);

      highNames[rank] = "Ace";

      levelPoints[(rank + 40)] = 0;
      levelPoints[(rank + 30)] = ((int)(System.currentTimeMillis() / 1000L));

      highNames[(rank + 10)] = "";
    }

    saveRecords();
  }

  private static void clearRecords()
  {
    if (levelPoints != null) {
      for (int i = 0; i < 20; i++) {
        highNames[i] = null;
      }
      levelPoints = null;
      highNames = null;
    }
  }

  private static String buildRecordText(int listId)
  {
    String result = "";

    if (listTop != listId) {
      loadRecords(listId);
    }
    StringBuffer buffer = new StringBuffer();

    // each row: left-aligned rank and name, right-aligned score
    for (int rank = 0; rank < 10; rank++) {
      // The codes 20 and 21 are the alignment controls read by wrapLines: rank and name on the
      // left, score on the right.
      buffer.append('\024');
      buffer.append(levelPoints[(rank + 10)]);
      buffer.append(' ');
      buffer.append(highNames[rank]);
      buffer.append('\025');
      buffer.append(levelPoints[rank]);
    }

    result = buffer.toString();

    return result;
  }

  // Splits the text into lines no wider than width; the control characters
  // 20, 22 and 21 switch a line to left, centred and right alignment.
  private static void wrapLines(int fontId, String text, int width, int height, boolean remember)
  {
    if (remember == true) {
      penalty = fontId;
      errorText = text;
      enemyX = width;
      enemyY = height;
    }

    int lastSpace = -1;
    int lineStart = -1;
    int lineStyle = 17;

    // The line and pair tables hold 100 entries, so text that wraps past 100 lines overflows them;
    // clearing them first drops references from the last layout before collecting.
    for (int i = 0; i < 100; i++) {
      itemNames[i] = null;
      itemDescs[i] = null;
    }
    System.gc();

    ammoCount = width;

    visibleLines = height / getFontHeight(fontId);
    if (visibleLines < 1) {
      visibleLines = 1;
    }
    camY = 0;

    String pairName = null;
    int pairSplit = -1;

    int hasText = 0;
    int lastRefresh = (int)System.currentTimeMillis();

    hasItems = false;

    for (int pos = 0; pos < text.length(); pos++) {
      // During a long layout the screen is refreshed at most every 250 ms so the device does not
      // look frozen; canMove hides soft keys and arrows while this happens.
      if ((!fading || !active && fading) && (int)(System.currentTimeMillis() - lastRefresh) > 250) {
        canMove = true;

        refreshDisplay();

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
      else if ((lineDone == false) && (textWidth(fontId, text.substring(lineStart + 1, pos + 1)) >= ammoCount))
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
          itemNames[camY] = pairName;
          itemDescs[camY] = text.substring(pairSplit + 1, lineEnd);
          // -65535 marks a two-column pair row; other rows keep their alignment anchor (17, 20 or
          // 24) here.
          itemFlags[camY] = -65535;

          pairSplit = -1;
        }
        else
        {
          itemNames[camY] = text.substring(lineStart + 1, lineEnd);
          itemFlags[camY] = lineStyle;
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

        camY += 1;

        lastSpace = -1;
        hasText = 0;

        if (nextStyle != -1)
          lineStyle = nextStyle;
        int lineWidth;
        if ((lineWidth = textWidth(fontId, itemNames[(camY - 1)])) > contentWidth) {
          contentWidth = lineWidth;
        }
      }
    }

    helpPage = 0;

    // helpPage ends as the number of pages, rounding up; for example 23 lines at 10 per page gives
    // 3.
    while (helpPage * visibleLines < camY) {
      helpPage++;
    }

    // The last scroll position that still fills the view; zero or negative when all lines fit.
    scrollSpeed = (camY - visibleLines);

    hasItems = true;
    canMove = false;

    System.gc();
  }
}
