/*
 * Maps dp to pixels linearly on each axis, pixel = offset + scale × dp, and back by the inverse.
 */
package cz.ixvorix.krizovatky.android.view;

public class SimpleProjection implements Projection {

    private double offsetX;
    private double offsetY;
    private double scaleX;
    private double scaleY;

    public SimpleProjection(double offsetX, double offsetY, double scaleX, double scaleY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    public void toPixels(double x, double y, int[] p) {
        // Rounded to the nearest pixel: offsetX 10, scaleX 2 and x 3.3 give 16.6, so 17.
        p[0] = (int) Math.round(offsetX + scaleX * x);
        p[1] = (int) Math.round(offsetY + scaleY * y);
    }

    @Override
    public void fromPixels(int x, int y, double[] result) {
        // Not rounded, so a round trip can drift: pixel 17 gives back (17 - 10) / 2 = 3.5, not
        // 3.3.
        result[0] = (x - offsetX) / scaleX;
        result[1] = (y - offsetY) / scaleY;
    }

    @Override
    public double getScale() {
        // Only the x scale is reported.
        return scaleX;
    }

    @Override
    public String toString() {
        return "SimpleProjection{" +
                "offsetX=" + offsetX +
                ", offsetY=" + offsetY +
                ", scaleX=" + scaleX +
                ", scaleY=" + scaleY +
                '}';
    }

}
