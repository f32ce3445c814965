import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
  private static int[] colorTable;

  private static int tableCount;

  private static int frameCounter;

  private static boolean paused;

  private static byte[] chunkTrns = "tRNS".getBytes();

  private static byte[] iendTag = "IEND".getBytes();

  private static byte[] idatTag = "IDAT".getBytes();

  private static byte[] buffer = new byte[4096];

  private static int pngColorType;

  private static boolean pngHasAlpha;

  private static int pngOffset;

  private static byte[] imageBytes = new byte[11589];

  private static Image images[] = new Image[358];

  private static int frameTypes[] = new int[358];

  private static int imageCount;

  private static byte frameData[][];

  private static boolean isEditing = false;

  private static Font bodyFont = Font.getFont(0, 0, 8);

  private static int lineCount;

  private static int selectedIndex = -1;

  private static int hoverIndex = -1;

  private static int scrollOffset = 0;

  private static int clipY = 0;

  private static int screenHeight = 220;

  private static int viewTop;

  private static int currentTick;

  private static boolean selectionChanged;

  private static int selectionTime;

  private static byte[] settings;

  private static short[] dataTable;

  private static byte collisionFlag;

  private static boolean firstRun = true;

  private static String labels[] = new String[166];

  private static boolean fading;

  private static boolean active;

  private static boolean clearScreen;

  private static AppMidlet midlet;

  public static Thread gameThread;

  private static int currentLevel;

  private static boolean bossDead;

  private static boolean gameOver2;

  private static boolean endingFlag;

  private static boolean confirmExit;

  private static boolean initialized;

  private static int cursorX;

  private static String currentText;

  private static int ammo[] = new int[5];

  private static int cooldowns[] = new int[11];

  private static int activeMenu;

  private static int menuIndex;

  private static int count;

  private static int autoMode;

  private static int menuTop;

  private static int pendingMenu;

  private static int returnMenu;

  private static int sliderValue;

  private static int insertAt;

  private static int menuDepth;

  private static int helpPage;

  private static int listTop;

  private static int fadeTable[];

  private static int moveStep;

  private static int camY;

  private static int helpPageCount;

  private static int deadlineTime;

  private static int barPosition;

  private static int scrollSpeed;

  private static int gameMode;

  private static short[] animFrames;

  private static short animDelays[];

  private static int animFrame2;

  private static int animCounter;

  private static int pointAx;

  private static int dragX2;

  private static int dragY3;

  private static int dragging;

  private static short cardAttrs[];

  private static short cardIndex[];

  private static int currentTrack;

  private static int opponentId;

  private static int difficulty2;

  private static int deathTimer;

  private static short costs[];

  private static boolean flipFlags[];

  private static int clearedCount;

  private static int pathStep;

  private static int pathCost[];

  private static int cardValue;

  private static boolean hasNext;

  private static int firstIndex;

  private static int heapCap;

  private static boolean fadeOut;

  private static boolean found;

  private static boolean blocked;

  private static int flashIndex;

  private static int flashPos;

  private static boolean isFlashDone;

  private static int statsScroll;

  private static int actionMode;

  private static boolean confirmed;

  private static boolean controlsLocked;

  private static byte cachedData[];

  private static boolean hideHeader;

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
    if (gameOver2)
    {
      loadSprites(3);
      loadStrings(2);
      loadSound(2);
      settings[0] = 0;
      activateItem(8);
      return;
    }
    // Number of whole text lines of font 0 that fit in a 157-pixel area; for example, a 13-pixel
    // font gives 12 lines.
    insertAt = 157 / getFontHeight(0);
    bossDead = false;
    activeMenu = -1;
    if (fading)
    {
      // A remembered return menu is reopened once; otherwise menu 2 is opened.
      if (returnMenu != -1)
      {
        pushMenu(returnMenu);
        returnMenu = -1;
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
    loadSound(0);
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
        hideHeader = false;
        stopSoundIfPlaying(2);
        loadSprites(0);
        statsScroll = 0;
        actionMode = 0;
        confirmed = false;
        found = false;
        blocked = false;
        controlsLocked = false;
        cachedData = readByteBlock(0, 2672, 666, null);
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
    // A menu requested before start-up is opened on top of the root menu and then forgotten.
    if (pendingMenu != -1)
    {
      pushMenu(pendingMenu);
      pendingMenu = -1;
    }
  }

  private static boolean activateItem(int index)
  {
    // The target field being 1 marks an item that needs confirmation first. The prompt is shown
    // once, and the item index is kept in cursorX so that item 14 can replay it.
    short item = dataTable[546 + ((index << 2) + 1)];
    if (!endingFlag && item == 1)
    {
      endingFlag = true;
      cursorX = index;
      // Fills argument 1 of the prompt with the item's own label, taken from field 3 of its
      // record.
      currentText = replaceArg(labels[42], labels[dataTable[546 + ((index << 2) + 3)]], 1);
      wrapLines(0, currentText, 166, 157, false);
      helpPage = 0;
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
      checkRemoteUrl();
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
    if (option == 2 && flag == 1 && activateItem(index))
    {
      int action = index;
      if (index == 11)
      {
        bossDead = true;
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
        // Replays the item that asked for confirmation. endingFlag is still set at this point, so
        // activateItem lets it through instead of prompting again.
        dispatchAction(cursorX, 1);
        endingFlag = false;
      }
      if (action == 15)
      {
        endingFlag = false;
      }
      if (action == 6)
      {
        // listTop is restored because resetting the records may change it.
        int savedTop = listTop;
        for (int record = 0; record < 2; record++)
        {
          resetRecords(record);
        }

        listTop = savedTop;
      }
      if (action == 8)
      {
        // A collisionFlag of 0 falls back to a volume of 64.
        settings[3] = collisionFlag;
        if (settings[3] == 0)
        {
          settings[3] = 64;
        }
        settings[0] = 1;
        setVolume(settings[3]);
      }
    }
    if (option == 3 && flag == 1 && activateItem(index))
    {
      handleCommand(index);
    }
  }

  private static void handleKey2(int scanCode)
  {
    if (endingFlag)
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
      // helpPage stays between 0 and helpPageCount - 1.
      if (matchesKey(scanCode, 131072) && --helpPage < 0)
      {
        helpPage = 0;
      }
      if (matchesKey(scanCode, 131074) && ++helpPage >= helpPageCount - 1)
      {
        helpPage = helpPageCount - 1;
      }
      return;
    }
    if (gameOver2)
    {
      if (confirmExit && matchesKey(scanCode, 262151))
      {
        gameOver2 = false;
        stopSoundIfPlaying(2);
        startGame();
        resetKeys();
      }
      return;
    }
    switch (autoMode)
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
        selectionChanged = true;
        selectionTime = currentTick;
        if ((menuIndex += step) < 0)
        {
          menuIndex = count - 1;
        }
        if (menuIndex >= count)
        {
          menuIndex = 0;
        }
        // Item records are 4 shorts at 546 + index * 4: the option kind, the target, the flag, and
        // the label index.
        if (dataTable[546 + ((cooldowns[menuIndex] << 2) + 2)] == 0)
        {
          step = 0;
        }
      }
      int item = cooldowns[menuIndex];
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
      int sliderType = ammo[activeMenu];
      boolean handled;
      // Only slider type 5 has its own keys; every other type uses the generic slider below.
      if (sliderType == 5)
      {
        if (matchesKey(scanCode, 131074))
        {
          if (barPosition < deadlineTime)
          {
            stepSelection(2);
          }
        }
        else
        if (matchesKey(scanCode, 131072))
        {
          if (barPosition > 0)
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
            checkRemoteUrl();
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
        sliderValue += moveStep;
        playSound(6, 1);
      }
      if (matchesKey(scanCode, 131072))
      {
        sliderValue -= moveStep;
        playSound(6, 1);
      }
      // sliderValue is clamped to the range 0 to deadlineTime after each step.
      if (sliderValue > deadlineTime)
      {
        sliderValue = deadlineTime;
      }
      if (sliderValue < 0)
      {
        sliderValue = 0;
      }
      break;

    case 2:
      int itemType = ammo[activeMenu];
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
          if (opponentId == 18 && matchesKey(scanCode, 196612))
          {
            stopSound();
            dispatchAction(13, 1);
          }
          else
          {
            if (opponentId == 16 || opponentId == 1 || opponentId == 13 || opponentId == 14)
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
            if (opponentId == 16)
            {
              if (firePressed)
              {
                // Deleting the save also clears settings[30], so the next pick of a track is not
                // treated as a resume.
                deleteRecord("komplex");
                settings[30] = 0;
                saveOptions();
                selectCard(cardIndex[currentTrack]);
              }
              else
              if (backPressed)
              {
                opponentId = 2;
              }
            }
            else
            if (opponentId == 12)
            {
              if (leftKey)
              {
                if (pathCost[pathStep] > 0)
                {
                  pathCost[pathStep]--;
                  cardValue++;
                }
              }
              else
              if (rightKey)
              {
                if (cardValue > 0)
                {
                  // Each point in pathCost adds 2 to the matching stat. A point is only accepted
                  // while the stat would stay at or below 100; for example, a stat of 96 plus 2
                  // points (4) allows one more point.
                  int stat = 0;
                  if (pathStep == 0)
                  {
                    stat = settings[13] + (pathCost[0] << 1);
                  }
                  else
                  if (pathStep == 1)
                  {
                    stat = settings[11] + (pathCost[1] << 1);
                  }
                  else
                  if (pathStep == 2)
                  {
                    stat = settings[12] + (pathCost[2] << 1);
                  }
                  // The stat plus its pending points may not pass 100 after this point is added.
                  if (stat + 2 <= 100)
                  {
                    pathCost[pathStep]++;
                    cardValue--;
                  }
                }
              }
              else
              if (rowPrevPressed)
              {
                if (--pathStep < 0)
                {
                  pathStep = 0;
                }
              }
              else
              if (rowNextPressed)
              {
                if (++pathStep > 2)
                {
                  pathStep = 2;
                }
              }
              else
              if (firePressed && cardValue == 0)
              {
                // Pending points are committed at 2 per point and stored back as bytes. This is
                // only reached once every free point is spent (cardValue is 0).
                settings[13] = (byte)(settings[13] + (pathCost[0] << 1));
                settings[11] = (byte)(settings[11] + (pathCost[1] << 1));
                settings[12] = (byte)(settings[12] + (pathCost[2] << 1));
                settings[23] = 0;
                saveOptions();
                // A progress of 90 or more turns into the ending sequence instead of the usual
                // next state.
                if (settings[22] >= 90)
                {
                  dataTable[676] = 0;
                  wrapLines(0, (new StringBuffer()).append(labels[31]).append(labels[2]).toString(), 165, 250, true);
                  flashIndex = 0;
                  flashPos = -4128768;
                  isFlashDone = false;
                  opponentId = 18;
                }
                else
                {
                  if (hasNext)
                  {
                    opponentId = 14;
                    hasNext = false;
                    drawMessage(labels[32]);
                    playSound(12, 1);
                  }
                  else
                  if (fadeOut)
                  {
                    deathTimer = -1;
                    animFrame2 = 0;
                    animCounter = 0;
                    opponentId = 1;
                  }
                  else
                  {
                    opponentId = 2;
                    stopSound();
                    playSound(0, 0);
                  }
                  fadeOut = false;
                }
              }
            }
            else
            if (opponentId == 7)
            {
              handleMenuKeys(scanCode);
            }
            else
            if (opponentId == 13 || opponentId == 14)
            {
              if (firePressed)
              {
                opponentId = 2;
              }
            }
            else
            if (opponentId == 1)
            {
              if (backPressed)
              {
                found = false;
                cardAttrs = null;
                cardIndex = null;
                costs = null;
                flipFlags = null;
                animFrames = null;
                animDelays = null;
                pathCost = null;
                stopSound();
                if (controlsLocked)
                {
                  popMenu();
                }
                controlsLocked = false;
                popMenu();
              }
              else
              if (leftKey)
              {
                // difficulty2 cycles through 1 to 3 in both directions; stepping left from 1 gives
                // 3 and stepping right from 3 gives 1.
                if (--difficulty2 == 0)
                {
                  difficulty2 = 3;
                }
                onDifficultyChanged();
              }
              else
              if (rightKey)
              {
                if (++difficulty2 == 4)
                {
                  difficulty2 = 1;
                }
                onDifficultyChanged();
              }
              else
              if (firePressed)
              {
                byte progress = settings[22];
                // Difficulty 2 needs progress of at least 10 and difficulty 3 needs at least 30;
                // difficulty 1 is always open.
                if ((difficulty2 != 2 || progress >= 10) && (difficulty2 != 3 || progress >= 30))
                {
                  // Scans down from track 32 for the last track of this difficulty. Both scans
                  // assume at least one track has it; otherwise the index runs out of the array.
                  currentTrack = 32;
                  while (cardAttrs[cardIndex[currentTrack] + 2] != difficulty2)
                  {
                    currentTrack--;
                  }
                  heapCap = currentTrack;
                  currentTrack = 0;
                  while (cardAttrs[cardIndex[currentTrack] + 2] != difficulty2)
                  {
                    currentTrack++;
                  }
                  firstIndex = currentTrack;
                  // resume at the saved track, or at the first track whose save bit is clear
                  pickTrack:
                  {
                    byte saved;
                    // settings[30] holds a saved track plus one, with 0 meaning none. The saved
                    // track is mapped to a difficulty: below 8 gives 0, 8 to 10 gives 1, and
                    // anything else gives 2. The saved track is only resumed when this matches
                    // difficulty2.
                    if (settings[30] == 0 || difficulty2 != ((saved = settings[30]) < 8 ? 0 : saved < 11 ? 1 : 2))
                    {
                      // Takes the first track from firstIndex, up to but not including heapCap,
                      // whose save bit is clear. If every bit is set, it falls back to firstIndex.
                      do
                      {
                        if (!isSaveBitSet(currentTrack))
                        {
                          break pickTrack;
                        }
                      }
                      while (++currentTrack != heapCap);
                      currentTrack = firstIndex;
                    }
                    else
                    {
                      currentTrack = settings[30] - 1;
                    }
                  }
                  advanceCard(0);
                  opponentId = 5;
                  deathTimer = currentTick;
                  pointAx = 0;
                  dragX2 = 0;
                }
              }
            }
            else
            if (opponentId == 2)
            {
              if (leftKey)
              {
                // Stepping left from the first track of the range jumps to the last one;
                // advanceCard takes a relative step, so the jump is heapCap - firstIndex.
                if (currentTrack != firstIndex)
                {
                  advanceCard(-1);
                }
                else
                {
                  advanceCard(heapCap - firstIndex);
                }
              }
              else
              if (rightKey)
              {
                // Stepping right from the last track wraps to firstIndex by a negative relative
                // step.
                if (currentTrack != heapCap)
                {
                  advanceCard(1);
                }
                else
                {
                  advanceCard(firstIndex - heapCap);
                }
              }
              else
              if (firePressed)
              {
                short card = cardIndex[currentTrack];
                // A card can only be picked directly when nothing is saved or it is the saved
                // track; otherwise state 16 asks before the save is deleted.
                if (settings[30] == 0 || settings[30] - 1 == currentTrack)
                {
                  selectCard(card);
                }
                else
                {
                  opponentId = 16;
                  drawMessage(labels[34]);
                }
              }
              else
              if (backPressed)
              {
                stopSound();
                playSound(0, 0);
                advanceCard(0);
                dragY3 = 0;
                dragging = 0;
                deathTimer = currentTick;
                opponentId = 6;
              }
            }
            else
            if (opponentId == 9 || opponentId == 10 || opponentId == 11)
            {
              if (firePressed)
              {
                if (opponentId == 9)
                {
                  gameMode = 6;
                }
                if (opponentId == 10)
                {
                  gameMode = 5;
                }
                if (opponentId == 11)
                {
                  gameMode = 7;
                }
                bossDead = true;
              }
              else
              if (backPressed)
              {
                stopSound();
                playSound(0, 0);
                opponentId = 2;
              }
            }
            else
            if (opponentId == 8)
            {
              if (firePressed)
              {
                gameMode = 9;
                found = true;
                bossDead = true;
              }
              else
              if (backPressed)
              {
                opponentId = 2;
              }
            }
            else
            if (opponentId == 4)
            {
              if (firePressed)
              {
                gameMode = 8;
                found = true;
                bossDead = true;
              }
              else
              if (backPressed)
              {
                if (clearedCount > 1)
                {
                  resetClearedCards();
                }
                opponentId = 2;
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
        if (matchesKey(scanCode, 43) && ammo[activeMenu] != 8)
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
            if (barPosition < deadlineTime)
            {
              stepSelectionByRow(1);
            }
            else
            {
              if (itemType == 18)
              {
                settings[7] = 1;
                handleCommand(22);
              }
              if (itemType == 17)
              {
                settings[6] = 1;
                handleCommand(19);
              }
              saveOptions();
            }
          }
        }
        if (itemType == 16)
        {
          handleInput(scanCode);
        }
        if (itemType == 9 || itemType == 13)
        {
          handleKeys(scanCode);
        }
        if (itemType == 8)
        {
          handleSettingKeys(scanCode);
        }
        if (itemType == 4)
        {
          if (leftPressed || rightPressed)
          {
            actionMode = 1 - actionMode;
            drawStatsTable();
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
        selectionChanged = true;
        selectionTime = currentTick;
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
      if (activeMenu == 0)
      {
        if (!fading)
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
}
