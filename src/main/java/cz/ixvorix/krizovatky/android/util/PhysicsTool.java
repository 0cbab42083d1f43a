package cz.ixvorix.krizovatky.android.util;

/**
 * Utility class providing several physics related functions such as
 * approximation of paths and simulation of vehicles movements.
 * 
 */
public class PhysicsTool {

	/** Minimum control point weight for paths approximation. */
	private static final double CONTROL_WEIGHT_MIN = 0.15;
	
	/** Maximum control point weight for paths approximation. */
	private static final double CONTROL_WEIGHT_MAX = 1;
	
	/** Minimum road angle for {@link #CONTROL_WEIGHT_MIN} weight. */
	private static final int CONTROL_WEIGHT_MIN_ANGLE = 30;
	
	/** Maximum road angle for {@link #CONTROL_WEIGHT_MAX} weight. */
	private static final int CONTROL_WEIGHT_MAX_ANGLE = 170;
	

	
	/**
	 * Compute an approximation of vehicle's path in the intersection.
	 * 
	 * @param movementSourceA
	 *            	first point of incoming vehicle's trajectory's linear part.
	 * @param movementSourceB
	 *            	second point of incoming vehicle's trajectory's linear part.
	 * @param centerA
	 *            	first point of trajectory's central part.
	 * @param centerB
	 *            	second point of trajectory's central part.
	 * @param movementTargetA
	 *            	first point of outgoing vehicle's trajectory's linear part.
	 * @param movementTargetB
	 *            	second point of outgoing vehicle's trajectory's linear part.
	 * @param pointCount
	 *            	desired number of points contained within approximated vehicle's trajectory.
	 * @return
	 * 		array containing approximation of vehicle's path in the intersection.
	 */
	public static Point[] approximatePath(Point movementSourceA, Point movementSourceB, Point centerA, Point centerB,																 Point movementTargetA, Point movementTargetB, int pointCount) {
		// Intersection of the incoming and outgoing road lines, used as the Bezier control point.
		// It is null when the lines have equal slopes within 1e-7, or when both are vertical.
		Point controlPoint = lineIntersection(movementSourceA, movementSourceB, movementTargetA, movementTargetB);
		
		// The path starts at a point lying just before the end of the incoming segment.
		
		Point startPoint;
		
		// A vertical incoming segment has no slope, so lineCoef would divide by zero; here the
		// point is interpolated along y instead.
		if (areEquals(movementSourceA.x, movementSourceB.x))
			startPoint = new Point(movementSourceB.x, movementSourceA.y + 0.9999 * (movementSourceB.y - movementSourceA.y));
		else {
			double[] coef = new double[2];
			PhysicsTool.lineCoef(movementSourceA, movementSourceB, coef);
			// The start lies 99.99% of the way from A to B. For example, A.x = 0 and B.x = 10 give
			// x = 9.999, with y taken from the segment's line.
			double x = movementSourceA.x + 0.9999 * (movementSourceB.x - movementSourceA.x);
			startPoint = new Point(x, coef[1] * x + coef[0]);
		}
		
		Point[] path;
		// Without a control point the path keeps both straight parts and the straight center part,
		// six points in all, and pointCount is not used.
		if (controlPoint == null)
			path = new Point[] {startPoint, movementSourceB, centerA, centerB, movementTargetA, movementTargetB};
		else {
			// The control point weight depends on the angle of the roads.
			double angle = PhysicsTool.roadAngle(movementSourceA, movementSourceB, movementTargetA, movementTargetB);
			double controlPointWeight = computeControlPointWeight(angle);
			// Layout for pointCount n is: start, centerA, the Bezier points at indices 2..n-2,
			// centerB, movementTargetB. For example, n = 10 gives 11 points with the curve in
			// 2..8. n must be at least 4.
			path = new Point[pointCount + 1];
			path[0] = startPoint;
			path[1] = centerA;
			// The curve writes its own copies of centerA at index 2 and of centerB at index n-2,
			// next to path[1] and path[n-1].
			PhysicsTool.bezierToSegmentedLine(centerA, centerB, controlPoint, controlPointWeight, pointCount - 4, path, 2);
			path[pointCount - 1] = centerB;
			path[pointCount] = movementTargetB;
		}
		
		return path;
	}

