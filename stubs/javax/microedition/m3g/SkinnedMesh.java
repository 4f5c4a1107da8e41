/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class SkinnedMesh extends Mesh {

    private final Group skeleton;
    private final java.util.Vector bones = new java.util.Vector();

    public SkinnedMesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances, Group skeleton) {
        super(vertices, submeshes, appearances);
        this.skeleton = skeleton;
    }

    public void addTransform(Node bone, int weight, int firstVertex, int numVertices) {
        bones.addElement(new Object[] {bone, new int[] {weight, firstVertex, numVertices}});
    }
}
