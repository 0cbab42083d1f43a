package cz.ixvorix.krizovatky.android.engine.rule;

import cz.ixvorix.krizovatky.android.engine.Junction;
import cz.ixvorix.krizovatky.android.engine.Vehicle;

import java.io.Serializable;

/**
 * Pravidlo pro čekání na další vozidlo.
 */
public interface Rule extends Serializable {
	/**
	 * Zjisti, jestli musi jedouci vozidlo 1 cekat na druhe.
	 * @param junction {@link Junction}
	 * @param v1 jedouci vozidlo
	 * @param v2 protijedouci vozidlo
	 * @return true pokud musi vozidlo cekat, false pokud cekat nemusi, null pokud na to toto pravidlo nepusobi
	 */
	public Boolean isWaiting(Junction junction, Vehicle v1, Vehicle v2);
}
