/*
 * Robolectric tests of CommonTool's user messages. processError and showToast show a toast with a
 * custom view, and the helpers read its text and the drawable its content view was created from.
 * defaultRenderException turns an exception, or a cause wrapped inside it, into a string resource
 * or a formatted message, and otherwise falls back to the class name and message.
 */
package ma.util.android.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import ma.util.android.R;
import ma.util.android.exception.MaCommunicationException;
import ma.util.android.exception.MaExtStorageException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommonToolTest {

    /**
     * A set-up activity supplies the window context for toasts and the string resources.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static View shownToast() {
        // Toasts are shown through the main looper, so it is run before the latest toast is
        // fetched.
        ShadowLooper.idleMainLooper();
        Toast toast = ShadowToast.getLatestToast();
        return toast.getView();
    }

    private static int background(View toast) {
        // The resource id the content view's background was inflated from tells the error drawable
        // from the plain one.
        return shadowOf(toast.findViewById(R.id.content).getBackground()).getCreatedFromResId();
    }

    @Test
    public void anErrorShowsTheErrorToast() {
        // The shown text gets the prefix "Chyba: " and the error background.
        CommonTool.processError(activity, "spojení selhalo");
        View toast = shownToast();
        assertEquals("Chyba: spojení selhalo", ((TextView) toast.findViewById(R.id.text)).getText().toString());
        assertEquals(R.drawable.toast_error, background(toast));
    }

    @Test
    public void otherTextsGetThePlainToast() {
        CommonTool.showToast(activity, "Uloženo");
        assertEquals(R.drawable.toast, background(shownToast()));
        // The background is chosen from the text alone: this English error text also gets the
        // error drawable, while "Uloženo" gets the plain one.
        CommonTool.showToast(activity, "Error: failed");
        assertEquals(R.drawable.toast_error, background(shownToast()));
    }

    @Test
    public void exceptionsAreRenderedForTheUser() {
        // The timeout sits inside a RuntimeException, so the renderer has to look through causes.
        // The same holds for the unknown host below.
        assertEquals(activity.getString(R.string.err_network_or_server),
            CommonTool.defaultRenderException(activity, new RuntimeException(new SocketTimeoutException("slow")), false));
        assertEquals(activity.getString(R.string.err_network),
            CommonTool.defaultRenderException(activity, new IllegalStateException(new UnknownHostException("server")), false));
        assertEquals(activity.getString(R.string.err_ext_storage_not_mounted),
            CommonTool.defaultRenderException(activity, MaExtStorageException.notMounted(), false));
        assertEquals("Server http://server/a vrátil neočekávaný typ obsahu text/html.", CommonTool.defaultRenderException(
            activity, MaCommunicationException.communicationContentType("http://server/a", "text/html"), false));
        // The fallback is the simple class name, a newline, and the message in double quotes.
        assertEquals("IllegalStateException\n\"broken\"",
            CommonTool.defaultRenderException(activity, new IllegalStateException("broken"), false));
    }
}
