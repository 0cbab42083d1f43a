/*
 * Robolectric tests of the result screen against a local game server. Before each test a user is
 * registered and saved. The first test opens ResultActivity for a game with fixed points and
 * bonuses, checks the shown totals, checks that the score reaches the server exactly once even
 * across recreation, and checks the game button. The second test checks the error toast when the
 * server is down.
 */
package cz.ixvorix.krizovatky.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import cz.ixvorix.krizovatky.android.activity.GameActivity;
import cz.ixvorix.krizovatky.android.activity.GameDriver;
import cz.ixvorix.krizovatky.android.activity.ResultActivity;
import cz.ixvorix.krizovatky.android.api.ApiCommand;
import cz.ixvorix.krizovatky.android.api.RegisterApiCommand;
import cz.ixvorix.krizovatky.android.domain.User;
import cz.ixvorix.krizovatky.android.util.Common;

import gameserver.GameServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private GameServer server;
    private User user;

    @Before
    public void registerAtTheServer() throws Exception {
        // Port 0 lets the server pick a free port; its URL reaches the API commands through a
        // system property, which stopServer clears again.
        server = GameServer.start(0);
        System.setProperty(ApiCommand.HTTP_BASE_PROPERTY, server.getUrl());
        user = new User();
        user.setName("Jan");
        user.setEmail("jan@example.cz");
        user.setPhone("1");
        // The callback stores the server-assigned id on the user, and the test later looks up that
        // user's scores by this id.
        new RegisterApiCommand(user).execute(context, result -> user.setUserId(result.getData()));
        Common.saveUser(context, user);
    }

    @After
    public void stopServer() {
        System.clearProperty(ApiCommand.HTTP_BASE_PROPERTY);
        server.stop();
    }

    private static String text(ResultActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ActivityController<ResultActivity> showResult(int points) {
        GameContext game = new GameContext(context, Config.init(context));
        game.setPoints(points);
        // The expected 80 for the time bonus matches TIME 30 plus SPEED 50, and BUS 100 and FAIL
        // -50 are expected as the game and miss bonus; the CAR 40 appears in none of the checked
        // fields.
        game.getBonuses().addAll(Arrays.asList(new Bonus(Bonus.Type.TIME, 30, 1), new Bonus(Bonus.Type.SPEED, 50, 1),
            new Bonus(Bonus.Type.BUS, 100, 2), new Bonus(Bonus.Type.FAIL, -50, 3), new Bonus(Bonus.Type.CAR, 40, 3)));
        return Robolectric.buildActivity(ResultActivity.class, ResultActivity.createIntent(context, game)).setup();
    }

    @Test
    public void showsTheScoreAndSendsItOnce() throws Exception {
        ActivityController<ResultActivity> controller = showResult(1500);
        ResultActivity result = controller.get();
        assertEquals("1500 bodů", text(result, R.id.points));
        assertEquals("80", text(result, R.id.timeBonusPoints));
        assertEquals("100", text(result, R.id.gameBonusPoints));
        assertEquals("-50", text(result, R.id.missBonusPoints));
        assertEquals("Řidič", text(result, R.id.resultEvaluation));
        assertTrue(text(result, R.id.resultEvaluationDesc).startsWith("Základní pravidla"));

        // Waits up to 10 s for the score to arrive, then recreates the screen and idles another
        // half second; the server must still hold the single 1500, so recreation sends nothing
        // again.
        assertTrue(GameDriver.until(() -> !server.getScores(user.getUserId()).isEmpty(), 10000));
        controller.recreate();
        GameDriver.until(() -> false, 500);
        assertEquals(Collections.singletonList(1500), server.getScores(user.getUserId()));

        result = controller.get();
        // The game button must start GameActivity and finish this screen.
        result.findViewById(R.id.btnGame).performClick();
        assertEquals(GameActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        assertTrue(result.isFinishing());
    }

    @Test
    public void aFailedSendShowsAnError() throws Exception {
        // Stopping the server first makes the send fail. Up to 20 s is allowed for the toast, then
        // pending main-looper tasks run before its text is read.
        server.stop();
        ResultActivity result = showResult(300).get();
        assertTrue(GameDriver.until(() -> ShadowToast.getLatestToast() != null, 20000));
        ShadowLooper.idleMainLooper();
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(ma.util.android.R.id.text);
        assertTrue(toast.getText().toString().endsWith(result.getString(R.string.err_sending_result)));
        result.findViewById(R.id.btnEnd).performClick();
        assertTrue(result.isFinishing());
    }
}
