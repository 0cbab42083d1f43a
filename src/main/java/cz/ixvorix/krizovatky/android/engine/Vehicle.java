package cz.ixvorix.krizovatky.android.engine;

import cz.ixvorix.krizovatky.android.Config;
import cz.ixvorix.krizovatky.android.util.PhysicsTool;
import cz.ixvorix.krizovatky.android.util.Point;
import cz.ixvorix.krizovatky.android.util.VehiclePosition;

import java.io.Serializable;

/**
 * Vehicle for rendering on canvas.
 */
public abstract class Vehicle implements Serializable {

    private boolean gone = false;

    /**
     * from <code>{@link Positions#MIN_POSITION}</code> to
     * <code>{@link Positions#MAX_POSITION}</code>
     */
    private int incomingPosition;

    /**
     * from <code>{@link Positions#MIN_POSITION}</code> to
     * <code>{@link Positions#MAX_POSITION}</code>
     */
    private int outgoingPosition;

    /**
     * unique vehicle id - can be <code>null</code>
     */
    private String vehicleId;

    private String image;

    private double width;

    private double length;

    private double blinkerLength;

    private double blinkerWidth;

    private double lightLength;

    private double lightWidth;

    /**
     * Relative to base point of the object (vehicle).
     */
    private Point rightBlinkerOffset;

    /**
     * Relative to base point of the object (vehicle).
     */
    private Point lightOffset;

    /**
     * Custom description message
     */
    private String tag;

    /**
     * <code>true</code> if the vehicle is a bus, <code>false</code> otherwise
     */
    private boolean bus;

    private VehiclePosition vehiclePosition;

    private VehiclePosition ghostPosition;


    /**
     * @param incomingPosition
     * non-zero
     * @param outgoingPosition
     * non-zero
     */
    public Vehicle(int incomingPosition, int outgoingPosition) {
        this.incomingPosition = incomingPosition;
        this.outgoingPosition = outgoingPosition;

        // The fields are assigned first, then an equal pair is rejected; positions are not
        // range-checked here.
        if (incomingPosition == outgoingPosition) {
            throw new IllegalStateException(
                    incomingPosition + "," + outgoingPosition);
        }
    }


    /**
     * Creates new car object for simulation.
     *
     * @param incomingPosition
     * non-zero
     * @param outgoingPosition
     * non-zero
     * @param vehicleId
     * unique vehicle id - used in equals
     */
    protected Vehicle(
            int incomingPosition, int outgoingPosition, String vehicleId) {
        // Unlike the public constructor, equal incoming and outgoing positions are accepted.
        this.incomingPosition = incomingPosition;
        this.outgoingPosition = outgoingPosition;
        this.vehicleId = vehicleId;
    }


    /**
     * Creates new car object for rendering.
     */
    public Vehicle(Config.ObjectInfo info, int incomingPosition, int outgoingPosition) {
        this(incomingPosition, outgoingPosition);
        this.image = info.image;
        this.width = info.width;
        this.length = info.length;
        this.blinkerLength = info.blinkerLength;
        this.blinkerWidth = info.blinkerWidth;
        this.lightLength = info.lightLength;
        this.lightWidth = info.lightWidth;
        // The image doubles as the id, so two rendering vehicles of one class with the same image
        // are equal.
        this.vehicleId = image;
        this.rightBlinkerOffset = new Point(
                info.rightBlinkerOffsetX,
                info.rightBlinkerOffsetY);
        this.lightOffset = new Point(
                info.lightOffsetX,
                info.lightOffsetY);
        this.bus = info.isBus;
    }


    /**
     * Creates new car object for rendering.
     */
    public Vehicle(
            Config.ObjectInfo info, int incomingPosition,
            int outgoingPosition, String tag) {

        this(info, incomingPosition, outgoingPosition);
        this.tag = tag;
    }


    public int getIncomingPosition() {
        return incomingPosition;
    }


    public int getOutgoingPosition() {
        return outgoingPosition;
    }


    public String getTag() {
        return tag;
    }


