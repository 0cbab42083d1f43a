package cz.ixvorix.krizovatky.android.engine.rule;

import cz.ixvorix.krizovatky.android.engine.Junction;
import cz.ixvorix.krizovatky.android.engine.Positions;
import cz.ixvorix.krizovatky.android.engine.Vehicle;

/**
 * Cars turning left must wait until car coming from opposite direction has done.
 */
public class LeftTurnRule implements Rule {
	private static final long serialVersionUID = 6482197507716451311L;

	@Override
	public Boolean isWaiting(Junction junction, Vehicle v1, Vehicle v2) {
		Boolean result = null;
		int pos1 = v1.getPosition();
		int pos2 = v2.getPosition();
		// v1 turning left waits for v2 coming from the opposite direction
		if (pos2 == Positions.getStraitPosition(pos1) && v1.getDirection() == Positions.Direction.LEFT) {
			result = true;
		}
		return result;
	}

	@Override
	public String toString() {
		return LeftTurnRule.class.getSimpleName();
	}
}
