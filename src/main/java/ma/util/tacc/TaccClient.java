/*
 * Fetches message text by key over HTTP and keeps it in a static map shared by every instance,
 * each entry expiring a number of minutes after it was stored. getMessage returns a cached entry
 * while it is still valid, and otherwise fetches TACC_URL_GET plus the key and stores the result.
 * A null result is stored as an empty string for failCacheTTL minutes, and any other result for
 * cacheTTL minutes. Two threads missing the same key may both fetch, and the later put replaces
 * the earlier one.
 */
package ma.util.tacc;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ma.util.social.AbstractHttpService;

import org.apache.log4j.Logger;

public class TaccClient extends AbstractHttpService {

	private static Map<String, MessageEntry> messages = new ConcurrentHashMap<String, MessageEntry>();

	protected Logger log = Logger.getLogger(getClass());

	/**
	 * The system property "tacc.url" points the client at another service.
	 */
	public final String TACC_URL_GET = System.getProperty("tacc.url", "http://tacc.service.example/get/");

	/**
	 * Minutes that a non-null fetch result stays cached; failCacheTTL holds the minutes for a null
	 * result. The boolean constructor keeps both defaults.
	 */
	private int cacheTTL = 2;
	private int failCacheTTL = 15;

	public TaccClient() {}

	public TaccClient(int cacheTTL, int failCacheTTL) {
		this.cacheTTL = cacheTTL;
		this.failCacheTTL = failCacheTTL;
	}

	public TaccClient(boolean useAppengine) {
		super(useAppengine);
	}

	public String getMessage(String key) {
		String message;
		MessageEntry messageEntry = messages.get(key);
		if (messageEntry != null && messageEntry.isValid()) {
			message = messageEntry.getMessage();
		} else {
			message = fetchUrl(TACC_URL_GET + key);
			int ttl;
			if (message == null) {
				message = "";
				ttl = failCacheTTL;
			} else {
				ttl = cacheTTL;
			}
			messages.put(key, new MessageEntry(message, ttl));
		}
		return message;
	}

	/**
	 * Holds a cached message with an absolute expiry time, computed once at construction as the
	 * current time plus ttl minutes.
	 */
	protected static class MessageEntry {
		private String message;
		private Date expires;

		public MessageEntry(String message, int ttl) {
			this.message = message;
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, ttl);
			this.expires = cal.getTime();
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public Date getExpires() {
			return expires;
		}

		public void setExpires(Date expires) {
			this.expires = expires;
		}

		public boolean isValid() {
			// Valid only while the expiry is strictly in the future, so a ttl of 0 or less is
			// already expired at the next lookup.
			return expires.after(new Date());
		}

	}

}
