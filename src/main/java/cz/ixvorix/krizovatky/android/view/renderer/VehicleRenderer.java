/*
 * Draws one vehicle type onto an Android canvas. The body bitmap is loaded through the base class
 * in the constructor. The light and blinker bitmaps are loaded from assets on the first draw and
 * kept in static fields that every instance shares. draw projects world positions to pixels
 * through a Projection, rotates the canvas about the vehicle's main point, and then draws the
 * lights, the body and at most one blinker in that rotated frame before restoring the canvas.
 * drawInfo draws the body bitmap turned a quarter turn and fitted into a given width.
 */
package cz.ixvorix.krizovatky.android.view.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import cz.ixvorix.krizovatky.android.engine.Positions;
import cz.ixvorix.krizovatky.android.engine.Vehicle;
import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.util.Point;
import cz.ixvorix.krizovatky.android.util.VehiclePosition;
import cz.ixvorix.krizovatky.android.view.Projection;

import java.io.IOException;
import java.io.InputStream;

public class VehicleRenderer extends BaseRenderer
{
    private static final String TAG = VehicleRenderer.class.getSimpleName();

    private double length;
    private double width;
    private double blinkerLength;
    private double blinkerWidth;
    private double lightLength;
    private double lightWidth;
    /**
     * This is the world-unit offset from the main point to the right blinker's centre. The left
     * blinker reuses it with y negated.
     */
    private Point rightBlinkerOffset;
    private Point lightOffset;

    private Paint paint;
    private Paint paintBlinker;

    /**
     * These bitmaps are static and loaded only while null, so the projection and light or blinker
     * sizes of the first instance to draw fix their size for every vehicle.
     */
    private static Bitmap lights;
    private static Bitmap blinkers;

    private Context context;

    public VehicleRenderer(final Context context, final Vehicle v)
    {
        loadBitmap(context, v.getImage() + ".png");
        this.length = v.getLength();
        this.width = v.getWidth();
        this.blinkerLength = v.getBlinkerLength();
        this.blinkerWidth = v.getBlinkerWidth();
        this.lightLength = v.getLightLength();
        this.lightWidth = v.getLightWidth();
        this.rightBlinkerOffset = v.getRightBlinkerOffset();
        this.lightOffset = v.getLightOffset();

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paintBlinker = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paintBlinker.setColor(Color.RED);

        // The check runs after the fields are set, so a vehicle with a zero or negative length or
        // width fails construction.
        if (this.length <= 0 || this.width <= 0)
        {
            throw new IllegalStateException("posrany velikosti");
        }

        this.context = context;
    }

    public void drawInfo(Canvas canvas, int offsetX, int offsetY, int maxWidth, Rect dest, Paint paint)
    {
        // Falls back to scaledBitmap when no original bitmap is held.
        Bitmap bmp = origBitmap == null ? scaledBitmap : origBitmap;
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        // Fits the longer side into maxWidth. For example, a 100x40 bitmap with maxWidth 50 gives
        // a scale of 0.5.
        float scale = (float) maxWidth / Math.max(width, height);

        // Width and height are swapped because the bitmap is drawn turned by 90 degrees. The
        // example gives a 20x50 rect, and the caller's dest is overwritten.
        dest.set(0, 0, Math.round(height * scale), Math.round(width * scale));

        // After the 90-degree turn the image lies to the left of dest.left, so this shift centres
        // it in maxWidth. In the example it spans offsetX+15 to offsetX+35, centred on offsetX+25.
        dest.offset(offsetX + (maxWidth / 2) + (dest.width() / 2), offsetY);

        Matrix drawMatrix = new Matrix();
        drawMatrix.preTranslate(dest.left, dest.top);
        drawMatrix.preScale(scale, scale);
        // Pre-concatenation applies the rotation to the bitmap first, then the scale, then the
        // translation.
        drawMatrix.preRotate(90);

        canvas.drawBitmap(bmp, drawMatrix, paint);
    }


