/*
 * Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: a Fabric kit that
 * reports nothing anywhere.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    @Override
    protected void onStart(Context context) {
        Log.i("Crashlytics", "crash reporting stand-in started for " + context.getPackageName());
    }
}
