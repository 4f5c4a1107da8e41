/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Sprite3D extends Node {

    private final boolean scaled;
    private final Image2D image;
    private final Appearance appearance;
    private final int[] crop = new int[4];

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }

    public void setCrop(int x, int y, int width, int height) {
        crop[0] = x;
        crop[1] = y;
        crop[2] = width;
        crop[3] = height;
    }
}
