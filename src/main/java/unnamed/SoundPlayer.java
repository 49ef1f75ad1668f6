/*
 * Plays music through MMAPI. The constructor realizes one MIDI Player per non-null resource path,
 * and play passes valid requests to a PlayTask. switchTo stops the two tracks it remembers, starts
 * the requested one and shifts that pair forward. The static switching flag stays true while a
 * switch is running.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {

    public Player[] players;
    public boolean enabled = true;
    public static boolean switching = false;
    public int currentTrack = -1;
    public int volume = 70;
    public int playingTrack = 0;
    public int queuedTrack = 0;

    /**
     * A null path leaves its slot null. Any failure while loading ends the loop and returns, which
     * leaves later slots null and skips the gc call.
     */
    public SoundPlayer(String[] files) {
        try {

            players = new Player[files.length];

            for (int i = 0; i < players.length; i++) {
                if (files[i] == null) {
                    players[i] = null;
                } else {
                    InputStream is;
                    String type = "audio/midi";
                    is = getClass().getResourceAsStream(files[i]);
                    players[i] = Manager.createPlayer(is, type);
                    players[i].realize();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        System.gc();
    }

    public void play(int track) {
        if (!enabled || track >= players.length) {
            return;
        }
        if (players[track] == null) {
            return;
        }
        new PlayTask(this, track).start();
    }

    private void switchTo(int track) {

        switching = true;

        // If the track is already one of the remembered pair, the pair is left as it is.
        // Otherwise, starting from 0/0, switchTo(3) followed by switchTo(4) leaves playingTrack at
        // 3 and queuedTrack at 4.
        boolean switchNext = true;
        try {
            if (playingTrack == track || queuedTrack == track) {
                switchNext = false;
            }
            players[playingTrack].stop();
            players[queuedTrack].stop();

            //volume
            VolumeControl control = (VolumeControl) players[track].getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        } catch (Exception ex) {
        }

        // Exceptions from stopping players or setting the volume are swallowed above, so start is
        // still tried.
        try {
            players[track].start();
            if (switchNext) {
                playingTrack = queuedTrack;
                queuedTrack = track;
            }
        } catch (Exception ex1) {
            try {
                // If start fails, the older player is deallocated to free resources, the pair is
                // shifted, and the new track is prefetched and started again. If that also fails,
                // every player is deallocated before one last try.
                players[playingTrack].deallocate();
                playingTrack = queuedTrack;
                queuedTrack = track;
                players[queuedTrack].prefetch();
                players[queuedTrack].start();
            } catch (Exception ex) {
                try {
                    for (int j = 0; j < players.length; j++) {
                        if (players[j] != null) {
                            players[j].deallocate();
                        }
                    }
                    players[queuedTrack].prefetch();
                    players[queuedTrack].start();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        currentTrack = track;
        switching = false;
    }

    public void update() {
    }

    public static void switchTo(SoundPlayer musicPlayer, int track) {
        musicPlayer.switchTo(track);
    }
}
