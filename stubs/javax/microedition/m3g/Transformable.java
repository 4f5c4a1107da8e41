/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private final float[] translation = new float[3];
    private final float[] scale = {1, 1, 1};
    private final float[] orientation = new float[4];
    private final Transform transform = new Transform();

    public void setTranslation(float x, float y, float z) {
        translation[0] = x;
        translation[1] = y;
        translation[2] = z;
    }

    public void setScale(float x, float y, float z) {
        scale[0] = x;
        scale[1] = y;
        scale[2] = z;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation[0] = angle;
        orientation[1] = ax;
        orientation[2] = ay;
        orientation[3] = az;
    }

    public void setTransform(Transform t) {
        if (t == null) {
            transform.setIdentity();
        } else {
            transform.set(t);
        }
    }
}
