import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{

	private static int[]	colorTable;									// 颜色表
	private static int		frameCounter;
	private static int		frameCount;

	private static byte[]	iendTag			= ("IEND").getBytes();
	private static byte[]	idatTag			= ("IDAT").getBytes();
	private static byte[]	buffer			= new byte[4096];
	private static byte[]	tileData		= new byte[11589];
	private static int lineHeight;
	private static int angleStep;

	private static byte[]	imageBytes		= new byte[11589];
	private static int bufferOffset;
	private static int bufferLength;
	private static int frameCount2;

	private static boolean	isEditing		= false;
	private static Font		smallFont		= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);
	private static Font		largeFont		= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 0);
	private static Font		bodyFont		= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);

	private static Graphics	graphics		= null;
	private static int scrollOffset = 0;
	private static int animTick2;
	private static int bonusIncrement;                                                                  // 每帧推进的时间
	private static boolean arrowsVisible;
	private static int blinkTime;
	private static boolean gameOver;
	private static int moveSpeed;
	private static int[]	padding			= new int[4];
	private static byte[]  settings;
	private static byte[]  blockTypes;
	private static short[] dataTable;
	private static byte    collisionFlag;

	private static DataInputStream	dataIn;
	private static boolean	firstRun		= true;
	private static String[]	labels			= new String[166];									// 存储游戏文本
	private static int[]	counters		= new int[20];
	private static boolean[]	flags2			= new boolean[111];

	private static boolean	dirty2;
	private static Graphics	graphics2;
	private static boolean	frameReady;
	private static boolean active;
	public static boolean	debug;

	private static boolean	firstFrame;																		//	首帧标记
	private static boolean clearScreen;                                                              // 清屏标记

	public static Thread gameThread;

	private static GameScreen	instance;
	private static int pageSize;                                                                  // 每页行数
	private static int camY;                                                                            // 文本总行数
	private static int helpPage;
	private static int deadlineTime;                                                                  // 可滚动的最大位置

	private static int[]		itemFlags		= new int[100];
	private static String[]		itemNames		= new String[100];
	private static String[]		itemDescs		= new String[100];
	private static boolean		hasItems;

	private static int panelX;                                                                  // 文本框的X坐标（像素）
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;                                                                // 文本框的高度（像素）
	private static int	anchorX2;
	private static int	anchorY;
	private static int	contentWidth;                                                                 // 内容最大宽度（像素）
	private static int	barX;
	private static int	barPosition;                                                                  // 当前滚动位置
	private static int ammoCount;                                                                // 文本缩进宽度（像素）
	private static String       playerName;

	private static String		footer;
	private static boolean		exitRequested;
	private static int bulletX;
	private static int bulletY;
	private static int bulletVx;
	private static int bulletVy;
	private static boolean blinkCursor;
	private static byte[]		mapData;
	private static byte[]		labelBytes;

	private static boolean inputCancelled; // 输入结束
	private static Random random;
	private static int[]        cameraTable;                                              // 渐变背景的分段表（位置、颜色交替存放）
	private static int          bodyCount;                                              // 渐变分段数
	private static int[]        laneWidths;
	private static int[]        laneWidth;
	private static int[]        laneSpeed;
	private static int[]        laneState;
	private static int[]        laneTimer;
	private static int          animPhase;                                              // 事件环形队列的写入位置
	private static int          bulletCount2;
	private static int          frameStep;
	private static int          scrollSpeed;
	private static int          holdTicks;
	private static int          reloadFlag;
	private static int          activeTicks;
	private static boolean      bossDefeated;
	private static Actor[]      actors;
	private static int          activeActor;                                              // 激活角色ID
	private static int          aimAngle;
	private static int          dialogTimer;
	private static int          dragTarget;
	private static int          dragMode;
	private static int          boostTime;
	private static boolean      hasSelection;
	private static int          audioTimer;
	private static int          activeTarget;                                              // 激活目标ID
	private static UnitType[]   unitTypes;
	private static short[]      sinTable; // 正弦查找表

	private static void drawMenuItems(int font, int x, int y, int first)
    {

        int idx = first;

        if (!hasItems) return;

        while (idx < first + pageSize && idx < camY)
        {

            // Indexes outside the 100-slot item arrays are skipped rather than read.
            if (idx < 0 || idx >= 100) { idx++; continue; }

            int flags = itemFlags[idx];

            int padY = x;

            boolean hasDesc = false;

            // The value -65535 marks an entry that also has a description. Its drawing flags
            // become 20, and the description is drawn indented by ammoCount.
            if (flags == -65535) {

                flags = 20;

                hasDesc = true;

            }

            if ((flags & 0x01) != 0)

                padY = x + (ammoCount >> 1);

            if ((flags & 0x08) != 0)

                padY = x + ammoCount;

            drawText(font, itemNames[idx], padY, y, flags);

            if (hasDesc) {

                drawText(font, itemDescs[idx], padY + ammoCount, y, 0x18);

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

        anchorX2 = panelX;

        anchorY = panelY;

        int totalHeight = camY * getFontHeight(0);

        if (totalHeight < panelHeight)

            anchorY += (panelHeight >> 1) - (totalHeight >> 1);

        if (align != 0)
        {

            if (helpPage == 1)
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

                        anchorY = panelY + panelHeight - totalHeight;

                        panelY = anchorY;

                        panelHeight = totalHeight;

                    }

                    else if ((align & 8) != 0)
                    {

                        anchorY = panelY;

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

        barX = 0;

        barPosition = 0;

    }

	private static boolean stepSelection(int direction)
	{
			if (direction == 2)
			{
				if (++barPosition > deadlineTime)
				{
					barPosition = deadlineTime;
					return false;
				}
			}
			else if (direction == 4)
			{
				if (--barPosition < 0)
				{
					barPosition = 0;
					return false;
				}
			}
		return true;
	}

    private static boolean stepSelectionByRow(int direction)
    {

            if (direction == 1)
            {

                barPosition += pageSize;

                // Paging down is refused once the page would start past the last scrollable row
                // plus one page; the position is rolled back and false is returned.
                if (barPosition > deadlineTime + pageSize - 1)
                {

                    barPosition -= pageSize;

                    return false;

                }

            }

            else if (direction == 3)
            {

                barPosition -= pageSize;

                if (barPosition < 0)
                {

                    barPosition += pageSize;

                    return false;

                }

            }

        return true;

    }

    // 运行输入界面直到输入结束，返回输入的文本
    private static String promptText(String title, String labelKey, int maxLen, int type)
    {

        blinkCursor = false;

        footer = title;

        labelBytes = readByteBlock(0, 0, 0x33, (byte[]) null);

        mapData = readByteBlock(0, 0x33, 0xB, (byte[]) null);

        bulletX = 8;

        playerName = "";

        bulletVy = 0;

        exitRequested = true;

        inputCancelled = false;

        bulletY = -1;

        {

            bulletVx = animTick2;

        }

        boolean wasActive = active;

        active = false;

        resetKeys();

        firstFrame = true;

        clearScreen = true;

        // Blocks the caller and runs its own frame loop until input finishes or the game thread
        // stops. The debug pause is checked first, so a paused game does not consume keys.
        while (!inputCancelled && gameThread != null)
        {

            while (debug)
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

                    dirty2 = false;

                    Thread.yield();

                }

                catch (Exception ex) {}

            while (!frameReady || dirty2);

            firstFrame = false;

        }

        labelBytes = null;

        mapData = null;

        exitRequested = false;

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
     * 返回a的绝对值，将其转化为正数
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
	 * 快速对两点之间距离的估算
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
	 * 渐变背景
	 */
	private static void fillGradientBackground()
	{
		int y = cameraTable[0] >> 16;
		int y1 = y << 16;
		int r = 0;
		int g = 0;
		int b = 0;
		int y2 = y << 16;
		int color2 = -1;
		int y3 = y;
		outer:
		for (int i = 0; i < bodyCount; ++i)
		{
			int prevY1 = y1;
			y1 = cameraTable[i + i];
			int color1 = cameraTable[i + i + 1];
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
							graphics2.setColor(color2);
							graphics2.fillRect(0, y3, 176, y - y3);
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
		graphics2.setColor(color2);
		graphics2.fillRect(0, y3, 176, y - y3);
	}

	/**
	 * 按比例混合两个颜色（ratio 取 0..256）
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
		return ((((from & 0xff00ff) * (256 - ratio) + (to & 0xff00ff) * ratio) & 0xff00ff00) | (((from & 0x00ff00) * (256 - ratio) + (to & 0x00ff00) * ratio) & 0x00ff0000)) >> 8;
	}

	/**
	 * 测量字符串的显示宽度
	 * 
	 * @param s1
	 * @return
	 */
	private static int measureText(String s1)
	{
		String s2 = s1.toLowerCase();
		int i = 0;
		for (int j = 0; j < s2.length(); j++)
		{
			char c = s2.charAt(j);
			boolean flag = false;
			if (c == ' ')
				flag = true;
			boolean wasSpace = flag;
			if (c >= '0' && c <= '9')
				i += getFrameWidth(48 + (c - 48));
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
				i += getFrameWidth(63 + (c - 97));
			else if (wasSpace)
				i += 3;
			// Glyphs overlap by one pixel, so 1 is subtracted after every glyph except spaces and
			// the last character. drawAlignedText advances by width - 1 to match.
			if (!((wasSpace) || (j >= s2.length() - 1)))
				i--;
		}

		return i;
	}

	/**
	 * 按对齐方式绘制位图字体文本
	 * 
	 * @param s1
	 * @param x
	 * @param y
	 * @param align
	 */
	private static void drawAlignedText(String s1, int x, int y, int align)
	{
		// Text is drawn from a baseline 9 pixels down. Flag 32 moves it back up to the top, and
		// flag 2 centres it vertically by moving up 4.
		y += 9;
		String s2 = s1.toLowerCase();
		int i = measureText(s2);
		if ((align & 8) != 0)
			x -= i;
		else if ((align & 1) != 0)
			x -= i >> 1;
		if ((align & 32) != 0)
			y -= 9;
		else if ((align & 2) != 0)
			y -= 4;

		for (int j = 0; j < s2.length(); j++)// 逐字符绘制
		{
			int k = -1;
			char c = s2.charAt(j);
			if (c >= '0' && c <= '9')
			{
				k = 48 + (c - 48);
				i = getFrameWidth(k);
			}
			else if (c >= 'a' && c <= 'z')
			{
				k = 63 + (c - 97);
				i = getFrameWidth(k);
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
	 * 将纵坐标映射为行号
	 * 
	 * @return
	 */
	private static int mapToRowHeight(int y)
	{
		// Maps a fixed-point Y to one of 30 rows: the value is shifted up by 2293760, exactly half
		// of 4587520, so y = -2293760 gives row 0 and y = 2293759 gives row 29. Values outside
		// that span give rows below 0 or above 29 without any clamp.
		return (((y + 2293760) * 30) / 4587520);
	}

	/**
	 * 将横坐标映射为列号
	 * 
	 * @return
	 */
	private static int mapToColumnWidth(int x)
	{
		// Maps a fixed-point X to one of 44 columns in the same way: the offset 3276800 is half of
		// 6553600, so x = 0 lands in column 22. Out-of-range X is not clamped.
		return (((x + 3276800) * 44) / 6553600);
	}

	/**
	 * 向环形事件队列加入一项，状态值为0
	 */
	private static void enqueueEvent(int position, int moveType, int action, int moveValue)
	{

		laneWidths[animPhase] = position;
		laneWidth[animPhase] = moveType;
		laneSpeed[animPhase] = action;
		laneState[animPhase] = 0;
		laneTimer[animPhase] = moveValue;

		animPhase++;
		// Circular buffer of 100 slots: when full, the oldest event is overwritten without any
		// warning.
		if (animPhase == 100)
			animPhase = 0;
	}

	/**
	 * 计算两个定点向量的点积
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
	 * 求向量的长度（定点数）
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
	 * 求平方根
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
	 * 判断一个点是否在矩形内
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
	 * 判断点在指定角色朝向线的哪一侧。
	 */
	private static boolean isLeftOfEdge(int actorId, int px, int py)
	{
		int ax = actors[actorId].frameCounter;
		int ay = actors[actorId].posY;
		int bx = actors[actorId].frameCounter + actors[actorId].velX;
		int by = actors[actorId].posY + actors[actorId].tickIndex;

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

	// 查表并线性插值求正弦（定点数）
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

    private static void startStage(int stageNo)
    {
    	playSound(25, 1);
    	bulletCount2 = stageNo;
        frameStep = -1;
    	scrollSpeed = 0;
    	holdTicks = 0;
    	reloadFlag = 0;
    	activeTicks = 0;
        bossDefeated = true;
        final int[] b={125,135,136,125,137,138,102,139};
        // stageNo must be between 1 and 8; it selects the text label for this stage.
        drawTextBox(0, labels[b[bulletCount2-1]], 43, 0, 131, 207, 0, 6, 15, true);

    }

    private static boolean updateStageAnimation()
    {
    	if (!bossDefeated)
    		return false;

    	final int[] b={0,0,200,700,2200,2700,4200,4700,6200};
    	final int[] s=b;
        if (frameStep == -1)
        {
        	frameStep = 0;
        	scrollSpeed = 0;
        }
        else
        	frameStep += bonusIncrement;

        // Phase boundaries come from table s. When frameStep passes the end of the current phase,
        // the animation moves to the next one. For stages 1, 5 and 6, phases 3 through 6 are
        // skipped by jumping straight to phase 7.
        if (frameStep > s[scrollSpeed + 1])
        {
        	scrollSpeed++;
        	holdTicks += 3;

            if (bulletCount2 == 1 || bulletCount2 == 5 || bulletCount2 == 6)
                if (scrollSpeed > 2 && scrollSpeed < 7)
                {
                	scrollSpeed = 7;
                    frameStep = s[7];
                }
        }

        // Once past phase 7 the animation turns itself off and reports true one last time. After
        // that, later calls return false.
        if (scrollSpeed > 7)
        {
            bossDefeated = false;
            return true;
        }

        graphics2.setColor(0xffffff);
        graphics2.fillRect(0, panelY, 176, panelHeight);

        graphics2.setColor(0xb32127);
        drawHLine(0, panelY, 176);
        drawHLine(0, panelY + panelHeight, 176);

        if ((bulletCount2 == 1 && scrollSpeed >= 7) || (bulletCount2 != 1 && scrollSpeed > 2))
        	drawMenuItems(barX, anchorX2, anchorY, barPosition);

        boolean hasUp = (barPosition > 0);

        boolean hasDown = (barPosition < deadlineTime);

        drawScrollArrows(hasUp, hasDown);

        int color1 = (bulletCount2 == 3 ? 0xff0000 : 0xffff00);
        int y1 = panelY + panelHeight;
        int h2 = frameStep - s[scrollSpeed];
        int h3 = (scrollSpeed >= 7 ? 0 : (s[scrollSpeed + 1] - s[scrollSpeed]));

        drawSprite(297, 41, y1, 40, 0);

        if (scrollSpeed == 0)
            drawSprite(296, 36, y1, 40, 0);
        else if (scrollSpeed == 2 || scrollSpeed == 4 || (scrollSpeed == 5 && h2 < (h3 >> 1)))
            drawSprite(298, 36, y1 - 3, 40, 0);
        else
            drawSprite(296, 36, y1 - 3, 40, 0);

        if ((scrollSpeed > 0 && scrollSpeed < 5) || (scrollSpeed == 5 && h2 < (h3 >> 1)))
        {
            int x = 33;
            if (scrollSpeed == 2 || scrollSpeed == 4)
            {
                final int delta = 2;

                if (frameStep - activeTicks >= 100)
                {
                    // Jitter in the range -1 to 2 is re-rolled at most once every 100 time units.
                    reloadFlag = delta - nextRandom() % (2 * delta);
                    activeTicks = frameStep;
                }

                x += reloadFlag;
            }
            drawSprite(299, x, y1, 40, 0);
        }

        if ((bulletCount2 == 2 || bulletCount2 == 3) && scrollSpeed >= 4 && scrollSpeed < 7)
        {
        	int x = 17;
            int y = y1;
            setClipRect(0, 0, 176, y1);
            if (scrollSpeed == 4)
            {
            	// Phase 4 slides the sprite in and phase 6 slides it back out, across up to 15 by
            	// 35 pixels in proportion to elapsed time. h3 is nonzero in both phases, since
            	// phase 7 is never reached here.
            	x += ((h3 - h2) * 15) / h3;
            	y += ((h3 - h2) * 35) / h3;
            }
            if (scrollSpeed == 6)
            {
            	x += (h2 * 15) / h3;
            	y += (h2 * 35) / h3;
            }

            graphics2.setColor(color1);
            graphics2.fillRect(x - 15, y - 35, 14, 17);
            graphics2.setColor(0x000000);
            graphics2.drawRect(x - 15, y - 35, 14, 17);
            drawSprite(295, x, y, 40, 0);
            setClipRect(0, 0, 176, 220);
        }

        return true;

    }

	private static void initUnits()
	{
		int i, unitCount;

		unitCount = 14;

		for (i = 0; i < unitCount; i++)
		{
			actors[i].prevState = 0;
			actors[i].dirY = 0;
			actors[i].dirX = 0;
			actors[i].tickIndex = 0;
			actors[i].velX = 0;
			actors[i].frameDelta = 0;
			actors[i].stepCount = 0;

			// Units 0 to 6 and 7 to 13 form two teams with opposite headings, different row
			// counters and different turn rates. typeIndex is 0 for the first group and 1 for the
			// second.
			if (i < 7)
			{
				actors[i].heading = 3 * 8 << 20;

				actors[i].rowCounter = 156;

				actors[i].turnRate = 2;
			}
			else
			{
				actors[i].heading = 1 * 8 << 20;

				actors[i].rowCounter = 160;

				actors[i].turnRate = 6;
			}

			actors[i].facing = actors[i].heading;
			// 朝向的X分量
			actors[i].velX = sinTable[((actors[i].heading >> 16) + 128) & 0x1ff] << 2;
			// 朝向的Y分量
			actors[i].tickIndex = sinTable[(actors[i].heading >> 16) & 0x1ff] << 2;

			actors[i].steer = 0;

			actors[i].frameCounter = actors[i].x;
			// 角色单元的X坐标
			actors[i].offsetX = 0;

			actors[i].posY = actors[i].y;// 角色单元的Y坐标
			actors[i].lapCount = 0;
			actors[i].waypoint1 = -1;// waypoint1
			actors[i].waypoint2 = -1;// waypoint2
			actors[i].waypoint3 = -1;// waypoint3
			actors[i].waypoint4 = -1;// waypoint4
			actors[i].waypoint5 = -1;// waypoint5

			if (i % 7 == 0)
				actors[i].pendingEvent = 1;
			else
				actors[i].pendingEvent = 6;

			actors[i].drift = 0; 

			int team = 0;
			if (i<7)
			{
				team = 1;
			}
			actors[i].typeIndex = 1 - team;
			actors[i].animFrame = 0;
			actors[i].sectorId = -1;
		}
		aimAngle = -1;
		hasSelection = false;
		dragMode = -1;

		dragTarget = -1;
		UnitType pTemp = unitTypes[0];
		pTemp.speed = 1024;
		pTemp = unitTypes[0 + 1];
		pTemp.speed = 1024;
		boostTime = -1;
	}

	private static void setUnitPosition(int actor, int x, int y)
	{
		actors[actor].frameCounter = x;
		actors[actor].offsetX = 0;
		actors[actor].posY = y;
	}

	private static void findNearestTarget()
	{
		int i, targetIndex, score, bestScore, distance, delX, delY, unitType;
		aimAngle = -1;
		bestScore = 0;

		if (activeTarget < 0)
			return;

		unitType = actors[activeTarget].typeIndex;

		for (i = unitTypes[unitType].firstIndex; i < unitTypes[unitType].endIndex; i++)
		{
			targetIndex = i;
			if (targetIndex == activeTarget)
				continue;
			delX = actors[targetIndex].frameCounter - actors[activeActor].frameCounter;
			delY = actors[targetIndex].posY - actors[activeActor].posY;
			distance = approxDistance(delX, delY);
			delX >>= 8;
			delY >>= 8;

			int velXDotVelX = delX * (actors[activeActor].velX>>8) + delY*(actors[activeActor].tickIndex>>8);

			// Distances under 65536 score 0, so targets that close are never picked and the
			// division by distance >> 8 can never be by zero. Otherwise the score is the
			// projection onto the facing direction minus the distance, which favours targets that
			// are ahead and near.
			score = (distance < 65536 ? 0 : (((velXDotVelX << 8) / (distance >> 8)) - (distance >> 8)));

			if (score > bestScore)
			{
				bestScore = score;
				aimAngle = targetIndex;
			}
		}
		// A best score below 1000 counts as no target, so aimAngle stays -1 unless some target is
		// clearly in front.
		if (bestScore < 1000)
			aimAngle = -1;
	}

	// 让角色朝目标（无目标时沿当前朝向）移动
	private static void moveUnitTowards(int actor, int target)
	{
		int speed, distance, multiplier;

		if (target >= 0)
		{
			speed = unitTypes[actors[actor].typeIndex].baseSpeed;
			int delX = actors[actor].frameCounter - actors[target].frameCounter;
			int delY = actors[actor].posY - actors[target].posY;
			distance = approxDistance(delX, delY);

			if (distance < (64 << 14))
				speed = ((speed) * (3)) >> 2;
			else if (distance < (128 << 14))
				speed = ((speed) * ((distance >> 16) + 32)) >> 6;

			multiplier = computeLead(distance, speed);
			// A negative lead from computeLead is clamped to 0, so the unit never aims behind the
			// target.
			multiplier = (multiplier < 0) ? 0 : multiplier;

			steerActor(
					actor,

					(actors[target].frameCounter + (actors[target].dirX * multiplier)),
					(actors[target].posY + (actors[target].prevState * multiplier)), speed);

			// Every index that is a multiple of 7 (0 and 7) is left out of this state change.
			// These are also the units that initUnits gives pendingEvent 1.
			if ((target % 7) != 0)
				setActorState(target, 5);
		}
		else
		{
			int angle, targetX, targetY;

			speed = unitTypes[actors[actor].typeIndex].baseSpeed;
			angle = actors[actor].heading;
			dialogTimer = angle;
			targetX = sinTable[((angle >> 16) + 128) & 0x1ff] << 2;
			targetY = sinTable[(angle >> 16) & 0x1ff] << 2;

			startMoveTo(actor, targetX, targetY, speed);
		}
		audioTimer = target;
	}

}
