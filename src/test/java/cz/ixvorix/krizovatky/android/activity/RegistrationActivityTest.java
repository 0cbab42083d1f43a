/*
 * Tests RegistrationActivity against a GameServer run in the test, whose URL goes into the system
 * property that ApiCommand reads; the property is cleared and the server stopped after each test.
 * submit fills the three fields, clicks submit and returns the latest AlertDialog, which is the
 * consent dialog, or null when validation stops the form. The tests cover field errors, declining
 * and accepting consent, storing the user the server returns, the error toast for a reused e-mail,
 * and the terms link.
 */
package cz.ixvorix.krizovatky.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;

import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.api.ApiCommand;
import cz.ixvorix.krizovatky.android.domain.User;
import cz.ixvorix.krizovatky.android.util.Common;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    private GameServer server;
    private RegistrationActivity activity;

    @Before
    public void startServer() throws Exception {
        // Started on port 0; getUrl reports where it actually listens.
        server = GameServer.start(0);
        System.setProperty(ApiCommand.HTTP_BASE_PROPERTY, server.getUrl());
        activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        System.clearProperty(ApiCommand.HTTP_BASE_PROPERTY);
        server.stop();
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private AlertDialog submit(String name, String email, String phone) {
        field(R.id.user_name).setText(name);
        field(R.id.user_email).setText(email);
        field(R.id.user_phone).setText(phone);
        activity.findViewById(R.id.registration_submit).performClick();
        // getLatestDialog is null when no dialog has been shown in this test, which is how the
        // validation test sees that the form stopped.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void emptyOrWrongFieldsAreMarkedAndNothingIsSent() {
        // A name made only of spaces counts as missing, just like the two empty fields.
        assertNull(submit("  ", "", ""));
        String required = activity.getString(R.string.err_required);
        assertEquals(required, field(R.id.user_name).getError().toString());
        assertEquals(required, field(R.id.user_email).getError().toString());
        assertEquals(required, field(R.id.user_phone).getError().toString());

        // Clearing the earlier error makes sure the error checked next comes from this submit.
        field(R.id.user_email).setError(null);
        assertNull(submit("Jan", "jan.example.cz", "777123456"));
        assertEquals(activity.getString(R.string.err_email_wrong), field(R.id.user_email).getError().toString());
    }

    @Test
    public void acceptedRegistrationStoresTheUserFromTheServer() throws Exception {
        AlertDialog consent = submit("Jan", "jan@example.cz", "777123456");
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(activity.getString(R.string.user_registration_noacceptinfo), toastText());

        consent = submit("Jan", "jan@example.cz", "777123456");
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request completes asynchronously; until() idles the main looper so its callback can
        // run, and a finishing activity marks success.
        assertTrue(GameDriver.until(() -> activity.isFinishing(), 10000));
        User user = Common.getUser(activity);
        // The first registration on a fresh server is expected to get id 1.
        assertEquals(1, user.getUserId());
        assertEquals("Jan", user.getName());
        assertEquals("jan@example.cz", user.getEmail());
        assertEquals("777123456", user.getPhone());
    }

    @Test
    public void aServerErrorShowsItsMessage() throws Exception {
        // The first activity is kept in its own local because activity is reassigned below and the
        // lambda needs a fixed reference.
        RegistrationActivity first = activity;
        submit("Jan", "jan@example.cz", "1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(GameDriver.until(() -> first.isFinishing(), 10000));

        activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Same e-mail as the first registration with a different name and phone; the toast must
        // name the e-mail and start with the error title, and the screen stays open.
        submit("Jana", "jan@example.cz", "2").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(GameDriver.until(() -> ShadowToast.getLatestToast() != null && toastText().contains("jan@example.cz"), 10000));
        assertTrue(toastText().startsWith(activity.getString(R.string.title_err)));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void theTermsLinkOpensTheTermsOfUse() {
        activity.findViewById(R.id.user_terms_text).performClick();
        assertEquals(TermsOfUseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        TermsOfUseActivity terms = Robolectric.buildActivity(TermsOfUseActivity.class).setup().get();
        WebView content = (WebView) terms.findViewById(R.id.content);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Podmínky použití"));
    }

    private static String toastText() {
        // Idles the main looper first so a posted toast is shown before it is read; getLatestToast
        // would be null otherwise, which is why the caller above checks for it.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.view.View view = ShadowToast.getLatestToast().getView();
        return ((android.widget.TextView) view.findViewById(ma.util.android.R.id.text)).getText().toString();
    }
}
