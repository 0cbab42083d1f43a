package cz.ixvorix.krizovatky.android.animation;

/**
 * This evaluator can be used to perform type interpolation between integer values.
 */
public class IntEvaluator implements TypeEvaluator {

    /**
     * This function returns the result of linearly interpolating the start and end values, with
     * <code>fraction</code> representing the proportion between the start and end values. The
     * calculation is a simple parametric calculation: <code>result = x0 + t * (x1 - x0)</code>,
     * where <code>x0</code> is <code>startValue</code>, <code>x1</code> is <code>endValue</code>,
     * and <code>t</code> is <code>fraction</code>.
     *
     * @param fraction The fraction from the starting to the ending values
     * @param startValue The start value; should be of type <code>Integer</code>
     * @param endValue The end value; should be of type <code>Integer</code>
     * @return A linear interpolation between the start and end values, given the
     *         <code>fraction</code> parameter.
     */
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // Both values must be Integer; null fails on unboxing.
        int startInt = (Integer) startValue;
        int endInt = (Integer) endValue;
        // At or past 1 the exact end value is returned, so overshooting interpolators cannot pass
        // it.
        if (fraction >= 1f) {
        	return endInt;
        }
        // Rounds to the nearest int. For example, 0 to 10 at 0.25 gives 2.5, which becomes 3.
        return Math.round(startInt + fraction * (endInt - startInt));
    }
}
