package unnamed;

/**
 * Switches the music to a track on its own thread, so the game does not wait for the player.
 */
public class PlayTask extends Thread {

    private final SoundPlayer player;
    private final int track;

    public PlayTask(SoundPlayer player, int track) {
        this.player = player;
        this.track = track;
    }

    public void run() {
        // The calling thread does not wait; this thread ends when switchTo returns.
        SoundPlayer.switchTo(player, track);
    }
}
