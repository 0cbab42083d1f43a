/*
 * Drives GameActivity through GameDriver across whole flows: a right answer, a wrong order that
 * crashes, a wrong order that only costs a FAIL bonus, a timeout and recreation mid-round. Fixed
 * junctions are set up from a number and two-position routes, the first being the main road. Flows
 * that end the game tap the info button and expect ResultActivity to start while this activity
 * finishes. Private view fields are read through GameDriver.field to check what the screen draws.
 */
package cz.ixvorix.krizovatky.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;

import cz.ixvorix.krizovatky.android.Bonus;
import cz.ixvorix.krizovatky.android.GameContext;
import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.engine.Vehicle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ma.util.android.tools.CloneTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void rightOrderScoresAndStartsTheNextRound() throws Exception {
        GameDriver game = GameDriver.start();
        assertTrue(game.awaitState(GameContext.State.ANSWER, 5000));
        GameContext context = game.context();
        assertEquals(1, context.getRound());
        // Groups from getOrder are joined in list order, so every vehicle of an earlier group is
        // tapped before any of a later one.
        List<Vehicle> order = new ArrayList<Vehicle>();
        for (Set<Vehicle> group : context.getJunctionResult().getOrder()) {
            order.addAll(group);
        }
        for (Vehicle vehicle : order) {
            // Vehicles already gone or already holding an outgoing index are skipped, so no
            // vehicle is tapped twice.
            if (!vehicle.isGone() && context.getOutgoingIndex(vehicle) < 0) {
                game.tap(vehicle);
            }
        }
        game.passUntil(() -> game.context().getRound() != 1, 20000);
        assertEquals(2, game.context().getRound());
        assertTrue(game.context().getTotalPoints() > 0);

        // Back with points opens the result screen, once
        GameActivity activity = game.controller.get();
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(ResultActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity consumes the recorded intent, so null here shows that the second
        // back press started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A: 2 -> 6 on the main road; B: 8 -> 4 crosses it and must wait; C: 4 -> 2 crosses neither. */
    private static final int[] MAIN = {2, 6};
    private static final int[] A = {2, 6};
    private static final int[] B = {8, 4};
    private static final int[] C = {4, 2};

    /**
     * Looks up a car by the position it enters from, for example 8 for car B.
     */
    private static Vehicle car(GameDriver game, int incoming) {
        return game.context().getJunction().getCar(incoming);
    }

    private static void assertResultScreenOpens(GameDriver game) throws Exception {
        game.tapHitArea("infoButton");
        game.passUntil(() -> shadowOf(game.controller.get()).peekNextStartedActivity() != null, 15000);
        Intent next = shadowOf(game.controller.get()).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(game.controller.get().isFinishing());
    }

    @Test
    public void wrongOrderThatCrashesEndsTheGameWithTheResultScreen() throws Exception {
        GameDriver game = GameDriver.start(2468, MAIN, A, B);
        assertTrue(game.awaitState(GameContext.State.ANSWER, 5000));
        // Tapping B from 8 before A is expected to end in FAIL_CRASH.
        game.tap(car(game, 8));
        assertTrue(game.awaitState(GameContext.State.FAIL_CRASH, 15000));
        // the replay fades the order bubbles out; a tap where one was is then no crash
        String bubble = "orderButton-" + car(game, 8).getVehicleId();
        game.tapHitArea("infoButton");
        // Waiting for vehicleOrderInfos to clear makes the later tap land after the bubbles are
        // gone.
        game.passUntil(() -> GameDriver.field(game.view, "vehicleOrderInfos") == null, 5000);
        game.tapHitArea(bubble);
        assertResultScreenOpens(game);
    }

    /** Text drawn with the view's paint, plus the given room, fits between the panel's paddings. */
    private static void assertFitsThePanel(GameDriver game, String paint, String text, int room) {
        // The text fits when two paddings plus its width plus room stay within infoWidth; padding
        // 10, width 200 and room 0 need an infoWidth of at least 220.
        int padding = (Integer) GameDriver.field(game.view, "boxPadding");
        float width = ((Paint) GameDriver.field(game.view, paint)).measureText(text);
        assertTrue(text, padding * 2 + width + room <= (Integer) GameDriver.field(game.view, "infoWidth"));
    }

    @Test
    public void timeoutEndsTheGameWithTheResultScreen() throws Exception {
        // A start time limit of 1.5 lets the round run out with no tap made.
        GameDriver.configure("time_limit", "start", 1.5);
        GameDriver game = GameDriver.start();
        assertTrue(game.awaitState(GameContext.State.FAIL_TIMEOUT, 15000));
        // the dialog's text and button label show whole inside the info panel
        game.passUntil(() -> GameDriver.field(game.view, "infoText") != null, 5000);
        String title = (String) GameDriver.field(game.view, "infoTextTitle");
        assertEquals(game.controller.get().getString(R.string.game_end_title), title);
        for (String line : ((String) GameDriver.field(game.view, "infoText")).split("\n")) {
            assertFitsThePanel(game, "headerInfoTextPaint", line, 0);
        }
        // The button needs room for two horizontal paddings plus one text size; padding 12 and
        // text size 20 give 44.
        int button = Math.round(game.view.getResources().getDimension(R.dimen.buttonPaddingHorizontal)) * 2
                + Math.round(((Paint) GameDriver.field(game.view, "headerInfoButtonTextPaint")).getTextSize());
        assertFitsThePanel(game, "headerInfoButtonTextPaint", (String) GameDriver.field(game.view, "infoTextButton"), button);
        assertResultScreenOpens(game);
    }

    @Test
    public void wrongOrderWithoutCrashCostsTheFailBonusAndGoesOn() throws Exception {
        GameDriver game = GameDriver.start(2468, MAIN, A, B, C);
        assertTrue(game.awaitState(GameContext.State.ANSWER, 5000));
        // A from 2 goes first and must be gone before B is tapped; with C present, this wrong
        // order ends the round without a crash.
        game.tap(car(game, 2));
        game.passUntil(() -> car(game, 2).isGone(), 10000);
        game.tap(car(game, 8));
        game.passUntil(() -> game.context().getRound() != 1, 15000);
        assertEquals(2, game.context().getRound());
        boolean failed = false;
        for (Bonus bonus : game.context().getBonuses()) {
            failed |= bonus.getType() == Bonus.Type.FAIL;
        }
        assertTrue(failed);

        // a tap on the pulsing FAIL row undoes the miss and replays the right order
        assertTrue(game.awaitState(GameContext.State.ANSWER, 10000));
        // The test waits for the FAIL row's hit area to exist before tapping its centre.
        game.passUntil(() -> GameDriver.field(game.view, "failBonusHitArea") != null, 15000);
        Rect failRow = (Rect) GameDriver.field(game.view, "failBonusHitArea");
        assertFitsThePanel(game, "bonusValuePaint", game.controller.get().getString(R.string.fail_bonus_info), 0);
        game.tap(failRow.exactCenterX(), failRow.exactCenterY());
        // Undoing the miss returns to round 1 in FAIL_PASS_REPLY; the info button then moves the
        // game on to round 2.
        assertTrue(game.awaitState(GameContext.State.FAIL_PASS_REPLY, 10000));
        assertEquals(1, game.context().getRound());
        game.tapHitArea("infoButton");
        game.passUntil(() -> game.context().getRound() != 1, 20000);
        assertEquals(2, game.context().getRound());
    }

    @Test
    public void theGameSurvivesRecreation() throws Exception {
        GameDriver game = GameDriver.start(2468, MAIN, A, B);
        assertTrue(game.awaitState(GameContext.State.ANSWER, 5000));
        GameContext before = game.context();
        game.controller.recreate();
        // Points the driver at the new activity before context() is read again.
        game.attach();
        GameContext after = game.context();
        // the saved state is written out as the system writes it
        assertTrue(CloneTool.deepClone(before) != null);
        assertEquals(before.getRound(), after.getRound());
        assertEquals(2, after.getJunction().getCars().size());
        // Group 1 of the order holds car B from position 8, which waits for A.
        assertEquals(8, after.getJunctionResult().getOrder().get(1).iterator().next().getIncomingPosition());
        // the paused game resumes on a tap and is played on
        assertTrue(after.isPaused());
        // A tap anywhere resumes the paused game; A then B then finishes round 1.
        game.tap(10, 10);
        game.passUntil(() -> !after.isPaused(), 5000);
        game.tap(car(game, 2));
        game.tap(car(game, 8));
        game.passUntil(() -> game.context().getRound() != 1, 20000);
        assertEquals(2, game.context().getRound());
    }
}
