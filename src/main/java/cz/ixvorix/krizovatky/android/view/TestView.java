/*
 * Animates a series of two-car crossing scenarios on a square whose side is the smaller of the
 * view's width and height. Each scenario pairs the CarParams at the same index in car1Params and
 * car2Params. initSimulation turns both routes into point paths, runs
 * PhysicsTool.simulateVehicleMovements once to fill the two position arrays, and resets the frame
 * index. A background executor requests redraws every few milliseconds. onDraw draws both paths
 * and both cars at simIdx, advances the index, and starts the next scenario when the steps run out
 * or neither car has a position.
 */
package cz.ixvorix.krizovatky.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import cz.ixvorix.krizovatky.android.util.PhysicsTool;
import cz.ixvorix.krizovatky.android.util.Point;
import cz.ixvorix.krizovatky.android.util.VehiclePosition;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TestView extends View {
	/**
	 * Length of both position arrays; onDraw moves three steps per frame, so one scenario shows at
	 * most 67 frames (indices 0, 3, ..., 198).
	 */
	private static final int SIMULATION_STEPS = 200;
	private static final int PATH_SEGMENT_COUNT = 15;
	private static final double CAR_ACCELERATION = 0.4;

	private Paint paint;
	private Handler handler = new Handler();
	private ScheduledThreadPoolExecutor threadPoolExecutor;
	int simIdx;
	private Point[] path1;
	private Point[] path2;
	
	
	private CarParams car1;
	private CarParams car2;
	/**
	 * Scenario table for the first car, read in step with car2Params through prmIdx, so both
	 * arrays must keep the same length (11 each); coordinates are unit values scaled by the
	 * square's side when drawn.
	 */
	private CarParams[] car1Params = {
					new CarParams(0, 0, 0.25, 0.25, 0.5, 0.25, 0.5, 0, 0.05, 0.2),
					new CarParams(0, 0, 0.25, 0.25, 0.75, 0.25, 1.0, 0, 0.05, 0.2),
					new CarParams(0.7, 0.000, 0.7, 0.25, 0.7, 0.75, 0.7, 1, 0.05, 0.2),
					new CarParams(0.000, 0.4, 0.25, 0.4, 0.75, 0.4, 1, 0.4, 0.05, 0.2),
					new CarParams(1.000, 0.5, 0.75, 0.5, 0.5, 0.25, 0.5, 0, 0.05, 0.2),
					new CarParams(0.5,0,0.5,0.25,0.75,0.4,1,0.4, 0.05, 0.2),
					new CarParams(0.5,0,0.5,0.25,0.25,0.4,0,0.4, 0.05, 0.2),
					new CarParams(0,0.5,0.25,0.5, 0.5,0.25,0.5,0, 0.05, 0.2),
					new CarParams(1, 0.5,0.75,0.5,0.5,0.25,0.5,0, 0.05, 0.2),
					new CarParams(1, 0.44,0.75,0.44,0.25,0.44,0,0.44, 0.05, 0.2),
					new CarParams(1,0.5,0.75,0.5,0.5,0.25,0.5, 0, 0.05, 0.2) 				
	};
	private CarParams[] car2Params = {
					new CarParams(0.45, 0.0, 0.45, 0.25, 0.75, 0.25, 1.0, 0, 0.05, 0.2),
					new CarParams(0.000, 1, 0.25, 0.75, 0.75, 0.75, 1.0, 1, 0.05, 0.2),
					new CarParams(0.4, 1.0, 0.4, 0.75, 0.4, 0.25, 0.4, 0, 0.05, 0.2),
					new CarParams(1.0, 0.7, 0.75, 0.7, 0.25, 0.7, 0, 0.7, 0.05, 0.2),
					new CarParams(0.5, 1.0, 0.5, 0.75, 0.25, 0.5, 0,0.5, 0.05, 0.2),
					new CarParams(0,0.5,0.25,0.5, 0.5,0.75,0.5,1, 0.05, 0.2),
					new CarParams(1, 0.5,0.75,0.5, 0.5,0.75,0.5,1, 0.05, 0.2),
					new CarParams(0.5,1,0.5,0.75,0.75,0.5,1,0.5, 0.05, 0.2),
					new CarParams(0.445,1,0.445,0.75,0.445,0.25,0.445,0,0.05, 0.2),
					new CarParams(0.5,1,0.5,0.75,0.25,0.5,0,0.5,0.05, 0.2),
					new CarParams(0.5,1,0.5,0.75,0.45,0.25,0.45,0,0.05, 0.2)
	};
	/**
	 * Starts at -1 so the first initSimulation call selects scenario 0.
	 */
	int prmIdx = -1;
	private VehiclePosition[] positions1 = new VehiclePosition[SIMULATION_STEPS];
	private VehiclePosition[] positions2 = new VehiclePosition[SIMULATION_STEPS];
	private boolean simulationOk;

	/**
	 * One car's route as an entry leg from inSrc to inDst and an exit leg from outSrc to outDst,
	 * plus the car's width and length, all in the same unit coordinates as the paths.
	 */
	public static class CarParams {
		double carWidth;
		double carLength;
		Point inSrc;
		Point inDst;
		Point outSrc;
		Point outDst;
		
		public CarParams(double inSrcX, double inSrcY,
						double inDstX, double inDstY,
						double outSrcX, double outSrcY,
						double outDstX, double outDstY, 
						double carWidth, double carLength) {
			this.carWidth = carWidth;
			this.carLength = carLength;
			this.inSrc = new Point(inSrcX, inSrcY);
			this.inDst = new Point(inDstX, inDstY);
			this.outSrc = new Point(outSrcX, outSrcY);
			this.outDst = new Point(outDstX, outDstY);
		}
	}
	
	public TestView(Context context) {
		super(context);
		init();
	}

	public TestView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TestView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		
		initSimulation();
		
		// A single thread requests a frame every 5 ms after a 100 ms delay; invalidate is posted
		// through the handler so it runs on the thread whose looper the Handler was built on
		// rather than on the executor thread.
		threadPoolExecutor = new ScheduledThreadPoolExecutor(1);
		threadPoolExecutor.scheduleAtFixedRate(
				new Runnable() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								invalidate();
							}
						});
					}
				}, 100, 5, TimeUnit.MILLISECONDS);
	}

	/**
	 * Returns the point lying offset further along the line from point1 through point2, beyond
	 * point2. A near-vertical line (x difference under 1e-7) is handled first because it has no
	 * finite slope. Otherwise lineCoef[1] acts as slope and lineCoef[0] as intercept, and the x
	 * step is offset·cos(atan(slope)); for (0,0) to (0.25,0.25) with offset 0.001 the slope is 1,
	 * dX ≈ 0.000707, and the result is about (0.250707, 0.250707).
	 */
	private Point nextPoint(Point point1, Point point2, double offset) {
		if (Math.abs(point1.x - point2.x) < 1e-07) {
			return new Point(point2.x, point2.y > point1.y ? point2.y + offset : point2.y - offset);
		}
	
		final double[] lineCoef = new double[2];
		PhysicsTool.lineCoef(point1, point2, lineCoef);
		double dX = offset * Math.cos(Math.atan(lineCoef[1]));
		double x = point2.x > point1.x ? point2.x + dX : point2.x - dX;
		
		return new Point(x, lineCoef[1] * x + lineCoef[0]);

	}
	
	private void initSimulation() {
		// Holds the same monitor as onDraw, so a frame never sees paths and positions from
		// different scenarios.
		synchronized (this) {
			// Wraps back to scenario 0 after the last one, so the scenarios repeat in a loop.
			prmIdx = (prmIdx + 1) % car1Params.length;
			car1 = car1Params[prmIdx];
			car2 = car2Params[prmIdx];
			
			// The inner points sit just past inDst on the entry line and just before outSrc on the
			// exit line (nextPoint walks from outDst through outSrc), tying the curve to both
			// straight legs.
			path1 = PhysicsTool.approximatePath(car1.inSrc, car1.inDst, 
							nextPoint(car1.inSrc, car1.inDst, 0.001), 
							nextPoint(car1.outDst, car1.outSrc, 0.001),
							car1.outSrc, car1.outDst,
							PATH_SEGMENT_COUNT);
			path2 = PhysicsTool.approximatePath(car2.inSrc, car2.inDst, 
							nextPoint(car2.inSrc, car2.inDst, 0.001), 
							nextPoint(car2.outDst, car2.outSrc, 0.001),
							car2.outSrc, car2.outDst,
							PATH_SEGMENT_COUNT);

			// Positions are computed once per scenario; the returned flag only feeds the OK/CRASH
			// text drawn in onDraw.
			simulationOk = PhysicsTool.simulateVehicleMovements(
							path1, car1.carWidth, car1.carLength, CAR_ACCELERATION,
							path2, car2.carWidth, car2.carLength, CAR_ACCELERATION,
							SIMULATION_STEPS, positions1, positions2);		
			
			simIdx = 0;
		}		
				
	}
	
	/**
	 * The view is done with, so the redraw task and its thread end.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		threadPoolExecutor.shutdownNow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (this) {
			// Both axes scale by the smaller side, so the unit square stays square and anchored at
			// the top-left corner.
			int side = Math.min(getWidth(), getHeight());
			canvas.drawColor(Color.BLACK);
			Paint pt = new Paint();
			pt.setAntiAlias(true);
			pt.setColor(Color.WHITE);
			pt.setTextSize(20);
			
			// debug text
			
			VehiclePosition p = positions1[simIdx];
			// Falls back to the second car for the displayed time once the first car has no
			// position at this step.
			if (p == null) {
				p = positions2[simIdx];
			}
			canvas.drawText((prmIdx + 1) + ". sim: " + (simulationOk ? "OK" : "CRASH") + ", time = " + (p == null ? "?" : p.time), 0, pt.getTextSize() + 5, pt);
			
			Paint p1 = new Paint();
			p1.setAntiAlias(true);
			p1.setColor(Color.argb(200, 192, 0, 0));
			Paint p2 = new Paint(p1);
			p2.setColor(Color.argb(200, 0, 192, 0));
	
			// debug path
			drawPath(canvas, side, side, path1, p1);
			drawPath(canvas, side, side, path2, p2);
			
			boolean con = drawCar(canvas, side, side, positions1[simIdx], car1, p1);
			
			// drawCar sits before the || so the second car is drawn even when con is already true;
			// con ends true if either car was drawn.
			con = drawCar(canvas, side, side, positions2[simIdx], car2, p2) || con;
			
			simIdx += 3;
			
			// Moves to the next scenario once the index passes the end of the arrays or neither
			// car had a position at this step.
			if (simIdx >= positions1.length || !con) {
				initSimulation();
			}
		}		
	}

	/**
	 * Returns false for a null position, which onDraw reads as that car having no position at this
	 * step.
	 */
	private boolean drawCar(Canvas canvas, int w, int h, VehiclePosition position, CarParams carParams, Paint paint) {
		if (position == null) {
			return false;
		}
		// drawPath left this same Paint at alpha 128, so full opacity is restored for the car
		// body.
		paint.setAlpha(255);
		Point[] boundary = new Point[4];
		PhysicsTool.computeVehicleBoundary(position, carParams.carWidth, carParams.carLength, boundary);
		Path p = new Path();
		// The four boundary corners form a quadrilateral; with the default fill style
		// canvas.drawPath fills it, closing the last edge implicitly.
		p.moveTo(Math.round(boundary[0].x * w), Math.round(boundary[0].y * h));
		for (int i = 1; i < boundary.length; i++) {
			p.lineTo(Math.round(boundary[i].x * w), Math.round(boundary[i].y * h));
		}
		canvas.drawPath(p, paint);
		
		return true;
	}

	/**
	 * Draws the polyline at half opacity by joining each point to the previous one held in lx and
	 * ly; a path with fewer than two points draws nothing.
	 */
	private void drawPath(Canvas canvas, int w, int h, Point[] path, Paint pathPaint) {
		pathPaint.setAlpha(128);
		long lx = 0;
		long ly = 0;
		for (int i = 0; i < path.length; i++) {
			long x = Math.round(path[i].x * w);
			long y = Math.round(path[i].y * h);
			if (i > 0) {
				canvas.drawLine(lx, ly, x, y, pathPaint);
			}
			lx = x;
			ly = y;
		}
	}

}
