package app.gamesdk;

import android.content.Context;

/**
 * Stand-in for the channel's analytics SDK, which cannot be had here: each call is logged and
 * kept in calls, so a run can see what the SDK sent to the channel.
 */
public class ToutiaoSdk {
    public static final java.util.List<String> calls = new java.util.ArrayList<String>();

    static void record(String call) {
        calls.add(call);
        Logger.debugWithTag("ToutiaoStandIn", call);
    }

    public static void init(ToutiaoConfigBuilder.Config config) {
        record("init " + config);
    }

    public static void login(String userId) {
        record("login " + userId);
    }

    public static void onResume(Context context) {
        record("onResume");
    }

    public static void onPause(Context context) {
        record("onPause");
    }
}
