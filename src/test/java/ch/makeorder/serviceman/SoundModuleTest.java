/*
 * Checks SoundModule's players: alerts play the app's raw resource, and system notifications play
 * the default alarm sound. Each player is released when it completes, when another sound starts or
 * when stopSound is called. If the first player cannot be created, the alert falls back to the
 * default notification sound.
 */
package ch.makeorder.serviceman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.RingtoneManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundModuleTest {

    private final SoundModule module = Host.module(Host.context(false), SoundModule.class);
    /**
     * Filled by the create listener in creation order, so players.get(n) is the nth player the
     * module made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void recordPlayers() {
        // Every source reports a 500 ms duration with no preparation delay, so preparing completes
        // at once and playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Registered before each test and replaced in the fallback test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private static void assertPlaying(ShadowMediaPlayer player, float volume) {
        // isReallyPlaying needs the player to be started, not just prepared.
        assertTrue(player.isReallyPlaying());
        assertEquals(volume, player.getLeftVolume(), 0);
        assertEquals(volume, player.getRightVolume(), 0);
    }

    @Test
    public void alertPlaysAtVolumeAndIsReleasedWhenDone() {
        // R.raw.alert must resolve to the app's own "alert" raw resource.
        assertEquals("ch.makeorder.serviceman:raw/alert",
            RuntimeEnvironment.getApplication().getResources().getResourceName(R.raw.alert));

        module.playAlert(0.5);
        ShadowMediaPlayer alert = players.get(0);
        assertEquals(R.raw.alert, alert.getSourceResId());
        assertPlaying(alert, 0.5f);
        // Finishing playback must release the player, which leaves it in END.
        alert.invokeCompletionListener();
        assertEquals(State.END, alert.getState());

        module.playAlert(1.0);
        module.playSystemNotification(0.25);
        // Starting the notification sound releases the alert still playing, so only one player is
        // live at a time.
        assertEquals(State.END, players.get(1).getState());
        ShadowMediaPlayer alarm = players.get(2);
        // playSystemNotification plays the default alarm URI, not the notification one.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), alarm.getSourceUri());
        assertPlaying(alarm, 0.25f);

        module.stopSound();
        // stopSound releases the current player.
        assertEquals(State.END, alarm.getState());
    }

    @Test
    public void alertFallsBackToNotificationSound() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(shadow);
            if (players.size() == 1) {
                // Throwing on the first creation makes the alert's own player fail; the second
                // player is the fallback.
                throw new IllegalStateException("no audio");
            }
        });

        module.playAlert(0.75);

        ShadowMediaPlayer fallback = players.get(1);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), fallback.getSourceUri());
        // The fallback keeps the volume requested for the alert.
        assertPlaying(fallback, 0.75f);
    }
}
