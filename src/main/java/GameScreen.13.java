import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] crcTable;
	private static int pngOffset;
	private static int pngLength;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] chunkBuffer = new byte[4096];
	private static byte[] inflateBuffer = new byte[11589];
	private static int inflateLength;
	private static byte[] outputBuffer = new byte[11589];
	private static int outputLength;
	private static byte[][] imageChunks;
	private static boolean loaded = false;
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static Font boldFont = Font.getFont(64, 1, 0);
	private static int gameState;
	private static int pendingKey = -1;
	private static int keyStates = 0;
	private static int keyLatch = 0;
	private static int screenWidth = 176;
	private static int screenHeight = 220;
	private static int startTime;
	private static int lastTime;
	private static int elapsedTicks;
	private static int frameDelta;
	private static int frameCounter;
	private static boolean running;
	private static int menuIndex;
	private static int menuCount;
	private static int scrollY;
	private static int scrollMax;
	private static byte[] settings;
	private static byte[] scoreTable;
	private static int[] colorTable;
	private static int loadProgress;
	private static String[] labels = new String[166];
	private static int loadStep = 0;
	private static ByteArrayOutputStream recordBuffer;
	private static DataOutputStream recordWriter;
	private static ByteArrayInputStream recordInput;
	private static DataInputStream recordReader;
	private static int cursorX;
	private static int cursorY;
	private static int selectedItem;
	private static int itemCount;
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static int textHeight;
	private static int[] lineBreaks;
	private static int deadlineTime;
	private static int messageTimer;
	private static int barPosition;
	private static int bodyCount;
	private static int matchTime;
	private static Actor[] actors;
	private static int activeActor;
	private static boolean dialogOpen;
	private static int dragTarget;
	private static int dragMode;
	private static int boostTime;
	private static int accelX;
	private static int accelY;
	private static boolean bodyAlive;
	private static byte[] formationCodes;
	private static int currentPlanet;
	private static int ballX;
	private static int ballZ;
	private static int velocityX;
	private static int offsetX;
	private static int headingZ;
	private static int activeTarget;
	private static int focusAltId;
	private static int cameraOffsetX;
	private static int cameraPitch;
	private static int cameraOffsetY;
	private static int elapsed;
	private static int cosYaw;
	private static int cosYaw2;
	private static int screenX;
	private static int screenY;
	private static UnitType[] unitTypes;
	private static int keyCode;
	private static int nextLevel;
	private static int nextLevelTime;
	private static boolean hasPendingScene;
	private static int idleTimer;
	private static boolean hintShown;
	private static int animFrame;
	private static int animTimer;
	private static int goalTimer;
	private static int penaltyTimer;
	private static int pauseTimer;
	private static short[] animFrames;
	private static short[] animDelays;
	private static int animFrame2;
	private static int animCounter;
	private static short[] cardAttrs;
	private static short[] cardIndex;
	private static int currentTrack;
	private static int combo;
	private static int difficulty2;
	private static int deathTimer;
	private static int frameCount;
	private static short[] costs;
	private static boolean[] flipFlags;
	private static int clearedCount;
	private static int dealIndex;
	private static int pathStep;
	private static int[] pathCost;
	private static int cardValue;
	private static boolean hasNext;
	private static boolean dirty;
	private static byte[] heapData;
	private static boolean fadeOut;
	private static boolean found;
	private static boolean blocked;
	private static int[] cardIds;
	private static int[] cardScores;
	private static int[] gridG;
	private static int cardCount;
	private static int difficulty3;
	private static boolean cameraDirty;
	private static short[] sinTable;

	/**
	 * Rebuilds the perspective transform after the world focus point changes.
	 * The values are cached to avoid recomputing the same projection inputs during a frame.
	 */
	private static void setView(int offsetX1, int pitch1, int offsetY1, int elapsed1) {
		// Returns early when all four inputs match the cached ones, so repeated calls within a
		// frame cost nothing.
		if (offsetX1 == cameraOffsetX
			&& pitch1 == cameraPitch
			&& offsetY1 == cameraOffsetY
			&& elapsed1 == elapsed) {
			return;
		}
		cameraOffsetX = offsetX1;
		cameraPitch = pitch1;
		cameraOffsetY = offsetY1;
		// The interpolated trig values are recomputed only when the angle changes; a pure move
		// keeps the cached cosYaw and cosYaw2.
		if (elapsed != elapsed1) {
			elapsed = elapsed1;
			// The upper 16 bits select the table entry, so one full turn of the angle spans 512 <<
			// 16.
			int angleIndex = elapsed1 >> 16;
			// The low 16 bits of elapsed are the fraction between two table entries; the cast to
			// char gives the mask 0xFFFF.
			int frac = elapsed & (char) -1;
			// Linear interpolation between neighbouring sine entries; the +128 offset on a
			// 512-entry table (mask 0x1ff) is a quarter turn, so this reads the cosine. Example:
			// frac 32768 weights both entries by half.
			cosYaw = (sinTable[angleIndex + 128 & 0x1ff] * (65536 - frac) + sinTable[angleIndex + 129 & 0x1ff] * frac) >> 22;
			cosYaw2 = (sinTable[angleIndex & 0x1ff] * (65536 - frac) + sinTable[angleIndex + 1 & 0x1ff] * frac) >> 22;
		}
	}

	/**
	 * Projects one world-space point using the current global view transform.
	 */
	private static void projectPoint(int x1, int y1, int z1) {
		int dx = x1 - cameraOffsetX;
		int dy = y1 - cameraPitch >> 8;
		int dz = cameraOffsetY - z1 >> 8;
		
		int sum = dy * cosYaw + dz * cosYaw2;
		int diff = dz * cosYaw - dy * cosYaw2 >> 8;
		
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
	private static void fillDepthColumns(int[] heights, int[] depthColumns) {
	    int pitchUnits = -cameraPitch >> 8;
	    int baseY = pitchUnits * cosYaw;
	    int baseZ = pitchUnits * cosYaw2;
	    for (int k = 0; k < bodyCount; k++) {
	        int worldY = -heights[k] + cameraOffsetY >> 8;
	        int px = baseY + worldY * cosYaw2;
	        int diff   = worldY * cosYaw - baseZ >> 8;
	        if (diff < 1) {
	            continue; // behind the camera, same rule as projectPoint
	        }
	
	        // Only even entries are written, and entries for points behind the camera keep their
	        // old value.
	        depthColumns[k + k] = 7208960 - (((px << 6) / diff << 11));
	    }
	}

	/**
	 * Initializes one planet entry and derives its tuning values from the ratings.
	 */
	private static void initPlanet(int planet, int code, int attack, int defense, int level) {
		UnitType unit;
		(unit = unitTypes[planet]).attack = attack;
		unit.defense = defense;
		buildPlanetSegments(planet, code);
		// Lower ratings give longer delays, for example defense 60 gives 25 + 40 * 20 = 825.
		unit.defenseDelay = 25 + (100 - defense) * 20;
		// The attack delay never drops below 50, even for attack ratings of 90 and above.
		unit.attackDelay = max(50, (90 - attack) * 20);
		// Each side owns seven consecutive actor slots, so planet 1 covers actors 7 to 13.
		unit.firstActor = planet * 7;
		unit.endActor = (planet + 1) * 7;
		// Level 100 gives 18000 * 150 / 150 = 18000; level 0 gives a third of that.
		unit.runSpeed = 18000 * (level + 50) / 150;
		unit.acceleration = 1600 * (level + 156) >> 8;
		unit.deceleration = 1200 * (level + 156) >> 8;
		unit.shotPower = 800000 * (level + 156) >> 8;
		unit.kickSpeed = 100000 * (attack + 412) >> 9;
		unit.passSpeed = 60000 * (attack + 412) >> 9;
		unit.turnSpeed = 6 * (level + 156) >> 8;
		unit.tackleRange = 3211264 - (1638400 * (defense + 156) >> 8);
		unit.shotDelay = (110 - attack) * 40;
		unit.dribbleSpeed = 18000 * (level + 156) >> 8;
		// Shifting left by 2 and right by 9 halves the dribble value, so sprint speed equals half
		// of dribbleSpeed.
		unit.sprintSpeed = 18000 * (level + 156) << 2 >> 9;
		unit.reactionTime = (100 - defense) * 6;
		// Only side 0 gets the 120 shorter reaction time.
		if (planet == 0) {
			unit.reactionTime -= 120;
		}
	}

	/**
	 * Assigns goalkeeper, defenders, midfielders and forwards slots for a line-up template.
	 */
	private static void buildPlanetSegments(int planet, int code) {
		int countA;
		if (planet == 0) {
			// Choosing a line-up for side 0 also stores it in settings byte 10 and saves the
			// options at once.
			currentPlanet = code;
			settings[10] = (byte)code;
			saveOptions();
		}
		unitTypes[planet].formation = code;
		byte flags = formationCodes[code];
		// Each two-bit field of the formation code holds a line size minus one, so every line has
		// 1 to 4 actors.
		countA = (flags & 3) + 1;
		int countB = (flags >> 2 & 3) + 1;
		int countC = (flags >> 4 & 3) + 1;
		unitTypes[planet].defenderCount = countA;
		unitTypes[planet].midfielderCount = countB;
		unitTypes[planet].forwardCount = countC;
		// Only planet 0 writes slots 0 to 6; every other value writes 7 to 13.
		int baseIndex = planet == 0 ? 0 : 7;
		for (int seg = 0; seg < 7; seg++) {
			int p1, p2, q1, q2, size, weight, kind;
			if (seg == 0) {
				// Slot 0 is always the goalkeeper with its own fixed zone.
				p1 = 0; p2 = 0; q1 = 2949120; q2 = 2949120; size = 1310720; weight = 327680; kind = 0;
			} else if (seg <= countA) {
				size = 4587520 / (countA * 2); weight = 655360;
				// The width 4587520 is split into countA equal bands and each actor sits at the
				// centre of its band; with 2 defenders the centres are -1146880 and 1146880.
				p1 = p2 = -2293760 + seg * 4587520 / countA - size; q2 = 2097152; q1 = 2097152 - 2359296; kind = 1;
			} else if (seg <= countA + countB) {
				size = 4587520 / (countB * 2); weight = 655360;
				p1 = p2 = -2293760 + (seg - countA) * 4587520 / countB - size; q2 = 1179648; q1 = 1179648 - 2359296; kind = 2;
			} else {
				size = 4587520 / (countC * 2); weight = 655360;
				p1 = p2 = -2293760 + (seg - countA - countB) * 4587520 / countC - size; q2 = 262144; q1 = 262144 - 2359296; kind = 3;
			}
			// Side 1 is mirrored through the origin so both sides attack opposite ends.
			if (planet == 1) {
				p2 = -p2; q2 = -q2; p1 = -p1; q1 = -q1;
			}
			actors[baseIndex + seg].homeX = p2;
			actors[baseIndex + seg].homeZ = q2;
			actors[baseIndex + seg].attackX = p1;
			actors[baseIndex + seg].attackZ = q1;
			actors[baseIndex + seg].zoneWidth = size;
			actors[baseIndex + seg].zoneDepth = weight;
			actors[baseIndex + seg].role = kind;
		}
	}

	/**
	 * Handles key edges while a cutscene or info screen is visible.
	 */
	private static void updateSceneInput(int keys) {
		boolean pressed = matchesKey(keys, 196612);
		boolean held = matchesKey(keys, 131074);
		boolean tapped = matchesKey(keys, 131072);
		// Scene codes ending in 01 are text panels; any other code is an active scene.
		if (keyCode % 100 == 1) {
			// The panel can only be left once barPosition reaches deadlineTime; before that the
			// keys scroll the text.
			if (pressed && barPosition >= deadlineTime) {
				// Scene 1601 is the last one and ends in updateProgress instead of moving to the
				// next scene.
				if (keyCode == 1601) {
					updateProgress();
					return;
				}
				setScene(keyCode + 1);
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
		if ((keyCode == 202 || keyCode == 402 || keyCode == 702 || keyCode == 802 || keyCode == 902)
				&& matchesKey(keys, 131099) && unitTypes[0].energy >= 1024 && actors[activeActor].boostTimer < 0) {
			actors[activeActor].boostTimer = 1024;
			actors[activeActor].speed += 18000;
			unitTypes[0].energy -= 1024;
			playSound(35, 1);
			bodyAlive = false;
		}
		if (keyCode == 302 && matchesKey(keys, 131091)) {
			dragTarget = elapsedTicks;
		}
		if ((keyCode == 402 || keyCode == 902) && activeTarget >= 0 && matchesKey(keys, 131095)) {
			dragMode = elapsedTicks;
		}
		if (keyCode == 602 && matchesKey(keys, 131093)) {
			activeActor = 2;
			setScene(701);
		}
		boolean leftKey = matchesKey(keys, 131087);
		boolean rightKey = matchesKey(keys, 131089);
		if (keyCode == 1002 && (leftKey || rightKey)) {
			int deltaX = velocityX * 360 >> 13;
			int deltaY = headingZ * 360 >> 13;
			// A higher attack rating gives a larger scale and therefore a smaller side push.
			int scale = (unitTypes[actors[focusAltId].team].attack << 8) / 100;
			accelX = lerpByte(0, deltaY, 255 - scale);
			accelY = lerpByte(0, -deltaX, 255 - scale);
			// The right key reverses the perpendicular push that the left key gives.
			if (rightKey) {
				accelX = -accelX;
				accelY = -accelY;
			}
			setScene(1003);
		}
	}
	
	/**
	 * Handles the key events that complete the actions of the current scene.
	 */
	private static void updateSceneActions(int keys) {
		if (keyCode == 302 && matchesKey(keys, 131091)) {
			moveUnitTowards(1, 2);
			dragTarget = -1;
			setScene(303);
		}
		if ((keyCode == 402 || keyCode == 902) && activeTarget >= 0 && matchesKey(keys, 131095)) {
			if (keyCode == 402) {
				rotateActor(activeTarget, 0, -3276800);
				steerActor(activeTarget, 0, -3276800, unitTypes[actors[activeTarget].team].kickSpeed);
				hintShown = true;
				offsetX >>= 1;
			} else if (elapsedTicks - dragMode < 500) {
				startTransition(901, 1000, true);
			} else {
				boostTime = 1500;
				int reach = max(2621440, ballZ + 3276800) >> 8;
				moveTowards(activeActor, 524288 + (reach << 6),
						ballX + (sinFixed(actors[activeActor].heading + 8388608) >> 6) * reach,
						ballZ + (sinFixed(actors[activeActor].heading) >> 6) * reach);
				setScene(1001);
			}
			dragMode = -1;
		}
		if (keyCode == 702 && matchesKey(keys, 131097)) {
			setActorState(activeActor, 7);
			actors[activeActor].actionTimer = 1600;
			actors[activeActor].speed += 18000;
		}
	}

	private static void startTransition(int scene, int delay, boolean keepPending) {
		nextLevel = scene;
		// The delay argument is not used; the switch always happens 1000 ticks later.
		nextLevelTime = elapsedTicks + 1000;
		hasPendingScene = keepPending;
	}

	/**
	 * Starts a story/info scene and opens its text panel.
	 */
	private static void setScene(int scene) {
		// Clears held keys so a press that ended the previous scene does not carry into the new
		// one.
		resetKeys();
		idleTimer = 0;
		keyCode = scene;
		nextLevel = -1;
		hintShown = false;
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
		// Codes without a label, such as the x02 action scenes, close the text panel.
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
	private static void enterScene() {
		// Scene codes below 500 place actor 1 on the centre line as the focus target.
		if (keyCode < 500) {
			activeTarget = 1;
			actors[1].posX = 0;
			actors[1].heading = 25165824;
		}
		switch (keyCode) {
		case 101: actors[1].posZ = 3014656; break;
		case 201: actors[1].posZ = 1507328; break;
		case 301: actors[1].posZ = 0; break;
		case 401:
			activeActor = 2;
			activeTarget = 2;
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
			initUnits();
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
			activeTarget = 8;
			// Scene 601 uses the same layout as 501, shifted by 655360 along z.
			if (keyCode == 601) {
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
			actors[2].velocityX = 0;
			actors[2].velocityZ = -65536;
			ballX = 0;
			ballZ = -131072;
			activeTarget = 2;
			// Scene 1001 jumps into 902 and replays its key handling; moving dragMode back 500
			// makes the second press look late, so the long-move branch runs.
			if (keyCode == 1001) {
				setScene(902);
				updateSceneInput(131095);
				dragMode -= 500;
				updateSceneActions(131095);
			}
			break;
		}
		// The camera is snapped to the focus actor when there is one, otherwise to the ball.
		if (activeTarget >= 0) {
			resetPan(actors[activeTarget].posX, actors[activeTarget].posZ);
		} else {
			resetPan(ballX, ballZ);
		}
	}

	/**
	 * Smoothly eases the camera towards the requested focus point in fixed steps.
	 */
	private static void updatePanCamera(int ticks) {
		pauseTimer += ticks;
		// Easing runs in fixed 30-tick steps so the result does not depend on frame rate; leftover
		// ticks carry into the next call.
		while (pauseTimer >= 30) {
			int speed = 45;
			if (difficulty3 == 2 || difficulty3 == 3) {
				speed = 50;
			}
			goalTimer = clamp(goalTimer, -2000000, 2000000);
			penaltyTimer = clamp(penaltyTimer, -2816000, 2858000);
			// With speed 45 the blend is 45 * 30 >> 6 = 21 of 255 per step.
			int fade = min(speed * 30 >> 6, 255);
			// Values are shifted right by 4 before the byte blend and back afterwards, which keeps
			// the product in int range and drops the low 4 bits.
			animFrame = lerpByte(animFrame >> 4, goalTimer >> 4, 255 - fade) << 4;
			animTimer = lerpByte(animTimer >> 4, penaltyTimer >> 4, 255 - fade) << 4;
			updatePanView(animFrame, animTimer);
			pauseTimer -= 30;
		}
	}

	/**
	 * Instantly centers the camera on the requested focus point.
	 */
	private static void resetPan(int goalX, int penaltyY) {
		pauseTimer = 0;
		goalTimer = goalX;
		penaltyTimer = penaltyY;
		updatePanView(goalX, penaltyY);
	}

	/**
	 * Applies an already smoothed camera position to the projection system.
	 */
	private static void updatePanView(int frameX, int frameY) {
		cameraDirty = true;
		animFrame = frameX;
		animTimer = frameY;
		int frac;
		if (frameY < -1638400) {
			frac = 0;
		} else if (animTimer > 1638400) {
			frac = 65536;
		} else {
			// The y position maps onto 0 to 65536 across -1638400 to 1638400, so the tilt follows
			// how far the focus is along the field.
			frac = (animTimer + 1638400) / 50;
		}
		int angle = 32768 + (sinFixed(8388608 - (frac << 8)) << 1);
		int dist = 3407872 + angle * 13;
		int dist2 = 5242880 + angle * 12;
		int offset = (dist >> 8) * (sinFixed(dist2 + 8388608) >> 6) / (sinFixed(dist2) >> 6) << 8;
		setView(animFrame, dist, animTimer + offset, dist2);
	}

	/**
	 * Rotates the sequence left by one place, leaving its first entry where it is.
	 */
	private static void rotateSequence() {
		// Entry 0 stays fixed and entry 1 moves to the end.
		short first = costs[1];
		for (int i = 1; i < frameCount - 1; i++) {
			costs[i] = costs[i + 1];
		}
		costs[frameCount - 1] = first;
		clearedCount++;
		setTeams(0, costs[frameCount - 1], 3);
	}

	/**
	 * Swaps each unflagged entry of the first half with its mirror entry, halves the
	 * sequence and rebuilds the hit buffers from it.
	 */
	private static void reverseSequence() {
		clearedCount++;
		found = true;
		// Entries marked in flipFlags keep their place.
		for (int i = 0; i < frameCount / 2; i++) {
			if (!flipFlags[i]) {
				short swap = costs[frameCount - i - 1];
				costs[frameCount - i - 1] = costs[i];
				costs[i] = swap;
			}
		}
		// With an odd count the middle entry and the upper half are dropped.
		frameCount /= 2;
		freeHitBuffers();
		allocHitBuffers(frameCount);
		for (int i = 0; i < frameCount; i++) {
			addHit(costs[i]);
		}
	}

	/**
	 * Resets the teams and the path state for a new track.
	 */
	private static void resetTrack() {
		setTeams(0, 0, 2);
		combo = 12;
		pathCost[0] = 0;
		pathCost[1] = 0;
		pathCost[2] = 0;
		pathStep = 0;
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
	private static void loadTuneTables() {
		stopSound();
		playSound(0, 0);
		fadeOut = false;
		cardAttrs = readShortBlock(0, 2026, 580, (short[]) null);
		cardIndex = new short[33];
		pathCost = new int[3];
		short offset = 0;
		int maxCount = 0;
		int spare = 0;
		for (int k = 0; k < 33; k++) {
			cardIndex[k] = offset;
			// Kinds 0 and 1 take 7 header shorts plus their data; every other kind takes 5 shorts.
			if (cardAttrs[offset] == 1 || cardAttrs[offset] == 0) {
				int perEntry;
				if ((perEntry = cardAttrs[offset + 6] / cardAttrs[offset + 5]) > maxCount) {
					maxCount = perEntry;
				}
				offset += cardAttrs[offset + 6] + 7;
			} else {
				offset += 5;
			}
		}
		// One more than the largest per-entry count, which leaves room for slot 0 that loadTrack
		// sets to zero.
		maxCount++;
		animFrames = readShortBlock(0, 62, 1832, (short[]) null);
		animDelays = readShortBlock(0, 1894, 132, (short[]) null);
		if (combo == 12) {
			stopSound();
			playSound(3, 0);
		}
		short kind;
		if (found || blocked) {
			if ((kind = cardAttrs[cardIndex[currentTrack]]) == 0 || kind == 1) {
				loadTrack();
			}
		} else {
			costs = new short[maxCount];
			flipFlags = new boolean[maxCount];
			currentTrack = -1;
			difficulty2 = 1;
			combo = 1;
			deathTimer = -1;
			animFrame2 = 0;
			animCounter = 0;
			hasNext = false;
		}
		if (settings[30] != 0) {
			if ((heapData = loadRecord("komplex")) == null) {
				settings[30] = 0;
				saveOptions();
			} else if (settings[30] - 1 != heapData[0]) {
				settings[30] = 0;
				saveOptions();
			}
		}
		if (settings[23] > 0 && !found) {
			fadeOut = true;
			difficulty2 = 1;
			currentTrack = 0;
			resetTrack();
			cardValue = settings[23];
		}
		dirty = false;
		found = false;
		blocked = false;
	}

	/**
	 * Loads the active track state from the stored save record or generates a fresh one.
	 */
	private static void loadTrack() {
		// settings[30] holds the saved track plus one, with 0 meaning none; a fresh track is dealt
		// whenever it does not match.
		if (settings[30] - 1 != currentTrack) {
			short base = cardIndex[currentTrack];
			short stride = cardAttrs[base + 5];
			frameCount = cardAttrs[base + 6] / stride + 1;
			costs[0] = 0;
			int pos = base + 7;
			for (int index = 1; index < frameCount; index++) {
				// Takes one random option from each stride-sized group.
				int pick = nextRandom() % stride;
				costs[index] = cardAttrs[pos + pick];
				pos += stride;
			}
			for (int index = 1; index < frameCount; index++) {
				// Shuffles only indices 1 and up; slot 0 stays 0.
				int pick = nextRandom() % (frameCount - 1) + 1;
				short swap = costs[index];
				costs[index] = costs[pick];
				costs[pick] = swap;
			}
			clearedCount = 1;
			if (cardAttrs[base] == 1) {
				int remaining;
				dealIndex = 0;
				// Counts the halvings until one entry remains, for example 8 entries give 3.
				for (remaining = frameCount; remaining > 1; remaining >>= 1) {
					dealIndex++;
				}
			}
		} else {
			byte value;
			short base = cardIndex[currentTrack];
			if (cardAttrs[base] == 0) {
				try {
					recordInput = new ByteArrayInputStream(heapData);
					recordReader = new DataInputStream(recordInput);
					recordReader.readByte();
					clearedCount = recordReader.readByte();
					dealIndex = recordReader.readByte();
					allocHitBuffers(frameCount = recordReader.readByte());
					cardCount = frameCount;
					for (int index = 0; index < frameCount; index++) {
						costs[index] = recordReader.readByte();
						cardIds[index] = recordReader.readByte();
						cardScores[index] = recordReader.readInt();
						gridG[index] = recordReader.readByte();
					}
					recordInput = null;
					recordReader = null;
					return;
				} catch (Exception e) {
					return;
				}
			} else if (cardAttrs[base] == 1) {
				try {
					recordInput = new ByteArrayInputStream(heapData);
					recordReader = new DataInputStream(recordInput);
					recordReader.readByte();
					clearedCount = recordReader.readByte();
					dealIndex = recordReader.readByte();
					// Kind 1 stores frameCount times 2 to the power clearedCount - 1 entries, for
					// example 8 entries with clearedCount 2 gives 16 bytes.
					int total = (frameCount = recordReader.readByte()) * (1 << clearedCount - 1);
					for (int index = 0; index < total; index++) {
						value = recordReader.readByte();
						costs[index] = value;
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
	private static void saveTrack() {
		try {
			recordBuffer = new ByteArrayOutputStream();
			recordWriter = new DataOutputStream(recordBuffer);
			short base = cardIndex[currentTrack];
			short kind;
			if ((kind = cardAttrs[base]) == 0) {
				// The first byte is the track index; loadTrack skips it when it reads the record
				// back.
				recordWriter.writeByte((byte)currentTrack);
				recordWriter.writeByte((byte)clearedCount);
				recordWriter.writeByte((byte)dealIndex);
				recordWriter.writeByte((byte)frameCount);
				for (int index = 0; index < frameCount; index++) {
					recordWriter.writeByte((byte)costs[index]);
					recordWriter.writeByte((byte)cardIds[index]);
					recordWriter.writeInt(cardScores[index]);
					recordWriter.writeByte((byte)gridG[index]);
				}
			} else if (kind == 1) {
				recordWriter.writeByte((byte)currentTrack);
				recordWriter.writeByte((byte)clearedCount);
				recordWriter.writeByte((byte)dealIndex);
				recordWriter.writeByte((byte)frameCount);
				int total = frameCount << clearedCount - 1;
				for (int index = 0; index < total; index++) {
					recordWriter.writeByte((byte)costs[index]);
				}
			}
			heapData = recordBuffer.toByteArray();
			recordBuffer = null;
			recordWriter = null;
			saveRecord("komplex", heapData);
			// Stored as track plus one so that 0 still means no saved track.
			settings[30] = (byte)(currentTrack + 1);
			saveOptions();
		} catch (Exception e) {
		}
	}
}
