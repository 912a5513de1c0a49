package app.gamesdk;

import org.json.JSONObject;

/**
 * Reads the contact-centre resources: the service phone and the message poll's intervals. The
 * answer is {result, data: {phone, refresh_interval, timeout}}, the intervals in seconds; what it
 * lacks keeps its value.
 */
public class ConfigLoader {

    public static void load() {
        HttpClient.createGet(ApiUrls.msgResourcesUrl, "game_id=" + SdkConfig.gameId, new RequestCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONObject answer = new JSONObject(json.getString("content"));
                    if (answer.getInt("result") != 0) {
                        return;
                    }
                    JSONObject data = answer.getJSONObject("data");
                    SdkConfig.servicePhone = data.optString("phone", SdkConfig.servicePhone);
                    SdkConfig.refreshIntervalMs = data.optLong("refresh_interval", SdkConfig.refreshIntervalMs / 1000) * 1000;
                    SdkConfig.timeoutMs = data.optLong("timeout", SdkConfig.timeoutMs / 1000) * 1000;
                } catch (Exception e) {
                    Logger.warn("ConfigLoader: " + e);
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                Logger.warn("ConfigLoader: " + json);
            }
        });
    }
}
