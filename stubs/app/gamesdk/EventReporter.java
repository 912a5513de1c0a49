package app.gamesdk;

import org.json.JSONObject;

/**
 * Stand-in for the channel SDK's event reports (see ToutiaoSdk): each call is logged.
 */
public class EventReporter {

    public static void reportEvent(String name, JSONObject params) {
        ToutiaoSdk.record("event " + name + " " + params);
    }
}
