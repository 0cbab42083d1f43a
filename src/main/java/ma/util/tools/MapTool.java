package ma.util.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapTool {

    private MapTool() {
    }

    /**
     * Returns null for a null list.
     */
    public static List<Map<String, Object>> normalize(List<Map<String, Object>> pList) {
        List lList = null;

        if (pList == null) {
            lList = null;
        } else {
            lList = new ArrayList();
            int i = 0;
            for (Map<String, Object> lMap : pList) {
                i = i + 1;
                lList.add(MapTool.normalize(lMap));
                // The row number is added after the map is normalized, so its key stays
                // "row_number"; normalizing afterwards would rename it "rowNumber". Numbers start
                // at 1, and the returned list holds the same map instances as pList.
                lMap.put("row_number", new Integer(i));
            }
        }

        return lList;
    }

    /**
     * Normalizes a map of dbName represented params to its java equivalent. The db names are underscore
     * separated.
     */
    public static <V> Map<String, V> normalize(Map<String, V> pMap) {
        // A null map yields a new empty map, never null.
        if (pMap == null) {
            pMap = new HashMap();
        } else {
            //When you change the keys you must remove the old ones
            Set<String> lKeySet = new HashSet(pMap.keySet());
            for (String lKey : lKeySet) {
                V lValue = pMap.remove(lKey);
                pMap.put(MapTool.getJavaName(lKey), lValue);
            }
        }

        return pMap;
    }

    /**
     * Converts a sql-db String to java string. Separated by _ and no capitals.
     */
    protected static String getJavaName(String sqlName) {
        // Lower-cases first, so "USER_ID" becomes "userId".
        return MapTool.getJavaName(sqlName.toLowerCase(), false);
    }

    /**
     * converts a sql-db String to java string. Separated by _ and capitalizad.
     */
    protected static String getJavaName(String sqlName, boolean ucFirst) {
        // Each segment after an underscore is capitalized recursively, so "a_b_c" gives "aBC". A
        // trailing or doubled underscore leaves an empty segment, and firstToUc throws on it.
        int pos = sqlName.indexOf("_");
        if (pos == -1) {
            if (ucFirst) {
                sqlName = firstToUc(sqlName);
            }
        } else {
            if (ucFirst) {
                sqlName = firstToUc(sqlName.substring(0, pos)) + getJavaName(sqlName.substring(pos + 1), true);
            } else {
                sqlName = sqlName.substring(0, pos) + getJavaName(sqlName.substring(pos + 1), true);
            }
        }
        return sqlName;
    }

    /**
     * Capitalizes first character.
     */
    protected static String firstToUc(String str) {
        // Throws StringIndexOutOfBoundsException on an empty string.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Renders a map with 3 pairs. So parameters are Pair1Key, Pair1Value, Pair2Key, Pair2Value, Pair3Key, Pair3Value,
     * order is important.
     */
    public static Map<String, Object> renderMap(String pPair1Key, Object pPair1Value, String pPair2Key, Object pPair2Value, String pPair3Key, Object pPair3Value) {
        return MapTool.renderMap(new String[] {pPair1Key, pPair2Key, pPair3Key}, new Object[] {pPair1Value, pPair2Value, pPair3Value});
    }

    /**
     * Render and initializes a map with one key value pair. Optimized for types <String, Object>
     */
    public static Map<String, Object> renderMap(String pPairKey, Object pPairValue) {
        return MapTool.renderMap(new String[] {pPairKey}, new Object[] {pPairValue});
    }

    /**
     * Renders a map with 2 pairs. So parameters are Pair1Key, Pair1Value, Pair2Key, Pair2Value, order is important.
     */
    public static Map<String, Object> renderMap(String pPair1Key, Object pPair1Value, String pPair2Key, Object pPair2Value) {
        return MapTool.renderMap(new String[] {pPair1Key, pPair2Key}, new Object[] {pPair1Value, pPair2Value});
    }


    /**
     * Renders a map from two arrays, all values are added to the map. Optimized for types <String, Object>
     */
    public static Map<String, Object> renderMap(String[] pKeys, Object[] pValues) {
        // pValues must be at least as long as pKeys. Extra values are ignored, and a repeated key
        // keeps its last value.
        Map<String, Object> lRes = new HashMap((int) (pKeys.length * 1.3));

        for (int i = 0; i < pKeys.length; i++) {
            lRes.put(pKeys[i], pValues[i]);
        }

        return lRes;
    }


    /**
     * Renders a map with 4 pairs. So parameters are Pair1Key, Pair1Value, Pair2Key, Pair2Value, Pair3Key, Pair3Value,
     * order is important.
     */
    public static Map<String, Object> renderMap(String pPair1Key, Object pPair1Value, String pPair2Key, Object pPair2Value, String pPair3Key, Object pPair3Value, String pPair4Key, Object pPair4Value) {
        return MapTool.renderMap(new String[] {pPair1Key, pPair2Key, pPair3Key, pPair4Key}, new Object[] {pPair1Value, pPair2Value, pPair3Value, pPair4Value});
    }

    /**
     * Renders a map with 5 pairs. So parameters are Pair1Key, Pair1Value, Pair2Key, Pair2Value, Pair3Key, Pair3Value,
     * order is important.
     */

    public static Map<String, Object> renderMap(String pPair1Key, Object pPair1Value, String pPair2Key, Object pPair2Value, String pPair3Key, Object pPair3Value, String pPair4Key, Object pPair4Value, String pPair5Key, Object pPair5Value) {
        return MapTool.renderMap(new String[] {pPair1Key, pPair2Key, pPair3Key, pPair4Key, pPair5Key}, new Object[] {pPair1Value, pPair2Value, pPair3Value, pPair4Value, pPair5Value});
    }


    /**
     * Just as renderMap<String, Object>, but without specifications. Optimized for types <String, String>
     */
    public static Map<String, String> renderStringMap(String[] pKeys, String[] pValues) {
        // Follows the same rules as renderMap(String[], Object[]).
        Map<String, String> lRes = new HashMap((int) (pKeys.length * 1.3));

        for (int i = 0; i < pKeys.length; i++) {
            lRes.put(pKeys[i], pValues[i]);
        }

        return lRes;
    }

    /**
     * Renders a String map with one key value pair.
     */
    public static Map<String, String> renderStringMap(String pKey, String pValue) {
        return MapTool.renderStringMap(new String[] {pKey}, new String[] {pValue});
    }


}
