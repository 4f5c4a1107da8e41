/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Fog extends Object3D {

    public static final int EXPONENTIAL = 80;
    public static final int LINEAR = 81;

    private int mode = LINEAR;
    private int color;
    private float density = 1;
    private float near;
    private float far = 1;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public void setLinear(float near, float far) {
        this.near = near;
        this.far = far;
    }
}