	/**
	 * Compute approximation of two moving vehicles in the intersection.
	 * 
	 * @param pathA		vehicle A's trajectory.
	 * @param widthA	width of vehicle A.
	 * @param lengthA	length of vehicle A.
	 * @param accA		constant vehicle A's acceleration.
	 * @param pathB		vehicle B's trajectory.
	 * @param widthB	width of vehicle B.
	 * @param lengthB	length of vehicle B.
	 * @param accB		constant vehicle B's acceleration.
	 * @param pointCount size of the returned arrays, i.e. number of points contained within
	 * the computed approximation of vehicles trajectories.
	 * @param posA		array for storing positions and rotations of vehicle A during the time.
	 * @param posB		array for storing positions and rotations of vehicle B during the time.
	 * @return <code>true</code> if no collision occured during the movements simulation, <code>false</code> otherwise.
	 */
	public static boolean simulateVehicleMovements(
			Point[] pathA, double widthA, double lengthA, double accA,
			Point[] pathB, double widthB, double lengthB, double accB,
			int pointCount, VehiclePosition[] posA, VehiclePosition[] posB) {
		
		// Adding the vehicle length makes the run end only when the rear has left the path. The
		// time inverts s = a * t^2 as used by findOutgoingVehiclePosition; for example, distance 8
		// and acceleration 2 give time 2.
		double distanceA = PhysicsTool.segmentedLineLength(pathA) + lengthA;
		double timeA = Math.sqrt(distanceA / accA);

		double distanceB = PhysicsTool.segmentedLineLength(pathB) + lengthB;
		double timeB = Math.sqrt(distanceB / accB);

		// The step follows the slower vehicle, so both runs fit into pointCount samples.
		double maxTime = timeA > timeB ? timeA : timeB;
		double deltaT = maxTime / pointCount;

		double time = 0;

		// Boundaries are reused every step; computeVehicleBoundary overwrites all four corners.
		Point[] boundaryA = new Point[4];
		Point[] boundaryB = new Point[4];

		for (int i = 0; i < pointCount; ++i) {
			// Time is advanced before sampling, so sample i is taken at (i + 1) * deltaT and the
			// last one exactly at maxTime.
			time += deltaT;
			VehiclePosition tmpPosA = findOutgoingVehiclePosition(pathA, lengthA, accA, time);
			VehiclePosition tmpPosB = findOutgoingVehiclePosition(pathB, lengthB, accB, time);

			// posA and posB need at least pointCount entries. A null entry means no position was
			// found at that time.
			posA[i] = tmpPosA;
			posB[i] = tmpPosB;

			// Collision is only checked when both vehicles have a position.
			if (tmpPosA == null || tmpPosB == null)
				continue;

			computeVehicleBoundary(tmpPosA, widthA, lengthA, boundaryA);
			computeVehicleBoundary(tmpPosB, widthB, lengthB, boundaryB);

			if (polygonCollisionDetection(boundaryA, boundaryB)) {
				// Entries after the colliding step are cleared, so the stored movement stops at
				// the collision; the colliding step itself is kept.
				for (int j = i + 1; j < pointCount; ++j) {
					posA[j] = null;
					posB[j] = null;
				}

				return false;
			}
		}

		return true;
	}

	/**
	 * Compute time of vehicle movement in the later part of the intersection,
	 * i.e. from beginning of central part of approximated path to the end. The
	 * calculation expects unmoved vehicle.
	 * 
	 * @param path
	 *            vehicle's trajectory in the intersection.
	 * @param vehicleLength
	 *            length of vehicle that will follow the given trajectory.
	 * @param vehicleAcceleration
	 *            vehicle's constant acceleration.
	 * @return time of vehicle movement.
	 */
	public static double computeOutgoingDuration(Point[] path, double vehicleLength, double vehicleAcceleration) {
		// Same formula as in simulateVehicleMovements: the whole vehicle length is added and t =
		// sqrt(s / a).
		double distance = PhysicsTool.segmentedLineLength(path) + vehicleLength;

		return Math.sqrt(distance / vehicleAcceleration);
	}
	
