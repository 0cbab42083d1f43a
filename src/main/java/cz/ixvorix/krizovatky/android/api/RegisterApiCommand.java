/*
 * Builds the "register" request for the game server from a User's name, email and phone. parseJson
 * then passes the integer userId from the reply data to the result callback.
 */
package cz.ixvorix.krizovatky.android.api;

import cz.ixvorix.krizovatky.android.domain.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the user at the game server; the reply data holds the new user's id.
 */
public class RegisterApiCommand extends ApiCommand<Integer> {

	public RegisterApiCommand(User user) {
		super("register", buildJson(user));
	}

	private static JSONObject buildJson(User user) {
		try {
			JSONObject json = new JSONObject();
			json.put("name", user.getName());
			json.put("email", user.getEmail());
			json.put("phone", user.getPhone());
			return json;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void parseJson(JSONObject data, ProcessResultCallback<Integer> processResultCallback) throws JSONException {
		// getInt throws JSONException when userId is missing or not a number, and that exception
		// leaves parseJson.
		processResultCallback.processOk(data.getInt("userId"));
	}

}
