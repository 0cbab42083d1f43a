/*
 * Animates one falling flake in screen pixels. Each draw adds random jitter to its own velocity,
 * then moves it by that velocity plus a shared global vector, both scaled by a random depth. It
 * then wraps the flake sideways and restarts it at the top once it falls below the canvas. init
 * must run before draw, because it creates the motion vector. The bitmap is scaled on the first
 * draw and then reused from scaledBitmap.
 */
package cz.ixvorix.krizovatky.android.view.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import cz.ixvorix.krizovatky.android.util.Vector;
import cz.ixvorix.krizovatky.android.view.Projection;

public class SnowFlakeRenderer extends BaseRenderer {

    /**
     * Clamp bounds of the flake's own velocity in pixels per frame: x from -6 to 6, y from 10 to
     * 15.
     */
    private static final float MIN_MOTION_DELTA_X = -6;
    private static final float MAX_MOTION_DELTA_X = 6;
    private static final float MIN_MOTION_DELTA_Y = 10;
    private static final float MAX_MOTION_DELTA_Y = 15;
    /**
     * Largest random change to each velocity component per frame.
     */
    private static final float MOTION_DELTA_X = 2;
    private static final float MOTION_DELTA_Y = 2;
    /**
     * Pixel width of the scaled bitmap, used as the left wrap threshold.
     */
    private int width;
    /**
     * For example, a random value of 0.5 gives (0.5 * 4 + 2) / 6 = 0.667.
     */
    private float depthCoef;
    private float x;
    private float y;

    private Vector motionVector;

    public SnowFlakeRenderer(final Context context, final String flakeName) {
        super();
        loadBitmap(context, flakeName);
    }

    public void init(final int x, final int y) {
        this.x = x;
        this.y = y;
        // Starting velocity is uniform within the clamp bounds.
        motionVector = new Vector(
                MIN_MOTION_DELTA_X + Math.random() * (MAX_MOTION_DELTA_X - MIN_MOTION_DELTA_X),
                MIN_MOTION_DELTA_Y + Math.random() * (MAX_MOTION_DELTA_Y - MIN_MOTION_DELTA_Y));
        actualizeDepthCoef();
    }
    
    private void actualizeDepthCoef() {
        // random depth between 2/6 and 1
        depthCoef = (float) (Math.random() * 4.0 + 2.0) / 6;
    }

    private void actualizeMotionVector() {
        // Adds 2 - r * 4 with r in [0, 1), a value in (-2, 2]; r = 0.25 adds 1 before the result
        // is clamped below.
        motionVector.x += MOTION_DELTA_X - Math.random() * 2.0 * MOTION_DELTA_X;
        motionVector.y += MOTION_DELTA_Y - Math.random() * 2.0 * MOTION_DELTA_Y;

        if (motionVector.x < MIN_MOTION_DELTA_X) {
            motionVector.x = MIN_MOTION_DELTA_X;
        } else if (motionVector.x > MAX_MOTION_DELTA_X) {
            motionVector.x = MAX_MOTION_DELTA_X;
        }

        if (motionVector.y < MIN_MOTION_DELTA_Y) {
            motionVector.y = MIN_MOTION_DELTA_Y;
        } else if (motionVector.y > MAX_MOTION_DELTA_Y) {
            motionVector.y = MAX_MOTION_DELTA_Y;
        }
    }

    public void draw(final Canvas canvas, final Projection projection, final Vector globalMotionVector, int canvasWidth, int canvasHeight) {
        // After the first successful draw scaledBitmap is set and used directly, with no later
        // scale check.
        Bitmap bitmap = this.scaledBitmap;
        if (bitmap == null) {
            if (origBitmap != null) {
            	// The requested size is the original pixel size multiplied by the projection
            	// scale, then converted to pixels by getScaledBitmap.
            	double reqWidth = getOrigWidth() * projection.getScale();
                bitmap = getScaledBitmap(projection, reqWidth, getOrigHeight() * projection.getScale());
                if (bitmap == null) return;
                this.width = bitmap.getWidth();
            } else {
                // With no loaded bitmap nothing is drawn and the flake does not move.
                return;
            }
        }
        actualizeMotionVector();
       	actualizePosition(globalMotionVector, canvasWidth, canvasHeight);
       	// A null paint draws with default settings.
       	canvas.drawBitmap(bitmap, x, y, null);
    }

    private void actualizePosition(Vector globalMotionVector, int canvasWidth, int canvasHeight) {
        // Depth scales the whole step: own y 12, global y 0 and depth 0.5 move the flake 6 pixels
        // down.
        this.x += (motionVector.x + globalMotionVector.x) * depthCoef;
        this.y += (motionVector.y + globalMotionVector.y) * depthCoef;

        // wrap around horizontally
        if (x < -width) {
            // Once fully past the left edge the flake reappears by shifting one canvas width; past
            // the right edge it shifts back.
            x += canvasWidth;
        } else if (x >= canvasWidth) {
            x -= canvasWidth;
        }
        
        // flake left the view at the bottom - restart at the top with a new depth
        if (y > canvasHeight) {
        	// x is kept when the flake restarts at the top.
        	actualizeDepthCoef();
            y = 0;
        }
    }
}
