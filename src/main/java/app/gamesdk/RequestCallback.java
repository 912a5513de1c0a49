/*
 * Three callbacks for one HTTP request: start, success and failure. The last two carry the
 * response as a JSON object.
 */
package app.gamesdk;

import org.json.JSONObject;

/**
 * Callbacks
 */
public interface RequestCallback {
    void onStart();

    void onSuccess(JSONObject json);

    void onFailure(JSONObject json);
}
