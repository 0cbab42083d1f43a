/*
 * Wraps a JSON configuration object, loaded from the asset "configuration.json", and exposes typed
 * getters for junction scores, vehicles, decorations, signs, timing, scoring and education data.
 * Most getters catch JSONException and return a fallback such as -1, 0, null or a caller default,
 * while the ones for required values throw IllegalStateException. Sprite sizes come from the image
 * bounds of files in the "graphics" asset folder. They are cached in a static map shared by all
 * instances and divided by the canvas width, so they are fractions of the canvas. Geometry methods
 * work in a unit square cut into a 3×3 grid of tiles of side 1/3, with border tiles numbered 1–8.
 * Each position is built from a template for position 1 (corner) or 2 (edge), then turned by
 * quarter turns.
 */
package cz.ixvorix.krizovatky.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;

import cz.ixvorix.krizovatky.android.engine.Decoration;
import cz.ixvorix.krizovatky.android.engine.Sign;
import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.util.FileTool;
import cz.ixvorix.krizovatky.android.util.Point;
import cz.ixvorix.krizovatky.android.util.Vector;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Config {

	/**
	 * Cache of pixel sizes {width, height} keyed by bitmap name without extension; static, so
	 * every Config shares it, and it is also the lock that guards canvasSize.
	 */
	private static final Map<String, Double[]> bitmapSizes = new HashMap<String, Double[]>();

	public static final boolean DEBUG = false;
	public static final boolean CRASHLYTICS_ENABLED = true;

	private JSONObject json;
	/**
	 * Canvas width in pixels; any value below 1 means not yet known, and getCanvasSize then
	 * measures it lazily.
	 */
	private double canvasSize = 0;
	private boolean bitmapsPreloaded = false;

	/**
	 * One drawable vehicle variant built by listObjects; length and width are the sprite's image
	 * width and height as fractions of the canvas.
	 */
	public class ObjectInfo {
		/** file name without extension */
		public String image;
		public String color;
		public double length;
		public double width;
		public double lightLength;
		public double lightWidth;
		public double blinkerLength;
		public double blinkerWidth;
		public boolean isBus;
		public double lightOffsetX;
		public double lightOffsetY;
		public double rightBlinkerOffsetX;
		public double rightBlinkerOffsetY;
	}

	public static enum ObjectType {
		/**
		 * The codes are the keys under the "objects" section of the JSON.
		 */
		CAR("r"), TRAM("t");

		private String type;

		ObjectType(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}

	/**
	 * A JSONException is swallowed and leaves json null.
	 */
	public Config(String configJson) {
		try {
			json = (JSONObject) new JSONTokener(configJson).nextValue();
		} catch (JSONException e) {
		}
	}

	/**
	 * Reads the whole asset as UTF-8; an IOException becomes IllegalStateException, so a missing
	 * file fails at startup.
	 */
	public static Config init(Context context) {
		try {
			InputStream is = context.getAssets().open("configuration.json");
			String json = new String(FileTool.getFileContent(is), "UTF-8");
			return new Config(json);
		} catch (IOException e) {
			throw new IllegalStateException("no configuration file");
		}
	}

	/*======================================= General configuration =======================================*/

	public Integer[] listJunctScores() {
		Integer[] scores;
		try {
			// Every entry of "junct" must have an integer "score"; a single bad entry makes the
			// whole result null.
			JSONArray scoresJson = json.getJSONArray("junct");
			scores = new Integer[scoresJson.length()];
			for (int i = 0; i < scores.length; i++)
				scores[i] = scoresJson.getJSONObject(i).getInt("score");
		} catch (JSONException e) {
			scores = null;
		}
		return scores;
	}

	public int getJunctCount() {
		try {
			return json.getJSONArray("junct").length();
		} catch (JSONException e) {
		}
		return 0;
	}

	/*======================================= Objects configuration =======================================*/

	/** @return null if error */
	public ObjectInfo[] listObjects(Context context, ObjectType objectType) {
		ObjectInfo[] result = null;
		try {
			JSONObject objects = json.getJSONObject("objects");
			if (!objects.has(objectType.getType()))
				return new ObjectInfo[0];
			JSONArray objectsInfoJson = objects.getJSONArray(objectType.getType());
			List<ObjectInfo> list = new LinkedList<ObjectInfo>();
			for (int i = 0; i < objectsInfoJson.length(); i++) {
				JSONObject objectInfoJson = objectsInfoJson.getJSONObject(i);
				JSONArray imagesJson = objectInfoJson.getJSONArray("images");
				JSONArray colors = null;
				if (objectInfoJson.has("colors")) {
					colors = objectInfoJson.getJSONArray("colors");
				}
				for (int j = 0; j < imagesJson.length(); j++) {
					ObjectInfo item = new ObjectInfo();
					item.image = imagesJson.getString(j);
					if (colors != null) {
						item.color = colors.getString(j);
					}
					item.length = getReqWidth(context, item.image);
					item.width = getReqHeight(context, item.image);
					item.lightLength = getReqWidth(context, "car_light");
					item.lightWidth = getReqHeight(context, "car_light");
					item.blinkerLength = getReqWidth(context, "blinkr");
					item.blinkerWidth = getReqHeight(context, "blinkr");
					// An absent "bus" key means not a bus.
					item.isBus = objectInfoJson.has("bus") && objectInfoJson.getBoolean("bus");
					// Offsets absent from the JSON stay at 0.
					if (objectInfoJson.has("light_offset")) {
						JSONArray lightOffsetJson = objectInfoJson.getJSONArray("light_offset");
						item.lightOffsetX = lightOffsetJson.getDouble(0);
						item.lightOffsetY = lightOffsetJson.getDouble(1);
					}
					if (objectInfoJson.has("blinker_offset_r")) {
						JSONArray blinkerOffsetJson = objectInfoJson.getJSONArray("blinker_offset_r");
						item.rightBlinkerOffsetX = blinkerOffsetJson.getDouble(0);
						item.rightBlinkerOffsetY = blinkerOffsetJson.getDouble(1);
					}
					list.add(item);
				}
			}
			result = list.toArray(new ObjectInfo[list.size()]);
		} catch (JSONException e) {
		}
		return result;
	}

	public double getObjectAcceleration(double defaultValue) {
		try {
			// The caller's default is used both when "accel" is absent and when "objects" is
			// missing or malformed.
			return json.getJSONObject("objects").has("accel") ? json.getJSONObject("objects").getDouble("accel") : defaultValue;
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	/*======================================= Junction configuration =======================================*/

	public int getJunctScore(int junctIndex) {
		try {
			// Returns -1 for a missing key or an index outside the "junct" array, since the JSON
			// library throws JSONException there.
			return json.getJSONArray("junct").getJSONObject(junctIndex).getInt("score");
		} catch (JSONException e) {
		}
		return -1;
	}

	public int getJunctTiles(int junctIndex) {
		try {
			// The "r" count is required per junction; 0 is returned only on a JSON error.
			return json.getJSONArray("junct").getJSONObject(junctIndex).getInt("r");
		} catch (JSONException e) {
		}
		return 0;
	}

	public int getJunctRails(int junctIndex) {
		try {
			JSONObject junct = json.getJSONArray("junct").getJSONObject(junctIndex);
			// "t" is optional, and a junction without it has 0.
			if (junct.has("t")) {
				return junct.getInt("t");
			}
		} catch (JSONException e) {
		}
		return 0;
	}

	/**
	 * Treats each character as one digit, so "1357" gives [1,3,5,7] and "" gives an empty array. A
	 * non-digit throws NumberFormatException, which the JSONException handlers around callers
	 * don't catch.
	 */
	private Integer[] splitNumbers(String availableFor) {
		Integer[] items = new Integer[availableFor.length()];
		for (int i = 0; i < availableFor.length(); i++) {
			items[i] = Integer.parseInt(availableFor.substring(i, i + 1));
		}
		return items;
	}

	public static enum PathType {
		CAR, CAR_BESIDE_TRAM, TRAM
	}
	
	public static enum PathDirection {
		IN, OUT
	}
	
	public static enum RoadType {
		NARROW, BROAD
	}

	/**
	 * Builds a two-point segment between a lane point near the junction and the junction border,
	 * ordered by direction. The result is in unit-square coordinates, or null on a JSON error.
	 */
	public Point[] getVehicleBorderPath(int tilePosition, PathType pathType, PathDirection pathDirection) {
		Point[] points;
		try {
			// Folds tile positions onto the two templates: odd positions (corners) give 1 and even
			// ones (edges) give 2, e.g. 5 → 4%2+1 = 1 and 6 → 5%2+1 = 2.
			int pos = (tilePosition - 1) % 2 + 1;
			// Only CAR uses the "r" template; CAR_BESIDE_TRAM and TRAM both read the "rt" one.
			String pointName = "road_" + pos + "_" + (pathType == PathType.CAR ? "r" : "rt");
			JSONArray coord = json.getJSONObject("starts").getJSONArray(pointName);
			Point point = new Point(coord.getDouble(0), coord.getDouble(1));
			computePathPointCoordinates(point, pos, pathType, pathDirection);
			Point borderPoint;
			// An edge lane runs straight up to y = 0. A corner lane is projected along a 45°
			// diagonal to whichever border, x = 0 or y = 0, it reaches first. For example, (0.2,
			// 0.3) gives (0, 0.1).
			if (pos == 2) {
				borderPoint = new Point(point.x, 0); // opposite point of point on the border
			} else if (point.x <= point.y) {
				borderPoint = new Point(0, (point.y - point.x)); // opposite point of point on the border
			} else {
				borderPoint = new Point((point.x - point.y), 0); // opposite point of point on the border
			}
			// IN runs from the border inward; OUT runs from the lane point out to the border.
			if (pathDirection == PathDirection.IN) {
				points = new Point[] {borderPoint, point};
			} else {
				points = new Point[] {point, borderPoint};
			}
			if (pos == 2) {
				// Edge templates are local to their tile, so they are moved right by one tile
				// width into the top-middle tile at x = 1/3.
				transformMove(points, 1./3, 0);
			}
			// Factor 1 turns about (0.5, 0.5), the centre of the whole junction, which carries
			// positions 1–2 onto the other sides.
			computePathPointCoordinatesForPosition(tilePosition, points, 1);
		} catch (JSONException e) {
			points = null;
		}
		return points;
	}
	
	/**
	 * Positions 1–2 are left as is, 3–4 get one quarter turn, 5–6 two and 7–8 three. Any other
	 * value leaves the points unchanged.
	 */
	private void computePathPointCoordinatesForPosition(int tilePosition, Point[] points, double factor) {
		switch (tilePosition) {
		case 3:
		case 4:
			transformRotateRight(points, factor);
			break;
		case 5:
		case 6:
			transformRotateRight(points, factor);
			transformRotateRight(points, factor);
			break;
		case 7:
		case 8:
			transformRotateRight(points, factor);
			transformRotateRight(points, factor);
			transformRotateRight(points, factor);
			break;
		}
	}

	/**
	 * Changes pointRef in place. For TRAM, an edge point is centred in its tile at x = 1/6 and a
	 * corner point is moved onto the diagonal, e.g. (0.1, 0.3) → (0.2, 0.2). For OUT, an edge
	 * point is mirrored across the tile's vertical centre line and a corner point is mirrored
	 * across the diagonal by swapping its coordinates, e.g. (0.1, 0.2) → (0.2, 0.1).
	 */
	private void computePathPointCoordinates(Point pointRef, int pos, PathType pathType, PathDirection pathDirection) {
		final double tileSize = 1./3;
		if (pathType == PathType.TRAM) {
			if (pos == 2) {
				pointRef.x = tileSize/2;
			} else {
				pointRef.x = pointRef.y = (pointRef.x + pointRef.y)/2;
			}
		}
		if (pathDirection == PathDirection.OUT) {
			if (pos == 2) {
				pointRef.x = tileSize - pointRef.x;
			} else {
				double temp = pointRef.x;
				pointRef.x = pointRef.y;
				pointRef.y = temp;
			}
		}
	}

	/**
	 * Returns a single point read from the "center_" templates. These are local to one tile: the
	 * point is turned about that tile's centre (1/6, 1/6) and then moved by (1/3, 1/3) into the
	 * middle tile of the grid.
	 */
	public Point[] getVehicleCenterPath(int tilePosition, PathType pathType, PathDirection pathDirection) {
		Point[] points;
		try {
			int pos = (tilePosition - 1) % 2 + 1;
			String pointName = "center_" + pos + "_" + (pathType == PathType.CAR ? "r" : "rt");
			JSONArray coord = json.getJSONObject("starts").getJSONArray(pointName);
			Point point = new Point(coord.getDouble(0), coord.getDouble(1));
			computePathPointCoordinates(point, pos, pathType, pathDirection);
			points = new Point[] {point};
			double tileSize = 1./3;
			computePathPointCoordinatesForPosition(tilePosition, points, tileSize);
			transformMove(points, tileSize, tileSize);
		} catch (JSONException e) {
			points = null;
		}
		return points;
	}

	private void transformMove(Point[] points, double dx, double dy) {
		for (Point point: points) {
			point.x += dx;
			point.y += dy;
		}
	}

	/**
	 * Turns each point a quarter turn about (tileSize/2, tileSize/2). With tileSize 1, (0.2, 0)
	 * becomes (1, 0.2), so the top side goes to the right side, clockwise in y-down screen
	 * coordinates, matching how positions 1→3 and 2→4 advance.
	 */
	private void transformRotateRight(Point[] points, double tileSize) {
		double shift = tileSize / 2;
		for (Point point: points) {
			double x = point.x - shift;
			double y = point.y - shift;
			point.x = shift - y;
			point.y = x + shift;
		}
	}

	/**
	 * Each time_limit and score_limit getter returns -1 when its section or key is absent, so a
	 * configured -1 looks the same as a missing value.
	 */
	public double getMaxTimeLimit() {
		try {
			return json.getJSONObject("time_limit").getDouble("start");
		} catch (JSONException e) {
		}
		return -1;
	}

	public double getMinTimeLimit() {
		try {
			return json.getJSONObject("time_limit").getDouble("min");
		} catch (JSONException e) {
		}
		return -1;
	}

	public double getTimeLimitFactor() {
		try {
			return json.getJSONObject("time_limit").getDouble("each");
		} catch (JSONException e) {
		}
		return -1;
	}

	public int getDifficultyMin() {
		try {
			return json.getJSONObject("score_limit").getInt("start");
		} catch (JSONException e) {
		}
		return -1;
	}

	public int getDifficultyMax() {
		try {
			return json.getJSONObject("score_limit").getInt("max");
		} catch (JSONException e) {
		}
		return -1;
	}

	public double getDifficultyInc() {
		try {
			return json.getJSONObject("score_limit").getDouble("each");
		} catch (JSONException e) {
		}
		return -1;
	}

	public double getDifficultyVarFactor() {
		try {
			return json.getJSONObject("score_limit").getDouble("var");
		} catch (JSONException e) {
		}
		return -1;
	}

	/**
	 * One entry of "time_bonus", read from a two-element array [factor, bonus].
	 */
	public class TimeBonus {

		public double factor;
		public int bonus;

	}

	public TimeBonus[] getTimeBonuses() {
		TimeBonus[] info;
		try {
			// A single malformed pair makes the whole result null.
			JSONArray list = json.getJSONArray("time_bonus");
			info = new TimeBonus[list.length()];
			for (int i = 0; i < list.length(); i++) {
				info[i] = new TimeBonus();
				info[i].factor = list.getJSONArray(i).getDouble(0);
				info[i].bonus = list.getJSONArray(i).getInt(1);
			}
		} catch (JSONException e) {
			info = null;
		}
		return info;
	}

	public int getExtraBonusSpeed() {
		// Returns -1 when the "extra_bonus" section or the key is missing, like the other bonus
		// getters below.
		return getInt("extra_bonus", "speed");
	}

	public int getExtraBonusTram() {
		return getInt("extra_bonus", "tram");
	}

	public int getExtraBonusBus() {
		return getInt("extra_bonus", "bus");
	}

	public int getExtraBonusNomain() {
		return getInt("extra_bonus", "nomain");
	}

	public int getExtraBonusFail() {
		return getInt("extra_bonus", "fail");
	}

	public int getPathSegments() {
		try {
			// Returns -1 when the value is absent.
			return json.getInt("path_segments");
		} catch (JSONException e) {
		}
		return -1;
	}

	public int getSimulSteps() {
		try {
			return json.getInt("simul_steps");
		} catch (JSONException e) {
		}
		return -1;
	}

	/*======================================= Decoration configuration =======================================*/

	public static class DecorInfo implements Serializable {

		private static final long serialVersionUID = -5159949297859754275L;
		/**
		 * Tile positions (1–8) where the decoration may stand, parsed digit by digit from the
		 * "availableFor" string.
		 */
		public Integer[] availableFor;
		public String name;
		public double length;
		public double width;
		public double offsetX;
		public double offsetY;
		public Decoration.Category category;

	}

	public DecorInfo[] listDecors(Context context) {
		return listDecors(context, null, null);
	}

	/**
	 * Every entry is fully parsed and measured before the filters run, so one malformed entry
	 * anywhere makes the result null even if it would have been filtered out. A null filter
	 * accepts everything.
	 */
	public DecorInfo[] listDecors(Context context, Integer positionFilter, Decoration.Category categoryFilter) {
		DecorInfo[] array = null;
		try {
			JSONArray list = json.getJSONArray("decorations");
			List<DecorInfo> decorsList = new LinkedList<DecorInfo>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject decor = list.getJSONObject(i);
				DecorInfo info = new DecorInfo();
				info.availableFor = splitNumbers(decor.getString("availableFor"));
				info.name = decor.getString("name");
				info.length = getReqWidth(context, info.name);
				info.width = getReqHeight(context, info.name);
				info.category = Decoration.Category.fromString(decor.getString("category"));
				JSONArray offsetJson = decor.getJSONArray("offset");
				info.offsetX = offsetJson.getDouble(0);
				info.offsetY = offsetJson.getDouble(1);
				// List.contains compares by equals, so Integer values match when they are
				// numerically equal.
				if (positionFilter != null && !Arrays.asList(info.availableFor).contains(positionFilter))
					continue;
				if (categoryFilter != null && !info.category.equals(categoryFilter))
					continue;
				decorsList.add(info);
			}
			array = decorsList.toArray(new DecorInfo[decorsList.size()]);
		} catch (JSONException e) {
		}
		return array;
	}

	/**
	 * Nested lookups with a -1 fallback, unlike the single-key variants below, which throw.
	 */
	private double getDouble(String name1, String name2) {
		try {
			return json.getJSONObject(name1).getDouble(name2);
		} catch (JSONException e) {
		}
		return -1;
	}

	private int getInt(String name1, String name2) {
		try {
			return json.getJSONObject(name1).getInt(name2);
		} catch (JSONException e) {
		}
		return -1;
	}

	/**
	 * Single-key values are treated as required: a missing key throws IllegalStateException
	 * instead of returning a fallback.
	 */
	private int getInt(String name) {
		try {
			return json.getInt(name);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private double getDouble(String name) {
		try {
			return json.getDouble(name);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getMaximalJunctionRotation() {
		return getInt("draw_rotation_limit");
	}

	public long getCarIncomingDuration() {
		// The configured seconds become milliseconds, e.g. 0.75 → 750.
		return Math.round(getDouble("launch_animation_time") * 1000);
	}

	public long getFadeDuration() {
		return 300;
	}

	public class SignInfo {
		/** file name without extension */
		public String image;
		public double length;
		public double width;
	}

	/*======================================= Sign configuration =======================================*/

	public Point getSignPosition(int tilePosition, RoadType roadType) {
		try {
			// BROAD roads read the "rt" templates and NARROW ones the "r" templates. pos_1 is the
			// corner template, pos_2 the edge template, and the optional pos_3 replaces pos_1 for
			// positions 3 and 7 only.
			JSONArray jsonPos1 = json.getJSONObject("signs").getJSONArray("pos_1_" + (roadType.equals(RoadType.BROAD) ? "rt" : "r"));
			double x1 = jsonPos1.getDouble(0);
			double y1 = jsonPos1.getDouble(1);
			JSONArray jsonPos2 = json.getJSONObject("signs").getJSONArray("pos_2_" + (roadType.equals(RoadType.BROAD) ? "rt" : "r"));
			double x2 = jsonPos2.getDouble(0);
			double y2 = jsonPos2.getDouble(1);
			double x3 = 0;
			double y3 = 0;
			boolean isPos3 = false;
			if (json.getJSONObject("signs").has("pos_3_" + (roadType.equals(RoadType.BROAD) ? "rt" : "r"))) {
				JSONArray jsonPos3 = json.getJSONObject("signs").getJSONArray("pos_3_" + (roadType.equals(RoadType.BROAD) ? "rt" : "r"));
				x3 = jsonPos3.getDouble(0);
				y3 = jsonPos3.getDouble(1);
				isPos3 = true;
			}
			
			Point result;
			double tileSize = 1./3;
			// Each case places a template into the unit square by mirroring or turning. Without
			// pos_3, position 3 with x1 = 0.1, y1 = 0.05 gives (2/3 + 0.1, 1/3 − 0.05) ≈ (0.767,
			// 0.283), and position 5 mirrors pos_1 through the centre as (1 − x1, 1 − y1). Numbers
			// outside 1–8 give null.
			switch (tilePosition) {
			case 1:
				result = new Point(x1, y1);
				break;
			case 2:
				result = new Point(tileSize + x2, y2);
				break;
			case 3:
				result = isPos3 ? new Point(2*tileSize + x3, y3) : new Point(2*tileSize + x1, tileSize - y1);
				break;
			case 4:
				result = new Point(2*tileSize + tileSize - y2, tileSize + x2);
				break;
			case 5:
				result = new Point(2*tileSize + tileSize - x1, 2*tileSize + tileSize - y1);
				break;
			case 6:
				result = new Point(2*tileSize - x2, 3*tileSize - y2);
				break;
			case 7:
				result = isPos3 ? new Point(tileSize - x3, 3*tileSize - y3) : new Point(tileSize - x1, 2*tileSize + tileSize - y1);
				break;
			case 8:
				result = new Point(y2, 2*tileSize - x2);
				break;
			default:
				result = null;
			}
			return result;
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Top-left corner of each border tile, going clockwise from the top-left corner tile. Index 0
	 * repeats position 1, and an index outside 0–8 throws ArrayIndexOutOfBoundsException.
	 */
	private Point getTilePosition(int tilePosition) {
		final double[] x = new double[] {0, 0, 1./3, 2./3, 2./3, 2./3, 1./3, 0, 0};
		final double[] y = new double[] {0, 0, 0, 0, 1./3, 2./3, 2./3, 2./3, 1./3};
		return new Point(x[tilePosition], y[tilePosition]);
	}

	/**
	 * The first decoration whose name matches and whose availableFor includes the tile adds its
	 * offset to the tile corner. If none matches, the bare tile corner is returned, so null means
	 * only a JSON error.
	 */
	public Point getDecorPosition(int tilePosition, String decorName) {
		try {
			Point point = getTilePosition(tilePosition);
			JSONArray decorations = json.getJSONArray("decorations");
			for (int i = 0; i < decorations.length(); i++) {
				JSONObject decor = decorations.getJSONObject(i);
				if (decor.getString("name").equals(decorName) && Arrays.asList(splitNumbers(decor.getString("availableFor"))).contains(tilePosition)) {
					JSONArray offset = decor.getJSONArray("offset");
					point.x += offset.getDouble(0);
					point.y += offset.getDouble(1);
					return point;
				}
			}
			return point;
		} catch (JSONException e) {
		}
		return null;
	}

	public SignInfo getSign(Context context, Sign.Type type, boolean opposite) {
		SignInfo info;
		try {
			info = new SignInfo();
			// The sign section key is the enum constant's name in lower case.
			info.image = json.getJSONObject("signs").getJSONObject(type.toString().toLowerCase()).getString("image");
			info.length = getReqWidth(context, info.image);
			info.width = getReqHeight(context, info.image);
		} catch (JSONException e) {
			info = null;
		}
		return info;
	}

	/**
	 * Required value: a missing or malformed "draw_translation" throws IllegalStateException.
	 */
	public Vector getJunctionTranslation() {
		try {
			JSONArray jsonArray = json.getJSONArray("draw_translation");
			return new Vector(jsonArray.getDouble(0), jsonArray.getDouble(1));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * "result" holds [threshold, id] pairs that must be sorted by descending threshold, and the
	 * first threshold not above the score wins. With [[80,"a"],[50,"b"],[0,"c"]], a score of 65
	 * gives "b". Negative scores count as 0, and no match throws.
	 */
	public String getResultEvaluationId(int score) {
		if (score < 0)
			score = 0;
		try {
			JSONArray jsonArray = json.getJSONArray("result");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONArray pair = jsonArray.getJSONArray(i);
				if (score >= pair.getInt(0)) { // array is sorted
					return pair.getString(1);
				}
			}
			throw new IllegalStateException("no result evaluation found for " + score);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Fills or overwrites the shared cache, so later size lookups for this name skip decoding the
	 * asset.
	 */
	public void setBitmapSize(String bitmapName, int width, int height) {
		synchronized (bitmapSizes) {
			bitmapSizes.put(bitmapName, new Double[] {new Double(width), new Double(height)});
		}
	}

	/** relative to canvas size */
	public double getReqWidth(Context context, String bitmapName) {
		// Pixel width divided by canvas width, e.g. a 120 px sprite on a 960 px canvas gives
		// 0.125.
		return getBitmapSize(context, bitmapName)[0] / getCanvasSize(context);
	}

	/** relative to canvas size */
	public double getReqHeight(Context context, String bitmapName) {
		return getBitmapSize(context, bitmapName)[1] / getCanvasSize(context);
	}

	/**
	 * Locks on the shared map instead of this, so it shares one lock with getCanvasSize, which
	 * calls it while already holding that lock (Java locks are reentrant).
	 */
	public void setCanvasSize(int canvasSize) {
		synchronized (bitmapSizes) {
			this.canvasSize = canvasSize;
		}
	}

	/**
	 * While unknown, takes the width of the first "graphics" asset whose name starts with "junct".
	 * inJustDecodeBounds makes BitmapFactory fill only outWidth and outHeight without loading
	 * pixels. If no such file exists, canvasSize stays 0 and the next call searches again.
	 */
	public double getCanvasSize(Context context) {
		synchronized (bitmapSizes) {
			if (canvasSize < 1) {
				AssetManager assetManager = context.getAssets();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				try {
					for (String bitmap : assetManager.list("graphics")) {
						if (bitmap.startsWith("junct")) {
							try (InputStream in = assetManager.open("graphics/" + bitmap)) {
								BitmapFactory.decodeStream(in, null, options);
							}
							setCanvasSize(options.outWidth);
							break;
						}
					}
				} catch (IOException e) {
					Common.logE("error while obtaining canvas size", e);
					throw new IllegalStateException(e);
				}
			}
			return canvasSize;
		}
	}
	/**
	 * Looks up by file name without extension, decoding bounds only on a cache miss. The lock is
	 * held across the asset I/O, so each name is measured once even under concurrent calls. If no
	 * asset matches, the returned array holds nulls and nothing is cached.
	 */
	private Double[] getBitmapSize(Context context, String bitmapName) {
		synchronized (bitmapSizes) {
			Double[] sizes = bitmapSizes.get(bitmapName);
			if (sizes == null) {
				AssetManager assetManager = context.getAssets();
				sizes = new Double[2];
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				try {
					for (String bitmap : assetManager.list("graphics")) {
						if (bitmapName.equals(Common.getFilenameWithoutExt(bitmap))) {
							try (InputStream in = assetManager.open("graphics/" + bitmap)) {
								BitmapFactory.decodeStream(in, null, options);
							}
							sizes[0] = new Double(options.outWidth);
							sizes[1] = new Double(options.outHeight);
							bitmapSizes.put(bitmapName, sizes);
							break;
						}
					}
				} catch (IOException e) {
					Common.logE("error while obtaining canvas size", e);
					throw new IllegalStateException(e);
				}
			}
			return sizes;
		}
	}

	/*======================================= Education configuration =======================================*/

	/** @return null if error */
	public Map<String, String> getEduCityNames() {
		Map<String, String> cities = new TreeMap<String, String>();
		try {
			JSONObject dangerousJunctions = json.getJSONObject("dangerousJunctions");
			Iterator<String> iterator = dangerousJunctions.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				cities.put(key, dangerousJunctions.getJSONObject(key).getString("name"));
			}
		} catch (JSONException e) {
			cities = null;
		}
		return cities;
	}

	/**
	 * One dangerous junction; cityName holds the city id passed in, not the display name.
	 */
	public class EduJunctionInfo {

		public String name;
		public String title;
		public int year;
		public int accidents;
		public String cityName;
		public String description;
		public double latitude;
		public double longitude;

	}

	/** list of dangerous junctions for city (city name is id of city) */
	/** @return null if error */
	public List<EduJunctionInfo> getEduDangerousJunctions(String cityId) {
		List<EduJunctionInfo> list;
		try {
			JSONArray jsonList = json.getJSONObject("dangerousJunctions").getJSONObject(cityId).getJSONArray("junctions");
			list = new ArrayList<EduJunctionInfo>(jsonList.length());
			for (int i = 0; i < jsonList.length(); i++) {
				JSONObject jsonObj = jsonList.getJSONObject(i);
				EduJunctionInfo obj = new EduJunctionInfo();
				obj.name = jsonObj.getString("name");
				obj.title = jsonObj.getString("title");
				obj.year = jsonObj.optInt("year");
				obj.accidents = jsonObj.optInt("accidents");
				obj.cityName = cityId;
				obj.description = jsonObj.getString("description");
				obj.latitude = Double.parseDouble(jsonObj.getString("latitude"));
				obj.longitude = Double.parseDouble(jsonObj.getString("longitude"));
				list.add(obj);
			}
		} catch (JSONException e) {
			list = null;
		}
		return list;
	}

	/*======================================= additional methods =======================================*/

	public synchronized boolean isBitmapsPreloaded() {
		return bitmapsPreloaded;
	}

	public synchronized void setBitmapsPreloaded(boolean bitmapsPreloaded) {
		this.bitmapsPreloaded = bitmapsPreloaded;
	}

	/**
	 * Returns full asset names, with extension, whose base name starts with the prefix, in the
	 * order AssetManager.list gives them.
	 */
	public List<String> getSnowFlakesNames(Context context) {
		List<String> filenames = new ArrayList<String>();
		AssetManager assetManager = context.getAssets();
		try {
			for (String bitmap : assetManager.list("graphics")) {
				if (Common.getFilenameWithoutExt(bitmap).startsWith("ma-vlocka-")) {
					filenames.add(bitmap);
				}
			}
		} catch (IOException e) {
			Common.logE("error while obtaining snow flakes name", e);
			throw new IllegalStateException(e);
		}
		return filenames;
	}

}
