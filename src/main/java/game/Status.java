/*
 * Keeps only the validity flag and the code of its constructor arguments, both final.
 */
package game;

public final class Status {
    public final boolean valid;
    public final int code;

    public Status(int width, int height, boolean valid, int code, int extra, String text) {
        this.valid = valid;
        this.code = code;
    }
}