	/**
	 * Computes position of a vehicle driving on the given path. Path is given as an
	 * array of points forming a multi-segment line.
	 * 
	 * @param path
	 *            vehicle's trajectory in the intersection.
	 * @param vehicleLength
	 *            length of vehicle that will follow the given trajectory.
	 * @param vehicleAcceleration
	 *            vehicle's constant acceleration.
	 * @param movementTime
	 *            time of vehicle's movement.
	 * @return outgoing vehicle's position or <code>null</code> if computation
	 *         ends without result or no solution.
	 */
	public static VehiclePosition findOutgoingVehiclePosition(Point[] path, double vehicleLength, double vehicleAcceleration, double movementTime) {
		VehiclePosition res = new VehiclePosition();

		res.time = movementTime;
		// Distance travelled from rest, s = a * t^2 with no factor 1/2, matching
		// computeOutgoingDuration.
		double scn = vehicleAcceleration * movementTime * movementTime;

		// A path with fewer than two points skips the loop and yields null.
		int pathLength = path.length - 1;
		int i = 1;

		for (i = 1; i <= pathLength; ++i) {
			Point src = path[i - 1];
			Point dst = path[i];

			double delta = PhysicsTool.distance(dst, src);

			// On the last segment the ratio may exceed 1, so the point is extended past the path
			// end along that segment. This lets the vehicle keep moving until its rear clears the
			// path.
			if (scn <= delta || i == pathLength) {
				double ratio = scn / delta;

				double tempY = src.y + (dst.y - src.y) * ratio;
				double tempX = src.x + (dst.x - src.x) * ratio;

				res.mainPoint = new Point(tempX, tempY);

				// If no rotation can be found the result is dropped, even though mainPoint was
				// already set.
				if (computeVehicleRotation(path, i, vehicleLength, res))
					return res;
				break;
			} else
				scn -= delta;
		}

		return null;
	}

	/**
	 * Compute boundary (polygon) of vehicle's contour. The resulting boundary is computed using
	 * given vehicle's position, width and height.
	 * 
	 * @param pos	vehicle's position.
	 * @param width	vehicle's width.
	 * @param height	vehicle's height.
	 * @param result		array where the boundary is stored.
	 */
	public static void computeVehicleBoundary(VehiclePosition pos, double width, double height, Point[] result) {
		double widthHalf = width / 2;

		// The rectangle is first built unrotated, with mainPoint in the middle of one short side
		// and reaching height along +x. Rotating it by the rotation, which points from mainPoint
		// to the rear point (see computeVehicleRotation), lays it along the path behind mainPoint.
		// The corner order walks the outline, which polygonCollisionDetection needs to form edges.
		result[0] = new Point(pos.mainPoint.x, pos.mainPoint.y + widthHalf);
		result[1] = new Point(pos.mainPoint.x, pos.mainPoint.y - widthHalf);
		result[2] = new Point(pos.mainPoint.x + height, result[1].y);
		result[3] = new Point(result[2].x, result[0].y);

		// Rotation changes the new corner points in place.
		for (int i = 0; i < 4; ++i)
			PhysicsTool.rotatePoint(result[i], pos.mainPoint, pos.rotation);
	}
	
	/**
	 * Computes position of number info rectangle rendered above or besides the vehicle.
	 * 
	 * @param pos						vehicle's position.
	 * @param vehicleHeight				vehicle's height (width of vehicle with respect to its orientation on the screen).
	 * @param isPublicVehicle			whether the vehicle is a tram.
	 * @param result					array where the computed position is stored, the array
	 * is in following form: [0] start point, [1] center point.
	 */
	public static void computeVehicleNumberInfoPosition(VehiclePosition pos, double vehicleHeight, boolean isPublicVehicle, Point[] result) {
		Point top, bottom;
		
		if (isPublicVehicle) {
			top = new Point(pos.mainPoint.x - 0.003, pos.mainPoint.y - 0.01);
			bottom = new Point(pos.mainPoint.x - 0.075, pos.mainPoint.y - 0.02);
		} else {
			top = new Point(pos.mainPoint.x + 0.01, pos.mainPoint.y - vehicleHeight / 2 - 0.009);
			bottom = new Point(pos.mainPoint.x - 0.01, pos.mainPoint.y - vehicleHeight / 2 - 0.08);
		}
		
		// The offsets above are in the vehicle's unrotated frame; both points are turned around
		// mainPoint together with the vehicle.
		PhysicsTool.rotatePoint(top, pos.mainPoint, pos.rotation);
		PhysicsTool.rotatePoint(bottom, pos.mainPoint, pos.rotation);
		
		result[0] = top;
		result[1] = bottom;
	}

	// ===============================================================================
	// CONTROL POINTS APPROXIMATION METHODS
	// ===============================================================================
	
