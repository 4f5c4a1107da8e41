/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private int layer;
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Material material;
    private Fog fog;
    private final Texture2D[] textures = new Texture2D[2];

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setFog(Fog fog) {
        this.fog = fog;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }
}
