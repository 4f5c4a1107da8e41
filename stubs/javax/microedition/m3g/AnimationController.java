/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class AnimationController extends Object3D {

    private float speed = 1;
    private int referenceTime;
    private float weight = 1;
    private float position;
    private int activeStart;
    private int activeEnd;

    public void setSpeed(float speed, int worldTime) {
        this.speed = speed;
        referenceTime = worldTime;
    }

    public void setPosition(float position, int worldTime) {
        this.position = position;
        referenceTime = worldTime;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setActiveInterval(int start, int end) {
        activeStart = start;
        activeEnd = end;
    }
}