	/**
	 * Compute several points defining an approximation of Bezier curve with two
	 * points and a control point.
	 * 
	 * @param src	beginning of the Bezier curve.
	 * @param dst	end of the Bezier curve.
	 * @param control	control point (typically intersection of vehicle's trajectories).
	 * @param controlWeight	control point's weight - should be between 0 and 1, 
	 * towards the value 0 the Bezier curve is more stretched (to the Bezier curve was
	 * generated only from <code>src</code> and <code>dst</code> points).
	 * @param pointCount	number of segments in Bezier curve approximation.
	 * @param result		array where the approximation is stored.
	 * @param resultOffset	offset of result points within the <code>result</code> array.
	 */
	static void bezierToSegmentedLine(Point src, Point dst, Point control, double controlWeight, int pointCount, Point[] result, int resultOffset) {
		// Writes pointCount + 1 points at resultOffset..resultOffset + pointCount. The endpoints
		// are set directly, so accumulated error in t never moves them.
		result[resultOffset] = new Point(src);
		result[resultOffset + pointCount] = new Point(dst);

		// With pointCount 0 this is infinite, no inner points are made, and dst overwrites src at
		// the same index.
		double deltaT = 1 / (double) pointCount;
		double t = deltaT;

		double tempMa = 0;
		double tempMb = 0;
		double tempMc = 0;

		for (int i = 1; i < pointCount; ++i) {
			tempMa = (1 - t) * (1 - t);
			// Rational quadratic Bezier: the control term is scaled by controlWeight and the
			// weights are normalized below. Weight 1 gives the plain quadratic curve, and smaller
			// weights pull the curve toward the straight src-dst chord. At t = 0.5 with weight
			// 0.15 the terms are 0.25, 0.075 and 0.25, summing to 0.575.
			tempMb = 2 * t * (1 - t) * controlWeight;
			tempMc = t * t;

			// Dividing by the weight sum keeps each point a convex combination of src, control and
			// dst.
			double temp = tempMa + tempMb + tempMc;

			result[i + resultOffset] = new Point();

			result[i + resultOffset].x = (tempMa * src.x + tempMb * control.x + tempMc * dst.x) / temp;
			result[i + resultOffset].y = (tempMa * src.y + tempMb * control.y + tempMc * dst.y) / temp;

			t += deltaT;
		}
	}

	/**
	 * Compute angle of two vehicles driving on roads that forms given lines.
	 * 
	 * @param movementSourceA	first point of the first line.
	 * @param movementSourceB	second point of the first line.
	 * @param movementTargetA	first point of the second line.
	 * @param movementTargetB	second point of second line.
	 * @return
	 * 		angle of vehicles driving on lines defined by the given points
	 * (angle between 0 to 180 degrees).
	 */
	static double roadAngle(Point movementSourceA, Point movementSourceB, Point movementTargetA, Point movementTargetB) {
		double angle1 = lineAngle(movementSourceA, movementSourceB);
		double angle2 = lineAngle(movementTargetA, movementTargetB);

		// Straight-on travel gives 180 and a reversal gives 0. For example, heading 0 then 90
		// gives 90, and heading 0 then 270 gives -90, which is folded to 90.
		double angle = 180 - (angle2 - angle1);

		// lineAngle values lie in (-90, 270), so the raw value lies in (-180, 540); these two
		// folds bring it into 0..180.
		if (angle > 180)
			angle = 360 - angle;
		if (angle < 0)
			angle = -angle;

		return angle;
	}

	/**
	 * Compute angle of line defined by given source and destination points.
	 * 
	 * @param src	source point.
	 * @param dst	destination point.
	 * @return
	 * 		line angle (i.e. angle in which vehicle will move if it follows the given line from src to dst).
	 */
	static double lineAngle(Point src, Point dst) {
		double angle = 180.0;

		if (areEquals(src.x, dst.x))
			angle = dst.y > src.y ? 90.0 : 270.0;
		else {
			double temp = (dst.y - src.y) / (dst.x - src.x);
			// atan gives (-90, 90). Adding 180 for leftward motion makes the angle follow the
			// direction of travel; for example, (0,0) to (-1,-1) gives 45 + 180 = 225.
			angle = Math.toDegrees(Math.atan(temp));

			if (src.x > dst.x)
				angle += 180;
		}

		return angle;
	}

