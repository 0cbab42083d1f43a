/*
 * Shows the final score of a game handed over in the intent, the bonus points summed into three
 * groups, and an evaluation text chosen from the points. For a user stored locally, it also sends
 * the score to the server once, behind a progress dialog that processApiResponse closes.
 * createIntent puts the game context under the same extra key that onCreate reads. The resultSent
 * flag survives recreation through onSaveInstanceState, so a rebuilt screen does not send again.
 */
package cz.ixvorix.krizovatky.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cz.ixvorix.krizovatky.android.Bonus;
import cz.ixvorix.krizovatky.android.GameContext;
import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.api.ApiResponseAsyncProcessor;
import cz.ixvorix.krizovatky.android.api.ApiResult;
import cz.ixvorix.krizovatky.android.api.ResultApiCommand;
import cz.ixvorix.krizovatky.android.util.Analytics;
import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.util.TopListHolder;

import java.text.DecimalFormat;

import ma.util.android.tools.StringTool;

/**
 * View result activity.
 */
public class ResultActivity extends BaseActivity implements ApiResponseAsyncProcessor<Void> {
    private static final String TAG = ResultActivity.class.getSimpleName();

    /**
     * The extra key shared by createIntent and onCreate.
     */
    private static final String EXTRA_GAME_CONTEXT = "gameContext";
    private static final String STATE_KEY_RESULT_SENT = "resultSent";

    private GameContext gameContext;
    private ProgressDialog progressDialog;
    /**
     * Restored in onCreate from the saved state, so a recreated activity does not repeat the
     * upload.
     */
    private boolean resultSent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.result);

        if (savedInstanceState != null) {
            resultSent = savedInstanceState.getBoolean(STATE_KEY_RESULT_SENT, false);
        }

        // Expects an intent built by createIntent, because gameContext is dereferenced a few lines
        // below.
        gameContext = (GameContext)getIntent().getSerializableExtra(EXTRA_GAME_CONTEXT);

        // Empties the shared TopListHolder that TopListActivity renders from, since its cached
        // lists predate this score.
        TopListHolder.getInstance().clear();

        int points = gameContext.getTotalPoints();

        TextView pointsView = (TextView)findViewById(R.id.points);
        pointsView.setText(getString(R.string.result_points, points));

        int timeBonusPoints = 0;
        int gameBonusPoints = 0;
        int missBonusPoints = 0;
        // SPEED and TIME go into the time group; BUS, TRAM and NO_MAIN into the game group; FAIL
        // into the miss group; any other type is ignored. For example, SPEED 50, TIME 20 and FAIL
        // -30 give time 70, game 0 and miss -30.
        for (Bonus bonus : gameContext.getBonuses()) {
            switch (bonus.getType()) {
                case SPEED:
                case TIME:
                    timeBonusPoints += bonus.getPoints();
                    break;
                case BUS:
                case TRAM:
                case NO_MAIN:
                    gameBonusPoints += bonus.getPoints();
                    break;
                case FAIL:
                    missBonusPoints += bonus.getPoints();
                    break;
                default:
                    // nothing
            }
        }

        // The pattern prints positives as plain integers and negatives with a leading minus, so
        // -30 shows as "-30"; zero is written literally.
        DecimalFormat df = new DecimalFormat("0;-0");
        TextView timeBonusPointsView = (TextView)findViewById(R.id.timeBonusPoints);
        timeBonusPointsView.setText(timeBonusPoints == 0 ? "0" : df.format(timeBonusPoints));

        TextView busBonusPointsView = (TextView)findViewById(R.id.gameBonusPoints);
        busBonusPointsView.setText(gameBonusPoints == 0 ? "0" : df.format(gameBonusPoints));

        TextView missBonusPointsView = (TextView)findViewById(R.id.missBonusPoints);
        missBonusPointsView.setText(missBonusPoints == 0 ? "0" : df.format(missBonusPoints));


        // The evaluation id is looked up from the points in the config, then rendered as a heading
        // and a description.
        String eval = getConfig().getResultEvaluationId(points);
        TextView evalType = (TextView)findViewById(R.id.resultEvaluation);
        evalType.setText(Common.renderEvaluation(this, eval));
        TextView evalDesc = (TextView)findViewById(R.id.resultEvaluationDesc);
        evalDesc.setText(StringTool.nonBreakAfterPrepositions(Common.renderEvaluationInfo(this, eval)));

        findViewById(R.id.btnGame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result screen is closed after starting a new game, so back does not return
                // to it.
                startActivity(GameActivity.createIntent(ResultActivity.this));
                finish();
            }
        });

        findViewById(R.id.btnEnd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The score is sent only for a stored user with a positive score that has not been sent
        // yet.
        if (Common.getUser(this) != null && gameContext != null && points > 0 && !resultSent) {
            Common.loadingStart(this);
            // An indeterminate, non-cancelable dialog that stays up until processApiResponse
            // dismisses it.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.sending_result), true, false);
            sendResultToServer();
        }
    }

    private void sendResultToServer() {
        int points = gameContext.getTotalPoints();
        // Divides the duration by 1000 and rounds to the nearest integer, so 61500 gives 62.
        int playTime = Math.round(gameContext.getGameDuration() / 1000F);
        int round = gameContext.getRound();

        Analytics.sendEvent(R.string.category_game, R.string.action_level, "", round);

        Common.logI(TAG, "sending result to server, points=" + points + ", duration=" + playTime + ", rounds=" + round);
        new ResultApiCommand(Common.getUser(this), points, playTime, round)
            .executeAsync(this, this, 3);

        // Set as soon as the request starts rather than on success, so a failed send is not
        // repeated after recreation.
        resultSent = true;
    }

    public static Intent createIntent(Context context, GameContext gameContext) {
        Intent intent = new Intent(context, ResultActivity.class);
        intent.putExtra(EXTRA_GAME_CONTEXT, gameContext);
        return intent;
    }

    @Override
    public void processApiResponse(ApiResult<Void> apiResult) {
        // The null check and clearing let this run without a dialog and keep it from being
        // dismissed twice.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        Common.loadingStop(this);
        if (apiResult.isOk()) {
            Common.logI(TAG, "result sent to server");
        } else {
            Common.logE(TAG, "error occurred while sending result to server: " + apiResult.getErrMessage(), null);
            // The user sees a fixed message, while the server's message is only logged.
            Common.processError(this, getString(R.string.err_sending_result));
        }
    }

    @Override
    public void processApiResponseFinish(String operation, Object tag) {
        // not used
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the flag that onCreate restores.
        outState.putBoolean(STATE_KEY_RESULT_SENT, resultSent);
        super.onSaveInstanceState(outState);
    }
}
