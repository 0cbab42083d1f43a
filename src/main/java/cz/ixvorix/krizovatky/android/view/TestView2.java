/*
 * Moves one vehicle along a single path built from a Config. setConfig builds the path and a
 * projection, then starts a timer that advances movementTime, recomputes vehiclePosition and posts
 * a redraw. onDraw projects the path as gray segments and the vehicle as a rotated red rectangle.
 * The timer task and onDraw lock on TestView2.class, so a draw never reads a half-updated
 * position. setConfig must run before the first draw, since onDraw reads path and projection
 * without null checks.
 */
package cz.ixvorix.krizovatky.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import cz.ixvorix.krizovatky.android.Config;
import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.util.PhysicsTool;
import cz.ixvorix.krizovatky.android.util.Point;
import cz.ixvorix.krizovatky.android.util.VehiclePosition;

import java.util.Timer;
import java.util.TimerTask;

public class TestView2 extends View {

	private Point[] path;
	private VehiclePosition vehiclePosition;
	private double movementTime;
	private Timer timer = new Timer("aaa");
	private Handler handler = new Handler();
	private Config config;
	private Projection projection;
	
	public TestView2(Context context) {
		super(context);
		init();
	}

	public TestView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TestView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		
	}

	public void setConfig(Config config) {
		this.config = config;
		Point[] in = config.getVehicleBorderPath(2, Config.PathType.TRAM, Config.PathDirection.IN);
		Point[] inC = config.getVehicleCenterPath(2, Config.PathType.TRAM, Config.PathDirection.IN);
		Point[] outC = config.getVehicleCenterPath(8, Config.PathType.TRAM, Config.PathDirection.OUT);
		Point[] out = config.getVehicleBorderPath(8, Config.PathType.TRAM, Config.PathDirection.OUT);
		// The path is built from the first two border points of entry 2 and exit 8, with their
		// first center-path points as the inner points, split into config.getPathSegments()
		// segments.
		path = PhysicsTool.approximatePath(
						in[0], in[1],
						inC[0], outC[0],
						out[0], out[1],
						config.getPathSegments());
		projection = new SimpleProjection(0, -160, 800, 800);
		movementTime = 0;
		// Every 10 ms after a 100 ms delay, movementTime grows by 0.002, so one second of ticks
		// advances it by 0.2.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				movementTime += 0.002;
				// This is the lock onDraw holds, so the new position is swapped in whole between
				// draws.
				synchronized (TestView2.class) {
					vehiclePosition = PhysicsTool.findOutgoingVehiclePosition(path, 0.08, 0.10, movementTime);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						invalidate();
					}
				});
			}
		}, 100, 10);
		
	}

	
	/**
	 * The view is done with, so the timer and its thread end.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		timer.cancel();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.BLACK);
		synchronized (TestView2.class) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(Color.GRAY);
			int[] pointA = new int[2];
			int[] pointB = new int[2];
			for (int i = 1; i < path.length; i++) {
				projection.toPixels(path[i-1].x, path[i-1].y, pointA);
				projection.toPixels(path[i].x, path[i].y, pointB);
				canvas.drawLine(pointA[0], pointA[1], pointB[0], pointB[1], p);
			}
			p.setColor(Color.RED);
			if (vehiclePosition != null) {
				// The difference between the projections of (0,0) and (0.08,0.04) gives the pixel
				// size of a 0.08 by 0.04 box.
				projection.toPixels(0, 0, pointA);
				projection.toPixels(0.08, 0.04, pointB);
				float width = pointB[0] - pointA[0];
				float height = pointB[1] - pointA[1];
				// save and restore confine the rotation, in degrees about the projected main
				// point, to this one rectangle.
				canvas.save();
				Common.logI("AAA", "rotation = " + vehiclePosition.rotation + ", time = " + movementTime);
				projection.toPixels(vehiclePosition.mainPoint.x, vehiclePosition.mainPoint.y, pointA);
				canvas.rotate((float) vehiclePosition.rotation, pointA[0], pointA[1]);
				// The rectangle starts at the main point and extends width pixels forward, centred
				// vertically on it, so the main point sits at the middle of its rear edge.
				canvas.drawRect(pointA[0], pointA[1] - height / 2, pointA[0] + width, pointA[1] + height / 2, p);
				canvas.restore();
			}
			
		}
	}
}
