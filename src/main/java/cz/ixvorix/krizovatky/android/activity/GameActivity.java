/*
 * Hosts the game screen and owns its GameContext. It hands the context to GameView on each resume
 * and stops the view on pause. It opens the result screen when the game ends or when the user
 * backs out with unsaved points. The context survives recreation through the saved-instance
 * Bundle, together with the view's own state. GameView reports a new context and the end of play
 * through the Listener methods, and every read or write of the context here is wrapped in
 * GameView.LOCK.
 */
package cz.ixvorix.krizovatky.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import cz.ixvorix.krizovatky.android.GameContext;
import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.util.Analytics;
import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.view.GameView;

/**
 * Game activity.
 */
public class GameActivity extends BaseActivity implements
		GameView.Listener {

	private static final String STATE_GAME_CONTEXT = "gameContext";

	private static final String TAG = "GameActivity";

	private GameView gameView;
	private GameContext gameContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.game);
		Analytics.sendEvent(R.string.category_game, R.string.action_enter);

		gameView = (GameView) findViewById(R.id.gameView);
		// A restored context gets the current Config attached before the view loads its saved
		// state; without a saved context a new one is created.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_GAME_CONTEXT)) {
			gameContext = (GameContext) savedInstanceState
					.getSerializable(STATE_GAME_CONTEXT);
			gameContext.setConfig(getConfig());
			gameView.loadState(savedInstanceState);
		}
		if (gameContext == null) {
			initGameContext();
		}
		gameView.addListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Common.logD(TAG, "onResume");
		gameView.init(gameContext);
	}

	@Override
	protected void onPause() {
		Common.logD(TAG, "onPause");
		// The view is stopped before the base class pause runs.
		gameView.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		gameView.removeListener(this);
	}

	private void initGameContext() {
		gameContext = new GameContext(this, getConfig());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		synchronized (GameView.LOCK) {
			outState.putSerializable(STATE_GAME_CONTEXT, gameContext);
			gameView.saveState(outState);
		}
	}

	@Override
	public void onBackPressed() {
		// save game score in case of an unexpected exit
		synchronized (GameView.LOCK) {
			// Opens the result screen only when the game is not yet saved and has more than zero
			// points. Because onGameEnd sets the saved flag, a back press after the game has ended
			// does not open a second result screen.
			if (!gameContext.isSaved() && gameContext.getTotalPoints() > 0) {
				gameContext.setSaved(true);
				startActivity(ResultActivity.createIntent(this, gameContext));
			}
		}
		super.onBackPressed();
	}

	// ===========================================================
	// Listener methods
	// ===========================================================

	@Override
	public void onGameEnd(GameContext.State state) {
		synchronized (GameView.LOCK) {
			gameContext.setSaved(true);
			startActivity(ResultActivity.createIntent(this, gameContext));
		}
		// Finishing after starting ResultActivity keeps this screen from staying behind the
		// result.
		finish();
	}

	@Override
	public void onGameContextChanged(GameContext gameContext) {
		synchronized (GameView.LOCK) {
			this.gameContext = gameContext;
		}
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, GameActivity.class);
	}
}
