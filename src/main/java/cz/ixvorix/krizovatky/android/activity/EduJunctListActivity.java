/*
 * Lists the dangerous junctions of one city and opens the detail screen for the pressed junction.
 * The city key arrives as the "cityKey" extra set by createIntent. The header shows the city's
 * display name, looked up in Config by that key.
 */
package cz.ixvorix.krizovatky.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cz.ixvorix.krizovatky.android.Config;
import cz.ixvorix.krizovatky.android.Config.EduJunctionInfo;
import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.util.Analytics;

/**
 * Edu junction selector.
 */
public class EduJunctListActivity extends BaseActivity implements
		OnClickListener {

	private String cityKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edu_junctlist);

		final ViewGroup container = (ViewGroup) findViewById(R.id.eduJunctList);

		findViewById(R.id.btnHome).setOnClickListener(this);

		Intent intent = getIntent();
		// Without the extra the activity finishes; the else branch keeps the rest of the setup
		// from running with a null key.
		if (!intent.hasExtra("cityKey")) {
			finish();
		} else {
			Config config = getConfig();
			cityKey = intent.getStringExtra("cityKey");
			// The city key itself is sent as the analytics action.
			Analytics.sendEvent(R.string.category_danger, cityKey);

			TextView eduHeaderTextView = (TextView) findViewById(R.id.eduHeaderText);
			eduHeaderTextView.setText(config.getEduCityNames().get(
					cityKey));

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			for (EduJunctionInfo junctInfo : config
					.getEduDangerousJunctions(cityKey)) {
				Button button = (Button) inflater.inflate(
						R.layout.main_button, container, false);
				button.setOnClickListener(this);
				button.setText(junctInfo.name);
				container.addView(button);
			}

		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnHome) {
			startActivity(MainMenuActivity.createIntent(this));
		} else {
			// The button's label is passed as the junction name, so the detail screen has to find
			// the junction by that exact text.
			startActivity(EduMapActivity.createIntent(this, cityKey, (String)((Button)view).getText()));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * This extra name must match the one checked and read in onCreate.
	 */
	public static Intent createIntent(Context context, String cityKey) {
		Intent intent = new Intent(context, EduJunctListActivity.class);
		intent.putExtra("cityKey", cityKey);
		return intent;
	}
}
