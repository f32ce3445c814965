import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] colorTable;
    private static int frameCounter;
    private static int frameCount;
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] tileData = new byte[11589];
    private static int angleStep;
    private static byte[] imageBytes = new byte[11589];
    private static int frameCount2;
    private static int scrollOffset = 0;
    private static int clipY = 0;
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    private static int animTick2;
    private static int elapsedTicks;
    private static int cursorX4;
    private static Graphics graphics2;
    private static int cursorX;
    private static int cursorY;
    private static Actor[] actors;
    private static int activeActor;
    private static int gameMode;
    private static int dragTarget;
    private static int dragMode;
    private static byte keyState;
    private static int[] posX;
    private static int[] posY;
    private static byte[] spriteData;
    private static int[] frameIndices2;
    private static int velocityX;
    private static int headingZ;
    private static int activeTarget;
    private static int dropTimer;
    private static int cameraOffsetX;
    private static int cameraPitch;
    private static int cameraOffsetY;
    private static int cosYaw;
    private static int cosYaw2;
    private static int screenX;
    private static int screenY;
    private static int keyCode;
    private static int difficulty3;
    private static short[] sinTable;

    private static void drawTrack() {
        int[] mapX = posX;
        int[] mapY = posY;
        int trackCnt = posX.length / 2;
        int height = -cameraPitch >> 8;
        // project every track point onto the screen; points behind the camera are marked with MIN_VALUE
        for (int seg = 0, tp = 0; seg < trackCnt; seg++, tp += 2) {
            int dx = mapX[tp] - cameraOffsetX;
            // Track points are stored as x,z pairs in posX, and their projected screen x,y is
            // written back into the same slot pair of posY. So posY must be at least as long as
            // posX.
            int dz = cameraOffsetY - mapX[tp + 1] >> 8;
            int sy = height * cosYaw + dz * cosYaw2;
            int depth;
            // A depth below 1 means the point is behind the camera or too close to it. The
            // sentinel keeps the division from hitting zero, and later draw loops skip any point
            // that carries it.
            if ((depth = dz * cosYaw - height * cosYaw2 >> 8) >= 1) {
                // 88 and 110 are half of the 176 by 220 screen, so the projected point is centred
                // there. The << 6 and >> 5 together scale by two before the divide by depth.
                mapY[tp]     = 88 + (((dx << 6) / depth) >> 5);
                mapY[tp + 1] = 110 - (((sy << 6) / depth) >> 5);
            } else {
                mapY[tp] = Integer.MIN_VALUE;
            }
        }
        graphics2.setColor(0xFFFFFF);
        for (int track = 0; track < spriteData.length; track += 2) {
            // spriteData holds pairs of track point indices, and each pair is one line segment. A
            // segment is drawn only when both of its ends were projected in front of the camera.
            if (mapY[spriteData[track] << 1] != Integer.MIN_VALUE &&
                mapY[spriteData[track + 1] << 1] != Integer.MIN_VALUE) {
                graphics2.drawLine(
                    mapY[spriteData[track] << 1], mapY[(spriteData[track] << 1) + 1],
                    mapY[spriteData[track + 1] << 1], mapY[(spriteData[track + 1] << 1) + 1]
                );
            }
        }
        // arcs: center point index, radius, start angle, end angle
        for (int td = 0; td < frameIndices2.length; td += 4) {
            // Angles are stored in units of 1/512 turn and are shifted into 16.16 fixed point
            // here. The sine table uses the same 512 steps, and adding 128 (a quarter turn) gives
            // the cosine.
            int start = frameIndices2[td + 2] << 16;
            int stop  = frameIndices2[td + 3] << 16;
            int cx    = posX[frameIndices2[td] << 1];
            int cz    = posX[(frameIndices2[td] << 1) + 1];
            int rad   = frameIndices2[td + 1];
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
                    graphics2.drawLine(prevX, prevY, screenX, screenY);
                }
                prevX = screenX;
                prevY = screenY;
            }
        }
    }

    private static void drawSignTile(int index, int x, int y) {
        int frame = index + 1;
        // strip height grows over the last 500 ticks of each 3000-tick cycle
        int stripHeight = (animTick2 % 3000 - 2500) * 5 / 500;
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
                if (clipLeft < scrollOffset) {
                    clipLeft = scrollOffset;
                }
                if (clipTop < clipY) {
                    clipTop = clipY;
                }
                if (clipRight > screenWidth + scrollOffset) {
                    clipRight = screenWidth + scrollOffset;
                }
                if (clipBottom > screenHeight + clipY) {
                    clipBottom = screenHeight + clipY;
                }
                graphics2.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                drawSprite(spriteId, left, top - offset, 0, 0);
                resetClip();
            }
        }
    }

    private static void drawHorizonLine() {
        // The horizon band is skipped when its projected y falls outside 0 to 239.
        if (screenY < 0 || screenY >= 240) return;
        int i = animTick2 / 3000;
        int tx = screenX - 63;
        int j = i;
        // Sign tiles are 63 pixels wide. The first loop fills rightward from the horizon point,
        // and the second fills leftward, counting the tile index down so neighbouring signs keep
        // cycling through sprites 132 to 134.
        for (int x = screenX; x < 176 + 63; x += 63) {
            drawSprite(132 + (j % 3), x, screenY, 40, 0);
            if (animTick2 % 3000 > 2500) drawSignTile(j, x, screenY);
            j++;
        }
        for (; tx > 0; tx -= 63) {
            i--;
            drawSprite(132 + (i % 3), tx, screenY, 40, 0);
            if (animTick2 % 3000 > 2500) drawSignTile(i, tx, screenY);
        }
    }

    private static void drawRoadScene(int z) {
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
            drawHorizonLine();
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
            graphics2.setColor(0xd7ddf0);
            graphics2.drawLine((lx - 3) + 6, (ly - height) - 16, (rx + 3) - 6, (ly - height) - 16);
            graphics2.setColor(0xa0a0a0);
            graphics2.drawLine((lx - 3) + 6, ly - 16, (rx + 3) - 6, ly - 16);
        }
        graphics2.setColor(0xa0a0a0);
        graphics2.drawLine(lx, ly, lx, ly - height);
        graphics2.drawLine(rx, ry, rx, ry - height);
        graphics2.drawLine(lx, ly - height, rx, ry - height);
        graphics2.setColor(0xd7ddf0);
        graphics2.drawLine(lx - 1, ly, lx - 1, (ly - height) - 1);
        graphics2.drawLine(rx + 1, ry, rx + 1, (ry - height) - 1);
        graphics2.drawLine(lx - 1, (ly - height) - 1, rx + 1, (ry - height) - 1);
        graphics2.setColor(0xffffff);
        graphics2.drawLine(lx - 2, ly, lx - 2, (ly - height) - 2);
        graphics2.drawLine(rx + 2, ry, rx + 2, (ry - height) - 2);
        graphics2.drawLine(lx - 2, (ly - height) - 2, rx + 2, (ry - height) - 2);
        // When z is below zero the gate is drawn from one side, and when it is above zero from the
        // other. Each branch draws its backdrop in the order that keeps near parts painted last.
        if (z > 0) {
            drawTiledLayer(152, lx - 1, ly - height, (rx - lx) + 3, 16, phase, 0);
            drawTiledLayer(153, lx - 1, (ly - height) + 16, (rx - lx) + 3, ((height + 16) - 16), phase, 0);
            graphics2.setColor(0xd7ddf0);
            graphics2.drawLine(lx - 1, (ly - height) + 16, rx + 1, (ly - height) + 16);
            graphics2.setColor(0xa0a0a0);
            graphics2.drawLine(lx - 1, ly + 16, rx + 1, ly + 16);
            graphics2.setColor(0xd7ddf0);
            graphics2.drawLine(lx - 1, (ly - height) - 1, lx - 1, ly + 16);
            graphics2.drawLine(rx + 1, (ly - height) - 1, rx + 1, ly + 16);
        }
        if (z > 0) {
            projectPoint(0, 0, z + 0x40000);
            // Nothing after this point is drawn when the horizon projects below the screen, and
            // that includes the posts.
            if (screenY > 240) return;
            drawHorizonLine();
        }
        if (z > 0) {
            int j = -2555904;
            while (j < 2555904) {
                projectPoint(j, 0, z + 327680);
                drawPlayerIcon(screenX, screenY);
                drawSprite(146, screenX, screenY, 33, 0);
                j += 917504;
            }
        }
    }

    private static void drawTriangle2(int x, int y, int w, int h) {
        // The base half-width is a quarter of the perpendicular of (w, h), so the triangle's apex
        // sits at (x+w, y+h).
        int hw = -h >> 2;
        int hh = w >> 2;
        DirectUtils.getDirectGraphics(graphics2).fillTriangle(
            x - hw, y - hh,
            x + hw, y + hh,
            x + w,  y + h,
            graphics2.getColor() & 0xffffff | 0xff000000
        );
    }

    private static void drawTiledLayer(int spriteId, int x, int y, int width, int height, int phase, int flip) {
        setClipRect(x, y, width, height);
        int fw = getFrameWidth(spriteId);
        int fh = getFrameHeight(spriteId);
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

    private static void drawTargetArrow(int x, int y) {
        if (difficulty3 > 7) return;
        // A negative start time means no drag is in progress, and in that case the idle arrow
        // sprite 286 is shown.
        int startTime = max(dragTarget, dragMode);
        int spriteId = 286;
        if (startTime >= 0) {
            int elapsed = elapsedTicks - startTime;
            if (elapsed >= 500 && (gameMode != 4 || keyCode >= 500)) spriteId = 288;
            else spriteId = 287;
        }
        drawSprite(spriteId, x, y, 3, 0);
        // The pointer triangle is drawn only when the active actor is not the current target. The
        // tip sits 1.5 direction lengths ahead, and the base is half a length wide.
        if (activeActor != activeTarget) {
            int index = activeActor;
            int baseX = actors[index].frameCounter;
            int baseZ = actors[index].posY;
            int dirX = actors[index].width << 1;
            int dirZ = actors[index].height << 1;
            baseX += dirX * 3 / 4;
            baseZ += dirZ * 3 / 4;
            graphics2.setColor(0xeff3ad);
            projectPoint(baseX - dirZ / 4, 0, baseZ + dirX / 4);
            int x1 = screenX;
            int y1 = screenY;
            projectPoint(baseX + dirZ / 4, 0, baseZ - dirX / 4);
            int x2 = screenX;
            int y2 = screenY;
            projectPoint(baseX + dirX * 3 / 4, 0, baseZ + dirZ * 3 / 4);
            DirectUtils.getDirectGraphics(graphics2).fillTriangle(x1, y1, x2, y2, screenX, screenY, graphics2.getColor() & 0xffffff | 0xff000000);
        }
    }

    private static void drawPlayerIcon(int x, int y) {
        if (keyState == 3) {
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

    private static void drawDirectionalSprite(int x, int y, int anchor) {
        int vx = velocityX >> 10;
        int vz = headingZ >> 10;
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
        // The frame changes every 16 ticks of dropTimer and cycles through 5 frames.
        int frame = (dropTimer >> 4) % 5;
        drawSprite(spriteId + frame, x, y, anchor, flip);
    }

    private static void drawPanel(int panelX, int panelY, int width, int height) {
        graphics2.setColor(0xe9e9e9);
        graphics2.fillRect(panelX - 4, panelY, width + 8, height);
        graphics2.fillRect(panelX, panelY - 4, width, 4);
        graphics2.fillRect(panelX, panelY + height, width, 3);
        graphics2.setColor(0x767676);
        drawHLine(panelX, panelY - 4, panelX + width);
        drawHLine(panelX, (panelY + height + 4) - 1, panelX + width);
        drawVLine(panelX - 4, panelY, panelY + height);
        drawVLine((panelX + width + 4) - 1, panelY, panelY + height);
        drawSprite(89, panelX, panelY, 40, 0);
        drawSprite(89, panelX + width, panelY, 36, 1);
        drawSprite(89, panelX + width, panelY + height, 20, 2);
        drawSprite(89, panelX, panelY + height, 24, 3);
    }
}
