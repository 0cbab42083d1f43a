package cz.ixvorix.krizovatky.android.util;

import java.io.Serializable;

/**
 * Vector representation.
 */
public class Vector implements Serializable {

	private static final long serialVersionUID = -2946406466415313447L;

	public double x;

	public double y;

	public Vector(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * @return a new vector of length 1 in the same direction; the zero vector stays zero.
	 */
	public Vector normalize() {
		double length = Math.sqrt(x * x + y * y);
		return length == 0 ? new Vector(0, 0) : new Vector(x / length, y / length);
	}

	/**
	 * @return a new vector turned by a quarter turn, (x, y) -> (-y, x).
	 */
	public Vector perpendicular() {
		return new Vector(-y, x);
	}
}
