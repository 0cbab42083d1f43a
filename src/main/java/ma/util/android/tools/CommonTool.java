/*
 * Static Android helpers: logging under a shared tag filtered by a global level, error reporting
 * through a replaceable ShowErrorHandler, custom toasts, recursive disabling and tag search over
 * view trees, map and camera intents, and package and device queries. A Throwable passed to
 * processError is logged, turned into text by renderException and handed with that text to the
 * current handler. The static initializer installs the default handler, which shows the text as a
 * toast. TAG, logLevel and the cached debug-build flag are plain static fields shared by every
 * caller.
 */
package ma.util.android.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import ma.util.android.R;
import ma.util.android.exception.MaException;

import org.apache.http.conn.ConnectTimeoutException;

/*
 * The Common class
 * Is utility for common functions, which can be used in more then one application!
 */

public class CommonTool {

    /**
     * renderException turns a Throwable into display text. processError receives either that
     * rendered text together with the exception, or a plain message with a null exception; the
     * callback may be null.
     */
    public static interface ShowErrorHandler {

        void processError(Context c, String msg, Throwable originalException, ErrorAcceptCallback errorAcceptCallback);

        String renderException(Context c, Throwable e);
    }

    /**
     * Never null once the class is initialized: the static initializer installs the default
     * handler and the setter rejects null.
     */
    private static ShowErrorHandler showErrorHandler;

    public static void setShowErrorHandler(ShowErrorHandler showErrorHandler) {
        if (showErrorHandler == null) {
            throw new IllegalArgumentException("showErrorHandler must not be null");
        }
        CommonTool.showErrorHandler = showErrorHandler;
    }

    // for debugging
    private static String TAG = "";

    /**
     * Levels rise with severity, and each log method writes only when logLevel is at most its own
     * level. So the default INFO (1) keeps info, warning and error output and drops debug, while
     * ERROR (3) keeps only errors.
     */
    public static final int DEBUG = 0, INFO = 1, WARN = 2, ERROR = 3;
    private static int logLevel = INFO;
    private static Boolean _isDebugBuild;
    /**
     * isDebugBuild compares this with the hashCode of each of the app's signing signatures; the
     * result is cached after the first call.
     */
    public static int debugCertificateSignatureHash = -1397875325;

    public static void setTag(String s) {
        TAG = s;
    }

