import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays the background music through the MIDP media API. A phone without sound keeps running
 * silent.
 */
public final class SoundManager {
    private Player player;

    /**
     * Loops the MIDI tune at path, in place of any tune playing.
     */
    public void play(String path) {
        // Closing the previous player first means two tunes never overlap.
        stop();
        try {
            InputStream in = getClass().getResourceAsStream(path);
            player = Manager.createPlayer(in, "audio/midi");
            // A loop count of -1 repeats the tune without end.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            System.out.println("music: " + e);
            // A failed load leaves player null, so stop() skips it and the game goes on silent.
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
            // The player is closed even when stopping it failed.
            player.close();
            player = null;
        }
    }

    public void stopAll() {
        stop();
    }
}
