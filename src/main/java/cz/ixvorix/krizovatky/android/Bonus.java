package cz.ixvorix.krizovatky.android;

import java.io.Serializable;

public class Bonus implements Serializable {
	
	private static final long serialVersionUID = 895516931989059881L;

	public static enum Type {
		SPEED,
		TRAM,
		BUS,
		NO_MAIN,
		FAIL,
		TIME,
		CAR;
	}

	private Type type;
	private int points;
	private int round;
	private int countedPoints;
	
	protected Bonus(Type type, int points, int round) {
		this.type = type;
		this.points = points;
		this.round = round;
		
		this.countedPoints = 0;
	}

	public int getRound() {
		return round;
	}

	public Type getType() {
		return type;
	}

	/**
	 * can be negative
	 */
	public int getPoints() {
		return points;
	}

	/**
	 * Returns count of points that haven't been counted into game yet.
	 * Can be negative if more points have been counted already.
	 */
	public int getUncountedPoints() {
		// Example: points -30 with -10 counted leaves -20.
		return points - countedPoints;
	}

	
	/**
	 * Positive bonuses are complete once at least their points have been counted,
	 * negative ones once at most their points have been counted.
	 * 
	 * @return if all points have been counted yet
	 */
	public boolean isAllPointsCounted() {
		boolean result = false;
		
		// Zero points take the negative branch, so a zero bonus counts as complete from
		// construction, since 0 <= 0.
		if(points > 0){
			result = countedPoints >= points;
		} else {
			result = countedPoints <= points;
		}
		
		return result;
	}
	
	/**
	 * add points that has been counted for bonus
	 * @param count
	 */
	public void addCountedPoints(int count) {
		// The sum is stored before the check, so countedPoints keeps the overflowing value even
		// when this throws.
		this.countedPoints += count;
		
		if(points > 0){
			if(countedPoints > points) {
				throw new IllegalStateException("counted points are greater then points");
			}
		} else {
			// For a negative bonus, counting past its points means going lower, e.g. points -30
			// and counted -40 throws.
			if(countedPoints < points) {
				throw new IllegalStateException("counted points are greater then points");
			}
		}
	}
	
	@Override
	public String toString() {
		return "Bonus{type=" + this.type + ", points=" + this.points + "}";
	}

}
