/*
 * Declares a single no-argument callback, onSwitchAccount, with no result.
 */
package app.gamesdk;

/**
 * Callback
 */
public interface SwitchAccountListener {
    void onSwitchAccount();
}
