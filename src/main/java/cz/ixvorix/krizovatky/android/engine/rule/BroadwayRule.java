/*
 * Decides whether vehicle v1 must wait for v2 when both stand at different positions on the
 * broadway. It returns null when the positions match or v1 is off the broadway, and false when
 * only v1 is on it. When both are on it, every pair of their possible exits is checked: v1 waits
 * if, for some pair, Positions.getDirection reports v1's exit as LEFT while v2's exit is not LEFT.
 */
package cz.ixvorix.krizovatky.android.engine.rule;

import cz.ixvorix.krizovatky.android.engine.Junction;
import cz.ixvorix.krizovatky.android.engine.Positions;
import cz.ixvorix.krizovatky.android.engine.Vehicle;

/**
 * Common broadway cars cannot go to broadway car by left turn.
 *
 * <pre>
 *      v2:out
 *         ^ v1:is:back
 *         | /
 *         |/
 * -------   <- broadway
 *         |\
 *         | \
 *         v1:out
 * </pre>
 */
public class BroadwayRule implements Rule {
	private static final long serialVersionUID = 8274304473795546074L;

	@Override
	public Boolean isWaiting(Junction junction, Vehicle v1, Vehicle v2) {
		// Null means this rule does not decide and leaves the pair to other rules.
		Boolean result = null;
		int pos1 = v1.getPosition();
		int pos2 = v2.getPosition();
		if (pos1 != pos2) {
			boolean broadway1 = junction.isBroadway(pos1);
			boolean broadway2 = junction.isBroadway(pos2);
			if (broadway1) {
				if (broadway2) {
					int[] outPositions1 = junction.getPossibleVehicleOutgoingPositions(v1).toArray();
					int[] outPositions2 = junction.getPossibleVehicleOutgoingPositions(v2).toArray();
					boolean wait = false;
					// The label lets the first matching pair leave both loops at once. If either
					// vehicle has no outgoing positions, wait stays false.
					out: for (int out1 : outPositions1)
						for (int out2 : outPositions2) {
							Positions.Direction posFromBroadway1 = Positions.getDirection(out1, pos1, pos2);
							Positions.Direction posFromBroadway2 = Positions.getDirection(out2, pos2, pos1);
							if (posFromBroadway1 == Positions.Direction.LEFT && posFromBroadway2 != Positions.Direction.LEFT) {
								wait = true;
								break out;
							}
						}
					result = wait;
				} else {
					// v1 on the broadway against v2 off it is a definite no-wait, not null.
					result = false; // No waiting
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return BroadwayRule.class.getSimpleName();
	}
}
