/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    private VertexArray positions;
    private float positionScale;
    private float[] positionBias;
    private VertexArray normals;
    private VertexArray colors;
    private int defaultColor = 0xffffffff;
    private final VertexArray[] texCoords = new VertexArray[2];
    private final float[] texScales = new float[2];
    private final float[][] texBiases = new float[2][];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias;
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }

    public void setDefaultColor(int color) {
        defaultColor = color;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        texScales[index] = scale;
        texBiases[index] = bias;
    }
}
