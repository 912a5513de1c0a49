/*
 * A no-op implementation of all three listener interfaces. A caller can subclass it and override
 * only the callbacks it needs.
 */
package app.gamesdk;

import org.json.JSONObject;

public class SimpleCallbacks implements RequestCallback, LogoutListener, SwitchAccountListener {
    /**
     * Request callbacks
     */
    public void onStart() {
    }

    public void onSuccess(JSONObject result) {
    }

    public void onFailure(JSONObject result) {
    }

    /**
     * Logout listeners
     */
    public void onLogout() {
    }

    public void onSwitchAccount() {
    }
}
