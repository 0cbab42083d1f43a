/*
 * Shared base for the app's screens. It ties SoundTool muting to the activity lifecycle, closes
 * the database helpers that subclasses register, and sends the volume keys to the music stream. It
 * also applies fonts once a layout is set by resource ID. Registered helpers are closed and
 * forgotten in onDestroy.
 */
package cz.ixvorix.krizovatky.android.activity;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.EditText;

import cz.ixvorix.krizovatky.android.Config;
import cz.ixvorix.krizovatky.android.JunctionApplication;
import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.util.SoundTool;

import java.util.ArrayList;
import java.util.List;

import ma.util.android.db.ExtSQLiteOpenHelper;
import ma.util.android.tools.ValueTool;

/**
 * Common activity implementation.
 */
@SuppressWarnings("deprecation")
public abstract class BaseActivity extends Activity implements CursorManageAwareActivity {

	private List<ExtSQLiteOpenHelper> managedDbHelpers = new ArrayList<ExtSQLiteOpenHelper>();

	@Override
	protected void onResume() {
		super.onResume();
		// The sound tool is set up again on every resume and unmuted only when the sound setting
		// is on; onPause mutes it while the screen is hidden.
		SoundTool.init(getApplicationContext());
		SoundTool.getInstance().setMuted(!Common.isSounds(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		SoundTool.getInstance().setMuted(true);
	}

	@Override
	public void manageDbHelper(ExtSQLiteOpenHelper dbHelper) {
		managedDbHelpers.add(dbHelper);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A helper registered twice is closed twice; clearing the list afterwards leaves nothing
		// to close again.
		for (ExtSQLiteOpenHelper managedDbHelper : managedDbHelpers) {
			managedDbHelper.close();
		}
		managedDbHelpers.clear();
	}

	protected JunctionApplication application() {
		return (JunctionApplication) getApplication();
	}

	protected Config getConfig() {
		return application().getConfig();
	}

	/**
	 * Returns true when any field is empty, so a true result means an error was found. All fields
	 * are checked, so each empty one gets its own required-field marker.
	 */
	protected boolean checkNotEmpty(EditText... editTexts) {
		boolean error = false;
		for (EditText editText : editTexts) {
			if (ValueTool.isEmpty(editText.getText().toString())) {
				editText.setError(getString(R.string.err_required));
				error = true;
			}
		}
		return (error);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Both volume keys change the music stream, show the system volume UI and return true,
		// which consumes the event; other keys get the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		setupFonts();
	}

	protected void setupFonts() {
		Common.setupFonts(this);
	}
}
