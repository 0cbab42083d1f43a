/*
 * Returns a new array one longer than the input, with the input shifted right by one and index 0
 * left null.
 */
package ma.util.tools;

public class ArrayTool {

    public static Object[] addFirstNull(Object[] values) {
        Object[] toReturn = new Object[values.length+1];
        System.arraycopy(values, 0, toReturn, 1, values.length);
        return toReturn;
    }
}
