/*
 * Holds a vehicle's drawing state. Both getters shift position by the offset pair that moveIndex
 * selects, and the render point also steps back by pivot scaled by length and width.
 */
package cz.ixvorix.krizovatky.android.util;

import java.io.Serializable;

public class RenderPosition implements Serializable{
	
	/**
	 * Each table has nine entries, so moveIndex must stay from 0 to 8 or both getters throw.
	 */
	private double[] moveX = new double[] {0, 0, 0.3333333333333333, 0.6666666666666666, 0.6666666666666666, 0.6666666666666666, 0.3333333333333333, 0, 0};
	private double[] moveY = new double[] {0, 0, 0, 0, 0.3333333333333333, 0.6666666666666666, 0.6666666666666666, 0.6666666666666666, 0.3333333333333333};

	public Point position;
	public Point pivot;

	public double width;
	public double length;
	public int rotationAngle;
	public int moveIndex;

	public Point getRenderPosition(){
		// Example: position.x 2, length 4, pivot.x 0.5 and moveIndex 0 give x = 2 - 2 + 0 = 0.
		return new Point(position.x - length * pivot.x + moveX[moveIndex], position.y - width * pivot.y + moveY[moveIndex]);
	}
	
	public Point getPivotPosition(){
		return new Point(position.x + moveX[moveIndex], position.y + moveY[moveIndex]);
	}

	@Override
	public String toString() {
		return "RenderPosition [position=" + position + ", pivot=" + pivot
				+ ", width=" + width + ", height=" + length
				+ ", rotationAngle=" + rotationAngle + ", moveIndex=" + moveIndex + ", render=" + getRenderPosition() + "]";
	}
}
