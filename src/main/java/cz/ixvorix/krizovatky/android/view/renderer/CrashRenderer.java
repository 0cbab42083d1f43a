/*
 * Draws the crash picture centred on a model position, with a zoom and transparency given per call
 * in an Info. The picture is loaded once in the constructor. Its model size is read from Config on
 * the first draw that has an Info and reused afterwards, while BaseRenderer supplies the bitmap
 * scaled to the projection.
 */
package cz.ixvorix.krizovatky.android.view.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import cz.ixvorix.krizovatky.android.Config;
import cz.ixvorix.krizovatky.android.view.Projection;

public class CrashRenderer extends BaseRenderer {

    private static final String IMG_FILE_NAME = "crash";
    private static final String IMG_FILE_NAME_FULL = IMG_FILE_NAME + ".png";
    /**
     * Zero means the size has not yet been read from Config.
     */
    private double reqWidth = 0;
    private double reqHeight = 0;
    private Paint paint;

    public CrashRenderer(final Context context) {
        super();
        loadBitmap(context, IMG_FILE_NAME_FULL);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Draws nothing when info is null.
     */
    public void draw(final Context context, final Canvas canvas, final Projection projection, Config cfg, Info info) {
        if (info != null) {
            if (reqWidth == 0) {
                reqWidth = cfg.getReqWidth(context, IMG_FILE_NAME);
                reqHeight = cfg.getReqHeight(context, IMG_FILE_NAME);
            }

            // Scaled so the pixel size matches reqWidth by reqHeight model units.
            Bitmap bitmap = getScaledBitmap(projection, reqWidth, reqHeight);

            // Android paint alpha, 0 transparent to 255 opaque.
            paint.setAlpha(info.alpha);

            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            // Half sizes of the destination rectangle: width 80 and zoom 1.5 give w2 = 60, so the
            // picture spans 120 pixels centred on center[0].
            final float w2 = info.zoom * width / 2;
            final float h2 = info.zoom * height / 2;

            final int[] center = new int[2];
            projection.toPixels(info.x, info.y, center);

            // The whole bitmap is stretched into the zoomed rectangle around the projected centre.
            canvas.drawBitmap(bitmap, //
                    new Rect(0, 0, width, height), //
                    new RectF(center[0] - w2, //
                            center[1] - h2, //
                            center[0] + w2, //
                            center[1] + h2), this.paint);
        }
    }

    /**
     * Mutable description of one crash marker: model coordinates of its centre, zoom factor
     * applied to the scaled bitmap, and alpha for the paint.
     */
    public static class Info {
        double x;
        double y;
        float zoom;
        int alpha;

        public Info(double x, double y, float zoom, int alpha) {
            this.x = x;
            this.y = y;
            this.zoom = zoom;
            this.alpha = alpha;
        }

        public double getX() {
            return x;
        }

        public void setX(double x) {
            this.x = x;
        }

        public double getY() {
            return y;
        }

        public void setY(double y) {
            this.y = y;
        }

        public float getZoom() {
            return zoom;
        }

        public void setZoom(float zoom) {
            this.zoom = zoom;
        }

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }
    }
}