    public static String getTAG() {
        return TAG;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void logD(String msg) {
        if (logLevel <= DEBUG) Log.d(TAG, msg);
    }

    public static void logD(String tag, String msg) {
        // The tag variants join the global TAG and the given tag with a dot; for example, TAG
        // "App" with tag "Net" logs under "App.Net".
        if (logLevel <= DEBUG) Log.d(TAG + "." + tag, msg);
    }

    public static void logW(String msg) {
        if (logLevel <= WARN) Log.w(TAG, msg);
    }

    public static void logW(String tag, String msg) {
        if (logLevel <= WARN) Log.w(TAG + "." + tag, msg);
    }

    public static void logE(String msg, Throwable error) {
        if (logLevel <= ERROR) Log.e(TAG, msg, error);
    }

    public static void logE(String tag, String msg, Throwable error) {
        if (logLevel <= ERROR) Log.e(TAG + "." + tag, msg, error);
    }

    public static void logI(String msg) {
        if (logLevel <= INFO) Log.i(TAG, msg);
    }

    public static void logI(String tag, String msg) {
        if (logLevel <= INFO) Log.i(TAG + "." + tag, msg);
    }

    public static void processError(final Context c, final Throwable originalException) {
        processError(c, originalException, null);
    }

    /**
     * The throwable is logged at error level before rendering, and the handler receives both the
     * rendered text and the original exception.
     */
    public static void processError(final Context c, final Throwable originalException, final ErrorAcceptCallback errorAcceptCallback) {
        logE("error occurred", originalException);
        showErrorHandler.processError(c, renderException(c, originalException), originalException, errorAcceptCallback);
    }

    public static void processError(final Context c, final String msg) {
        processError(c, msg, null);
    }

    /**
     * On the plain-message path nothing is logged and the handler gets a null exception.
     */
    public static void processError(final Context c, final String msg, final ErrorAcceptCallback errorAcceptCallback) {
        showErrorHandler.processError(c, msg, null, errorAcceptCallback);
    }

    public static void processError(final Context c, final int msgId) {
        processError(c, c.getString(msgId));
    }

    /**
     * The Runnable runs on the UI thread when the context is an Activity that is not finishing.
     * Otherwise it runs directly on the calling thread, which must then be able to create a Toast.
     */
    public static void showToast(final Context context, final String text) {
        Runnable toastRunnable = new Runnable() {

            @Override
            public void run() {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View layout = inflater.inflate(R.layout.toast, null);

                TextView textView = (TextView) layout.findViewById(R.id.text);
                textView.setText(text);

                View content = layout.findViewById(R.id.content);
                // The error background depends only on the text's prefix, "Error" or "Chyba". The
                // default handler puts the title_err string first, so that string's wording
                // decides the look.
                boolean isError = text.startsWith("Error") || text.startsWith("Chyba") ? true : false;
                if (isError)
                    content.setBackgroundResource(R.drawable.toast_error);
                else
                    content.setBackgroundResource(R.drawable.toast);

                Toast toastMsg = new Toast(context.getApplicationContext());
                toastMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                toastMsg.setDuration(Toast.LENGTH_LONG);
                toastMsg.setView(layout);
                toastMsg.show();
            }
        };

        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            ((Activity) context).runOnUiThread(toastRunnable);
        } else {
            toastRunnable.run();
        }
    }

    public static String renderException(Context context, Throwable e) {
        return showErrorHandler.renderException(context, e);
    }

    public static String defaultRenderException(Context context, Throwable e, boolean showErrorDeviceDetail) {
        logE("Exception caught", e);

        // zkus najit kam je napojena ta chyba, jinak se na ni vyse.
        Throwable exceptionCauseOrCause = e;
        // Follows getCause until it is null or the exception names itself as its cause; for
        // example, A caused by B caused by C yields C.
        while (true) {
            Throwable exceptionCause = exceptionCauseOrCause.getCause();
            if (exceptionCauseOrCause != exceptionCause && exceptionCause != null) {
                exceptionCauseOrCause = exceptionCause;
            } else {
                break;
            }
        }

        String myPackageName = context.getPackageName();
        String msg = null;
        {
            String exceptionMsg = exceptionCauseOrCause.getMessage();
            // Fallback text is the simple class name, a newline and the quoted message, e.g.
            // IOException\n"disk full". A null message appears as "null" inside the quotes.
            msg = exceptionCauseOrCause.getClass().getSimpleName() + "\n\"" + exceptionMsg + "\"";
            // A MaException built from a resource id has a null message, so its text comes from
            // that resource formatted with msgParams. The -1 id set by the message constructors
            // fails the > 0 test, and a formatting failure is swallowed, keeping the fallback
            // text.
            if (exceptionMsg == null && exceptionCauseOrCause instanceof MaException) {
                MaException originalMaExceptionCast = (MaException) exceptionCauseOrCause;
                int msgResId = originalMaExceptionCast.getMsgResId();
                if (msgResId > 0) {
                    try {
                        msg = context.getString(msgResId, originalMaExceptionCast.getMsgParams());
                    } catch (Throwable ig) {
                    }
                }
            }

            // Network failures replace the text built above. UnknownHostException, or a
            // SocketException whose message is exactly "Network unreachable", gives err_network
            // unless the message equals the package name. Timeouts and any other SocketException
            // give err_network_or_server.
            if (exceptionCauseOrCause instanceof UnknownHostException ||
                    (exceptionCauseOrCause instanceof SocketException && "Network unreachable".equals(exceptionCauseOrCause.getMessage()))) {
                // no internet connection
                if (!myPackageName.equals(exceptionCauseOrCause.getMessage())) {
                    msg = context.getString(R.string.err_network);
                }
            } else if (exceptionCauseOrCause instanceof SocketTimeoutException ||
                    exceptionCauseOrCause instanceof ConnectTimeoutException || exceptionCauseOrCause instanceof SocketException
                    ) {
                // network or server problem
                msg = context.getString(R.string.err_network_or_server);
            }
        }

        if (showErrorDeviceDetail) {
            try {
                msg += "\n\nat";
                StackTraceElement[] stackTraceElements = exceptionCauseOrCause.getStackTrace();
                for (StackTraceElement ste : stackTraceElements) {

                    String className = ste.getClassName();
                    if (className.startsWith(myPackageName)) {
                        className = className.substring(myPackageName.length());
                        msg += "\n" + className + ":" + ste.getLineNumber();
                    }
                }
            } catch (Throwable ig) {

            }
        }
        return msg;
    }

