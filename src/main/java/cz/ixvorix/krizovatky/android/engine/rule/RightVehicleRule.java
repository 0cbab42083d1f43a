/*
 * Makes v1 wait when Positions.getDirection(pos1, pos2) reports v2 as RIGHT of v1. Otherwise it
 * returns null, never false, so other rules still decide those pairs.
 */
package cz.ixvorix.krizovatky.android.engine.rule;

import cz.ixvorix.krizovatky.android.engine.Junction;
import cz.ixvorix.krizovatky.android.engine.Positions;
import cz.ixvorix.krizovatky.android.engine.Vehicle;

/**
 * Vehicle from right has precedence.
 *
 */
public class RightVehicleRule implements Rule {
    private static final long serialVersionUID = 6592784991909685696L;

    @Override
    public Boolean isWaiting(Junction junction, Vehicle v1, Vehicle v2) {
    	Boolean result = null;
    	int pos1 = v1.getPosition();
    	int pos2 = v2.getPosition();
    	if (Positions.getDirection(pos1, pos2) == Positions.Direction.RIGHT) {
            result = true;
        }
    	return result;
    }

	@Override
	public String toString() {
		return RightVehicleRule.class.getSimpleName();
	}
}
