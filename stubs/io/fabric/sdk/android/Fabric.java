/*
 * Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: starts the kits it is
 * given, once, with the application context.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric instance;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric(new ArrayList<Kit>(Arrays.asList(kits)));
            for (Kit kit : kits) {
                kit.onStart(context.getApplicationContext());
            }
        }
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }
}
