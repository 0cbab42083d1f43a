/*
 * Wraps URLEncoder with UTF-8 form encoding, so a space becomes "+" and "é" becomes "%C3%A9";
 * every Java platform supports UTF-8, so the checked exception does not arise.
 */
package ma.util.tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL helpers.
 */
public class Url {

    /**
     * Form (application/x-www-form-urlencoded) encoding in UTF-8.
     */
    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
