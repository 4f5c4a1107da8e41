/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {

    public static final int CONSTANT = 192;
    public static final int LOOP = 193;

    private final int interpolation;
    private final int[] times;
    private final float[][] values;
    private int duration;
    private int repeatMode = CONSTANT;
    private int firstValid;
    private int lastValid;

    public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
        this.interpolation = interpolation;
        times = new int[numKeyframes];
        values = new float[numKeyframes][numComponents];
        lastValid = numKeyframes - 1;
    }

    public void setKeyframe(int index, int time, float[] value) {
        times[index] = time;
        System.arraycopy(value, 0, values[index], 0, values[index].length);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setRepeatMode(int mode) {
        repeatMode = mode;
    }

    public void setValidRange(int first, int last) {
        firstValid = first;
        lastValid = last;
    }
}
