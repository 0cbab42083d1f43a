package cz.ixvorix.krizovatky.android.engine;

import cz.ixvorix.krizovatky.android.Config;

/**
 * Tram object for rendering on canvas.
 */
public class Tram extends Vehicle {

    private static final long serialVersionUID = 2949668791991390978L;


    /**
     * @param incomingPosition
     * non-zero
     * @param outgoingPosition
     * non-zero
     */
    public Tram(int incomingPosition, int outgoingPosition) {
        // Vehicle throws IllegalStateException when both positions are equal.
        super(incomingPosition, outgoingPosition);
    }


    /**
     * Creates new tram object for simulation.
     *
     * @param incomingPosition
     * non-zero
     * @param outgoingPosition
     * non-zero
     * @param vehicleId
     * unique tram id - used in equals
     */
    public Tram(int incomingPosition, int outgoingPosition, String vehicleId) {
        // This path does not reject equal incoming and outgoing positions.
        super(incomingPosition, outgoingPosition, vehicleId);
    }


    /**
     * Creates new tram object for rendering.
     */
    public Tram(Config.ObjectInfo info, int incomingPosition, int outgoingPosition) {
        super(info, incomingPosition, outgoingPosition);
    }


    /**
     * Creates new tram object for rendering.
     */
    public Tram(
            Config.ObjectInfo info, int incomingPosition, int outgoingPosition,
            String tag) {

        super(info, incomingPosition, outgoingPosition, tag);
    }


    public String toString() {
        // The tag prefix is left out when the tag is null, giving e.g. Tram{1->5}.
        return "Tram{"
                + (getTag() == null ? "" : getTag() + ": ")
                + getIncomingPosition() + "->" + getOutgoingPosition() + "}";
    }
}
