/*
 * Declares a single no-argument callback, onLogout, with no result.
 */
package app.gamesdk;

/**
 * Listener
 */
public interface LogoutListener {
    void onLogout();
}