	/**
	 * Compute intersection point of two lines, where a line is defined by its two points.
	 *  
	 * @param sourceA	first point of first line.
	 * @param targetA	second point of first line.
	 * @param sourceB	first point of second line.
	 * @param targetB	second point of second line.
	 * @return
	 * 		point representing intersection of given lines or <code>null</code>
	 * if the lines don't intersect or equal.
	 */
	static Point lineIntersection(Point sourceA, Point targetA, Point sourceB, Point targetB) {
		// Format: y = coef[1] * x + coef[0]
		double[] coefA = {0,0};
		double[] coefB = {0,0};

		Point result;

		// Vertical lines have no slope form, so each single-vertical case substitutes its x into
		// the other line. Two vertical lines give null, even if they coincide.
		if (areEquals(sourceA.x, targetA.x)) {

			if (areEquals(sourceB.x, targetB.x))
				result =  null;
			else {
				lineCoef(sourceB, targetB, coefB);

				double y = sourceA.x * coefB[1] + coefB[0];
				result = new Point(sourceA.x, y);
			}

		} else {

			if (areEquals(sourceB.x, targetB.x)) {
				lineCoef(sourceA, targetA, coefA);

				double y = sourceB.x * coefA[1] + coefA[0];
				result = new Point(sourceB.x, y);

			} else {

				lineCoef(sourceA, targetA, coefA);
				lineCoef(sourceB, targetB, coefB);

				// Equal slopes within 1e-7 mean parallel or coincident lines; both cases return
				// null.
				if (areEquals(coefA[1], coefB[1]))
					result = null;
				else {
					// calculate for x
					double x = (coefB[0] - coefA[0]) / (coefA[1] - coefB[1]);
					double y = coefA[1] * x + coefA[0];

					// return point
					result = new Point(x, y);
				}
			}

		}

		return result;
	}

	/**
	 * Compute parameters defining line's straight equation.
	 * 
	 * @param p1	line's first point.
	 * @param p2	line's second point.
	 * @param coef	array where the computed coefficients are stored in form: [0] constant of the equation, [1] linear parameter of the equation.
	 */
	public static void lineCoef(Point p1, Point p2, double coef[]) {
		// Precondition: p1.x and p2.x must differ, otherwise the slope is infinite or NaN. Callers
		// check this with areEquals first.
		coef[1] = (p2.y - p1.y) / (p2.x - p1.x);
		coef[0] = p1.y - p1.x * coef[1];
	}

	/**
	 * Compute control point weight according to given road angle (the control
	 * point coordinates are the point of intersection of two roads).
	 * 
	 * @param roadAngle	angle of roads (in degrees).
	 * @return
	 * 		control point weight for Bezier curve to generate the smoothest curve
	 * for given roads angle.
	 */
	public static double computeControlPointWeight(double roadAngle) {
		roadAngle = Math.abs(roadAngle);
		// After abs the angle lies in [0, 360), so every angle of 170 or more, including 180..359,
		// gives the maximum weight.
		roadAngle = roadAngle % 360;
		
		if (roadAngle < 0)
			roadAngle += 360;
		
		// Example: 100 degrees gives 0.15 + 0.85 * 70 / 140 = 0.575.
		if (roadAngle >= CONTROL_WEIGHT_MAX_ANGLE)
			return CONTROL_WEIGHT_MAX;
		else if (roadAngle < CONTROL_WEIGHT_MIN_ANGLE)
			return CONTROL_WEIGHT_MIN;

		// Linear interpolation of the weight between the minimum and maximum angle.
		return (CONTROL_WEIGHT_MIN + (CONTROL_WEIGHT_MAX - CONTROL_WEIGHT_MIN) * (roadAngle - CONTROL_WEIGHT_MIN_ANGLE) / (CONTROL_WEIGHT_MAX_ANGLE - CONTROL_WEIGHT_MIN_ANGLE));
	}

