package ma.util.android.tools;

import ma.util.tools.Url;

/**
 * String helpers for Android screens.
 */
public class StringTool extends ma.util.tools.StringTool {

    /**
     * Joins a one-letter Czech preposition or conjunction (k s v z o u a i) to the next word with
     * a no-break space, so that it never ends a line.
     */
    public static String nonBreakAfterPrepositions(String text) {
        if (text == null) return null;
        return text.replaceAll("(?<![\\p{L}\\p{N}])([ksvzouaiKSVZOUAI]) +", "$1\u00A0");
    }

    public static String encodeUrl(String text) {
        return Url.encode(text);
    }

    /**
     * "street, postalCode city", leaving out the empty parts.
     */
    public static String renderAddress(String street, String city, String postalCode) {
        String place = addString(postalCode, city, " ");
        String address = addString(street, place);
        return address == null ? "" : address;
    }
}
