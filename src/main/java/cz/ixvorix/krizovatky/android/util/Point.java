package cz.ixvorix.krizovatky.android.util;

import java.io.Serializable;

/**
 * Point representation.
 * 
 */
public class Point implements Serializable {
	
	/** java.io.Serializable id */
	private static final long serialVersionUID = 7704734381171075669L;
	
	/** Point's x coordinate. */
	public double x = Double.NaN;
	
	/** Point's y coordinate. */
	public double y = Double.NaN;

	/**
	 * Create a point with undefined coordinates.
	 */
	public Point() {
		// Coordinates stay NaN until set.
		super();
	}
	
	/**
	 * Create a point with given coordinates.
	 * @param x			x coordinate.
	 * @param y			y coordinate.
	 */
	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Create a copy of given point.
	 * @param p					point to copy.
	 */
	public Point(Point p) {
		this.x = p.x;
		this.y = p.y;
	}

	/**
	 * Get a string representation of this point.
	 * @return
	 * 		a string representation of this point.
	 */
	@Override
	public String toString() {
		return "[" + x + ", " + y + "]";
	}
	
	/**
	 * Two points are equals as long as both x and y coordinates are equal.
	 * @return
	 * 		<code>true</code> if two points are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Point point = (Point) o;

		// Double.compare treats NaN as equal to NaN, so two unset points are equal, and treats 0.0
		// and -0.0 as different.
		if (Double.compare(point.x, x) != 0) return false;
		if (Double.compare(point.y, y) != 0) return false;

		return true;
	}

	/**
	 * Get a simple hash code for this point.
	 * @return
	 * 		points hash code.
	 */
	@Override
	public int hashCode() {
		long temp;
		int result;
		
		// Zero coordinates hash as 0, so equal points always hash alike. The coordinates are
		// public and mutable (rotatePoint changes them), so a point changed while in a hash set is
		// no longer found.
		temp = (x != 0 ? Double.doubleToLongBits(x) : 0);
		result = (int) (temp ^ (temp >>> 32));
		temp = (y != 0 ? Double.doubleToLongBits(y) : 0);
		result = 31 * result + ((int) (temp ^ (temp >>> 32)));
		
		return result;
	}
	
	
}