	/**
	 * Compute intersection of vehicle and the road.
	 * 
	 * @param movementSource	starting point of vehicle's segmented line.
	 * @param movementTarget	ending point of vehicle's segmented line.
	 * @param vehiclePosition	position of vehicle.
	 * @param vehicleLength		length of vehicle.
	 * @return
	 * 		point of intersection of vehicle's driving trajectory and the road 
	 * (<code>null</code> if there is no intersection).
	 */
	static Point computeIntersection(Point movementSource, Point movementTarget, Point vehiclePosition, double vehicleLength) {
		Point result = null;
		// Holds the squared length: the search circle around vehiclePosition has radius
		// vehicleLength.
		double radiusSquared = vehicleLength * vehicleLength;

		if (areEquals(movementSource.x, movementTarget.x)) {
			double temp = movementSource.x - vehiclePosition.x;
			temp = radiusSquared - temp * temp;

			if (temp >= 0) {
				temp = Math.sqrt(temp);

				// Of the two points at that distance, the one nearer movementSource is taken, i.e.
				// the point behind the vehicle in the direction of travel. It must lie on the
				// segment, otherwise null is returned.
				if (movementSource.y < movementTarget.y) {
					double y = vehiclePosition.y - temp;

					if (y >= movementSource.y && y <= movementTarget.y)
						result = new Point(movementSource.x, y);
				} else {
					double y = vehiclePosition.y + temp;

					if (y <= movementSource.y && y >= movementTarget.y)
						result = new Point(movementSource.x, y);
				}
			}
		} else {
			double K = (movementTarget.y - movementSource.y) / (movementTarget.x - movementSource.x);
			double Q = movementSource.y - movementSource.x * K;

			// Substituting y = Kx + Q into (x - px)^2 + (y - py)^2 = r^2 gives M x^2 - 2 L x + N =
			// 0, solved with the reduced discriminant L^2 - M N.
			double L = vehiclePosition.x - K * Q + vehiclePosition.y * K;
			double M = 1 + K * K;
			double N = vehiclePosition.x * vehiclePosition.x - radiusSquared + (Q - vehiclePosition.y) * (Q - vehiclePosition.y);

			double discriminant = L * L - M * N;

			if (discriminant >= 0) {
				discriminant = Math.sqrt(discriminant);

				// Takes the smaller x when moving toward larger x and the larger x otherwise, so
				// again the root nearer movementSource.
				if (movementSource.x < movementTarget.x) {
					double x = (L - discriminant) / M;
					if (x >= movementSource.x && x <= movementTarget.x)
						result = new Point(x, K * x + Q);
				} else {
					double x = (L + discriminant) / M;
					if (x <= movementSource.x && x >= movementTarget.x)
						result = new Point(x, K * x + Q);
				}
			}
		}

		return result;
	}

	// ===============================================================================
	// POINTS AND VECTORS RELATED UTILITY METHODS
	// ===============================================================================
	
	/**
	 * Check whether two coordinates are equal with respect to their inherent
	 * numerical computation instability. I.e. two number are equal if their
	 * deviation is less than 10^(-7).
	 * 
	 * @param a first number.
	 * @param b second number.
	 * @return <code>true</code> if both numbers are considered equal, <code>false</code> otherwise.
	 */
	private static boolean areEquals(double a, double b) {
		// Absolute tolerance, independent of how large the coordinates are.
		if (Math.abs(a - b) < 1E-7)
			return true;
		else
			return false;
	}

