/*
 * Sets the log tag, then starts crash reporting and analytics when the process starts, and builds
 * the shared Config lazily on the first getConfig call.
 */
package cz.ixvorix.krizovatky.android;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import cz.ixvorix.krizovatky.android.util.Analytics;
import cz.ixvorix.krizovatky.android.util.Common;

import io.fabric.sdk.android.Fabric;

public class JunctionApplication extends Application {
	private Config config;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Common.setTag("AllianzJunctions");
		
		Fabric.with(this, new Crashlytics());
		
		Analytics.initialize(this, false);
	}
	
	public Config getConfig() {
		// Config.init runs once per process; later calls reuse the same instance.
		if (this.config == null) {
			this.config = Config.init(this);
		}
		return this.config;
	}
}
