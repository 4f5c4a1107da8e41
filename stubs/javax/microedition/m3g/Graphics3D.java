/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Graphics3D {

    private static Graphics3D instance;
    private Object target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        if (this.target != null) {
            throw new IllegalStateException("target already bound");
        }
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    /** Draws nothing: the stand-in has no renderer. */
    public void render(Node node, Transform transform) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }
}
