/*
 * Plays one short sound at a time through a single shared MediaPlayer that JavaScript drives via
 * the bridge. Each play method first releases whatever is loaded through stopSound, then creates a
 * player, sets its volume, registers a completion listener and starts it. The listener and
 * stopSound both release the player and null the field, so after either one the next call starts
 * from an empty slot.
 */
package ch.makeorder.serviceman;

import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SoundModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    /**
     * The one player shared by all methods, or null when nothing is loaded; every play path
     * overwrites it and the completion listener or stopSound clears it.
     */
    private MediaPlayer mediaPlayer;

    SoundModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "SoundModule";
    }

    /**
     * Spielt res/raw/alert mit der als `volume` übergebenen
     * Lautstärke (0.0–1.0) ab. Schlägt das mit einer Exception fehl,
     * wird der Standard-Benachrichtigungston abgespielt.
     */
    @ReactMethod
    public void playAlert(double volume) {
        try {
            // Releasing first keeps a new alert from overlapping the old one and frees the
            // previous player before its reference is overwritten.
            stopSound();
            mediaPlayer = MediaPlayer.create(reactContext, R.raw.alert);
            if (mediaPlayer != null) {
                // The double from JavaScript is narrowed to float and applied to both channels
                // alike, e.g. 0.8 plays left and right at 0.8.
                mediaPlayer.setVolume((float) volume, (float) volume);
                // When playback ends, the player frees itself and clears the field, so a later
                // stopSound finds null and does nothing.
                mediaPlayer.setOnCompletionListener(mp -> {
                    mp.release();
                    mediaPlayer = null;
                });
                mediaPlayer.start();
            }
        } catch (Exception e) {
            // Fallback: System-Notification-Sound
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mediaPlayer = MediaPlayer.create(reactContext, notification);
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume((float) volume, (float) volume);
                    mediaPlayer.setOnCompletionListener(mp -> {
                        mp.release();
                        mediaPlayer = null;
                    });
                    mediaPlayer.start();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    @ReactMethod
    public void playSystemNotification(double volume) {
        try {
            stopSound();
            // Uses the device's default alarm sound, not the notification sound used by
            // playAlert's fallback.
            Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            mediaPlayer = MediaPlayer.create(reactContext, alarm);
            if (mediaPlayer != null) {
                mediaPlayer.setVolume((float) volume, (float) volume);
                mediaPlayer.setOnCompletionListener(mp -> {
                    mp.release();
                    mediaPlayer = null;
                });
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void stopSound() {
        if (mediaPlayer != null) {
            try {
                // Only a playing sound is stopped; any exception from stop or release is swallowed
                // and the field is still cleared below.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception ignored) {}
            mediaPlayer = null;
        }
    }
}
