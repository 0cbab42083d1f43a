/*
 * Shows each top-list item as a row inflated from the top_list_item layout, with the user name and
 * the score put into its two text views.
 */
package cz.ixvorix.krizovatky.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.domain.TopList;

import java.util.List;

/**
 * One top list row per item: the user name and the score.
 */
public class ItemAdapter extends ArrayAdapter<TopList.Item> {

	public ItemAdapter(Context context, List<TopList.Item> items) {
		super(context, R.layout.top_list_item, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is and only a missing row is inflated; attachToRoot is
		// false because the list view adds the returned row itself.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.top_list_item, parent, false);
		TopList.Item item = getItem(position);
		((TextView) row.findViewById(R.id.itemName)).setText(item.getUserName());
		((TextView) row.findViewById(R.id.itemScore)).setText(String.valueOf(item.getScore()));
		return row;
	}
}
