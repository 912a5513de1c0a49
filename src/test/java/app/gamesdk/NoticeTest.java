package app.gamesdk;

import static app.gamesdk.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.PopupWindow;

import app.gamesdk.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The notices from the stand-in's notice box, shown one at a time by NoticePopup, and the calls
 * their pages make through its JS bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    /**
     * These tests change static SDK fields such as NoticeService.lastFetchTime and
     * SdkController.launching, so GameRun.settle runs after each one.
     */
    @After
    public void settle() {
        GameRun.settle();
    }

    @Test
    public void loginLevelAndRechargeNoticesShowOneAtATime() throws Exception {
        StandInServer.addLoginNotice("<p>登录公告</p>");
        StandInServer.addLevelNotice(5, 10, "<p>五级公告</p>");
        StandInServer.addRechargeNotice("<p>充值公告</p>");
        // A value of -1 makes the launch fetch the notice config whatever the fetch interval.
        // Waiting for a positive value then marks that fetch as done.
        setStaticField(NoticeService.class, "lastFetchTime", -1L);
        Activity game = launch().get();
        waitFor(() -> (long) staticField(NoticeService.class, "lastFetchTime") > 0);
        // Registering logs the user in, and that login is what brings up the login notice.
        registerByName(game, newName());
        WebView web = noticeWebView();
        waitFor(() -> loaded(web).contains("登录公告"));
        // The popup stays hidden until the page reports full progress. Robolectric's WebView never
        // loads, so the test raises progress to 100 by hand.
        PopupWindow popup = popup();
        assertFalse(popup.isShowing());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(popup.isShowing());

        // This is a live reference to NoticePopup's queue, so the waits below see its size change
        // while the login notice stays on screen.
        List<?> queue = (List<?>) field(notices(), "pendingQueue");
        // The level notice covers levels 5 to 10. Level 3 adds nothing and level 5 adds the first
        // queued entry.
        SdkFacade.reportAchievement(role(3));
        SdkFacade.reportAchievement(role(5));
        waitFor(() -> queue.size() == 1);
        // Delivering request 20170803 with result 103, as WebViewActivity's answer would be,
        // queues the recharge notice as the second entry.
        SdkFacade.onActivityResult(20170803, 103, new Intent());
        waitFor(() -> queue.size() == 2);
        assertTrue(loaded(web).contains("登录公告"));

        // Each hideWindow loads the next queued notice into the same WebView in queue order:
        // level, then recharge.
        Object bridge = shadowOf(web).getJavascriptInterface(SdkConfig.noticeBridgeName);
        ((NoticePopup.NoticeJsBridge) bridge).hideWindow();
        assertTrue(loaded(web).contains("五级公告"));
        ((NoticePopup.NoticeJsBridge) bridge).hideWindow();
        assertTrue(loaded(web).contains("充值公告"));
        ((NoticePopup.NoticeJsBridge) bridge).hideWindow();
        // Once the queue is empty, hiding closes the popup and no notice text remains in the
        // loaded data.
        assertFalse(popup.isShowing());
        assertFalse(loaded(web).contains("公告"));
    }

    @Test
    public void pageBridgeSizesPlacesAndOpens() throws Exception {
        Activity game = launch().get();
        String name = newName();
        registerByName(game, name);
        WebView web = noticeWebView();
        PopupWindow popup = popup();
        NoticePopup.NoticeJsBridge bridge = (NoticePopup.NoticeJsBridge) shadowOf(web).getJavascriptInterface(SdkConfig.noticeBridgeName);
        // showModel and showModel2 take fractions of these display sizes. For example, a 480 px
        // wide display at 0.5 gives 240.
        int width = game.getWindowManager().getDefaultDisplay().getWidth();
        int height = game.getWindowManager().getDefaultDisplay().getHeight();

        // showModel sizes the WebView's layout params and leaves the popup focusable, while
        // showModel2 sizes the PopupWindow itself and leaves it not focusable.
        bridge.showModel(false, 0.5f, 0.4f);
        assertTrue(popup.isShowing() && popup.isFocusable());
        assertEquals((int) (width * 0.5f), web.getLayoutParams().width);
        assertEquals((int) (height * 0.4f), web.getLayoutParams().height);
        popup.dismiss();
        bridge.showModel2(false, 0.5f, 0.4f, 0.1f, 0.2f, "left|top");
        // The "left|top" text is parsed into the matching Gravity flags and stored on NoticePopup.
        assertEquals(Gravity.LEFT | Gravity.TOP, (int) field(notices(), "gravity"));
        assertEquals((int) (width * 0.5f), popup.getWidth());
        assertEquals((int) (height * 0.4f), popup.getHeight());
        assertFalse(popup.isFocusable());

        // showWithJump does not load the url as given; it loads memberJumpUrl with an appID query.
        bridge.showWithJump("http://127.0.0.1:" + PORT + "/sdk/act");
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(ApiUrls.memberJumpUrl + "?appID="));

        // A set launching flag would block the next page start, so the test clears it before each
        // call that starts an activity.
        SdkController.launching = false;
        // A market: url starts nothing, while an activity url starts WebViewActivity with that url
        // in the "url" extra.
        bridge.showInWebViewActivity("market://details?id=app.other", false);
        assertEquals(null, shadowOf(game).getNextStartedActivity());
        bridge.showInWebViewActivity(ApiUrls.activityUrl, false);
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(ApiUrls.activityUrl, page.getStringExtra("url"));
        SdkController.launching = false;
        bridge.payInWebViewActivity(StandInServer.signOrder(name, "gold", "g1", "6"));
        assertEquals("pay", shadowOf(game).getNextStartedActivity().getStringExtra("tag"));
        SdkController.launching = false;

        // A browser activity that handles http VIEW intents is registered so that openInBrowser's
        // intent has something to resolve to.
        ComponentName browser = new ComponentName("app.browser", "app.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(browser, filter);
        bridge.openInBrowser(ApiUrls.userCardUrl);
        assertEquals(Uri.parse(ApiUrls.userCardUrl), shadowOf(game).getNextStartedActivity().getData());
        // With true as its second argument, showInWebViewActivity hands the url to the browser
        // instead of WebViewActivity.
        bridge.showInWebViewActivity(ApiUrls.userCenterUrl, true);
        assertEquals(Uri.parse(ApiUrls.userCenterUrl), shadowOf(game).getNextStartedActivity().getData());

        // After the WebView is steered to another site, logout leaves the user signed in. Once
        // showContent puts a notice back, the same call signs out and the game's first text line
        // reads logout.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/page");
        bridge.logout();
        assertEquals(name, SdkConfig.username);
        notices().showContent(NoticePopup.NoticeType.DEFAULT, "<p>公告</p>");
        bridge.logout();
        assertEquals("", SdkConfig.username);
        assertEquals("logout", texts(game.getWindow().getDecorView()).trim().split("\n")[0]);
    }

    @Test
    public void refusedConfigIsAskedAgainAndARefreshKeepsOneEntryEach() throws Exception {
        StandInServer.addLoginNotice("<p>刷新公告</p>");
        StandInServer.setNoticeBoxDown(true);
        setStaticField(NoticeService.class, "lastFetchTime", -1L);
        // With the notice box down, this fetch ends without setting lastFetchTime, so clearing
        // fetching is the only sign that it finished.
        NoticeService.fetchNotices();
        waitFor(() -> !(boolean) staticField(NoticeService.class, "fetching"));
        StandInServer.setNoticeBoxDown(false);
        setStaticField(NoticeService.class, "lastFetchTime", -1L);
        NoticeService.fetchNotices();
        waitFor(() -> (long) staticField(NoticeService.class, "lastFetchTime") > 0);

        // the refresh's answer comes before the notice's, which puts its entry back
        setStaticField(NoticeService.class, "lastFetchTime", -1L);
        List<String> shown = new ArrayList<>();
        // fetchLoginNotice hands each login notice's content to the callback, so the list collects
        // what would be shown.
        NoticeService.fetchLoginNotice(shown::add);
        waitFor(() -> shown.contains("<p>刷新公告</p>"));
        List<NoticeEntry> login = ((Map<String, List<NoticeEntry>>) staticField(NoticeService.class, "noticeCache")).get("login");
        // Duplicate urls would make the distinct count smaller than the list size.
        assertEquals(login.size(), login.stream().map(entry -> entry.url).distinct().count());
    }

    /**
     * Only the level varies between the achievement reports built here.
     */
    private static RoleInfo role(int level) {
        RoleInfo role = new RoleInfo();
        role.setRoleId("r1");
        role.setLevel(level);
        role.setDataType(2);
        return role;
    }

    /**
     * An empty string stands in for "nothing loaded", so the contains checks fail instead of
     * throwing.
     */
    private static String loaded(WebView web) {
        return shadowOf(web).getLastLoadData() == null ? "" : shadowOf(web).getLastLoadData().data;
    }

    /**
     * The NoticePopup is read by reflection from SdkController's noticePopup field.
     */
    private static NoticePopup notices() throws Exception {
        return (NoticePopup) field(SdkController.getInstance(), "noticePopup");
    }

    private static PopupWindow popup() throws Exception {
        return (PopupWindow) field(notices(), "popup");
    }
}