	/**
	 * Compute vehicle's rotation according to given road (movement's trajectory)
	 * and vehicle's current position. The rotation is stored in <code>position</code>
	 * parameter containing vehicle's current coordinates.
	 * 
	 * @param path
	 *            roads composed from linear segments.
	 * @param pathIndex
	 *            index of last point of last processed segment in the <code>path</code> points array.
	 * @param vehicleLength
	 *            vehicle length.
	 * @param position
	 *            vehicle's current position.
	 * @return <code>true</code> if the rotation was computed, <code>false</code> otherwise.
	 */
	public static boolean computeVehicleRotation(Point[] path, int pathIndex, double vehicleLength, VehiclePosition position) {
		// Stays false when no segment down to index 0 has a point at vehicleLength from mainPoint;
		// position.rotation is then left untouched.
		boolean results = false;

		// Segments are searched backward from pathIndex until one holds a point exactly
		// vehicleLength from mainPoint.
		while (pathIndex > 0) {
			Point src = path[pathIndex - 1];
			Point dst = path[pathIndex];

			// Extending the first segment by slightly more than vehicleLength lets a vehicle still
			// at the path start find its rear point.
			if (pathIndex == 1) {
				// The copy keeps the caller's path unchanged by the extension.
				src = new Point(src);
				// The source of the first segment is extended backwards by the vehicle's length.

				double delta = vehicleLength * 1.001;

				if (areEquals(src.x,dst.x)) {
					if (src.y < dst.y)
						src.y -= delta;
					else
						src.y += delta;
				} else {
					double[] tempCoef = new double[2];
					lineCoef(src, dst, tempCoef);

					// Horizontal share of delta along the line; for example, slope 1 gives delta *
					// 0.707. y is then recomputed from the line.
					double x = delta * Math.cos(Math.atan(tempCoef[1]));

					if (src.x < dst.x)
						src.x -= x;
					else
						src.x += x;

					src.y = tempCoef[1] * src.x + tempCoef[0];
				}
			}

			Point intersection = computeIntersection(src, dst, position.mainPoint, vehicleLength);

			if (intersection == null) {
				--pathIndex;
				continue;
			}

			// The rotation is the direction from mainPoint to the rear point, in degrees measured
			// from +x.
			double deltaY = intersection.y - position.mainPoint.y;
			double deltaX = intersection.x - position.mainPoint.x;

			if (areEquals(deltaX, 0)) {
				if (deltaY > 0)
					position.rotation = 90;
				else
					position.rotation = 270;
			} else {
				double gama = deltaY / deltaX;
				position.rotation = Math.toDegrees(Math.atan(gama));

				// atan covers (-90, 90); adding 180 when deltaX < 0 covers the left half plane.
				if (deltaX < 0)
					position.rotation += 180;
			}

			// Negative angles are moved into [0, 360). Values within 1e-7 of zero are left as they
			// are, so they do not become 360.
			if (position.rotation < 0 && !areEquals(position.rotation,0))
				position.rotation += 360;

			results = true;
			break;
		}

		return results;
	}

	/**
	 * Compute distance of two points.
	 * 
	 * @param src	source point.
	 * @param dst	destination point.
	 * @return the distance between given points.
	 */
	public static double distance(Point src, Point dst) {
		double tempX = src.x - dst.x;
		double tempY = src.y - dst.y;

		return Math.sqrt(tempX * tempX + tempY * tempY);
	}

	/**
	 * Compute distance between two points defined by their coordinates.
	 * 
	 * @param srcX	x coordinate of source point.
	 * @param srcY	y coordinate of source point.
	 * @param dstX	x coordinate of destination point.
	 * @param dstY	y coordinate of destination point.
	 * @return the distance between given points.
	 */
	public static double distance(float srcX, float srcY, float dstX, float dstY) {
		// The float inputs are widened to double before squaring.
		double tempX = dstX - srcX;
		double tempY = dstY - srcY;

		return Math.sqrt(tempX * tempX + tempY * tempY);
	}

	/**
	 * Rotate point around given center of rotation with given rotation angle.
	 * 
	 * @param point	coordinates of point to be rotated.
	 * @param center	coordinates of rotation center.
	 * @param angle	angle of rotation.
	 */
	public static void rotatePoint(Point point, Point center, double angle) {
		// The angle is in degrees. This is the standard rotation matrix, turning from +x toward
		// +y, and the point is changed in place.
		angle = Math.toRadians(angle);
		double sin = Math.sin(angle);
		double cos = Math.cos(angle);

		double tempX = point.x - center.x;
		double tempY = point.y - center.y;

		point.x = tempX * cos - tempY * sin + center.x;
		point.y = tempX * sin + tempY * cos + center.y;
	}

	/**
	 * Compute length of segmented line (such as a trajectory of vehicle's driving
	 * in intersection - typically composed from a Bezier curve and two vectors).
	 * 
	 * @param points
	 *            segmented line.
	 * @return the length of segmented line (suma of lengths of its segments).
	 */
	public static double segmentedLineLength(Point[] points) {
		double result = 0.0;
		// An empty or one-point array gives 0.
		int last = points.length - 1;

		for (int i = last; i > 0; --i)
			result += distance(points[i], points[i - 1]);
		return result;
	}

