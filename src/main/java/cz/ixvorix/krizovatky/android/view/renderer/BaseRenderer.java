/*
 * Loads one PNG from the app assets and keeps a copy scaled to the current projection scale,
 * optionally mirrored, for subclasses to draw. loadBitmap fills origBitmap. getScaledBitmap turns
 * it into scaledBitmap, then drops the original, and reloads it from the stored context and file
 * name only when the scale later changes. The mirror state is tracked so that a flip request
 * creates a new bitmap only when it differs from the cached orientation.
 */
package cz.ixvorix.krizovatky.android.view.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.view.Projection;

import java.io.IOException;
import java.io.InputStream;

public abstract class BaseRenderer implements Renderer {

    private static final String TAG = BaseRenderer.class.getSimpleName();

    /**
     * Orientation currently applied to scaledBitmap; both reset to false whenever a new scale is
     * built.
     */
    private boolean hFlipped = false;
    private boolean vFlipped = false;

    /**
     * Kept so getScaledBitmap can reload the asset after the original bitmap was released.
     */
    private Context appContext;
    private String fileName;

    protected Bitmap origBitmap;
    protected Bitmap scaledBitmap;
    /**
     * Projection scale that scaledBitmap was built for; null until the first scaling.
     */
    private Double usedScale;
    /**
     * Size of the last loaded asset, still available after origBitmap itself is dropped.
     */
    private int origWidth;
	private int origHeight;

    /**
     * On IOException the error is logged and reported and origBitmap becomes null, so callers must
     * check origBitmap before use.
     */
    protected void loadBitmap(final Context context, final String fileName) {
        try {
            appContext = context.getApplicationContext();
            this.fileName = fileName;
            // For example, "crash.png" is opened as "graphics/crash.png".
            try (InputStream in = appContext.getAssets().open(GRAPHICS_PATH + fileName)) {
                origBitmap = BitmapFactory.decodeStream(in);
            }
            origWidth = origBitmap.getWidth();
            origHeight = origBitmap.getHeight();
        } catch (final IOException e) {
            Common.logE(TAG, "can't load bitmap " + fileName, e);
            Common.processError(context, e);
            origBitmap = null;
        }
    }

    protected Bitmap getScaledBitmap(final Projection projection,
                                     final double reqWidth, final double reqHeight) {
        return getScaledBitmap(projection, reqWidth, reqHeight, false, false);
    }

    protected Bitmap getScaledBitmap(final Projection projection,
                                     final double reqWidth, final double reqHeight, boolean hFlip, boolean vFlip) {
        if (scaledBitmap == null || usedScale != projection.getScale()) {
        	if (origBitmap == null) {
        		Common.logI("BaseRenderer", "scale was changed - reloading original bitmap: " + fileName);
        		loadBitmap(appContext, fileName);
        	}
        	if (origBitmap == null) return null;
        	
            // The requested model size becomes pixels by projecting the origin and (reqWidth,
            // reqHeight): if they map to (10, 20) and (110, 220), the result is 100 x 200; abs
            // keeps it positive if an axis runs backwards.
            int[] dimLT = new int[2];
            projection.toPixels(0, 0, dimLT);

            int[] dimRB = new int[2];
            projection.toPixels(reqWidth, reqHeight, dimRB);

            final int w = Math.abs(dimRB[0] - dimLT[0]);
            final int h = Math.abs(dimRB[1] - dimLT[1]);

            // Only the width is compared; an equal width reuses the original without copying.
            if (w == origBitmap.getWidth()) {
                scaledBitmap = origBitmap;
            } else {
                scaledBitmap = Bitmap.createScaledBitmap(origBitmap, w, h, true);
                origBitmap.recycle();
            }
            // The original is released in both branches; when it became scaledBitmap it is not
            // recycled, only unreferenced.
            origBitmap = null;
            usedScale = projection.getScale();
            vFlipped = false;
            hFlipped = false;
        }

        // Mirrors by the difference from the current orientation: if hFlipped is true and hFlip
        // false, x is scaled by -1 again, which restores the unflipped image. The previous cached
        // bitmap is recycled.
        if (hFlip != hFlipped || vFlip != vFlipped) {
            Matrix matrix = new Matrix();
            matrix.preScale(hFlip != hFlipped ? -1 : 1, vFlip != vFlipped ? -1 : 1);
            Bitmap mirroredBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, false);
            scaledBitmap.recycle();
            scaledBitmap = mirroredBitmap;
            hFlipped = hFlip;
            vFlipped = vFlip;
        }

        return scaledBitmap;
    }

    /**
     * Scales a caller-supplied bitmap to the projected size without caching or recycling,
     * returning the same instance when the width already matches.
     */
    protected Bitmap getScaledBitmap(final Bitmap origBitmap, final Projection projection,
                                     final double reqWidth, final double reqHeight) {
        final Bitmap scaledBitmap;

        int[] dimLT = new int[2];
        projection.toPixels(0, 0, dimLT);

        int[] dimRB = new int[2];
        projection.toPixels(reqWidth, reqHeight, dimRB);

        final int w = Math.abs(dimRB[0] - dimLT[0]);
        final int h = Math.abs(dimRB[1] - dimLT[1]);

        if (w == origBitmap.getWidth()) {
            scaledBitmap = origBitmap;
        } else {
            scaledBitmap = Bitmap.createScaledBitmap(origBitmap, w, h, true);
        }
        return scaledBitmap;
    }

	public int getOrigWidth() {
		return origWidth;
	}

	public int getOrigHeight() {
		return origHeight;
	}

}
