package ma.util.android.tools;

import ma.util.tools.ValueTool;

/**
 * Deep copies by serialization.
 */
public class CloneTool {

    /**
     * The object and all that it references must be Serializable; null when the copy fails.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deepClone(T orig) {
        return (T) ValueTool.deepCopy(orig);
    }
}