    /**
     * Only Buttons and EditTexts are changed; other ViewGroups are searched recursively, and all
     * other views are left alone. Disabling stores the current enabled state under key myTag + 1.
     * Enabling restores only a stored state, so a view never disabled here keeps its current
     * state.
     */
    private static void setUiEnabled(View v, boolean enabled, int myTag) {
        if (v instanceof Button || v instanceof EditText) {
            // this view is interesting
            if (enabled == true) {
                // is enabled
                Boolean stateBefore = (Boolean) v.getTag(myTag + 1);// custom tag
                // for
                // save
                // state
                if (stateBefore != null) {
                    v.setEnabled(stateBefore);
                }
            } else {
                // setEnable(false)
                v.setTag(myTag + 1, v.isEnabled());// custom tag for save state
                v.setEnabled(false);
            }
        } else if (v instanceof ViewGroup) {
            // lest find subviews
            ViewGroup vg = (ViewGroup) v;
            for (int j = 0; j < vg.getChildCount(); j++) {
                setUiEnabled(vg.getChildAt(j), enabled, myTag);
            }
        }
    }

    /**
     * Depth-first, pre-order search that skips the starting view and visits children from last to
     * first, so siblings appear in reverse order. tag must be non-null, because tag.equals is
     * called for every descendant.
     */
    private static void findViewsWithTag(View view, boolean first, Object tag, List<View> results) {
        if (!first && tag.equals(view.getTag())) {
            results.add(view);
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                View child = vg.getChildAt(i);
                findViewsWithTag(child, false, tag, results);
            }
        }
    }

    public static List<View> findViewsWithTag(View view, Object tag) {
        List<View> retVal = new ArrayList<View>();
        findViewsWithTag(view, true, tag, retVal);
        return retVal;
    }

    public static void showToast(final Context context, final int msgId) {
        showToast(context, context.getText(msgId).toString());
    }

    /**
     * The device id may be null, which isEmulator treats as an emulator.
     */
    public static String getDeviceId(Context context) {
        return (((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE))).getDeviceId();
    }

    public static String getVersion(Context context) {
        String version = "unknown";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = pi.versionName;
        } catch (NameNotFoundException e) {
        }

        return version;
    }

    public static boolean isEmulator(Context context) {
        String id = getDeviceId(context);
        // A null id, or one made only of zeros such as "000000000000000", counts as an emulator.
        return id == null || id.matches("0+");
    }

    /*
     * LOADING
     */

    public static void loadingStart(Activity myActivity) {
        View root = myActivity.findViewById(android.R.id.content);
        // Start and stop must pass the same key so that stop restores what start saved. Nested
        // calls are not counted: a second loadingStart saves the already-disabled state, and the
        // next loadingStop then leaves those views disabled.
        setUiEnabled(root, false, 0x7E000000);// custom tag
    }

    public static void loadingStop(Activity myActivity) {
        View root = myActivity.findViewById(android.R.id.content);
        setUiEnabled(root, true, 0x7E000000);// custom tag
    }

    /**
     * An interrupt ends the wait early and is swallowed, so callers cannot tell a full sleep from
     * an interrupted one.
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Resources.getIdentifier returns 0 when no such resource exists in the app's package, so
     * callers must check for 0.
     */
    public static int getStringIdentifier(Context c, String stringName) {
        return c.getResources().getIdentifier(stringName, "string", c.getPackageName());
    }

    public static int getDrawableIdentifier(Context c, String drawableName) {
        return c.getResources().getIdentifier(drawableName, "drawable", c.getPackageName());
    }

    public static String getScreenDensity() {
        return "hdpi";
    }

    public static void showMap(Context c, String street, String city, String postalCode) {
        Uri streetUri = Uri.parse("geo:0,0?q=" + StringTool.encodeUrl(StringTool.renderAddress(street, city, postalCode)));
        showMap(c, streetUri);
    }

    public static void showMap(Context c, double latitude, double longitude) {
        // Coordinates use Java's default double formatting; for example, 50.08 and 14.42 give
        // geo:50.08,14.42.
        Uri streetUri = Uri.parse("geo:" + latitude + "," + longitude);
        showMap(c, streetUri);
    }

    private static void showMap(Context c, Uri streetUri) {
        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(streetUri);
        // A missing map app is reported with the err_activity_map_not_found message. Any other
        // failure takes the Throwable path, which also logs it.
        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CommonTool.processError(c, R.string.err_activity_map_not_found);
        } catch (Exception ige) {
            CommonTool.processError(c, ige);
        }
    }

    public static Uri makePhoto(Activity activity, File photo, int reqCode) {

        // An existing file is deleted first so the camera writes a new one; a failed delete is
        // only logged at info level and the capture still starts.
        if (photo.exists()) {
            if (photo.delete() == false) {
                CommonTool.logI("Common.makePhoto: can't delete " + photo);
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, photo.getAbsolutePath());
        Intent cameraIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = Uri.fromFile(photo);// save the image path to
        // uri
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        activity.startActivityForResult(cameraIntent, reqCode);
        // The returned Uri is the same one passed as EXTRA_OUTPUT, so the caller can read the
        // photo from it when the result for reqCode arrives.
        return uri;
    }

    public static ShowErrorHandler getDefaultShowErrorHandler() {
        return new ShowErrorHandler() {
            @Override
            public String renderException(Context context, Throwable e) {
                return CommonTool.defaultRenderException(context, e, true);
            }

            @Override
            public void processError(Context c, String msg, Throwable originalException, ErrorAcceptCallback errorAcceptCallback) {
                // The default presentation puts the title_err string before the message, shows it
                // as a toast and reports the error as accepted without retry.
                CommonTool.showToast(c, c.getString(R.string.title_err) + ": " + msg);
                if (errorAcceptCallback != null) {
                    errorAcceptCallback.onErrorAccepted(false);
                }
            }
        };
    }

    static {
        showErrorHandler = getDefaultShowErrorHandler();
    }

    public static interface ErrorAcceptCallback {

        /**
         * @param retry - true - retry called action
         */
        void onErrorAccepted(boolean retry);
    }

    /**
     * Computed once and cached. _isDebugBuild is set to false before the lookup, so a
     * NameNotFoundException still caches false. It becomes true if any signing signature's
     * hashCode equals debugCertificateSignatureHash.
     */
    public static Boolean isDebugBuild(Context context) {
        if (_isDebugBuild == null) {
            try {
                _isDebugBuild = false;
                PackageInfo myPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                for (Signature mySignature : myPackageInfo.signatures) {
                    if (mySignature.hashCode() == debugCertificateSignatureHash) {
                        Log.d(TAG, "This is a debug build!");
                        _isDebugBuild = true;
                        break;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return _isDebugBuild;
    }

}
