/*
 * Stand-in for a handset vendor's UI extension: ARGB colours and triangles drawn through MIDP
 * Graphics. MIDP 2.0 Graphics has no alpha, so an ARGB colour keeps only its RGB part.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void setARGBColor(int argb) {
        g.setColor(argb & 0xffffff);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int old = g.getColor();
        g.setColor(argb & 0xffffff);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(old);
    }
}
