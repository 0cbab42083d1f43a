package cz.ixvorix.krizovatky.android.engine.rule;

import cz.ixvorix.krizovatky.android.engine.Junction;
import cz.ixvorix.krizovatky.android.engine.Positions;
import cz.ixvorix.krizovatky.android.engine.Tram;
import cz.ixvorix.krizovatky.android.engine.Vehicle;

/**
 * It is only allowed do not hit.
 */
public class MissRule implements Rule {
	private static final long serialVersionUID = -7655610692933970763L;

	@Override
	public Boolean isWaiting(Junction junction, Vehicle v1, Vehicle v2) {
		int in1 = v1.getPosition();
		int in2 = v2.getPosition();
		boolean tram1 = v1 instanceof Tram;
		boolean tram2 = v2 instanceof Tram;
		int[] outPositions1 = junction.getPossibleVehicleOutgoingPositions(v1).toArray();
		int[] outPositions2 = junction.getPossibleVehicleOutgoingPositions(v2).toArray();
		for (int out1 : outPositions1)
			for (int out2 : outPositions2)
				if (isCrossed(in1, in2, tram1, tram2, out1, out2))
					return null;
		return false;
	}

	/**
	 * Zjisti, jestli se trasy budou prekryvat.
	 * @param in1 Vehicle 1
	 * @param in2 Vehicle 2
	 * @param tram1 Vehicle 1 is tram
	 * @param tram2 Vehicle 2 is tram
	 * @param out1 Vehicle 1 destination
	 * @param out2 Vehicle 2 destination
	 * @return true, if vehicles trajectory crossed
     */
	public static boolean isCrossed(int in1, int in2, boolean tram1, boolean tram2, int out1, int out2) {
		// Both ends of v2's route are classified against v1's route from in1 to out1. A null
		// direction is handled as its own case below.
		Positions.Direction v2InDirection = Positions.getDirection(in2, in1, out1);
		Positions.Direction v2OutDirection = Positions.getDirection(out2, in1, out1);

		// The tram1 branch is tested first, so when both vehicles are trams only that branch
		// applies.
		if (tram1) {
			if (v2InDirection == null || v2InDirection == Positions.Direction.RIGHT) return v2OutDirection == null || v2OutDirection == Positions.Direction.LEFT;
			return v2OutDirection == Positions.Direction.STRAIGHT || v2OutDirection == Positions.Direction.RIGHT;
		}
		else if (tram2) {
			if (v2InDirection != Positions.Direction.RIGHT) return v2OutDirection == Positions.Direction.RIGHT;
			return v2OutDirection != Positions.Direction.RIGHT;
		}
		else {
			// Two road vehicles heading for the same exit always count as crossing.
			if (out1 == out2) return true;
			if (v2InDirection == Positions.Direction.RIGHT) return v2OutDirection == null || v2OutDirection == Positions.Direction.LEFT;
			return v2OutDirection == Positions.Direction.RIGHT;
		}
	}

	@Override
	public String toString() {
		return MissRule.class.getSimpleName();
	}
}
