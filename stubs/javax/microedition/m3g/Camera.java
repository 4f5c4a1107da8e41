/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Camera extends Node {

    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    private int projection = GENERIC;
    private final float[] params = new float[4];
    private final Transform generic = new Transform();

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        set(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        set(PARALLEL, fovy, aspectRatio, near, far);
    }

    public void setGeneric(Transform transform) {
        projection = GENERIC;
        generic.set(transform);
    }

    private void set(int projection, float a, float b, float c, float d) {
        this.projection = projection;
        params[0] = a;
        params[1] = b;
        params[2] = c;
        params[3] = d;
    }
}
