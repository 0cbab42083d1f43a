/*
 * Holds one leaderboard: entries in the order they were added, plus the current player's rank and
 * score. The rank and score stay 0 when the reply did not include them.
 */
package cz.ixvorix.krizovatky.android.domain;

import java.util.ArrayList;
import java.util.List;

public class TopList {

	
	public static enum Type {
		MONTH,
		TOP,
	}
	
	public static class Item {
		private String userName;
		private int score;
		
		public Item(String userName, int score) {
			super();
			this.userName = userName;
			this.score = score;
		}

		public String getUserName() {
			return userName;
		}

		public int getScore() {
			return score;
		}
	
	}
	
	
	private int userScore;
	private int userOrder;
	/**
	 * getItems returns this list itself, not a copy, so changes made through it affect this
	 * TopList.
	 */
	private List<Item> items = new ArrayList<TopList.Item>();
	private Type type;
	
	public TopList(Type type) {
		this.type = type;
	}

	public void addItem(Item item) {
		items.add(item);		
	}

	public void setUserOrder(int order) {
		this.userOrder = order;
	}

	public void setUserScore(int score) {
		this.userScore = score;
	}

	public Type getType() {
		return type;
	}

	public List<Item> getItems() {
		return items;
	}

	public int getUserOrder() {
		return userOrder;
	}

	public int getUserScore() {
		return userScore;
	}
	

}
