/*
 * Checks that SoundTool plays its effects through its sound pool only while it is not muted. The
 * test clears the singleton by reflection so init builds a fresh tool, then reads the private
 * soundPool to reach Robolectric's record of played resources.
 */
package cz.ixvorix.krizovatky.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;

import cz.ixvorix.krizovatky.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundToolTest {

    @Test
    public void effectsPlayOnlyWhileNotMuted() throws Exception {
        java.lang.reflect.Field instance = SoundTool.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes init build a new tool, whatever another test left in
        // place.
        instance.set(null, null);
        // Gives every media data source a duration of 100 and no preparation delay, so
        // Robolectric's media player shadow can handle any sound the tool loads.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Context context = RuntimeEnvironment.getApplication();
        SoundTool.init(context);
        SoundTool sounds = SoundTool.getInstance();
        java.lang.reflect.Field pool = SoundTool.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool shadow = shadowOf((SoundPool) pool.get(sounds));

        sounds.setMuted(false);
        sounds.playRoundStart();
        sounds.playCountdown();
        sounds.playTimeout();
        sounds.playCrash();
        assertTrue(shadow.wasResourcePlayed(R.raw.ak_round_start));
        assertTrue(shadow.wasResourcePlayed(R.raw.ak_countdown));
        assertTrue(shadow.wasResourcePlayed(R.raw.ak_timeout));
        assertTrue(shadow.wasResourcePlayed(R.raw.ak_crash));

        // The shadow keeps every resource played so far, so the muted check uses a sound not
        // played before. Unmuting then has to make that same sound play.
        sounds.setMuted(true);
        sounds.playMiss();
        assertFalse(shadow.wasResourcePlayed(R.raw.ak_myska));
        sounds.setMuted(false);
        sounds.playMiss();
        assertTrue(shadow.wasResourcePlayed(R.raw.ak_myska));
    }
}
