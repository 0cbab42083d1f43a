package cz.ixvorix.krizovatky.android.activity;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow adds tab indicators to the TabHost instead of its TabWidget;
 * these shadows, with no replaced method, let the framework's TabHost and TabSpec run as on a
 * device.
 */
@Implements(TabHost.class)
public class AndroidTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
