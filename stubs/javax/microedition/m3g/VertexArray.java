/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {

    private final int componentCount;
    private final Object values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        componentCount = numComponents;
        values = componentSize == 1 ? (Object) new byte[numVertices * numComponents] : new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        System.arraycopy(values, 0, this.values, firstVertex * componentCount, numVertices * componentCount);
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, this.values, firstVertex * componentCount, numVertices * componentCount);
    }
}
