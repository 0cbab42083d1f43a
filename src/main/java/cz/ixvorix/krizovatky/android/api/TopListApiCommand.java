/*
 * Requests a leaderboard of the given Type as the "top" operation, adding the user's id when a
 * user is given. parseJson fills a TopList with the player's own rank and score from "player" and
 * the ranked entries from "top". Either section may be absent.
 */
package cz.ixvorix.krizovatky.android.api;

import cz.ixvorix.krizovatky.android.domain.TopList;
import cz.ixvorix.krizovatky.android.domain.TopList.Type;
import cz.ixvorix.krizovatky.android.domain.User;
import cz.ixvorix.krizovatky.android.util.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopListApiCommand extends ApiCommand<TopList> {

	private static final String TAG = TopListApiCommand.class.getSimpleName();
	
	/**
	 * Kept so the parsed TopList carries the type that was requested.
	 */
	private Type type;
	
	public TopListApiCommand(User user, Type type) {
		super("top", buildJson(user, type));
		this.type = type;
	}

	private static JSONObject buildJson(User user, Type type) {
		try {
			JSONObject json = new JSONObject();
			// Sends the enum constant's name, for example "MONTH".
			json.put("type", type.toString());
			if (user != null) {
				json.put("userId", user.getUserId());
			}
			return json;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void parseJson(JSONObject data, ProcessResultCallback<TopList> processResultCallback) throws JSONException {
		TopList topList = new TopList(type);
		Common.logI(TAG, "API Command: " + data);
		// optJSONObject returns null when "player" is missing or is not an object; in that case
		// the user order and score stay at 0.
		if (data.optJSONObject("player") != null) {
			JSONObject player = data.getJSONObject("player");
			if (player.has("order")) {
				topList.setUserOrder(player.getInt("order"));
			}
			if (player.has("score")) {
				topList.setUserScore(player.getInt("score"));
			}
		}
		if (data.optJSONArray("top") != null) {
			// Entries keep their array order. Each one must have "name" and "score", otherwise the
			// JSONException is reported by ApiCommand as an internal error.
			JSONArray jsonArray = data.getJSONArray("top");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemJson = jsonArray.getJSONObject(i);
				topList.addItem(new TopList.Item(itemJson.getString("name"), itemJson.getInt("score")));
			}
		}
		processResultCallback.processOk(topList);
	}

}
