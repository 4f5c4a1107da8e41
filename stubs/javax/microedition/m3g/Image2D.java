/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {

    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;
    private final Object image;
    private final byte[] pixels;
    private final byte[] palette;

    public Image2D(int format, Object image) {
        this(format, 0, 0, null, null, image);
    }

    public Image2D(int format, int width, int height) {
        this(format, width, height, null, null, null);
    }

    public Image2D(int format, int width, int height, byte[] pixels) {
        this(format, width, height, pixels, null, null);
    }

    public Image2D(int format, int width, int height, byte[] pixels, byte[] palette) {
        this(format, width, height, pixels, palette, null);
    }

    private Image2D(int format, int width, int height, byte[] pixels, byte[] palette, Object image) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.palette = palette;
        this.image = image;
    }
}
