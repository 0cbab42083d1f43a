/*
 * Decides only for two vehicles at the same position. A tram as v1 does not wait, a tram as v2
 * makes v1 wait, and two non-trams are an illegal state. Different positions give null.
 */
package cz.ixvorix.krizovatky.android.engine.rule;

import cz.ixvorix.krizovatky.android.engine.Junction;
import cz.ixvorix.krizovatky.android.engine.Tram;
import cz.ixvorix.krizovatky.android.engine.Vehicle;

/**
 * Tram has precedence on road vehicle.
 *
 */
public class TramRule implements Rule {
	private static final long serialVersionUID = 4562899456308262659L;

	@Override
	public Boolean isWaiting(Junction junction, Vehicle v1, Vehicle v2) {
		Boolean result = null;
		int pos1 = v1.getPosition();
		int pos2 = v2.getPosition();
		if (pos1 == pos2) {
			// The v1 check comes first, so two trams at one position yield false.
			if (v1 instanceof Tram)
				result = false;
			else if (v2 instanceof Tram)
				result = true;
			else {
				throw new IllegalStateException("2 cars at same position " + v1 + ", " + v2);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return TramRule.class.getSimpleName();
    }
}
