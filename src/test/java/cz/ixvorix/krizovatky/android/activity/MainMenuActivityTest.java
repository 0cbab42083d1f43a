/*
 * Exercises MainMenuActivity. Its buttons open their screens, and the register button is hidden
 * and disabled once a user is saved and the menu resumes. The sound button flips the stored
 * setting and SoundTool's mute at once. The music volume drops while the menu is paused, and the
 * snow view's repaint task lives only while the menu is shown. Before each test, SoundTool's
 * singleton is cleared and MediaPlayer gets media info for any data source.
 */
package cz.ixvorix.krizovatky.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.domain.User;
import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.util.SoundTool;
import cz.ixvorix.krizovatky.android.view.SnowView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    /** The host plays the res/raw sounds, and SoundTool starts anew. */
    @Before
    public void freshSoundTool() {
        // Robolectric's MediaPlayer shadow needs MediaInfo for a data source; this gives every
        // source a duration of 100 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Clearing the static instance keeps a SoundTool left over from an earlier test out of
        // this one.
        GameDriver.setStatic(SoundTool.class, "instance", null);
    }

    /**
     * Returns the class name of the activity the click started. Because getNextStartedActivity
     * consumes the intent, repeated calls each see only their own click.
     */
    private static String clickOpens(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void buttonsOpenTheirScreensAndRegistrationOnlyWithoutAUser() {
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = controller.get();
        assertEquals(IntroActivity.class.getName(), clickOpens(menu, R.id.btnGame));
        assertEquals(TopListActivity.class.getName(), clickOpens(menu, R.id.btnTopList));
        assertEquals(EduHomeActivity.class.getName(), clickOpens(menu, R.id.btnEdu));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnRegister).getVisibility());
        assertEquals(RegistrationActivity.class.getName(), clickOpens(menu, R.id.btnRegister));

        User user = new User();
        user.setUserId(7);
        Common.saveUser(menu, user);
        // Pausing and resuming makes the menu look at the saved user again.
        controller.pause().resume();
        assertEquals(View.GONE, menu.findViewById(R.id.btnRegister).getVisibility());
        assertFalse(menu.findViewById(R.id.btnRegister).isEnabled());
    }

    @Test
    public void soundButtonFlipsTheSettingAndMutesAtOnce() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Button sound = (Button) menu.findViewById(R.id.btnSound);
        // Sounds start off, and the button names the action it would take, so it first reads "on"
        // and, after a click, "off".
        assertFalse(Common.isSounds(menu));
        assertEquals(menu.getString(R.string.mnu_sound_on), sound.getText().toString());

        sound.performClick();
        assertTrue(Common.isSounds(menu));
        assertEquals(menu.getString(R.string.mnu_sound_off), sound.getText().toString());
        assertFalse(SoundTool.getInstance().isMuted());

        sound.performClick();
        assertFalse(Common.isSounds(menu));
        assertTrue(SoundTool.getInstance().isMuted());
    }

    @Test
    public void musicDropsWhileAnotherScreenIsInFront() {
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        // The volume at resume is remembered: a pause sets it to 0.1, and resume restores the
        // remembered value to within 0.0001.
        float volume = SoundTool.getInstance().getMusicVolume();
        controller.pause();
        assertEquals(0.1f, SoundTool.getInstance().getMusicVolume(), 0.0001f);
        controller.resume();
        assertEquals(volume, SoundTool.getInstance().getMusicVolume(), 0.0001f);
    }

    @Test
    public void snowFallsWhileTheMenuIsShown() {
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        SnowView snow = (SnowView) controller.get().findViewById(R.id.snowView);
        // The repaint task is set while the menu is shown and cleared again by pause.
        assertNotNull(GameDriver.field(snow, "invalidateTask"));
        // After one draw on a 480x800 canvas, the view holds 3 flake renderers.
        snow.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        assertEquals(3, ((List<?>) GameDriver.field(snow, "snowFlakeRenderers")).size());
        controller.pause();
        assertNull(GameDriver.field(snow, "invalidateTask"));
    }
}