	/**
	 * Detect collision of two polygons.
	 * 
	 * @param A
	 *            first polygon.
	 * @param B
	 *            second polygon.
	 * @return <code>true</code> if there is a collision of A and B polygons,
	 *         <code>false</code> otherwise.
	 */
	static boolean polygonCollisionDetection(Point[] A, Point[] B) {
		// Separating axis test: each edge normal of both polygons is a candidate axis. The test
		// holds for convex polygons such as the vehicle rectangles.
		Vector[] projection = new Vector[A.length + B.length];
		
		int A_last = A.length - 1;
		int B_last = B.length - 1;
		
		int index = 0;
		for (int i = A_last; i >= 0; --i) {
			// Each edge runs from a vertex to its predecessor, wrapping from vertex 0 to the last
			// vertex.
			int jNeg = i > 0 ? i - 1 : A_last;
			projection[index++] = computePolygonAxe(A[i], A[jNeg]);
		}

		for (int i = B_last; i >= 0; --i) {
			int jNeg = i > 0 ? i - 1 : B_last;
			projection[index++] = computePolygonAxe(B[i], B[jNeg]);
		}
		
		for (int i = projection.length - 1; i >= 0; --i) {
			double dotProductA = projection[i].x * A[0].x + projection[i].y * A[0].y;
			double A_min = dotProductA, A_max = dotProductA;

			for (int j = 1; j < A.length; ++j) {
				double curDotProductA = projection[i].x * A[j].x + projection[i].y * A[j].y;
				
				// else-if is enough because min and max start equal, so no later value can beat
				// both.
				if (curDotProductA < A_min)
					A_min = curDotProductA;
				else if (curDotProductA > A_max)
					A_max = curDotProductA;
			}
			
			double dotProductB = projection[i].x * B[0].x + projection[i].y * B[0].y;
			double B_min = dotProductB, B_max = dotProductB;
			
			for (int j = 1; j < B.length; ++j) {
				double curDotProductB = projection[i].x * B[j].x + projection[i].y * B[j].y;
				
				if (curDotProductB < B_min)
					B_min = curDotProductB;
				else if (curDotProductB > B_max)
					B_max = curDotProductB;
			}
			
			// Non-overlapping projections on any single axis prove separation. The >= means
			// polygons that only touch are not a collision.
			if (A_min >= B_max || B_min >= A_max)
				return false;	
		}
		
		return true;
	}

	/**
	 * Compute a vector perpendicular to line defined by points p1 and p2
	 * (the resulting vector is normalized).
	 * 
	 * @param p1
	 *            first point forming an axe.
	 * @param p2
	 *            second point forming an axe.
	 * @return vector perpendicular to line defined by points p1 a p2.
	 */
	static Vector computePolygonAxe(Point p1, Point p2) {
		// Only the axis direction matters for the overlap test, so the orientation of the edge
		// makes no difference.
		return (new Vector(p2.x - p1.x, p2.y - p1.y)).normalize().perpendicular();
	}
	
	/**
	 * Compute intersection of two lines given by their coordinates. In addition
	 * to standard line intersection algorithm, this one also checks that the
	 * intersection lies on the segments defined by given coordinates.
	 * 
	 * @param l1a
	 *            coordinates of first point defining the first line.
	 * @param l1b
	 *            coordinates of second point defining the first line.
	 * @param l2a
	 *            coordinates of first point defining the second line.
	 * @param l2b
	 *            coordinates of second point defining the second line.
	 * @return the intersection point of given lines or <code>null</code> if the segments don't intersect.
	 */
	public static Point computeLinesIntersection(Point l1a, Point l1b, Point l2a, Point l2b) {
		double x1 = l1a.x, y1 = l1a.y, x2 = l1b.x, y2 = l1b.y;
		double x3 = l2a.x, y3 = l2a.y, x4 = l2b.x, y4 = l2b.y;

		// Denominator of both segment parameters.
		double d = ((y4 - y3) * (x2 - x1)) - ((x4 - x3) * (y2 - y1));

		// d is zero for parallel segments; the resulting NaN or infinity is rejected by the check
		// below.
		double ua = (((x4 - x3) * (y1 - y3)) - ((y4 - y3) * (x1 - x3))) / d;
		double ub = (((x2 - x1) * (y1 - y3)) - ((y2 - y1) * (x1 - x3))) / d;

		// Both parameters must lie between 0 and 1 and be finite numbers.
		if (ua < 0 || ua > 1 || Double.isNaN(ua) || Double.isInfinite(ua) ||
			ub < 0 || ub > 1 || Double.isNaN(ub) || Double.isInfinite(ub))
			return null;

		// ua and ub are accepted inclusively in [0, 1], so segments touching at an endpoint count
		// as intersecting. The point is taken along the first segment.
		return new Point(x1 + ua * (x2 - x1), y1 + ua * (y2 - y1));
	}

	public PhysicsTool() {}
	
}