    public void draw(final Canvas canvas, final Projection projection,
                     final VehiclePosition vp, final Positions.Direction blinker,
                     final int alpha)
    {
        if (vp == null || vp.mainPoint == null)
        {
            return;
        }
        final Bitmap scaleBmp = getScaledBitmap(projection, length, width);
        if (scaleBmp == null)
        {
            return;
        }

        // A failed load or scale leaves the field null, so the load is tried again on the next
        // draw.
        if (lights == null)
        {
            final Bitmap bmp = getBitmap(context, "car_light.png");
            lights = getScaledBitmap(bmp, projection, lightLength, lightWidth);
        }
        if (blinkers == null)
        {
            final Bitmap bmp = getBitmap(context, "blinkr.png");
            blinkers = getScaledBitmap(bmp, projection, blinkerLength, blinkerWidth);
        }

        final int pixelCoord[] = new int[2];

        canvas.save();

        if (projection == null)
        {
            Common.logE("", "NULL projection", null);
            throw new IllegalStateException("null projection");
        }

        paint.setAlpha(alpha);
        paintBlinker.setAlpha(alpha);

        projection.toPixels(vp.mainPoint.x,
                            vp.mainPoint.y,
                            pixelCoord);

        // The canvas is rotated by the vehicle's heading in degrees about its main point. Each
        // later position is computed unrotated in world units and ends up turned with the vehicle.
        canvas.rotate((float) vp.rotation, pixelCoord[0], pixelCoord[1]);

        if (lights != null)
        {
            // The light image ends at the main point along x and is centred on the vehicle axis.
            // With main (10,5), lightLength 2, lightWidth 1 and a zero offset, its corner is (8,
            // 4.5).
            double x = vp.mainPoint.x - lightLength;
            x += this.lightOffset.x;

            double y = vp.mainPoint.y - (lightWidth / 2);
            y += this.lightOffset.y;

            projection.toPixels(x, y,
                                pixelCoord);

            canvas.drawBitmap(lights, pixelCoord[0], pixelCoord[1], paint);
        }

        // The body's corner sits at mainPoint.x and is centred on mainPoint.y, so the body extends
        // from the main point along x.
        projection.toPixels(vp.mainPoint.x, vp.mainPoint.y - (width / 2),
                            pixelCoord);
        canvas.drawBitmap(scaleBmp, pixelCoord[0], pixelCoord[1], paint);

        if (blinker == Positions.Direction.RIGHT)
        {
            // Subtracting half the blinker size centres the blinker image on mainPoint plus
            // rightBlinkerOffset.
            double x = vp.mainPoint.x - (blinkerLength / 2);
            x += rightBlinkerOffset.x;

            double y = vp.mainPoint.y - (blinkerWidth / 2);
            y += rightBlinkerOffset.y;

            projection.toPixels(x, y,
                                pixelCoord);
            canvas.drawBitmap(blinkers, pixelCoord[0], pixelCoord[1], paint);
        }
        else if (blinker == Positions.Direction.LEFT)
        {
            // the left blinker is the right one mirrored around the vehicle axis
            double x = vp.mainPoint.x;
            x += rightBlinkerOffset.x;

            double y = vp.mainPoint.y;
            y += rightBlinkerOffset.y * -1;

            // A 180-degree turn about the mirrored blinker centre flips the image, which is then
            // drawn centred on that same point. With an offset of (3,1), the centre is main plus
            // (3,-1).
            projection.toPixels(x, y,
                                pixelCoord);
            canvas.rotate(180, pixelCoord[0], pixelCoord[1]);

            x = vp.mainPoint.x - (blinkerLength / 2);
            x += rightBlinkerOffset.x;

            y = vp.mainPoint.y - (blinkerWidth / 2);
            y += rightBlinkerOffset.y * -1;

            projection.toPixels(x, y,
                                pixelCoord);
            canvas.drawBitmap(blinkers, pixelCoord[0], pixelCoord[1], paint);
        }

        // Pairs with the save above, so the rotations do not leak into later drawing on the
        // canvas.
        canvas.restore();
    }

    protected Bitmap getBitmap(Context context, String fileName)
    {
        // Reads from the assets folder under the base class's GRAPHICS_PATH. The stream is closed
        // by try-with-resources.
        try (InputStream in = context.getAssets().open(GRAPHICS_PATH + fileName))
        {
            return BitmapFactory.decodeStream(in);
        }
        catch (IOException ex)
        {
            Common.logE(TAG, "can't load bitmap " + fileName, ex);
            Common.processError(context, ex);
            // Callers get null after the error has been logged and reported. They must handle it,
            // as draw does by retrying the load.
            return null;
        }
    }
}
