/*
 * Posts a role report built by RequestParams.getRoleInfoParams to ApiUrls.achievementUrl, logs the
 * answer, and then calls the caller's callback.
 */
package app.gamesdk;

import org.json.JSONObject;

/**
 * Posts the game's role report to achievementUrl.
 */
public class AchievementSubmitter {

    public interface AchievementCallback {
        void onComplete();
    }

    /**
     * onComplete runs after both success and failure, so the caller continues either way; callback
     * must be non-null.
     */
    public static void submit(RoleInfo roleInfo, final AchievementCallback callback) {
        HttpClient.createPost(ApiUrls.achievementUrl, RequestParams.getRoleInfoParams(roleInfo), new RequestCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(JSONObject json) {
                Logger.debug("achievement: " + json);
                callback.onComplete();
            }

            @Override
            public void onFailure(JSONObject json) {
                Logger.warn("achievement: " + json);
                callback.onComplete();
            }
        });
    }
}
