/*
 * Interpolates a Point linearly on x and y separately. At a fraction of 1 or more it returns the
 * end Point itself, not a new one.
 */
package cz.ixvorix.krizovatky.android.animation;

import cz.ixvorix.krizovatky.android.util.Point;

public class PointEvaluator implements TypeEvaluator {

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
		Point start = (Point) startValue;
		Point end = (Point) endValue;
        if (fraction >= 1f) {
        	return end;
        }
        return new Point(start.x + fraction * (end.x - start.x), start.y + fraction * (end.y - start.y));
    }
}
