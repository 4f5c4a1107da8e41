/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Material extends Object3D {

    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    private final int[] colors = new int[4];
    private float shininess;
    private boolean vertexColorTracking;

    public void setColor(int target, int color) {
        for (int i = 0; i < 4; i++) {
            if ((target & (AMBIENT << i)) != 0) {
                colors[i] = color;
            }
        }
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
    }

    public void setVertexColorTrackingEnable(boolean enable) {
        vertexColorTracking = enable;
    }
}
