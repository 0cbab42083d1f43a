/*
 * Shows one button per education city from Config and opens that city's junction list when a
 * button is pressed. Each button holds only the city's display name, so onClick maps the name back
 * to its key by scanning the same map.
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
import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.util.Analytics;

import java.util.Map;

import ma.util.android.tools.StringTool;

/**
 * Edu Selector activity.
 */
public class EduHomeActivity extends BaseActivity implements OnClickListener {

	/**
	 * Maps each city key to its display name, as returned by Config; onClick reads it again.
	 */
	private Map<String, String> cities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edu_home);
		Analytics.sendEvent(R.string.category_danger, R.string.action_enter);

		final ViewGroup container = (ViewGroup) findViewById(R.id.form);

		findViewById(R.id.btnHome).setOnClickListener(this);
		TextView eduInfo = (TextView) findViewById(R.id.eduInfoText);
		eduInfo.setText(StringTool.nonBreakAfterPrepositions(eduInfo.getText()
				.toString()));

		Config config = getConfig();
		cities = config
				.getEduCityNames();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Buttons appear in the map's iteration order and are added after any views the form
		// container already holds.
		for (String city : cities.values()) {
			Button button = (Button) inflater.inflate(R.layout.main_button,
					container, false);
			button.setOnClickListener(this);
			button.setText(city);
			container.addView(button);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnHome) {
			startActivity(MainMenuActivity.createIntent(this));
		} else {
			// The key is found by comparing values. If two cities share a name, the first key met
			// in iteration order is used; a name that matches none does nothing.
			String cityName = (String) ((Button)view).getText();
			for (String cityKey : cities.keySet()) {
				if (cities.get(cityKey).equals(cityName)) {
					startActivity(EduJunctListActivity.createIntent(this, cityKey));
					return;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, EduHomeActivity.class);
	}
}
