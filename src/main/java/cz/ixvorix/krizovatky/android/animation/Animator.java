/*
 * Base class for the animations: it holds the shared run state (started, canceled, ended, start
 * time, pause time) and the lifecycle listeners. start() records startTime and notifies listeners,
 * either at once or after startDelay through an Android Handler. Subclasses drive their frames
 * from that start callback. pause() and resume() shift startTime by the paused span. cancel() and
 * end() clear started and notify listeners.
 */
package cz.ixvorix.krizovatky.android.animation;

import android.os.Handler;

import java.util.ArrayList;

public abstract class Animator {
	private String tag;
	protected Handler handler;

	public interface AnimatorListener {
		void onAnimationStart(Animator animation);

		void onAnimationEnd(Animator animation);

		void onAnimationCancel(Animator animation);

		void onAnimationRepeat(Animator animation);
	}

	protected final ArrayList<AnimatorListener> listeners = new ArrayList<AnimatorListener>();

	public void addListener(AnimatorListener listener) {
		synchronized (listeners) {
			if (listener != null)
				listeners.add(listener);
		}
	}

	public void removeAllListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	void removeListener(AnimatorListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 *
	 * @return <code>true</code> if the animation is currently running,
	 *         <code>false</code> otherwise.
	 */
	public boolean isRunning() {
		// A paused animation counts as not running. During the start delay started is already
		// true, so this returns true before startTime is set.
		return started && !isPaused();
	}

	/**
	 *
	 * @return the number of milliseconds to delay the updates to the
	 *         underlying animation after this Animator is asked to start.
	 */
	public long getStartDelay() {
		return startDelay;
	}

	/**
	 * Sets the number of milliseconds to delay the updates to the underlying
	 * animation after this Animator is asked to start.
	 *
	 * @param startDelay
	 */
	public void setStartDelay(long startDelay) {
		this.startDelay = startDelay;
	}

	protected long startTime = 0;
	protected long startDelay = 0;
	protected boolean started = false;
	protected boolean canceled = false;
	protected boolean ended = false;
	protected long pausedTime = 0;

	public boolean isPaused() {
		// A pausedTime of 0 means not paused.
		return pausedTime > 0;
	}

	public void pause() {
		if (isRunning()) {
			pausedTime = System.currentTimeMillis();
		}
	}

	public void resume() {
		if (isPaused()) {
			// Moving startTime forward hides the pause from elapsed-time sums. For example, a run
			// started at 1000 and paused at 1300, then resumed at 1800, gets a startTime of 1500,
			// so it is still 300 ms in.
			startTime += System.currentTimeMillis() - pausedTime;
			pausedTime = 0;
		}
	}

	public synchronized void start() {
		// Calling start() a second time without cancel() or end() in between throws.
		if (started)
			throw new IllegalStateException("Animator is already started");
		started = true;
		// A new run forgets an earlier cancel, end or pause.
		canceled = false;
		ended = false;
		pausedTime = 0;

		// The no-argument Handler binds to the calling thread's Looper. The first start() must
		// therefore run on a Looper thread, and every later post goes to that thread.
		if (handler == null)
			handler = new Handler();

		// With a delay, both startTime and the start callbacks wait for the posted runnable.
		if (startDelay > 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startTime = System.currentTimeMillis();
					synchronized (listeners) {
						for (AnimatorListener animListener : listeners) {
							animListener.onAnimationStart(Animator.this);
						}
					}
				}
			}, startDelay);
		} else {
			startTime = System.currentTimeMillis();
			synchronized (listeners) {
				for (AnimatorListener animListener : listeners) {
					animListener.onAnimationStart(Animator.this);
				}
			}
		}
	}

	public void cancel() {
		canceled = true;
		// Clearing started lets start() be called again.
		started = false;
		synchronized (listeners) {
			for (AnimatorListener animListener : listeners) {
				animListener.onAnimationCancel(Animator.this);
			}
		}
	}

	public void end() {
		ended = true;
		started = false;
		// After a cancel, end() notifies no listener, because the cancel callbacks were already
		// sent.
		if (!isCanceled()) {
			synchronized (listeners) {
				for (AnimatorListener animListener : listeners) {
					animListener.onAnimationEnd(Animator.this);
				}
			}
		}
	}

	public boolean isCanceled() {
		return canceled;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public abstract Animator setDuration(long duration);

	public abstract void setInterpolator(TimeInterpolator interpolator);
}
