/*
 * Draws falling snowflakes over the whole view, one renderer per flake name taken from the config.
 * init must run before the first draw, which builds the projection and places the flakes. resume
 * then asks for a redraw every 40 ms from a single background thread, and each draw lets every
 * renderer draw with the shared motion vector and the view size. pause stops the redraws, and
 * detaching ends the thread.
 */
package cz.ixvorix.krizovatky.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import cz.ixvorix.krizovatky.android.Config;
import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.util.Vector;
import cz.ixvorix.krizovatky.android.view.renderer.SnowFlakeRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * View for the snow screen
 */
public class SnowView extends View {

    private static final String TAG = SnowView.class.getSimpleName();
    private List<String> snowFlakeNames;
    private Projection projection;
    private Vector globalMotionVector;
    private List<SnowFlakeRenderer> snowFlakeRenderers;
    /**
     * One thread is enough, since its only task posts an invalidate to the UI thread.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture<?> invalidateTask;

    public SnowView(Context context) {
        super(context);
        this.snowFlakeRenderers = new ArrayList<SnowFlakeRenderer>();
    }

    public SnowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.snowFlakeRenderers = new ArrayList<SnowFlakeRenderer>();
    }

    public SnowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.snowFlakeRenderers = new ArrayList<SnowFlakeRenderer>();
    }

    public void init(Config config) {
        snowFlakeNames = config.getSnowFlakesNames(getContext());
        globalMotionVector = new Vector(0., 0.);
    }

    public synchronized void resume() {
        if (invalidateTask != null) {
            // Any earlier task is cancelled first so at most one redraw schedule runs; resume and
            // pause are synchronized on the view so they cannot interleave.
            invalidateTask.cancel(true);
        }

        // First redraw after 100 ms, then every 40 ms, which is 25 frames per second;
        // postInvalidate is used because this runs off the UI thread.
        invalidateTask = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                postInvalidate();
            }
        }, 100, 40, TimeUnit.MILLISECONDS);
    }

    public synchronized void pause() {
        if (invalidateTask != null) {
            invalidateTask.cancel(true);
            invalidateTask = null;
        }
    }

    /**
     * The view is done with, so its redraw thread ends.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After shutdownNow the executor rejects new tasks, so a later resume on this view would
        // throw RejectedExecutionException.
        executor.shutdownNow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // create the projection and the snow flakes on the first draw
        if (projection == null) {
            // Scale against a 480-pixel reference on the shorter side: a 720 × 1280 view gives 720
            // / 480 = 1.5. It is fixed at the first draw, so later size changes keep it.
            final double scale = Math.min(width, height) / 480f;
            // Identity mapping: flake coordinates are already pixels, and only getScale carries
            // the size factor.
            projection = new Projection() {
                @Override
                public void toPixels(double x, double y, int[] p) {
                    p[0] = (int) Math.round(x);
                    p[1] = (int) Math.round(y);
                }

                @Override
                public void fromPixels(int x, int y, double[] result) {
                    result[0] = x;
                    result[1] = y;
                }

                @Override
                public double getScale() {
                    return scale;
                }
            };

            for (String snowFlakeName : snowFlakeNames) {
                SnowFlakeRenderer renderer = new SnowFlakeRenderer(getContext(), snowFlakeName);
                // Each flake starts at a random x across the width and a random y between minus
                // the height and 0, so above the visible area.
                renderer.init((int) Math.round(Math.random() * width), (int) Math.round(-Math.random() * height));
                snowFlakeRenderers.add(renderer);
            }
        }

        for (SnowFlakeRenderer renderer : snowFlakeRenderers) {
            renderer.draw(canvas, projection, globalMotionVector, width, height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Common.logD(TAG, "Width spec: " + MeasureSpec.toString(widthMeasureSpec));
        Common.logD(TAG, "Height spec: " + MeasureSpec.toString(heightMeasureSpec));

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int chosenWidth = chooseDimension(widthMode, widthSize);
        int chosenHeight = chooseDimension(heightMode, heightSize);

        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    private int chooseDimension(int mode, int size) {
        // AT_MOST and EXACTLY both take the full offered size; with no limit the view asks for 300
        // pixels each way.
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        } else { // (mode == MeasureSpec.UNSPECIFIED)
            return 300;
        }
    }
}
