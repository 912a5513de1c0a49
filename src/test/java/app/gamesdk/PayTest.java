package app.gamesdk;

import static app.gamesdk.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import app.gamesdk.standin.StandInServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Pay, and what a page in WebViewActivity can ask through its JS bridge, run from the example game
 * against the stand-in server. The page's answer goes back to the game as Android would deliver it.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private static final String CARD = "http://127.0.0.1:" + PORT + "/sdk/user/card";
    /**
     * Holds the WebViewActivity start found by open; answer later uses its intent to deliver the
     * page's result to the game.
     */
    private ShadowActivity.IntentForResult started;

    @Before
    public void noPageOpen() {
        // a page an earlier test started but never ran would still count as open
        SdkController.launching = false;
    }

    @After
    public void settle() {
        GameRun.settle();
    }

    @Test
    public void paidOrderReachesGameChannelMonitorAndRechargeNotice() throws Exception {
        // The notice text is made unique with newName, so a recharge notice from an earlier test
        // cannot satisfy the final wait.
        String notice = "<p>充值返利" + newName() + "</p>";
        StandInServer.addRechargeNotice(notice);
        setStaticField(NoticeService.class, "lastFetchTime", -1L); // the config is fetched once in 20 minutes
        Activity game = launch().get();
        String name = newName();
        registerByName(game, name);
        waitFor(() -> (long) staticField(NoticeService.class, "lastFetchTime") > 0);

        SdkFacade.pay(StandInServer.signOrder(name, "gold", "g1", "6"));
        String tradeNo = last(StandInServer.orderNumbers());
        // A null bundle means no new page is opened; open takes the start that pay has just made.
        WebViewActivity web = open(game, null);
        // The order is marked paid before the page is fetched, so the page the loaded url leads to
        // shows the trade number as paid.
        StandInServer.setOrderPaid(tradeNo);
        String page = get(shadowOf(webView(web)).getLastLoadedUrl());
        assertTrue(page.contains(tradeNo) && page.contains("已支付"));
        // chargeDone and clickOnSuccess finish the page with the success result that answer then
        // delivers.
        bridge(web).chargeDone(true);
        bridge(web).clickOnSuccess();
        SdkController.getInstance().dismissNotice();
        answer(game, web);

        // A paid order reaches the game's pay callback as result "0".
        assertTrue(texts(game.getWindow().getDecorView()).contains("pay ok: {\"result\":\"0\",\"msg\":\"支付成功\"}"));
        // The recorded channel call carries the item, the success flag true and the amount 6.
        assertEquals("payment 支付 gold g1 1 未知 人民币 true 6", last(ToutiaoSdk.calls));
        JSONObject record = payRecord(tradeNo);
        assertEquals(name, record.getString("username"));
        assertEquals("1", record.getString("pay_state"));
        List<TextPair> queued = field(field(SdkController.getInstance(), "noticePopup"), "pendingQueue");
        // The recharge notice is shown at once if nothing else is up; otherwise it waits in
        // NoticePopup's queue, so either outcome passes.
        waitFor(() -> shadowOf(noticeWebView()).getLastLoadData() != null && shadowOf(noticeWebView()).getLastLoadData().data.equals(notice)
                || queued.stream().anyMatch(pair -> notice.equals(pair.value)));
    }

    @Test
    public void failedOrLeftPayIsAFailureAndTheNextPayOpens() throws Exception {
        Activity game = launch().get();
        String name = newName();
        registerByName(game, name);
        // The first pass fails through clickOnFailure and the second by leaving with back. Both
        // must report result -1 and leave pay_state "0". Because answer checks that launching is
        // cleared, the second pay also shows that a page opens again after a failure.
        for (int i = 0; i < 2; i++) {
            SdkFacade.pay(StandInServer.signOrder(name, "gem", "g2", "30"));
            WebViewActivity web = open(game, null);
            if (i == 0) {
                bridge(web).clickOnFailure();
            } else {
                web.onBackPressed();
            }
            answer(game, web);
            assertTrue(texts(game.getWindow().getDecorView()).contains("pay failed: {\"result\":\"-1\",\"msg\":\"支付失败\"}"));
            assertEquals("payment 支付 gem g2 1 未知 人民币 false 30", last(ToutiaoSdk.calls));
            assertEquals("0", payRecord(last(StandInServer.orderNumbers())).getString("pay_state"));
        }
    }

    @Test
    public void badPayDataFailsOnThePayCallback() {
        Activity game = launch().get();
        String name = newName();
        registerByName(game, name);
        // The signed order is decoded to bytes so it can be cut short below.
        byte[] signed = Base64.decode(StandInServer.signOrder(name, "gold", "g1", "6"), Base64.NO_WRAP);
        String unsigned = Base64.encodeToString("{\"openUID\":\"x\",\"game_trade_no\":\"1\"}".getBytes(), Base64.NO_WRAP);
        String cut = Base64.encodeToString(Arrays.copyOf(signed, 128), Base64.NO_WRAP); // signed, but not whole JSON
        // Each case pairs bad pay data with the exception class name expected in the failure
        // message.
        String[][] cases = {{unsigned, "java.lang.NullPointerException"}, {cut, "org.json.JSONException"}};
        for (String[] each : cases) {
            SdkFacade.pay(each[0]);
            // Parsing fails inside pay itself, so the failure is reported to the game at once and
            // no page is left marked as launching.
            assertTrue(texts(game.getWindow().getDecorView()).contains("pay failed: {\"msg\":\"支付数据解析出错:" + each[1]));
            assertFalse(SdkController.launching);
        }
    }

    @Test
    public void pageSwitchesAccountOrLogsOut() {
        Activity game = launch().get();
        registerByName(game, newName());
        // switchAccount clears the token and the game's first text line reads "switch account". A
        // new user is then registered so that logout has a session to end.
        ask(game, page -> page.switchAccount());
        assertEquals("", SdkConfig.userToken);
        assertEquals("switch account", texts(game.getWindow().getDecorView()).split("\n")[0]);
        registerByName(game, newName());
        ask(game, page -> page.logout());
        assertEquals("", SdkConfig.userToken);
        assertEquals("logout", texts(game.getWindow().getDecorView()).split("\n")[0]);
    }

    @Test
    public void pageOpensPersonCenterPopupOrNotice() throws Exception {
        Activity game = launch().get();
        registerByName(game, newName());
        WebViewActivity web = open(game, RequestParams.buildCenterBundle());
        // A javascript: url is not opened, and the page stays up.
        bridge(web).showInPersonCenter("javascript:alert(1)");
        assertFalse(web.isFinishing());
        // A web url finishes the page, and after answer the user-centre popup shows that url in
        // its own WebView.
        bridge(web).showInPersonCenter(CARD);
        answer(game, web);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        WebView popupView = popup.getContentView().findViewById(id("sdk_web_popup_webview"));
        assertTrue(popup.isShowing());
        assertEquals(CARD, shadowOf(popupView).getLastLoadedUrl());

        ask(game, page -> page.showInPersonCenterWithJump(CARD));
        assertTrue(popup.isShowing());
        assertTrue(get(shadowOf(popupView).getLastLoadedUrl()).contains("礼包"));

        // showInNotice closes the user-centre popup and loads the url into the notice WebView.
        ask(game, page -> page.showInNotice(CARD));
        assertFalse(popup.isShowing());
        assertEquals(CARD, shadowOf(noticeWebView()).getLastLoadedUrl());

        ask(game, page -> page.showInNoticeWithJump(CARD));
        assertTrue(get(shadowOf(noticeWebView()).getLastLoadedUrl()).contains("礼包"));
    }

    @Test
    public void pageJumpsCopiesOpensAppsDownloadsAndCloses() throws Exception {
        Activity game = launch().get();
        registerByName(game, newName());
        WebViewActivity web = open(game, RequestParams.buildCenterBundle());
        WebView view = webView(web);
        // Inside WebViewActivity, showWithJump loads the jump url in the page's own WebView.
        bridge(web).showWithJump(CARD);
        assertTrue(get(shadowOf(view).getLastLoadedUrl()).contains("礼包"));

        // clickOnCopy puts the text on the clipboard and confirms it with a toast.
        bridge(web).clickOnCopy("GIFT-2024");
        ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪切板！", ShadowToast.getTextOfLatestToast());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // The client returns false for http urls, so the WebView goes on loading them itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://other.example/page"));
        // This first clickOnClose leaves the page open, while the same call at the end finishes
        // it.
        bridge(web).clickOnClose();
        assertFalse(web.isFinishing());
        assertFalse(client.shouldOverrideUrlLoading(view, CARD));
        // A non-http scheme is handed to the system as an ACTION_VIEW intent, and the client
        // returns true.
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=7"));
        Intent other = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("weixin://wap/pay?prepayid=7", other.getDataString());

        // Each download is queued with DownloadManager under a yx3x_ name with digits and the
        // url's file extension. The apk url shows that the query after the path and the empty mime
        // type do not change the extension.
        shadowOf(view).getDownloadListener().onDownloadStart("http://127.0.0.1:" + PORT + "/files/guide.pdf", "", "", "application/pdf", 1);
        android.app.DownloadManager system = (android.app.DownloadManager) web.getSystemService(Context.DOWNLOAD_SERVICE);
        android.app.DownloadManager.Request request = shadowOf(system).getRequest(shadowOf(system).getRequestCount() - 1);
        assertEquals("http://127.0.0.1:" + PORT + "/files/guide.pdf", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().matches(".*/yx3x_\\d+\\.pdf"));
        shadowOf(view).getDownloadListener().onDownloadStart("http://127.0.0.1:" + PORT + "/files/game.apk?v=2", "", "", "", 1);
        request = shadowOf(system).getRequest(shadowOf(system).getRequestCount() - 1);
        assertTrue(shadowOf(request).getDestination().toString().matches(".*/yx3x_\\d+\\.apk"));

        // Closing finishes the page and clears launching, so a later page may start.
        bridge(web).clickOnClose();
        assertTrue(web.isFinishing());
        assertFalse(SdkController.launching);
    }

    /** Opens the page (null: the one the SDK has just asked for) and runs WebViewActivity on it. */
    private WebViewActivity open(Activity game, Bundle page) {
        // When a bundle is given, the page is started here; otherwise the start the SDK already
        // made is used.
        if (page != null) {
            SdkController.getInstance().openActivity(page);
        }
        do { // other starts (the splash's) are skipped
            started = shadowOf(game).getNextStartedActivityForResult();
        } while (!new ComponentName(game, WebViewActivity.class).equals(started.intent.getComponent()));
        // Every WebViewActivity start is expected to use request code 20170803, the same code the
        // game's onActivityResult receives back.
        assertEquals(20170803, started.requestCode);
        // setup runs the activity through create, start and resume, so its WebView and bridge
        // exist before the test uses them.
        return Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
    }

    /** Opens a user-centre page, lets it ask, and hands its answer to the game. */
    private void ask(Activity game, Consumer<WebViewActivity.JsBridge> call) {
        WebViewActivity web = open(game, RequestParams.buildCenterBundle());
        call.accept(bridge(web));
        answer(game, web);
    }

    /** Hands the finished page's result to the game, as Android does. */
    private void answer(Activity game, WebViewActivity web) {
        // The page must have finished and released launching before its result is handed over, as
        // Android delivers results only after the page finishes.
        assertTrue(web.isFinishing());
        assertFalse(SdkController.launching);
        shadowOf(game).receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
    }

    private static WebView webView(WebViewActivity web) {
        return web.findViewById(id("sdk_main_webview"));
    }

    private static WebViewActivity.JsBridge bridge(WebViewActivity web) {
        // The bridge is looked up under the name SdkConfig gives it, which is the same object the
        // page's script would call.
        return (WebViewActivity.JsBridge) shadowOf(webView(web)).getJavascriptInterface(SdkConfig.webBridgeName);
    }

    /** The stand-in's app-monitor record of this order. */
    private static JSONObject payRecord(String tradeNo) throws Exception {
        String[] found = new String[1];
        // The records are copied into a new list before the stream runs. Each record is a path, a
        // space and a JSON body, and the wait lasts until the add action for this trade number
        // arrives.
        waitFor(() -> (found[0] = new ArrayList<>(StandInServer.records).stream().filter(r -> r.startsWith("/api/sdk_action/add ")
                && r.contains("\"trade_no\":\"" + tradeNo + "\"")).findFirst().orElse(null)) != null);
        // Everything after the first space is the JSON body.
        JSONObject record = new JSONObject(found[0].substring(found[0].indexOf(' ') + 1));
        assertEquals("6", record.getString("type"));
        return record;
    }

    /** The page the stand-in answers at the end of the url's redirects. */
    private static String get(String url) throws Exception {
        // openStream follows redirects within http, so the text returned is that of the last page.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The most recent entry is the one the step just made.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
