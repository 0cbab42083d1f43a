package ma.util.tools;

public class GeoTool {

	private final static double DEG_TO_RAD = 0.017453292519943295769236907684886;
	private final static double RAD_TO_DEG = 57.295779513082320876798154814105;
	public final static float EARTH_RADIUS = 6378137;

	/**
	 * Converts a given latitude and longitude on the Mercator projection (using
	 * Spherical Mercator, EPSG:900913) to pixel coordinates.
	 * 
	 * @param pLatitude
	 *            in degrees.
	 * @param pLongitude
	 *            in degrees.
	 * @param pPixels
	 *            An array representing pixel coordinates: <li>pPixels[0] is
	 *            the horizontal pixel coordinate; <li>pPixels[1] is the
	 *            vertical pixel coordinate.
	 */
	public static void latLonToPixels(double pLatitude, double pLongitude, float[] pPixels) {
		assert pPixels != null && pPixels.length == 2;

		// Results are fractions of the map, not pixels: longitude -180 gives 0, 0 gives 0.5 and
		// 180 gives 1.
		pPixels[0] = (float) ((180 + pLongitude) / 360);
		final double latRad = DEG_TO_RAD * pLatitude;
		// Latitude 0 gives 0.5, and values grow northward. Beyond about ±85.05 degrees the result
		// leaves the range 0..1.
		pPixels[1] = (float) ((Math.PI + Math.log(Math.tan(Math.PI / 4 + latRad / 2)))
				/ (2 * Math.PI));
	}

	/**
	 * Converts a given pair of horizontal and vertical coordinates on the
	 * Mercator projection (using Spherical Mercator, EPSG:900913) return the
	 * corresponding latitude and longitude
	 * 
	 * @param pPixelX
	 *            horizontal pixel coordinate
	 * @param pPixelY
	 *            vertical pixel coordinate
	 * @param pCoors
	 *            An array representing coordinates: <li>pCoors[0] latitude in
	 *            the range -90 to 90 <li>pCoors[1] longitude in the range -180
	 *            to 180;
	 */
	public static void pixelsToLatLong(float pPixelX, float pPixelY, double[] pCoors) {
		assert pCoors != null && pCoors.length == 2;

		final double num = 2 * (pPixelY - 0.5);
		// This reverses the latitude step of latLonToPixels. For example, y 0.5 gives num 0 and so
		// latitude 0.
		pCoors[0] = RAD_TO_DEG * Math.atan(Math.sinh(Math.PI * num));

		pCoors[1] = 360 * (pPixelX - 0.5);
	}

	public static float computeDistance(double pLatStart, double pLonStart, double pLatEnd,
			double pLonEnd) {
		final double DELTA_LATITUDE = (pLatEnd - pLatStart) * DEG_TO_RAD;
		final double DELTA_LONGITUDE = (pLonEnd - pLonStart) * DEG_TO_RAD;

		// Haversine formula on a sphere of EARTH_RADIUS, so the result is in metres.
		final double A = Math.pow(Math.sin(DELTA_LATITUDE / 2), 2) + Math.cos(DEG_TO_RAD * pLatStart)
				* Math.cos(DEG_TO_RAD * pLatEnd) * Math.pow(Math.sin(DELTA_LONGITUDE / 2), 2);
		final double C = 2 * Math.atan2(Math.sqrt(A), Math.sqrt(1 - A));

		return (float) (EARTH_RADIUS * C);
	}

	public static void computeCoordinatesAtDistance(double pLatStart, double pLonStart, float pDist,
			float pBearing, double[] pCoordinates) {
		assert pCoordinates != null && pCoordinates.length == 2;

		// This is the angular distance in radians. pDist is in metres, so 6378137 m gives 1 rad.
		final double D_R = pDist / EARTH_RADIUS;
		// Bearing is in degrees clockwise from north: 0 moves north and 90 moves east.
		final double BEARING_RAD = DEG_TO_RAD * pBearing;

		final double SIN_LAT_1 = Math.sin(DEG_TO_RAD * pLatStart);
		final double COS_LAT_1 = Math.cos(DEG_TO_RAD * pLatStart);
		final double COS_D_R = Math.cos(D_R);
		final double SIN_D_R = Math.sin(D_R);

		final double LAT_2_RAD = Math.asin(SIN_LAT_1 * COS_D_R + COS_LAT_1 * SIN_D_R
				* Math.cos(BEARING_RAD));

		final double LONGITUDE_DELTA = Math.atan2(Math.sin(BEARING_RAD) * SIN_D_R * COS_LAT_1, COS_D_R
				- Math.sin(LAT_2_RAD) * SIN_LAT_1);
		// The longitude is not wrapped, so paths crossing ±180 return values outside that range.
		final double LON_2 = pLonStart + RAD_TO_DEG * LONGITUDE_DELTA;

		pCoordinates[0] = RAD_TO_DEG * LAT_2_RAD;
		pCoordinates[1] = LON_2;
	}

}
