/*
 * Submits a finished game's score, duration and round count for a user as the "result" operation,
 * together with a signature computed over those same four values. Any OK reply counts as success
 * and yields no data.
 */
package cz.ixvorix.krizovatky.android.api;

import cz.ixvorix.krizovatky.android.domain.User;
import cz.ixvorix.krizovatky.android.util.SignatureTool;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultApiCommand extends ApiCommand<Void> {

	public ResultApiCommand(User user, int score, int duration, int rounds) {
		// user must be non-null; its id is read once, here.
		super("result", buildJson(user.getUserId(), score, duration, rounds));
	}

	private static JSONObject buildJson(int userId, int score, int duration, int rounds) {
		try {
			JSONObject json = new JSONObject();
			json.put("userId", userId);
			json.put("score", score);
			json.put("duration", duration);
			json.put("rounds", rounds);
			json.put("signature", SignatureTool.sign(userId, score, duration, rounds));
			return json;
		} catch (JSONException e) {
			// Turned into an unchecked exception so the super call in the constructor needs no try
			// block.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void parseJson(JSONObject data, ProcessResultCallback<Void> processResultCallback) throws JSONException {
		// Any content in the reply's "data" is ignored.
		processResultCallback.processOk(null);
	}

}
