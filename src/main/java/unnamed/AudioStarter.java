/*
 * Starts looping playback of one in-memory sound on a worker thread, replacing whatever player the
 * canvas held before. All work runs under the canvas lock, and the canvas's player and
 * currentSound fields are the state it writes. A negative index or a canvas that is not running
 * makes run do nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

public final class AudioStarter
  implements Runnable
{
  private final GameCanvas2 owner;
  private int trackIndex;

  AudioStarter(GameCanvas2 outer, int index, int unused)
  {
    this.owner = outer;
    this.trackIndex = index;
  }

  public final void run()
  {
    synchronized (this.owner.lock) {
      if (this.owner.running && this.trackIndex >= 0) {
        ByteArrayInputStream stream = null;
        boolean ok = true;

        if (this.owner.player != null) {
          this.owner.player.close();
          this.owner.player = null;
        }

        if (this.owner.player == null) {
          try {
            stream = new ByteArrayInputStream(this.owner.files[this.trackIndex]);

            // The second argument is the content type used to pick a decoder; files, fileNames and
            // rowCounts are parallel arrays indexed by the same track.
            this.owner.player = Manager.createPlayer(stream, this.owner.fileNames[this.trackIndex]);

            this.owner.player.realize();
            this.owner.player.prefetch();
          } catch (Exception e) {
            if (this.owner.player != null) {
              this.owner.player.close();
            }
            this.owner.player = null;
            // A failed realize or prefetch leaves currentSound at -1, meaning nothing plays, and
            // skips the start step below.
            this.owner.currentSound = -1;
            ok = false;
          }

        }

        if (ok)
          try {
            this.owner.player.setLoopCount(this.owner.rowCounts[this.trackIndex]);

            this.owner.player.start();

            this.owner.currentSound = this.trackIndex;

            if (stream != null) {
              stream.close();
              System.gc();
            }
          } catch (Exception localException2) {
            this.owner.player.close();
            this.owner.player = null;
            this.owner.currentSound = -1;
            if (stream != null) {
              try {
                stream.close();
              } catch (Exception e) {
              }
            }
          }
      }
    }
  }
}
