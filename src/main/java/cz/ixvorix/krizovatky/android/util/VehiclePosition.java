/*
 * Serializable snapshot of a vehicle's point, rotation and time, compared and hashed by value over
 * all three fields.
 */
package cz.ixvorix.krizovatky.android.util;

import java.io.Serializable;

public class VehiclePosition implements Serializable{
    private static final long serialVersionUID = -1756664558361038027L;

    public Point mainPoint;
    public double rotation;
    public double time;

    public VehiclePosition() {
    }

    public VehiclePosition(VehiclePosition vp) {
        
        // A new Point is built from the source's, so the copy does not share the mainPoint
        // reference with vp.
        mainPoint = new Point(vp.mainPoint);
        rotation = vp.rotation;
        time = vp.time;
    }

    @Override
    public String toString() {
        return "VehiclePosition{" +
                "mainPoint=" + mainPoint +
                ", rotation=" + rotation +
                ", time=" + time +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VehiclePosition that = (VehiclePosition) o;

        // Double.compare counts NaN equal to NaN and 0.0 different from -0.0, unlike ==.
        if (Double.compare(that.rotation, rotation) != 0) return false;
        if (Double.compare(that.time, time) != 0) return false;
        if (mainPoint != null ? !mainPoint.equals(that.mainPoint) : that.mainPoint != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = mainPoint != null ? mainPoint.hashCode() : 0;
        // Zero maps to 0 (also -0.0, which != treats as equal to 0.0); other values fold their 64
        // bits into 32 by XOR of the upper and lower halves.
        temp = rotation != 0.0 ? Double.doubleToLongBits(rotation) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = time != 0.0 ? Double.doubleToLongBits(time) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
