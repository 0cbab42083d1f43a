/*
 * Tests the project's own animation classes. Events counts the starts and ends that an animator
 * reports, and animator() makes a 0 to 100 ValueAnimator with such a listener. The tests check
 * that canceling or ending a sequential set stops the animators still queued, that an animator
 * canceled and started again reports exactly one end, and how play, after and with group animators
 * into the order in which they start.
 */
package cz.ixvorix.krizovatky.android.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimatorSetTest {

    /** Counts what an animator reports to its listeners. */
    private static class Events implements Animator.AnimatorListener {
        /**
         * Only starts and ends are counted; cancel and repeat are ignored.
         */
        int starts;
        int ends;

        @Override
        public void onAnimationStart(Animator animation) {
            starts++;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            ends++;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    private static ValueAnimator animator(Events events) {
        ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        animator.addListener(events);
        return animator;
    }

    @Test
    public void cancelAndEndStopTheGroupsStillQueued() {
        Events second = new Events();
        AnimatorSet canceled = new AnimatorSet();
        canceled.playSequentially(ValueAnimator.ofInt(0, 1), animator(second));
        canceled.start();
        // Canceled while the first animator is still running, so the second one in the sequence
        // must never start.
        canceled.cancel();
        assertEquals(0, second.starts);

        Events set = new Events();
        ValueAnimator queued = ValueAnimator.ofInt(0, 1);
        AnimatorSet ended = new AnimatorSet();
        ended.playSequentially(ValueAnimator.ofInt(0, 1), queued);
        ended.addListener(set);
        ended.start();
        // end() must report the set's end once to its listener and leave the queued second
        // animator not running.
        ended.end();
        assertEquals(1, set.ends);
        assertFalse(queued.isRunning());
    }

    @Test
    public void anAnimatorCanceledAndStartedAgainReportsItsEnd() {
        Events events = new Events();
        ValueAnimator animator = animator(events);
        animator.start();
        animator.cancel();
        animator.start();
        animator.end();
        // Across start, cancel, start and end, the listener sees exactly one end in total.
        assertEquals(1, events.ends);
    }

    @Test
    public void playedAnimatorsStartInTheOrderOfTheirRules() {
        ValueAnimator alone = ValueAnimator.ofInt(0, 1);
        AnimatorSet set = new AnimatorSet();
        set.play(alone);
        set.start();
        // A play() with no rule starts its animator as soon as the set starts.
        assertTrue(alone.isRunning());

        // an animator named only in after() plays first, in a group of its own
        ValueAnimator first = ValueAnimator.ofInt(0, 1);
        ValueAnimator later = ValueAnimator.ofInt(0, 1);
        set = new AnimatorSet();
        set.play(later).after(first);
        set.start();
        assertTrue(first.isRunning());
        assertFalse(later.isRunning());

        // with() rules that share an animator make one group, in whatever order they are read
        for (int i = 0; i < 10; i++) {
            // Each of the ten rounds uses fresh animators and a fresh set, and all three must run
            // right after start.
            ValueAnimator a = ValueAnimator.ofInt(0, 1);
            ValueAnimator b = ValueAnimator.ofInt(0, 1);
            ValueAnimator c = ValueAnimator.ofInt(0, 1);
            set = new AnimatorSet();
            set.play(a).with(b);
            set.play(b).with(c);
            set.start();
            assertTrue(a.isRunning() && b.isRunning() && c.isRunning());
        }
    }
}
