package cz.ixvorix.krizovatky.android.view;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.SurfaceHolder;

import cz.ixvorix.krizovatky.android.util.Common;

/**
 * Animates the view
 */
public class GameViewThread extends Thread {

    /**
     * One static lock is shared by every thread instance.
     */
    private static final Object WAIT_LOCK = new Object();

    private static final String TAG = GameViewThread.class.getSimpleName();
    private volatile boolean stop = false;
    private volatile boolean mustRedraw = false;

    private SurfaceHolder holder;
    private GameView gameView;

    public GameViewThread(GameView gameView) {
        this.gameView = gameView;
        holder = gameView.getHolder();
    }

    public void stopRunning() {
        // Also wakes the thread, so it can leave wait() and end the loop.
        stop = true;
        wakeUp();
    }

    public void invalidate() {
        wakeUp();
    }

    private void wakeUp() {
        // Set before notify. A notify sent while the thread is not waiting is lost, and this flag
        // stops the thread from waiting anyway.
        mustRedraw = true;
        synchronized (WAIT_LOCK) {
            WAIT_LOCK.notify();
        }
    }

    @SuppressLint({"WrongCall", "MissingSuperCall"})
    @Override
    public void run() {
        if (Build.VERSION.SDK_INT == 18) {
            // wait before the first draw on API level 18
            Common.sleep(1000);
        }
        while (!stop) {
            holder.setFormat(PixelFormat.RGBA_8888);
            // Null while the surface is not available. The frame is then skipped and mustRedraw
            // stays set, so the loop retries.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                // Cleared before drawing, so a request made while this frame is drawn gets a frame.
                mustRedraw = false;
                gameView.onDraw(canvas);
                holder.unlockCanvasAndPost(canvas); // post the canvas to the Surface
            }

            // Caps drawing at roughly 100 frames per second.
            Common.sleep(10);

            // Sleeps until wakeUp when nothing animates and no redraw is pending.
            if (!gameView.isAnimating() && !mustRedraw) {
                try {
                    synchronized (WAIT_LOCK) {
                        // Checked again under the lock, so a wakeUp since the check above is not
                        // lost.
                        if (!mustRedraw) {
                            WAIT_LOCK.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // no problem
                }
            }
        }
        Common.logI(TAG, "rendering thread is stopped");
    }
}
