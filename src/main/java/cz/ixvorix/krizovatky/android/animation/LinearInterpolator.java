/*
 * Identity easing: the interpolated fraction equals the elapsed-time fraction.
 */
package cz.ixvorix.krizovatky.android.animation;

public class LinearInterpolator implements TimeInterpolator {

    public LinearInterpolator() {
    }

    public float getInterpolation(float input) {
        return input;
    }

}
