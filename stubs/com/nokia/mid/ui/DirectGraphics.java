// Stand-in for the Nokia UI API's DirectGraphics: only the triangle fill and outline that the game
// calls, handed on to the MIDP Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Fills with the RGB of argb (MIDP 2.0 Graphics has no alpha for fills), then restores the colour. */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int color = graphics.getColor();
        // Dropping alpha means even a fully transparent argb paints opaque here, unlike Nokia.
        graphics.setColor(argb & 0xFFFFFF);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        graphics.setColor(color);
    }

    /** Draws the outline in the RGB of argb, then restores the colour. */
    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int color = graphics.getColor();
        graphics.setColor(argb & 0xFFFFFF);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
        graphics.setColor(color);
    }
}
