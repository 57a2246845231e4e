/*
 * Plays one looping music track and a fixed set of short sound effects, each on its own tone
 * player created anew for every call. start replaces the music player and play(i) replaces the
 * player of effect i; both do nothing while disabled. stopAll closes all of them. A player that
 * could not be created is stored as null, which close skips, so later stop calls stay harmless.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

// Music and effects on the phone's tone player
public class SoundManager {

    /**
     * The effect number passed to play and stop indexes this array, so valid numbers are 0 to 6;
     * any other number throws an ArrayIndexOutOfBoundsException.
     */
    private static final MusicTrack[] effects = {
        new MusicTrack(new byte[]{72, 4}),
        new MusicTrack(new byte[]{76, 4, 79, 4}),
        new MusicTrack(new byte[]{67, 4, 72, 4, 76, 8}),
        new MusicTrack(new byte[]{84, 4, 88, 4}),
        new MusicTrack(new byte[]{60, 4, 64, 4}),
        new MusicTrack(new byte[]{}),
        new MusicTrack(new byte[]{55, 8, 48, 16})
    };
    private Player[] effectPlayers = new Player[effects.length];
    private Player musicPlayer = null;
    private MusicTrack track = null;
    /**
     * When this is set to false, setEnabled also closes every open player at once.
     */
    private boolean enabled = true;

    public void setTrack(MusicTrack track) {
        this.track = track;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stopAll();
        }
    }

    public void start() {
        // With no track set, start does nothing, so setTrack must be called first.
        if (this.enabled && this.track != null) {
            close(this.musicPlayer);
            // A loop count of -1 makes the tune repeat until the player is closed.
            this.musicPlayer = play(this.track, -1);
        }
    }

    public void play(int i) {
        if (this.enabled) {
            // Closing the effect's earlier player first makes a repeated effect restart rather
            // than overlap with itself.
            stop(i);
            this.effectPlayers[i] = play(effects[i], 1);
        }
    }

    public void stop(int i) {
        close(this.effectPlayers[i]);
        this.effectPlayers[i] = null;
    }

    public void stopAll() {
        for (int i = 0; i < effects.length; i++) {
            stop(i);
        }
        close(this.musicPlayer);
        this.musicPlayer = null;
    }

    // Returns the playing player, or null where the phone has no tone player
    private static Player play(MusicTrack track, int loops) {
        try {
            Player player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
            player.realize();
            ((ToneControl) player.getControl("ToneControl")).setSequence(track.sequence);
            player.setLoopCount(loops);
            player.start();
            return player;
        } catch (Exception e) {
            // Any failure while creating, realizing or starting the player ends here.
            return null;
        }
    }

    private static void close(Player player) {
        if (player != null) {
            player.close();
        }
    }
}
