/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    public static final int NONE = 144;
    public static final int ORIGIN = 145;
    public static final int X_AXIS = 146;
    public static final int Y_AXIS = 147;
    public static final int Z_AXIS = 148;

    private boolean renderingEnabled = true;
    private boolean pickingEnabled = true;
    private float alphaFactor = 1;
    private int scope = -1;
    private Node zReference;
    private int zTarget;
    private Node yReference;
    private int yTarget;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public void setPickingEnable(boolean enable) {
        pickingEnabled = enable;
    }

    public void setAlphaFactor(float alphaFactor) {
        this.alphaFactor = alphaFactor;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public void setAlignment(Node zReference, int zTarget, Node yReference, int yTarget) {
        this.zReference = zReference;
        this.zTarget = zTarget;
        this.yReference = yReference;
        this.yTarget = yTarget;
    }
}
