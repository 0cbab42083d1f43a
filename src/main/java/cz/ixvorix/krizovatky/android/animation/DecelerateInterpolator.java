/*
 * Eases out: the output rises fast, then slows, as 1 − (1 − t)^(2·factor). For example, with
 * factor 1, t = 0.5 gives 0.75.
 */
package cz.ixvorix.krizovatky.android.animation;

public class DecelerateInterpolator implements TimeInterpolator {
    private float factor = 1.0f;

    public DecelerateInterpolator() {
    }

    public DecelerateInterpolator(float factor) {
        this.factor = factor;
    }

    public float getInterpolation(float input) {
        float result;
        // Factor 1 uses the plain squared form and skips Math.pow.
        if (factor == 1.0f) {
            result = 1.0f - (1.0f - input) * (1.0f - input);
        } else {
            result = (float) (1.0f - Math.pow((1.0f - input), 2 * factor));
        }
        return result;
    }
}
