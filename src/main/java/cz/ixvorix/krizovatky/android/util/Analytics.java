/*
 * Wraps a single Google Analytics tracker behind static methods. initialize must run before any
 * send method, because every send reads mInstance and would fail with a NullPointerException while
 * it is null. Each send method resolves string resource IDs through the stored context, logs the
 * text at debug level, then sends either a screen view hit or an event hit with a value (0 unless
 * given).
 */
package cz.ixvorix.krizovatky.android.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import cz.ixvorix.krizovatky.android.R;

public class Analytics {
    private static final String TAG = "util.Analytics";

    protected Context mContext;

    protected Tracker mTracker;

    /**
     * The shared instance is created by initialize and read by all static send methods.
     */
    protected static Analytics mInstance;

    /**
     * Only the first call takes effect. Later calls, including ones with a different dryRun, are
     * ignored.
     */
    public static void initialize(Context context, boolean dryRun) {
        if (mInstance == null) mInstance = new Analytics(context, dryRun);
    }

    protected Analytics(Context context, boolean dryRun) {
        mContext = context;
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // In dry-run mode Google Analytics builds hits without dispatching them, and logging is
        // verbose for checking; otherwise only warnings are logged.
        if (dryRun) {
            analytics.setDryRun(true);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        } else analytics.getLogger().setLogLevel(Logger.LogLevel.WARNING);

        // The tracker settings come from the XML resource app_tracker.
        mTracker = analytics.newTracker(R.xml.app_tracker);
        mTracker.enableAdvertisingIdCollection(true);
    }

    public static void sendView(int screenNameResourceId) {
        String screenName = mInstance.mContext.getString(screenNameResourceId);
        Log.d(TAG, "sendView(): view: \"" + screenName + '"');
        // The screen name is set on the tracker itself, so it stays for later hits until changed.
        mInstance.mTracker.setScreenName(screenName);
        mInstance.mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * formatArgs fill the format placeholders of the resource string before it becomes the screen
     * name.
     */
    public static void sendView(int viewNameResourceId, Object... formatArgs) {
        String viewName = mInstance.mContext.getString(viewNameResourceId, formatArgs);
        Log.d(TAG, "sendView(): view: \"" + viewName + '"');
        mInstance.mTracker.setScreenName(viewName);
        mInstance.mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public static void sendEvent(int categoryResourceId, int actionResourceId) {
        String category = mInstance.mContext.getString(categoryResourceId);
        String action = mInstance.mContext.getString(actionResourceId);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\" action: \"" + action + '"');
        // Without a label argument, this event carries an empty label and value 0.
        mInstance.mTracker.send(new HitBuilders.EventBuilder(category, action).setLabel("").setValue(0).build());
    }

    public static void sendEvent(int categoryResourceId, int actionResourceId, int labelResourceId) {
        String category = mInstance.mContext.getString(categoryResourceId);
        String action = mInstance.mContext.getString(actionResourceId);
        String label = mInstance.mContext.getString(labelResourceId);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\" action: \"" + action + "\" label: \"" + label);
        mInstance.mTracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).setValue(0).build());
    }

    public static void sendEvent(int categoryResourceId, int actionResourceId, int labelResourceId, Object... formatArgs) {
        String category = mInstance.mContext.getString(categoryResourceId);
        String action = mInstance.mContext.getString(actionResourceId);
        String label = mInstance.mContext.getString(labelResourceId, formatArgs);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\" action: \"" + action + "\" label: \"" + label + '"');
        mInstance.mTracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).setValue(0).build());
    }

    /**
     * Action and label are literal strings; only the category is a resource.
     */
    public static void sendEvent(int categoryResourceId, String action, String label) {
        String category = mInstance.mContext.getString(categoryResourceId);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\" action: \"" + action + "\" label: \"" + label + '"');
        mInstance.mTracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).setValue(0).build());
    }

    public static void sendEvent(int categoryResourceId, String action) {
        String category = mInstance.mContext.getString(categoryResourceId);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\" action: \"" + action + '"');
        // No label is set on this event at all, unlike the empty label in the two-ID overload.
        mInstance.mTracker.send(new HitBuilders.EventBuilder(category, action).setValue(0).build());
    }

    public static void sendEvent(int categoryResourceId, int actionResourceId, String label) {
        String category = mInstance.mContext.getString(categoryResourceId);
        String action = mInstance.mContext.getString(actionResourceId);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\" action: \"" + action + "\" label: \"" + label + '"');
        mInstance.mTracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).setValue(0).build());
    }

    public static void sendEvent(int categoryResourceId, int actionResourceId, String label, long value) {
        String category = mInstance.mContext.getString(categoryResourceId);
        String action = mInstance.mContext.getString(actionResourceId);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\" action: \"" + action + "\" label: \"" + label + '"');
        // The caller's value is sent instead of 0.
        mInstance.mTracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).setValue(value).build());
    }

    public static void sendEvent(String category, int actionResourceId, String label, long value) {
        String action = mInstance.mContext.getString(actionResourceId);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\" action: \"" + action + "\" label: \"" + label + '"');
        mInstance.mTracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).setValue(value).build());
    }

    /**
     * formatArgs apply to the action resource, not to the label.
     */
    public static void sendEvent(String category, int actionResourceId, String label, long value, Object... formatArgs) {
        String action = mInstance.mContext.getString(actionResourceId, formatArgs);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\", action: \"" + action + "\", label: \"" + label + "\", value: " + value);
        mInstance.mTracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).setValue(value).build());
    }
}
