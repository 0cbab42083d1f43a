/*
 * Tests TopListActivity against a GameServer run in the test, with TabHost handled through the
 * AndroidTabHost shadow classes. play registers a user and posts each of its scores through the
 * API commands. open builds the screen and idles until the total list has an adapter or the screen
 * is finishing. TopListHolder's cache is cleared before each test, and one test moves its expiry
 * field into the past to force a new fetch.
 */
package cz.ixvorix.krizovatky.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.api.ApiCommand;
import cz.ixvorix.krizovatky.android.api.RegisterApiCommand;
import cz.ixvorix.krizovatky.android.api.ResultApiCommand;
import cz.ixvorix.krizovatky.android.domain.User;
import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.util.TopListHolder;

import gameserver.GameServer;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidTabHost.class, AndroidTabHost.Spec.class})
public class TopListActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private GameServer server;

    private User play(String name, int... scores) {
        final User user = new User();
        user.setName(name);
        user.setEmail(name + "@example.cz");
        user.setPhone("1");
        // The callback stores the id the server assigns; each ResultApiCommand below is given that
        // same user object.
        new RegisterApiCommand(user).execute(context, result -> user.setUserId(result.getData()));
        for (int score : scores) {
            new ResultApiCommand(user, score, 60, 5).execute(context, result -> assertTrue(result.isOk()));
        }
        return user;
    }

    @Before
    public void startServer() throws Exception {
        server = GameServer.start(0);
        System.setProperty(ApiCommand.HTTP_BASE_PROPERTY, server.getUrl());
        // TopListHolder is a shared instance, so lists cached by an earlier test would otherwise
        // be shown.
        TopListHolder.getInstance().clear();
    }

    @After
    public void stopServer() {
        System.clearProperty(ApiCommand.HTTP_BASE_PROPERTY);
        server.stop();
    }

    private TopListActivity open() throws Exception {
        final TopListActivity top = Robolectric.buildActivity(TopListActivity.class).setup().get();
        final ListView total = (ListView) top.findViewById(R.id.topListTotal);
        // An adapter means the lists arrived, and finishing means the fetch failed; either one
        // ends the wait, which lasts at most 10 s.
        assertTrue(GameDriver.until(() -> total.getAdapter() != null || top.isFinishing(), 10000));
        return top;
    }

    private static String row(ListView list, int position, int id) {
        // Builds the row through the adapter with no view to reuse, then reads one of its text
        // views.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String text(TopListActivity top, int id) {
        return ((TextView) top.findViewById(id)).getText().toString();
    }

    @Test
    public void showsBothListsAndTheUsersPlace() throws Exception {
        // Eva scores 900 and Jan 400 and 700, so the monthly list has two rows, with Jan's 700
        // second behind Eva's 900.
        play("Eva", 900);
        // Only Jan is saved as the current user, so the screen shows his place: 2 with 700.
        Common.saveUser(context, play("Jan", 400, 700));
        TopListActivity top = open();

        ListView monthly = (ListView) top.findViewById(R.id.topListMonthly);
        assertEquals(2, monthly.getAdapter().getCount());
        assertEquals("Eva", row(monthly, 0, R.id.itemName));
        assertEquals("900", row(monthly, 0, R.id.itemScore));
        assertEquals("Jan", row(monthly, 1, R.id.itemName));
        assertEquals("700", row(monthly, 1, R.id.itemScore));
        assertEquals(2, ((ListView) top.findViewById(R.id.topListTotal)).getAdapter().getCount());

        assertEquals("Jan", text(top, R.id.topCurrentUserName));
        assertEquals("2", text(top, R.id.topCurrentUserOrder));
        assertEquals("700", text(top, R.id.topCurrentUserScore));
        assertEquals(View.GONE, top.findViewById(R.id.noRegistered).getVisibility());

        TabHost tabs = (TabHost) top.findViewById(R.id.topListTabHost);
        TextView monthTab = (TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(R.id.topButtonDetail);
        // The first tab's label is the name of the current month.
        assertEquals(Common.getMonthName(top, Calendar.getInstance().get(Calendar.MONTH)), monthTab.getText().toString());
    }

    @Test
    public void listsAreCachedForFiveMinutes() throws Exception {
        play("Eva", 900);
        open();
        // With the server stopped, this second open can only be filled from the cache, which holds
        // Eva's single row.
        server.stop();
        TopListActivity cached = open();
        assertTrue(!cached.isFinishing());
        assertEquals(1, ((ListView) cached.findViewById(R.id.topListMonthly)).getAdapter().getCount());

        // five minutes later the lists are fetched again, and the stopped server fails
        GameDriver.setField(TopListHolder.getInstance(), "topExceeded", System.currentTimeMillis() - 1);
        assertTrue(open().isFinishing());
    }

    @Test
    public void anUnregisteredUserIsOfferedRegistration() throws Exception {
        TopListActivity top = open();
        // With no saved user, the score panel is hidden and the not-registered view leads to
        // registration.
        assertEquals(View.GONE, top.findViewById(R.id.userScore).getVisibility());
        top.findViewById(R.id.noRegistered).performClick();
        assertEquals(RegistrationActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aServerErrorClosesTheScreen() throws Exception {
        server.stop();
        assertTrue(open().isFinishing());
    }
}
