import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

  private static int[] s_aiValues;
  private static int s_iValueCount;
  private static byte[] s_abyBuffer = new byte[4096];
  private static byte[][] s_aabyChunks;
  private static int s_iLoadedIndex = -1;

  private static int s_iCityLoops;

  private static boolean bit;

  private static byte[] s_abySettings;

  private static String[] s_strStrings = new String[166];

  private static Graphics g2;

  private static GameMidlet midlet;

  public static Thread gameThread;

  private static GameScreen s_instance;

  private static boolean s_bOptionsDone;

  private static int s_iScreenSizeX;
  private static int s_iViewOffsetX3;
  private static int s_iScreenSizeY;
  private static int s_iScreenSizeCX;
  private static int s_iScreenSizeCY;
  private static int s_iSpawnCountdown;
  private static int s_iSelectedMenu;
  private static int s_iFrameListPos;
  private static int s_iGameMode;

  private static int s_iHorizonX;
  private static int s_iHorizonY;

  private static int s_iMaxSelectedMenu;
  private static int s_iRoundStartedAt;

  private static boolean paused;

  private static int s_iScreenX;
  private static int s_iScreenY;

  // first visible row and selected row of the options menu
  private static int s_iViewOffsetX2;
  private static int s_iViewOffsetY2;

  private static boolean progressUpdated;

  private static void drawMenu() {
    final int ITEMS[] = {92, 8, 14, 9, 18, 102};
    
    final int ITEM_VALUE[] = { 2, 3, 5, };

    drawHeader(true, null);
    
    int i = s_iViewOffsetX2;
    int p;

    // every item takes two rows: its title and, below it, its value
    for(p = 36; (i < 6) && (p <= 220 - 43); p += 16, i++) {
      
      // Row 0 has no value row, so its highlight bar covers the title; other items highlight their
      // value row instead.
      if (i == 0 && s_iViewOffsetY2 == i) {
        // ( x, y, width, height )
        g2.setColor( 0xFF8400 );
        g2.fillRect( 0, p - 1, 176, 18 );
      }
      if (i == 0) {
        g2.setColor(s_iViewOffsetY2 == 0 ? 0xFFFFFF : 0x000000 );
      }
      else {
        g2.setColor(0x7A7A7A);
      }
      drawText(0, s_strStrings[ITEMS[i]],  88, p , 17);

      p += 16;
      // Stops before the value row when it would fall below the visible area, leaving the item's
      // title without its value.
      if (p > 220 - 43) break;
      if (i > 0 && s_iViewOffsetY2 == i) {
        g2.setColor( 0xFF8400 );
        g2.fillRect( 0, p - 1, 176, 18 );
      }
      
      
      g2.setColor(i == s_iViewOffsetY2 ? 0xFFFFFF : 0x000000);

      int b = -1;
      if (i == 1) {
        // Setting 17 is an index into ITEM_VALUE, so it must stay in 0..2; handleInput wraps it to
        // that range.
        String s = new StringBuffer().append(ITEM_VALUE[s_abySettings[17]]).toString();
        
        drawText(0, replaceArg(s_strStrings[65], s, 1), 88, p , 17);
        
      }
      if (i == 2) {
        // Settings 18 and 19 pick consecutive string entries, so 18 spans strings 15..17 and 19
        // spans 10..13.
        b = 15 + s_abySettings[18];
      }
      if (i == 3) {
        b = 10 + s_abySettings[19];
      }
      if (i == 4) {
        // Toggles 20 and 21 show string 48 when set to 1 and string 49 otherwise.
        b =  49 - (s_abySettings[20] == 1 ? 1 : 0);
      }
      if (i == 5){
        b =  49 - (s_abySettings[21] == 1 ? 1 : 0);
      }
      if (b != -1) {
        String s = s_strStrings[b];

        drawText(0, new StringBuffer("< ").append(s).append(" >").toString(), 88, p , 17);
        
      }
    }

    s_iScreenX = s_iViewOffsetY2 == 0 ? 43 : 45;
    s_iScreenY = 44;

    boolean b1 = false;
    if (s_iViewOffsetX2 > 0) {
      b1 = true;
    }
    boolean b2 = false;
    // The options list has six items and four visible rows, so the first visible row ranges over
    // 0..2.
    if (s_iViewOffsetX2 < 2) {
      b2 = true;
    }
    drawScrollArrows(b1, b2);
  }

  private static void handleInput(int p) {

    boolean action = matchesKey(p, 196612);
    int dir = 0;
    boolean left = matchesKey(p, 131087);
    boolean right = matchesKey(p, 131089);
    // Activating row 0 saves the options and ends the menu before any value is changed.
    if (s_iViewOffsetY2 == 0 && action) {
      saveOptions();
      s_bOptionsDone = true;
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
      if (s_iViewOffsetY2 == 1) {
        s_abySettings[17] += dir;
        if (s_abySettings[17] < 0) {
          s_abySettings[17] = 2;
        }
        if (s_abySettings[17] >= 3) {
          s_abySettings[17] = 0;
        }
      }
      if (s_iViewOffsetY2 == 2) {
        s_abySettings[18] += dir;
        if (s_abySettings[18] < 0) {
          s_abySettings[18] = 2;
        }
        if (s_abySettings[18] >= 3) {
          s_abySettings[18] = 0;
        }
      }
      if (s_iViewOffsetY2 == 3) {
        s_abySettings[19] += dir;
        if (s_abySettings[19] < 0) {
          s_abySettings[19] = 3;
        }
        if (s_abySettings[19] >= 4) {
          s_abySettings[19] = 0;
        }
      }
      if (s_iViewOffsetY2 == 4) {
        // Only 0 and 1 are expected here; 1 - v swaps them.
        s_abySettings[20] = (byte)(1 - s_abySettings[20]);
      }
      if (s_iViewOffsetY2 == 5) {
        s_abySettings[21] = (byte)(1 - s_abySettings[21]);
      }
    }
    if (matchesKey(p, 131072)) {
      s_iViewOffsetY2--;
    }
    if (matchesKey(p, 131074)) {
      s_iViewOffsetY2++;
    }
    // Java's % keeps the sign, so a negative index is lifted first; -1 becomes 5, and 6 wraps to
    // 0.
    if (s_iViewOffsetY2 < 0) {
      s_iViewOffsetY2 += 6;
    }
    s_iViewOffsetY2 %= 6;
    // keep the selected row inside the visible window of four rows
    while (s_iViewOffsetX2 > s_iViewOffsetY2) {
      s_iViewOffsetX2--;
    }
    while (s_iViewOffsetX2 + 4 <= s_iViewOffsetY2) {
      s_iViewOffsetX2++;
    }
  }

  private static void updateProgress() {
    if (s_iGameMode >= 5) {
      int b1 = 10;
      s_iViewOffsetX3 = 10;
      s_iMaxSelectedMenu = 2;
      paused = true;
      if (s_iGameMode >= 8 && s_iRoundStartedAt > 1) {
        saveTrack();
      }
    }
    progressUpdated = true;
  }

  private static void drawBackground(int x0, int ny, int ony) {
    int y = ny;
    s_iHorizonX = -63;
    s_iHorizonY = ny + 20;
    prepareBackground();
    for(int t = 0; t < 2; t++) {
      // Takes the scroll from s_iCityLoops and turns it into a tile count 104 pixels wide; only
      // its parity picks between sprites 129 and 130.
      int u = ((0 + (s_iCityLoops >> 4)) >> 16) / 104;
      for(int x = -104; x < 176; x += 104) {
        int i = u & 1;
        if (bit) i = 1 - i;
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

        int k3 = 255;
        k3 <<= 8;

        for (int i5 = (z << 8); i5 < ((z + f) << 8) && (i5 >> 8) < 220; i5 += decrease) {
          g2.setColor((k3 >> 8) & 0xFF);
          g2.fillRect(0, i5 >> 8, 176, yrc);
          // 816 is 3.1875 in 8.8, so across 32 bands the blue value falls from 255 to about 153.
          k3 -= 816;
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

  public GameScreen(GameMidlet midlet) {

    super(false);

    GameScreen.midlet = midlet;

    s_instance = this;

    setFullScreenMode(true);

    gameThread = new Thread(this);

  }

}
