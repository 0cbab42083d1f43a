package cz.ixvorix.krizovatky.android.animation;

/**
 * This evaluator can be used to perform type interpolation between float
 * values.
 */
public class FloatEvaluator implements TypeEvaluator {

    /**
     * This function returns the result of linearly interpolating the start and
     * end values, with <code>fraction</code> representing the proportion
     * between the start and end values. The calculation is a simple parametric
     * calculation: <code>result = x0 + t * (x1 - x0)</code>, where
     * <code>x0</code> is <code>startValue</code>, <code>x1</code> is
     * <code>endValue</code>, and <code>t</code> is <code>fraction</code>.
     * 
     * @param fraction
     *            The fraction from the starting to the ending values
     * @param startValue
     *            The start value; should be of type <code>Float</code>
     * @param endValue
     *            The end value; should be of type <code>Float</code>
     * @return A linear interpolation between the start and end values, given
     *         the <code>fraction</code> parameter.
     */
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // Both values must be Float. Another type throws ClassCastException, and null throws
        // NullPointerException on unboxing.
        float startFloat = (Float) startValue;
        float endFloat = (Float) endValue;
        // At or past 1 the end value is returned exactly. This clamps overshoot and avoids
        // rounding in start + (end - start). Fractions below 0 are not clamped.
        if (fraction >= 1f) {
        	return endFloat;
        }
        return startFloat + fraction * (endFloat - startFloat);
    }
}
