/*
 * Computes HMAC-SHA256 over the text's UTF-8 bytes, using the key given at construction, and
 * returns the 32-byte result as 64 lower-case hex characters.
 */
package ma.util.tools;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed one-way signature (HMAC-SHA256) of a text, written in lower-case hex.
 */
public class SignatureTool {

    private final String key;

    public SignatureTool(String key) {
        this.key = key;
    }

    public String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                // Masking with 0xff turns a negative byte into 0..255, so -1 gives "ff", and %02x
                // pads to two digits, so 10 gives "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
