/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {

    private final KeyframeSequence sequence;
    private final int property;
    private AnimationController controller;

    public AnimationTrack(KeyframeSequence sequence, int property) {
        this.sequence = sequence;
        this.property = property;
    }

    public void setController(AnimationController controller) {
        this.controller = controller;
    }
}
