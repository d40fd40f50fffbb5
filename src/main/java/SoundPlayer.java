/*
 * Plays MIDI resources through a single MIDP media Player held in the player field. Callers queue
 * a track number with requestTrack, and a later playPending call closes the previous player and
 * starts "/s<n>.mid" once. Track 1 also needs owner.screenState 0 and screen.mode 1. Any media
 * exception clears enabled, which stays off until setEnabled is called again.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

//--- 音樂播放類
public final class SoundPlayer {
    public Player player;
    public GameScreen screen;
    private String[] mimeTypes = { "audio/midi", "audio/x-wav" };
    private boolean enabled;
    private GameCanvas owner;
    /**
     * -1 marks that no track is queued; playPending resets to it.
     */
    private byte pendingTrack = -1;

    public SoundPlayer(GameCanvas owner) {
        this.owner = owner;
    }

    public final void setEnabled(int v) {
        if (v == 0) enabled = false;
        else enabled = true;
    }

    private void playTrack(String name, int format) {
        try {
            releasePlayer();
            player = Manager.createPlayer(getClass().getResourceAsStream(name), mimeTypes[format]);
            // A loop count of 1 plays the track once, with no repeat.
            player.setLoopCount(1);
            player.start();
        } catch (Exception ex) {
            enabled = false;
        }
    }

    public final void requestTrack(int track) {
        pendingTrack = (byte) track;
    }

    public final void playPending() {
        if (pendingTrack != -1) {
            if (enabled) {
                boolean isOtherTrack = pendingTrack != 1;
                // Track 1 plays only when owner.screenState is 0 and screen.mode is 1.
                boolean isMainStory = pendingTrack == 1 && owner.screenState == 0 && screen.mode == 1;
                if (isOtherTrack || isMainStory) {
                    playTrack("/s" + pendingTrack + ".mid", 0);
                }
            }
            // The request is cleared even when sound is off or track 1 was refused, so a skipped
            // track is not retried later.
            pendingTrack = -1;
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                // Stopping and closing run even when sound is disabled, so the player is always
                // released here.
                player.stop();
                player.close();
                player = null;
            } catch (MediaException e) {
                enabled = false;
            }
        }
    }

    // 釋放唯一音效檔案資源 說明：關閉並釋放目前的音效播放器資源。
    private void releasePlayer() {
        if (enabled & player != null) {
            try {
                player.close();
                player = null;
            } catch (Exception ex) {
                enabled = false;
            }
        }
    }
}
