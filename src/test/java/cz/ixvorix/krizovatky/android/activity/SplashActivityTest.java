/*
 * Tests SplashActivity, whose loader thread writes its progress into a text view; each test waits
 * until that text reads 100%. A tap is ignored until the preload is marked ended and then opens
 * the main menu. The menu also opens by itself after a delay, and pressing back early means no
 * menu is started.
 */
package cz.ixvorix.krizovatky.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.reflect.Field;

import cz.ixvorix.krizovatky.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Each call builds a fresh ACTION_DOWN at (10, 10) stamped with the current uptime.
     */
    private static MotionEvent tap() {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
    }

    /** Idles the main looper until the progress shows 100 % (the loader thread posts it). */
    private static void awaitProgress(TextView progress) throws InterruptedException {
        // The result of until() is not used; the assertion below then fails and reports the actual
        // text.
        GameDriver.until(() -> "100%".equals(progress.getText().toString()), 20000);
        assertEquals("100%", progress.getText().toString());
    }

    @Test
    public void ignoresATapUntilPreloadedThenATapOpensTheMenu() throws Exception {
        // Holding the splash's lock keeps the loader thread from marking the preload as ended.
        Field lockField = SplashActivity.class.getDeclaredField("LOCK");
        lockField.setAccessible(true);
        SplashActivity splash;
        // LOCK is static, so get(null) reads it. While the test holds it, the progress can reach
        // 100% but a tap returns false and starts nothing.
        synchronized (lockField.get(null)) {
            splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            awaitProgress((TextView) splash.findViewById(R.id.progress));
            assertEquals(false, splash.onTouchEvent(tap()));
            assertNull(shadowOf(splash).getNextStartedActivity());
        }
        // Once the lock is released, the loader thread marks the end at some later moment, so the
        // tap is retried every 10 ms for up to 5 s until onTouchEvent returns true.
        long end = System.currentTimeMillis() + 5000;
        while (!splash.onTouchEvent(tap()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, splash.isFinishing());
    }

    @Test
    public void opensTheMenuByItselfAfterTheDelay() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        awaitProgress((TextView) splash.findViewById(R.id.progress));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Polls every 50 ms for up to 10 s of real time for the activity that the splash starts by
        // itself.
        long end = System.currentTimeMillis() + 10000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backDuringTheSplashOpensNoMenu() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onBackPressed();
        awaitProgress((TextView) splash.findViewById(R.id.progress));
        // Waits 4 s of real time after the preload before checking that no menu was started.
        Thread.sleep(4000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
