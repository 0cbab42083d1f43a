package ma.util.social;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Base of the clients of HTTP services: fetches a URL's body as text.
 */
public abstract class AbstractHttpService {

    private static final int TIMEOUT = 10000;

    /**
     * Set for callers running on App Engine, where java.net.URL goes through its URL fetch
     * service; the fetch itself is the same.
     */
    protected final boolean useAppengine;

    protected AbstractHttpService() {
        this(false);
    }

    protected AbstractHttpService(boolean useAppengine) {
        this.useAppengine = useAppengine;
    }

    /**
     * HTTP GET; the body as UTF-8 text for status 200, null on any other status or failure.
     */
    protected String fetchUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = connection.getInputStream();
            try {
                return new String(is.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
