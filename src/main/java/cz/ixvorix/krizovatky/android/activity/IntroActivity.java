/*
 * First step before a game. On the very first play it shows the how-to-play text at once;
 * otherwise it shows a promo banner with a button that reveals that text. The play button clears
 * the first-play flag, starts GameActivity and finishes this screen. The banner and the more-info
 * link open Common.PROMO_URL through an ACTION_VIEW intent.
 */
package cz.ixvorix.krizovatky.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.util.FileTool;

import java.io.IOException;
import java.io.InputStream;

/**
 * Intro activity.
 */
public class IntroActivity extends BaseActivity implements OnClickListener {

	private WebView infoTextView;
	private ImageView banner;
	private View btnIntroHowToPlay;
	private View btnIntroPlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.intro);
		btnIntroPlay = findViewById(R.id.btnIntroPlay);
		btnIntroHowToPlay = findViewById(R.id.btnIntroHowToPlay);
		infoTextView = (WebView) findViewById(R.id.infoText);
		banner = (ImageView) findViewById(R.id.banner);
		findViewById(R.id.linkMoreInfo).setOnClickListener(this);
		btnIntroPlay.setOnClickListener(this);
		btnIntroHowToPlay.setOnClickListener(this);
		banner.setOnClickListener(this);
		if (Common.isFirstPlay(this)) {
			showHowToPlay();
		} else {
			showPromo();
		}
	}

	private void showHowToPlay() {
		// The how-to-play button and the banner are hidden here and shown in showPromo, so they
		// never appear together with the text.
		btnIntroHowToPlay.setVisibility(View.GONE);
		infoTextView.setVisibility(View.VISIBLE);
		banner.setVisibility(View.GONE);
		try {
			// The HTML is read from the app assets and decoded as UTF-8 before the WebView gets it
			// with no base URL.
			InputStream is = getAssets().open("texts/how_to_play.html");
			String html = new String(FileTool.getFileContent(is), "UTF-8");
			infoTextView.loadDataWithBaseURL(null, html, "text/html",
					"UTF-8", null);
		} catch (IOException e) {
			Common.logE("cannot assets/texts/load how_to_play.html", e);
			startActivity(GameActivity.createIntent(this));
		}
	}

	private void showPromo() {
		infoTextView.setVisibility(View.GONE);
		btnIntroHowToPlay.setVisibility(View.VISIBLE);
		banner.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		if (view == btnIntroPlay) {
			// Clearing the flag here means the how-to-play text opens on its own only until the
			// user first presses play.
			Common.setFirstPlay(this, false);
			startActivity(GameActivity.createIntent(this));
			finish();
		} else if (view == btnIntroHowToPlay) {
			showHowToPlay();
		} else if (view == banner || view.getId() == R.id.linkMoreInfo) {
			Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(Common.PROMO_URL));
			startActivity(web);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, IntroActivity.class);
	}
}
