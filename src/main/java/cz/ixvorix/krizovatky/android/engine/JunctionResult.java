package cz.ixvorix.krizovatky.android.engine;

import cz.ixvorix.krizovatky.android.engine.rule.Rule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JunctionResult implements Serializable {

	private static final long serialVersionUID = 7037369748759074537L;

	/**
	 * Groups in the order vehicles must pass; vehicles within one group may go in any order.
	 * Groups must be non-empty, or getNext throws.
	 */
	private ArrayList<Set<Vehicle>> order = new ArrayList<Set<Vehicle>>();
	private HashMap<Vehicle,ArrayList<RuleInfo>> ruleInfoMap = new HashMap<Vehicle, ArrayList<RuleInfo>>();

	public void addNextOrderGroup(Set<Vehicle> sameOrderGroup) {
		order.add(sameOrderGroup);
	}

	/**
	 * Returns the live list, which removeNext shrinks.
	 */
	public List<Set<Vehicle>> getOrder() { return order; }


	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder("JunctionResult{");
		int i = 0;
		for (Set<Vehicle> vs : order) {
			if (i++ > 0) ret.append(", ");
			ret.append(vs);
		}
		return ret.append("}").toString();
	}


	/**
	 * Copies the group sets and rule lists; Vehicle and RuleInfo objects stay shared with this
	 * result.
	 */
	public JunctionResult deepClone() {
		JunctionResult ret = new JunctionResult();
		ret.order = new ArrayList<Set<Vehicle>>(order.size());
		for (Set<Vehicle> v : order) {
			ret.order.add(new HashSet<Vehicle>(v));
		}
		ret.ruleInfoMap = new HashMap<Vehicle, ArrayList<RuleInfo>>();
		for (Map.Entry<Vehicle,ArrayList<RuleInfo>> entry : ruleInfoMap.entrySet()) {
			ret.ruleInfoMap.put(entry.getKey(), new ArrayList<RuleInfo>(entry.getValue()));
		}
		return ret;
	}

	public Map<Vehicle,ArrayList<RuleInfo>> getRuleInfoMap() {
		return ruleInfoMap;
	}

	/**
	 * Retrieve next vehicle in the result.
	 *
	 * @param v Some vehicle, usualy the one in input. It is used to decide if the <tt>v</tt> is the correct order when no further order is known or its order is the same as next elements.
	 * @return Correct vehicle out of vehicles enlisted in the result. It can be <tt>v</tt> if partial ordering is applied and <tt>v</tt> is correct..
	 */
	public Vehicle getNext(Vehicle v) {
		if (order.isEmpty()) return null;

		// If v is not in the first group, an arbitrary member of that group is returned.
		return order.get(0).contains(v) ? v : order.get(0).iterator().next();
	}


	/**
	 * Removes the next vehicle.
	 *
	 * @param v Vehicle that has been correctly answered.
	 * @return <tt>true</tt> if it was OK to remove the vehicle. In successfull case the order is decreased.
	 */
	public boolean removeNext(Vehicle v) {

		if (order.isEmpty()) return false;

		// Only a vehicle from the first group can be removed.
		if (!order.get(0).remove(v)) return false; // not successfull attempt

		// Emptied groups are dropped so the first group is always the current one.
		if (order.get(0).isEmpty()) order.remove(0);
		return true;
	}

	/**
	 * Counts only vehicles not yet removed.
	 */
	public int getVehiclesCount() {
		int ret = 0;
		for (Set<Vehicle> o : order) ret += o.size();
		return ret;
	}


	public static class RuleInfo implements Serializable {
		private static final long serialVersionUID = -8549612644668487094L;
		private Rule rule;
		private Vehicle vehicleWithPrecedence;

		public RuleInfo(Rule rule, Vehicle vehicleWithPrecedence) {
			this.rule = rule;
			this.vehicleWithPrecedence = vehicleWithPrecedence;
		}

		/**
		 * Shares the rule and vehicle with orig.
		 */
		public RuleInfo(RuleInfo orig) {
			this.rule = orig.getRule();
			this.vehicleWithPrecedence = orig.getVehicleWithPrecedence();
		}

		public Rule getRule() {
			return rule;
		}

		public Vehicle getVehicleWithPrecedence() {
			return vehicleWithPrecedence;
		}

		@Override
		public String toString() {
			return "RuleInfo{" +
					"rule=" + rule +
					", vehicleWithPrecedence=" + vehicleWithPrecedence +
					'}';
		}
	}
}
