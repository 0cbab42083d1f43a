/*
 * Holds a player's registration details. Name, email and phone are filled in before registering,
 * and userId keeps its default 0 until it is set from the server's reply.
 */
package cz.ixvorix.krizovatky.android.domain;

/**
 * Registered player; the id is assigned by the game server.
 */
public class User {

	private int userId;
	private String name;
	private String email;
	private String phone;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