    public void setTag(String tag) {
        this.tag = tag;
    }


    public Positions.Direction getDirection() {
        // Throws IllegalArgumentException when either position lies outside 1 to 8; null when both
        // are equal.
        return Positions.getDirection(incomingPosition, outgoingPosition);
    }


    /**
     * @return incoming position when it's on lane or -1 if is gone from lane
     */
    public int getPosition() {
        return this.isGone() ? -1 : this.incomingPosition;
    }


    public String getVehicleId() {
        return vehicleId;
    }


    public double getWidth() {
        return width;
    }


    public double getLength() {
        return length;
    }


    public String getImage() {
        return image;
    }


    @Override
    public int hashCode() {
        // Only vehicleId is hashed, matching equals; two null ids hash and compare equal.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((vehicleId == null) ? 0 : vehicleId.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a Tram never equals another kind of vehicle with the
        // same id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Vehicle other = (Vehicle) obj;
        if (vehicleId == null) {
            if (other.vehicleId != null) {
                return false;
            }
        } else if (!vehicleId.equals(other.vehicleId)) {
            return false;
        }
        return true;
    }


    public VehiclePosition getVehiclePosition() {
        return vehiclePosition;
    }


    public void setVehiclePosition(VehiclePosition vehiclePosition) {
        this.vehiclePosition = vehiclePosition;
    }


    public boolean isGone() {
        return gone;
    }


    public void setGone(boolean gone) {
        this.gone = gone;
    }


    /**
     * @param point
     * absolute point
     * @param boundaryFactor
     * ratio of the length and width of the <code>Vehicle</code> added as a
     * boundary on each side of its frame
     * @return <code>true</code> if <code>Vehicle</code> contains
     * <code>point</code> with boundaries given by <code>boundaryFactor</code>,
     * <code>false</code> otherwise
     */
    public boolean contains(final Point point, final float boundaryFactor) {
        // Without a position set, no point is inside.
        if (vehiclePosition != null) {
            Point p = new Point(point);
            // Margins scale with size. Length 4, width 2 and factor 0.25 accept x in (mx-1, mx+5)
            // and y in (my-1.5, my+1.5).
            double boundaryLength = boundaryFactor * length;
            double boundaryWidth = boundaryFactor * width;

            // rotate point p to horizontal position
            PhysicsTool.rotatePoint(
                    p, vehiclePosition.mainPoint, -vehiclePosition.rotation);

            // The main point sits at one end of the length and at mid-width. Bounds are strict, so
            // points on the edge are outside.
            return p.x > (vehiclePosition.mainPoint.x - boundaryLength) &&
                    p.x < (vehiclePosition.mainPoint.x + length + boundaryLength) &&
                    p.y > (vehiclePosition.mainPoint.y - width / 2 - boundaryWidth) &&
                    p.y < (vehiclePosition.mainPoint.y + width / 2 + boundaryWidth);
        }
        return false;
    }


    public Positions.Direction getBlinker() {
        Positions.Direction direction = getDirection();
        if (direction == Positions.Direction.LEFT || direction == Positions.Direction.RIGHT) {
            long time = System.currentTimeMillis();
            // A one-second cycle: lit during even 500 ms slots of wall-clock time and null during
            // odd ones. STRAIGHT or null directions never blink.
            if (time / 500l % 2 != 0) {
                direction = null;
            }
        } else {
            direction = null;
        }

        return direction;
    }


    public boolean isBus() {
        return bus;
    }


    public Point getLightOffset() {
        return lightOffset;
    }


    public Point getRightBlinkerOffset() {
        return rightBlinkerOffset;
    }


    public VehiclePosition getGhostPosition() {
        return ghostPosition;
    }


    public void setGhostPosition(VehiclePosition ghostPosition) {
        this.ghostPosition = ghostPosition;
    }


    public double getLightLength() {
        return lightLength;
    }


    public double getLightWidth() {
        return lightWidth;
    }


    public double getBlinkerLength() {
        return blinkerLength;
    }


    public double getBlinkerWidth() {
        return blinkerWidth;
    }

}
