/*
 * Plays 40 rounds of a GameContext through the ANSWER and ROUND_FINISH states, counting the rounds
 * whose junction has a bus. It checks that a BUS bonus appears only once five bus rounds have
 * passed, and that the time limit ends at the configured minimum.
 */
package cz.ixvorix.krizovatky.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameContextTest {

    @Test
    public void roundsShortenTheTimeLimitToItsMinimumAndTheFifthBusRoundGivesTheBusBonus() {
        Context context = RuntimeEnvironment.getApplication();
        Config config = Config.init(context);
        GameContext game = new GameContext(context, config);
        int busRounds = 0;
        for (int round = 1; round <= 40; round++) {
            busRounds += game.getJunction().hasBus() ? 1 : 0;
            game.setState(GameContext.State.ANSWER);
            game.setState(GameContext.State.ROUND_FINISH);
            int busBonuses = 0;
            for (Bonus bonus : game.getBonuses()) {
                busBonuses += bonus.getType() == Bonus.Type.BUS ? 1 : 0;
            }
            // Expects no BUS bonus before the fifth bus round and exactly one from then on, never
            // a second.
            assertEquals(busRounds >= 5 ? 1 : 0, busBonuses);
            game.nextRound(context);
        }
        assertTrue(busRounds >= 5);
        assertEquals(config.getMinTimeLimit(), game.getTimeLimit(), 0.05);
    }
}
