/*
 * Makes v1 wait when v1 is off the broadway and v2, at a different position, is on it. In every
 * other case, including equal positions, it returns null and so never returns false.
 */
package cz.ixvorix.krizovatky.android.engine.rule;

import cz.ixvorix.krizovatky.android.engine.Junction;
import cz.ixvorix.krizovatky.android.engine.Vehicle;

/**
 * Common broadway cars cannot go to broadway car.
 *
 * <pre>
 *      v2:out
 *         ^
 *         |
 * -------   <- broadway
 *         |
 *         |
 *         v1:is:back
 * </pre>
 */
public class NoBroadwayToBroadwayRule implements Rule {
	private static final long serialVersionUID = -989859362243079056L;

	@Override
	public Boolean isWaiting(Junction junction, Vehicle v1, Vehicle v2) {
        Boolean result = null;
		int pos1 = v1.getPosition();
		int pos2 = v2.getPosition();
		// Equal positions are left to other rules.
		if (pos1 != pos2) {
			boolean broadway1 = junction.isBroadway(pos1);
			boolean broadway2 = junction.isBroadway(pos2);
			if (!broadway1 && broadway2) {
                result = true;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return NoBroadwayToBroadwayRule.class.getSimpleName();
	}
}
