/*
 * Eases a 0..1 fraction along a half cosine, so motion starts slowly, speeds up in the middle and
 * slows near the end.
 */
package cz.ixvorix.krizovatky.android.animation;

public class AcelerateDecelerateInterpolator implements TimeInterpolator {

	@Override
	public float getInterpolation(float input) {
		return (float) (Math.cos((input + 1) * Math.PI) / 2.0f) + 0.5f;
	}

}
