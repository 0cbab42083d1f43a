package cz.ixvorix.krizovatky.android.util;

/**
 * Signs a game result for the game server: a keyed digest of the values sent with it.
 */
public class SignatureTool {

	private static final String KEY = "krizovatky-result";

	public static String sign(int userId, int score, int duration, int rounds) {
		return new ma.util.tools.SignatureTool(KEY).sign(userId + ":" + score + ":" + duration + ":" + rounds);
	}
}
