/*
 * Specializes Vehicle only by adding a readable toString; every constructor passes its arguments
 * straight to Vehicle.
 */
package cz.ixvorix.krizovatky.android.engine;

import cz.ixvorix.krizovatky.android.Config;

public class Car extends Vehicle {

	private static final long serialVersionUID = 3462787958506902634L;

	public Car(int incomingPosition, int outgoingPosition) {
		super(incomingPosition, outgoingPosition);
	}

	public Car(Config.ObjectInfo randomCar, int incomingPosition, int outgoingPosition) {
		super(randomCar, incomingPosition, outgoingPosition);
	}

	public Car(int incomingLane, int outgoingLane, String vehicleId) {
		super(incomingLane, outgoingLane, vehicleId);
	}

	public Car(Config.ObjectInfo randomCar, int incomingPosition, int outgoingPosition, String tag) {
		super(randomCar, incomingPosition, outgoingPosition, tag);
	}

	@Override
	public String toString() {
		// The label prefers the vehicle id, then the tag, then nothing. For example, with a null
		// id, tag "a" and lanes 2 to 5, the output starts "Car{a: 2->5, ".
		return "Car{"
				+ (getVehicleId() == null ? getTag() == null ? "" : getTag() + ": " : getVehicleId() + ": ")
				+ getIncomingPosition() + "->" + getOutgoingPosition() + ", "
				+ getVehiclePosition() + ", l:" + getLength()
				+ ", w: " + getWidth() + "}";
	}
	

}
