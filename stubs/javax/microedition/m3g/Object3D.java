/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public abstract class Object3D {

    private int userID;
    private Object userObject;
    private final java.util.Vector tracks = new java.util.Vector();

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    public void addAnimationTrack(AnimationTrack track) {
        tracks.addElement(track);
    }
}
