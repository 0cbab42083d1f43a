/*
 * Detail screen for one dangerous junction: it shows the city name, junction name, accident count
 * and text. It lets the user step to the previous or next junction across all cities. On creation
 * it flattens every city's junctions into one ordered list of key and name pairs. move finds the
 * current pair there, picks its neighbour with wrap-around and redraws through show. It extends
 * Activity directly, so it repeats the sound muting itself and gets no font setup or helper
 * closing from BaseActivity.
 */
package cz.ixvorix.krizovatky.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import cz.ixvorix.krizovatky.android.Config;
import cz.ixvorix.krizovatky.android.Config.EduJunctionInfo;
import cz.ixvorix.krizovatky.android.JunctionApplication;
import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.util.SoundTool;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Edu junction detail.
 */
public class EduMapActivity extends Activity implements OnClickListener {

	/**
	 * Each entry is {cityKey, junctionName}, ordered by city iteration order and then by Config's
	 * order within a city.
	 */
	private List<String[]> junctions = new ArrayList<String[]>();

	private Config config;

	private String currentCityKey;
	private String currentJunctionName;
	private TextView accidentsView;

	private TextView eduHeaderTextView;
	private TextView eduHeaderSubTextView;

	private NumberFormat numberFormat;

	private View btnMovePrevious;
	private View btnMoveNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edu_map);

		accidentsView = (TextView) findViewById(R.id.eduAccidents);
		numberFormat = NumberFormat.getInstance();

		findViewById(R.id.btnHome).setOnClickListener(this);

		btnMovePrevious = findViewById(R.id.btnMovePrevious);
		btnMoveNext = findViewById(R.id.btnMoveNext);
		btnMovePrevious.setOnClickListener(this);
		btnMoveNext.setOnClickListener(this);

		config = ((JunctionApplication)getApplication()).getConfig();

		eduHeaderTextView = (TextView) findViewById(R.id.eduHeaderText);
		eduHeaderSubTextView = (TextView) findViewById(R.id.eduHeaderSubText);

		Intent intent = getIntent();
		// Both extras are required; if either is missing the screen finishes before the list is
		// built.
		if (!intent.hasExtra("cityKey") || !intent.hasExtra("junctName")) {
			finish();
		} else {
			// init list
			for (String cityKey : config.getEduCityNames().keySet()) {
				for (EduJunctionInfo junctInfo : config
						.getEduDangerousJunctions(cityKey)) {
					junctions.add(new String[] { cityKey, junctInfo.name });
				}
			}

			currentCityKey = intent.getStringExtra("cityKey");
			currentJunctionName = intent.getStringExtra("junctName");

			show();
		}
	}

	private void show() {
		show(currentCityKey, currentJunctionName);
	}

	private void show(String cityKey, String junctionName) {

		String cityName = config.getEduCityNames().get(cityKey);
		eduHeaderTextView.setText(cityName);
		eduHeaderSubTextView.setText(junctionName);
		for (EduJunctionInfo junctInfo : config
				.getEduDangerousJunctions(cityKey)) {
			// The matching junction fills the accident, title and description views; if none
			// matches, those views keep their previous contents.
			if (junctInfo.name.equals(currentJunctionName)) {
				// The accident sentence appears only for a positive count; zero or less clears the
				// view. The count uses the default locale's grouping, e.g. 1234 becomes "1,234"
				// under an English locale.
				if (junctInfo.accidents > 0) {
					accidentsView.setText(String.format(
							(String) getText(R.string.edu_accidentsinfo), ""
									+ numberFormat.format(junctInfo.accidents),
							"" + junctInfo.year));
				} else {
					accidentsView.setText("");
				}
				((TextView) findViewById(R.id.eduTextTitle)).setText(junctInfo.title);
				((TextView) findViewById(R.id.eduTextDescription)).setText(junctInfo.description);
				break;
			}
		}

	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnHome) {
			startActivity(MainMenuActivity.createIntent(this));
		} else if (view == btnMovePrevious) {
			movePrevious();
		} else if (view == btnMoveNext) {
			moveNext();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SoundTool.init(getApplicationContext());
		SoundTool.getInstance().setMuted(!Common.isSounds(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		SoundTool.getInstance().setMuted(true);
	}

	public static Intent createIntent(Context context, String cityKey, String junctName) {
		Intent intent = new Intent(context, EduMapActivity.class);
		intent.putExtra("cityKey", cityKey);
		intent.putExtra("junctName", junctName);
		return intent;
	}

	/**
	 * Example with the list [A, B, C]: forward from C finds no next item and wraps to A. Backward
	 * from B steps back over B and returns A; backward from A finds nothing before it and wraps to
	 * C. If the current pair is not in the list nothing changes; if it appears twice, the first
	 * occurrence counts.
	 */
	private void move(boolean reverseOrder) {
		ListIterator<String[]> listIterator = junctions.listIterator();
		while (listIterator.hasNext()) {
			String[] item = listIterator.next();
			if (item[0].equals(currentCityKey) && item[1].equals(currentJunctionName)) {
				String[] newItem;
				if (reverseOrder && listIterator.hasPrevious()) {
					// next() left the cursor after the current item, so this first previous()
					// returns the current item again; the second call reaches the item before it.
					listIterator.previous();
					if (listIterator.hasPrevious()) {
						newItem = listIterator.previous();
					} else {
						// rotate from start to end
						newItem = junctions.get(junctions.size() - 1);
					}
				} else if (!reverseOrder && listIterator.hasNext()) {
					newItem = listIterator.next();
				} else {
					// rotate from end to start
					newItem = junctions.get(0);
				}
				currentCityKey = newItem[0];
				currentJunctionName = newItem[1];
				show();
				break;
			}
		}
	}

	private void movePrevious() {
		move(true);
	}

	private void moveNext() {
		move(false);
	}
}
