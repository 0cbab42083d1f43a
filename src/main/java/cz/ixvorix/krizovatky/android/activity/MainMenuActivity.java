/*
 * Main menu that starts the game intro, top list, education screens and registration, and toggles
 * the sound setting. Each time it is shown it restores the music level and updates the sound
 * button and whether registration is offered. Each time it is hidden it lowers music to 0.1 and
 * pauses the snow animation.
 */
package cz.ixvorix.krizovatky.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.domain.User;
import cz.ixvorix.krizovatky.android.util.Analytics;
import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.util.SoundTool;
import cz.ixvorix.krizovatky.android.view.SnowView;

/**
 * MainMenu activity.
 */
public class MainMenuActivity extends BaseActivity implements OnClickListener {

	private static final String TAG = MainMenuActivity.class.getSimpleName();

	private Button btnGame;
	private Button btnRegister;
	private Button btnSound;
	private Button btnTopList;
	private SnowView snowView;
	/**
	 * The music level saved in onPause (or read on the first onResume) and restored in onResume.
	 */
	private float musicVolume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_menu);
		btnSound = (Button) findViewById(R.id.btnSound);
		btnGame = (Button) findViewById(R.id.btnGame);
		btnTopList = (Button) findViewById(R.id.btnTopList);

		btnGame.setOnClickListener(this);
		btnTopList.setOnClickListener(this);
		btnRegister = (Button) findViewById(R.id.btnRegister);

		btnSound.setOnClickListener(this);
		findViewById(R.id.btnEdu).setOnClickListener(this);

		snowView = (SnowView) findViewById(R.id.snowView);
		snowView.init(getConfig());
	}

	/**
	 * The button names the action a press will take, so with sounds on it shows the "off" text and
	 * icon, and the reverse when they are off.
	 */
	private void updateButtonStates() {
		if (Common.isSounds(this)) {
			btnSound.setText(getString(R.string.mnu_sound_off));
			btnSound.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources()
							.getDrawable(R.drawable.btn_icon_sound_off), null);
		} else {
			btnSound.setText(getString(R.string.mnu_sound_on));
			btnSound.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.btn_icon_sound_on),
					null);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnGame:
			startActivity(IntroActivity.createIntent(this));
			break;
		case R.id.btnRegister:
			startActivity(new Intent(this, RegistrationActivity.class));
			break;
		case R.id.btnTopList:
			startActivity(TopListActivity.createIntent(this));
			break;
		case R.id.btnEdu:
			startActivity(EduHomeActivity.createIntent(this));
			break;
		case R.id.btnSound:
			// The new setting is stored first, so updateButtonStates reads it and shows the
			// matching label; the mute state follows the same value.
			boolean sounds = !Common.isSounds(this);
			Common.setSounds(this, sounds);
			updateButtonStates();
			SoundTool.getInstance().setMuted(!sounds);
			if (sounds) {
				Analytics.sendEvent(R.string.category_sound, R.string.action_on);
			} else {
				Analytics.sendEvent(R.string.category_sound, R.string.action_off);
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The level saved in onPause comes back; only the first resume takes the current level.
		if (musicVolume == 0) {
			musicVolume = SoundTool.getInstance().getMusicVolume();
		}
		updateButtonStates();

		// Example: music at 0.8 when the menu is left drops to 0.1 while another screen is open
		// and is set back to 0.8 on return.
		SoundTool.getInstance().setMusicVolume(musicVolume);
		snowView.resume();

		User user = Common.getUser(this);
		// With no registered user the register button is shown and given its listener. Once a user
		// exists it is hidden and disabled, so the btnRegister case in onClick can only run while
		// no user is stored.
		if (user == null) {
			Common.logI(TAG, "user=NO REGISTERED");
			btnRegister.setVisibility(View.VISIBLE);
			btnRegister.setOnClickListener(this);
		} else {
			Common.logI(TAG, "name=" + user.getName() + ", email="
					+ user.getEmail() + ", phone=" + user.getPhone());
			btnRegister.setVisibility(View.GONE);
			btnRegister.setEnabled(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		SoundTool soundTool = SoundTool.getInstance();
		// The level is read before it is lowered, so onResume can restore the user's level rather
		// than 0.1.
		musicVolume = soundTool.getMusicVolume();
		soundTool.setMusicVolume(0.1f);
		snowView.pause();
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, MainMenuActivity.class);
	}
}
