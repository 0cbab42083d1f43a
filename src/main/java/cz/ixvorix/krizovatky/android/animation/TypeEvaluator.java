package cz.ixvorix.krizovatky.android.animation;

/**
 * Computes an intermediate value between a start and an end value.
 */
public interface TypeEvaluator {

	/**
	 * The fraction is already interpolated, so it may fall outside 0..1.
	 */
	public Object evaluate(float fraction, Object startValue, Object endValue);

}
