/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Background extends Object3D {

    private int color;
    private boolean colorClear = true;
    private boolean depthClear = true;
    private Image2D image;
    private int modeX;
    private int modeY;
    private final int[] crop = new int[4];

    public void setColor(int color) {
        this.color = color;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    public void setImageMode(int modeX, int modeY) {
        this.modeX = modeX;
        this.modeY = modeY;
    }

    public void setCrop(int x, int y, int width, int height) {
        crop[0] = x;
        crop[1] = y;
        crop[2] = width;
        crop[3] = height;
    }
}
