/*
 * Checks both faces of IntroActivity. On a first play, the how-to-play web text is shown while its
 * button and the banner stay hidden; pressing play clears the first-play flag, starts GameActivity
 * and finishes the intro. Once the flag is cleared, the banner and the more-info link each open
 * the promotion URL in a viewer, and the how-to-play button brings the text back.
 */
package cz.ixvorix.krizovatky.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.util.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void firstPlayShowsHowToPlayAndPlayOpensTheGame() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        WebView info = (WebView) intro.findViewById(R.id.infoText);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.btnIntroHowToPlay).getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.banner).getVisibility());
        // The HTML handed to loadDataWithBaseURL must contain the expected heading text.
        assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("Jak hrát"));

        intro.findViewById(R.id.btnIntroPlay).performClick();
        assertFalse(Common.isFirstPlay(intro));
        assertEquals(GameActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // Shows that the intro closes itself after starting the game.
        assertTrue(intro.isFinishing());
    }

    @Test
    public void laterTheBannerShowsAndOpensThePromotion() {
        // This test clears the flag itself, while the first test depends on the default.
        Common.setFirstPlay(RuntimeEnvironment.getApplication(), false);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.banner).getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.infoText).getVisibility());

        // getNextStartedActivity removes the intent it returns, so each pass of the loop checks
        // only the intent started by its own click.
        for (int id : new int[] {R.id.banner, R.id.linkMoreInfo}) {
            intro.findViewById(id).performClick();
            Intent viewer = shadowOf(intro).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals(Common.PROMO_URL, viewer.getDataString());
        }

        intro.findViewById(R.id.btnIntroHowToPlay).performClick();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.infoText).getVisibility());
    }
}
