/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

    private final int firstIndex;
    private final int[] indices;
    private final int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this.firstIndex = firstIndex;
        this.indices = null;
        this.stripLengths = stripLengths;
    }

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.firstIndex = 0;
        this.indices = indices;
        this.stripLengths = stripLengths;
    }
}
