package cz.ixvorix.krizovatky.android.view;

/**
 * Tranferring builtin dp coordinates in pixels
 */
public interface Projection {

    /**
     * Converts dp coordinates onto the screen point p
     *
     * @param x dp x coordinate
     * @param y dp y coordinate
     * @param p receives the resulting pixel coordinates
     */
    void toPixels(double x, double y, int p[]);

    /**
     * Inverse of toPixels. Writes the dp coordinates into result[0] and result[1].
     */
    void fromPixels(int x, int y, double result[]);

    double getScale();

}
