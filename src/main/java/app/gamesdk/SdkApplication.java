/*
 * Runs once at process start: it publishes the application instance and package name in static
 * fields, stores the SDK version in a private preferences file, initialises the channel and sends
 * a debug report.
 */
package app.gamesdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class SdkApplication extends Application {

	public static String packageName = "";

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		packageName = getPackageName();

		SharedPreferences.Editor buglyEditor = getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE).edit();
		buglyEditor.putString("YOUR_BUGLY_APP_ID", SdkConfig.sdkVersion);
		buglyEditor.commit();
		ToutiaoChannel.initChannel(getApplicationContext());
	    DebugReporter.submit(1, "Application");
	}

	public static SdkApplication context;
}
