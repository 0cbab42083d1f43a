/*
 * Animates a value between startValue and endValue. On start, its own listener computes the first
 * value and posts updateValueTask to the handler, which reposts itself every frameDelay ms. Each
 * tick takes the elapsed-time fraction, passes it through the interpolator and then the
 * TypeEvaluator, and notifies update listeners only when the value changed. When the fraction
 * reaches 1 the loop stops and calls end(). A cancel stops the loop at the next tick. The factory
 * methods pick the int, float or caller-given evaluator.
 */
package cz.ixvorix.krizovatky.android.animation;

import java.util.ArrayList;

public class ValueAnimator extends Animator {

	private ArrayList<AnimatorUpdateListener> animatorUpdateListeners = new ArrayList<ValueAnimator.AnimatorUpdateListener>();

	private Object startValue;
	private Object endValue;

	private Object curValue;

	private TypeEvaluator typeEvaluator;
	private TimeInterpolator interpolator = new AcelerateDecelerateInterpolator();
	/**
	 * Default duration in ms.
	 */
	private long duration = 500;
	/**
	 * A 25 ms tick gives about 40 updates a second.
	 */
	private long frameDelay = 25;

	private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
			// This runs after any start delay, so startTime is already set when the first value is
			// computed.
			updateValue();
			handler.postDelayed(updateValueTask, frameDelay);
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};
	private Runnable updateValueTask = new Runnable() {
		@Override
		public void run() {
			if (!isCanceled()) {
				if (updateValue()) {
					handler.postDelayed(updateValueTask, frameDelay);
				} else if (!ended) {
					end();
				}
			}
		}
	};
	

	protected ValueAnimator(Object startValue, Object endValue,
			TypeEvaluator typeEvaluator) {
		this.startValue = startValue;
		this.endValue = endValue;
		this.typeEvaluator = typeEvaluator;
		addListener(animatorListener);
	}

	public static ValueAnimator ofInt(int startValue, int endValue) {
		return new ValueAnimator(startValue, endValue, new IntEvaluator());
	}

	public static ValueAnimator ofFloat(float startValue, float endValue) {
		return new ValueAnimator(startValue, endValue, new FloatEvaluator());
	}

	public static ValueAnimator ofObject(Object startValue, Object endValue,
			TypeEvaluator evaluator) {
		return new ValueAnimator(startValue, endValue, evaluator);
	}

	protected boolean updateValue() {
		boolean result = false;
		if (!isCanceled()) {

			float fraction;
			// Once ended, the value is forced to the final one, whatever time has passed.
			if (ended) {
				fraction = 1.0f;
			} else {
				fraction = getFraction();
			}
			Object newValue = typeEvaluator.evaluate(
					interpolator.getInterpolation(fraction), startValue,
					endValue);
			// A null curValue means the first update always notifies. The evaluators return new
			// objects, so equals() compares values, not identity.
			if (curValue == null || !newValue.equals(curValue)) {
				curValue = newValue;
				for (AnimatorUpdateListener animatorUpdateListener : animatorUpdateListeners) {
					animatorUpdateListener.onAnimationUpdate(this);
				}
			}
			// For example, 250 ms into a 500 ms run gives fraction 0.5, so the task is posted
			// again.
			result = fraction < 1.0f;
		}
		return result;
	}

	public Object getAnimatedValue() {
		return curValue;
	}

	public float getFraction() {
		// Elapsed time is measured from startTime, which resume() moves past pauses. It is clamped
		// to 1, so 600 ms into a 500 ms run gives 1.
		float fraction = ((float) (System.currentTimeMillis() - startTime))
				/ duration;
		if (fraction > 1.0f)
			fraction = 1.0f;
		return fraction;
	}

	@Override
	public void removeAllListeners() {
		super.removeAllListeners();
		// Re-adding the internal listener keeps the frame loop starting after the listeners are
		// cleared.
		addListener(animatorListener);
	}

	public void addUpdateListener(AnimatorUpdateListener animatorUpdateListener) {
		animatorUpdateListeners.add(animatorUpdateListener);
	}

	public void removeAllUpdateListeners() {
		animatorUpdateListeners.clear();
	}

	public void removeUpdateListener(
			AnimatorUpdateListener animatorUpdateListener) {
		animatorUpdateListeners.remove(animatorUpdateListener);
	}

	public Animator setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	public long getDuration() {
		return duration;
	}

	public void setInterpolator(TimeInterpolator interpolator) {
		this.interpolator = interpolator;
	}

	public interface AnimatorUpdateListener {
		void onAnimationUpdate(ValueAnimator animation);
	}

}
