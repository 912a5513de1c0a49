/*
 * Covers the login routes end to end: name and password, stored accounts with their tokens, phone
 * and SMS code, auto-login of the last account, account deletion, the main page routes, the
 * closed-server notice, and the checks made before any request. Most tests start from
 * gameWithAccount, which registers a fresh name and logs out, so the saved list holds just that
 * account. The example game prints the login answer on its own screen, and shown reads it back as
 * text.
 */
package app.gamesdk;

import static app.gamesdk.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.gamesdk.standin.StandInServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Login, from SdkFacade.login and the login dialogs, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void settle() {
        GameRun.settle();
    }

    /** A game with one registered account, logged out again, and the saved list holding just it. */
    private static Activity gameWithAccount(String name) {
        Activity game = launch().get();
        // The list is emptied before registering so the new account is its only entry; logout then
        // leaves the login pages to the test.
        AccountStore.getInstance().saveAccounts(new java.util.ArrayList<>());
        registerByName(game, name);
        SdkImpl.getInstance().logout();
        return game;
    }

    private static String shown(Activity game) {
        return texts(game.getWindow().getDecorView());
    }

    @Test
    public void nameAndPasswordLogin() throws Exception {
        // Turns the server's monitor on so the login reports below are sent; it is turned off
        // again at the end.
        StandInServer.setMonitor(true);
        String name = newName();
        Activity game = gameWithAccount(name);
        int from = StandInServer.records.size();

        SdkController.getInstance().openPage(SdkController.PageType.LOGIN);
        Dialog login = waitForDialog(LoginDialog.class);
        type(login, "sdk_login_input_user", name);
        type(login, "sdk_login_input_psw", "secret12");
        click(login, "sdk_login_btn_login_user");

        waitFor(() -> !login.isShowing() && shown(game).contains("login ok"));
        // The game shows the answer after a login ok line; the JSON starts at the first brace of
        // the shown text.
        JSONObject answer = new JSONObject(shown(game).substring(shown(game).indexOf('{')).trim());
        assertEquals(0, answer.getInt("result"));
        assertTrue(answer.getString("data").length() > 100);
        assertEquals(name, AccountStore.getInstance().getLastAccount().getKey());
        assertEquals(name, AccountStore.getInstance().getAccounts().get(0).getKey());
        assertEquals(StandInServer.tokenOf(name), SdkConfig.userToken);
        // The login-success start record names the user in parentheses, and a quit record follows
        // it.
        assertTrue(waitForRecord(from, "/sdkv2/member_login_success/boot").contains("(" + name + ")"));
        waitForRecord(from, "/sdkv2/member_login_success/quit");
        // An op log with op_name 12 is among the records sent after from.
        waitFor(() -> StandInServer.records.subList(from, StandInServer.records.size()).toString().contains("\"op_name\":\"12\""));
        // Uploads are let finish before the monitor is switched off, so no report is lost between
        // tests.
        settle();
        SdkConfig.monitorEnabled = false;
        StandInServer.setMonitor(false);
    }

    @Test
    public void storedAccountsLogInWithTheirTokens() {
        String first = newName();
        String second = newName();
        Activity game = gameWithAccount(first);
        registerByName(game, second);

        SdkController.getInstance().openPage(SdkController.PageType.LOGIN);
        Dialog login = waitForDialog(LoginDialog.class);
        // The newest account is prefilled, and the password field shows eight bullets in place of
        // a typed password.
        assertEquals(second, ((EditText) login.findViewById(id("sdk_login_input_user"))).getText().toString());
        assertEquals("••••••••", ((EditText) login.findViewById(id("sdk_login_input_psw"))).getText().toString());

        ListView list = login.findViewById(id("sdk_login_list"));
        // Position 1 is the older account, since the list keeps the newest first.
        list.performItemClick(null, 1, 1);
        assertEquals(first, ((EditText) login.findViewById(id("sdk_login_input_user"))).getText().toString());
        String oldToken = StandInServer.tokenOf(first);
        click(login, "sdk_login_btn_login_user");
        waitFor(() -> first.equals(SdkConfig.username) && !login.isShowing());
        // A stored-token login yields a new token: the SDK's token differs from the one held
        // before and matches the server's current one for this name.
        assertTrue(!oldToken.equals(SdkConfig.userToken) && SdkConfig.userToken.equals(StandInServer.tokenOf(first)));
    }

    @Test
    public void phoneAndSmsCodeLogin() {
        Activity game = launch().get();
        SdkController.getInstance().openPage(SdkController.PageType.LOGIN);
        Dialog login = waitForDialog(LoginDialog.class);
        click(login, "sdk_login_btn_login_by_code");
        String phone = newPhone();
        type(login, "sdk_login_p_input_phone", phone);
        String code = newCode(login, "sdk_login_p_btn_code", phone);
        // The code button counts down from 180; one second of looper time later it reads 179.
        waitFor(() -> ((TextView) login.findViewById(id("sdk_login_p_btn_code"))).getText().toString().equals("重新获取 180"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("重新获取 179", ((TextView) login.findViewById(id("sdk_login_p_btn_code"))).getText().toString());

        type(login, "sdk_login_p_input_code", code);
        click(login, "sdk_login_p_btn_login_phone");
        waitFor(() -> !login.isShowing() && shown(game).contains("login ok"));
        assertEquals(phone, AccountStore.getInstance().getLastAccount().getKey());
    }

    @Test
    public void autoLoginOfTheLastAccountAndItsFallbacks() {
        String name = newName();
        Activity game = gameWithAccount(name);
        // Saved with true, so this name and its real token become the account auto-login uses.
        AccountStore.getInstance().saveLogin(name, StandInServer.tokenOf(name), true);

        SdkFacade.login();
        Dialog auto = waitForDialog(AutoLoginDialog.class);
        assertEquals(name, ((TextView) auto.findViewById(id("sdk_auto_txt_account"))).getText().toString());
        // Two seconds of looper time let the auto-login dialog go ahead on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> !auto.isShowing() && StandInServer.tokenOf(name).equals(SdkConfig.userToken));

        // A stale token makes auto-login fail and fall back to the login dialog with the name
        // prefilled; cancel removes it before the next round.
        AccountStore.getInstance().saveLogin(name, "stale", true);
        SdkFacade.login();
        waitForDialog(AutoLoginDialog.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog fallback = waitForDialog(LoginDialog.class);
        assertEquals(name, ((EditText) fallback.findViewById(id("sdk_login_input_user"))).getText().toString());
        fallback.cancel();

        SdkFacade.login();
        // The switch button goes straight to the login dialog and clears the SDK's token to an
        // empty string.
        click(waitForDialog(AutoLoginDialog.class), "sdk_auto_btn_switch");
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertEquals("", SdkConfig.userToken);
    }

    @Test
    public void deletingTheLastStoredAccountOpensTheMainPage() {
        String name = newName();
        gameWithAccount(name);
        SdkController.getInstance().openPage(SdkController.PageType.LOGIN);
        Dialog login = waitForDialog(LoginDialog.class);
        // Clicking the user field opens the saved-account list.
        click(login, "sdk_login_input_user");
        ListView list = login.findViewById(id("sdk_login_list"));
        // Measuring and laying out by hand makes the ListView create its rows, so row 0 exists to
        // press delete on.
        list.measure(0, 0);
        list.layout(0, 0, 400, 400);
        list.getChildAt(0).findViewById(id("sdk_account_item_delete")).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With the only account gone, the list is empty and the SDK moves to the main page.
        assertTrue(AccountStore.getInstance().getAccounts().isEmpty());
        assertTrue(ShadowDialog.getLatestDialog() instanceof MainPageDialog);
    }

    @Test
    public void mainPageLeadsToOneKeyLoginAndRegister() {
        Activity game = launch().get();
        // Each route is a button id and the simple class name of the dialog it must open; the main
        // page closes itself after each click.
        String[][] routes = {{"sdk_main_page_btn_login", "LoginDialog"}, {"sdk_main_page_btn_register", "RegisterDialog"},
                {"sdk_main_page_btn_one_key", "AutoLoginDialog"}};
        for (String[] route : routes) {
            // A new main page each round, since the previous one has closed.
            Dialog main = new MainPageDialog(game);
            main.show();
            click(main, route[0]);
            assertEquals(route[1], ShadowDialog.getLatestDialog().getClass().getSimpleName());
            assertTrue(!main.isShowing());
        }
    }

    @Test
    public void closedServerShowsItsNoticeAndClosingItEndsTheGame() throws Exception {
        // With the server closed, login shows this notice HTML in the notice popup's WebView
        // instead of a login page.
        StandInServer.setClosed("<p>停服维护</p>");
        Activity game = launch().get();
        try {
            SdkFacade.login();
            WebView notice = noticeWebView();
            waitFor(() -> shadowOf(notice).getLastLoadData() != null
                    && shadowOf(notice).getLastLoadData().data.contains("停服维护"));
            ((NoticePopup.NoticeJsBridge) shadowOf(notice).getJavascriptInterface(SdkConfig.noticeBridgeName)).hideWindow();
            // hideWindow, called on the page's JS bridge just above, finishes the game once the
            // looper runs.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(game.isFinishing());
        } finally {
            // Reopens the server for the tests that follow, even if a check failed.
            StandInServer.setClosed(null);
        }
    }

    @Test
    public void mistakesAreShownBeforeAnythingIsSent() {
        launch();
        SdkController.getInstance().openPage(SdkController.PageType.LOGIN);
        Dialog login = waitForDialog(LoginDialog.class);
        // Each row is user name, password and the toast the dialog must give; each is asserted
        // right after the click with no wait.
        String[][] userCases = {{"", "secret12", "请输入用户名"}, {"someone1", "", "请输入密码"}, {"someone1", "abc", "密码为6-20位的字母和数字组合"}};
        for (String[] c : userCases) {
            type(login, "sdk_login_input_user", c[0]);
            type(login, "sdk_login_input_psw", c[1]);
            click(login, "sdk_login_btn_login_user");
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        click(login, "sdk_login_btn_login_by_code");
        type(login, "sdk_login_p_input_phone", newPhone());
        // A valid phone with no code is refused for the missing code; an empty phone is refused
        // when a code is requested.
        click(login, "sdk_login_p_btn_login_phone");
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
        type(login, "sdk_login_p_input_phone", "");
        click(login, "sdk_login_p_btn_code");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        // Stopping the server makes a well-formed login fail at the network with code -1001, and
        // the dialog stays open.
        StandInServer.stop();
        try {
            click(login, "sdk_login_p_btn_login_by_name");
            type(login, "sdk_login_input_user", "someone1");
            type(login, "sdk_login_input_psw", "secret12");
            click(login, "sdk_login_btn_login_user");
            waitFor(() -> "网络错误,错误码:-1001".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(login.isShowing());
        } finally {
            // Restarts the server on the same port so the tests after this one still reach it.
            StandInServer.start(PORT);
        }
    }
}
