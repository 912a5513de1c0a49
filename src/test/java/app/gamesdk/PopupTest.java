/*
 * Covers the floating button kept by PopupManager, the user-centre WebPopup, and SdkBase's message
 * poll. The button appears only after login, hides on closePopups or when the game pauses, and
 * returns on popView or resume. Clicking it swaps the button for the user centre, and closing the
 * centre brings the button back. The poll fills the button's badge and tip. When polls fail, the
 * handler retries three times, timeoutMs apart, and then waits refreshIntervalMs. Tests change the
 * message count and both intervals, and settle puts them back.
 */
package app.gamesdk;

import static app.gamesdk.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.gamesdk.standin.StandInServer;

import java.lang.reflect.Constructor;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The floating button, the user centre over the game and the message poll.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    @After
    public void settle() {
        // The message count and both intervals are reset after each test, because the tests change
        // them. The values 10000 and 60000 are the ones the poll test waits for after launch.
        StandInServer.setMessageCount(0);
        SdkConfig.timeoutMs = 10000L;
        SdkConfig.refreshIntervalMs = 60000L;
        GameRun.settle();
    }

    private static PopupManager button() {
        return field(SdkController.getInstance(), "popupManager");
    }

    private static WebPopup centre() {
        return field(SdkController.getInstance(), "webPopup");
    }

    @Test
    public void buttonShowsAfterLoginOnTheChosenSideAndFollowsTheGame() {
        // The account is cleared before launch so that no login can show the button early. popView
        // before a login must leave it hidden.
        SdkFacade.setMode(1);
        SdkImpl.getInstance().clearAccount();
        ActivityController<?> game = launch();
        SdkFacade.popView();
        assertTrue(!button().isShowing());

        registerByName(game.get(), newName());
        waitFor(() -> button().isShowing());
        PopupWindow window = field(button(), "window");
        // In mode 1 the button's window sits on the right and is centred vertically.
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, ((WindowManager.LayoutParams) window.getContentView().getRootView().getLayoutParams()).gravity);

        SdkFacade.closePopups();
        assertTrue(!button().isShowing());
        SdkFacade.popView();
        assertTrue(button().isShowing());
        // Pausing the game hides the button and resuming shows it again.
        game.pause();
        assertTrue(!button().isShowing());
        game.resume();
        assertTrue(button().isShowing());
        // Mode 0 is set again so later tests start from it.
        SdkFacade.setMode(0);
    }

    @Test
    public void buttonOpensTheUserCentreAndClosingBringsItBack() {
        Activity game = launch().get();
        String name = newName();
        registerByName(game, name);
        waitFor(() -> button().isShowing());

        ((View) field(button(), "button")).performClick();
        assertTrue(centre().isShowing() && !button().isShowing());
        WebView page = field(centre(), "webView");
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(ApiUrls.memberJumpUrl + "?appID=1001&timestamp="));

        // A second login while the centre is open reloads its page once.
        registerByName(game, newName());
        waitFor(() -> shadowOf(page).getReloadInvocations() == 1);

        PopupWindow window = field(centre(), "window");
        window.getContentView().findViewById(id("sdk_web_popup_close")).performClick();
        assertTrue(!centre().isShowing() && button().isShowing());
    }

    @Test
    public void pollShowsTheCountAndTheTipWhichOpensItsPage() {
        StandInServer.setMessageCount(3);
        StandInServer.setTip("新活动", "http://127.0.0.1:" + PORT + "/sdk/act", true);
        Activity game = launch().get();
        registerByName(game, newName());

        TextView badge = field(button(), "badge");
        // The badge shows the count only once a poll has answered.
        waitFor(() -> "3".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
        TextView tipText = field(button(), "tipText");
        waitFor(() -> "新活动".equals(tipText.getText().toString()));
        assertNotNull(((ImageView) field(button(), "tipImage")).getDrawable());

        ((View) field(button(), "tip")).performClick();
        WebView page = field(centre(), "webView");
        assertTrue(centre().isShowing() && shadowOf(page).getLastLoadedUrl().startsWith(ApiUrls.memberJumpUrl));
    }

    @Test
    public void failedPollsRetryThreeTimesThenWaitTheRefreshInterval() throws Exception {
        // Zero cannot be confused with the 10000 that ConfigLoader sets, so the wait below can
        // tell when its answer has come.
        SdkConfig.timeoutMs = 0L;
        launch();
        // The start's ConfigLoader sets the intervals when its answer comes: wait for it first.
        waitFor(() -> SdkConfig.timeoutMs == 10000L);
        SdkImpl.getInstance().logout();
        SdkConfig.timeoutMs = 1000L;
        SdkConfig.refreshIntervalMs = 60000L;
        // PollHandler is a nested class, so it is built by reflection with its no-argument
        // constructor.
        Constructor<?> make = Class.forName("app.gamesdk.SdkBase$PollHandler").getDeclaredConstructor();
        make.setAccessible(true);
        Handler poll = (Handler) make.newInstance();
        poll.sendEmptyMessage(0);
        // Each failed poll raises retryCount by one, and idling 1000 ms, the timeoutMs set above,
        // sends the next retry.
        for (int retry = 1; retry <= 3; retry++) {
            int expected = retry;
            waitFor(() -> (int) field(poll, "retryCount") == expected);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        // After the third retry the count drops to 0 and the handler waits the refresh interval.
        // Another 1000 ms therefore brings no poll, and only 59000 ms more, 60000 in all, starts
        // the next failing poll.
        waitFor(() -> (int) field(poll, "retryCount") == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, (int) field(poll, "retryCount"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(59000));
        waitFor(() -> (int) field(poll, "retryCount") == 1);
        // The pending poll message is removed so that this handler stops polling once the test
        // ends.
        poll.removeMessages(0);
    }
}
