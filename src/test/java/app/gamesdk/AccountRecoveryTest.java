/*
 * Drives the recovery screens (find account, reset password, set password), the service and
 * agreement links, and the real-name and phone-binding screens a login answer can ask for, all
 * through the GameRun helpers. Each test launches the example game and registers a fresh phone or
 * name, so runs do not collide on the shared StandInServer. It then checks toasts, dialog texts or
 * the server's own state. Tests that switch a StandInServer mode rely on askNothing to switch it
 * back, because the server outlives each test.
 */
package app.gamesdk;

import static app.gamesdk.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import app.gamesdk.standin.StandInServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Account recovery and the screens a login answer can ask for, run from the example game against
 * the stand-in server. Same graphics mode as AppLaunchTest, so both run in one sandbox and share
 * the stand-in that GameRun starts once.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRecoveryTest {

    /**
     * Waits out pending uploads first, then puts the real-name mode and the bind prompt back to
     * their defaults, so a later test in the same run does not get a dialog it never asked for.
     */
    @After
    public void askNothing() {
        GameRun.settle();
        StandInServer.setRealNameMode(0);
        StandInServer.setAskBind(false);
    }

    @Test
    public void findAccountByPhoneShowsNames() {
        Activity game = GameRun.launch().get();
        String phone = newPhone();
        registerByPhone(game, phone, "secret12");

        SdkController.getInstance().openPage(SdkController.PageType.LOGIN);
        click(GameRun.waitForDialog(LoginDialog.class), "sdk_login_btn_find_account");
        Dialog find = GameRun.waitForDialog(FindAccountDialog.class);
        type(find, "sdk_find_account_input_phone", phone);
        type(find, "sdk_find_account_input_code", newCode(find, "sdk_find_account_btn_code", phone));
        click(find, "sdk_find_account_btn_find");

        // texts ends each visible text with a newline, so this matches whether the label and the
        // phone sit in one view or in two neighbouring views.
        GameRun.waitFor(() -> GameRun.texts(find.getWindow().getDecorView()).contains("该手机号下的账号：\n" + phone));
        click(find, "sdk_find_account_btn_back");
        // The back button leaves the find screen, and the login dialog is again the newest one.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
    }

    @Test
    public void resetPasswordThenOnlyTheNewOneLogsIn() {
        Activity game = GameRun.launch().get();
        String phone = newPhone();
        registerByPhone(game, phone, "oldpass1");

        SdkController.getInstance().openPage(SdkController.PageType.LOGIN);
        click(GameRun.waitForDialog(LoginDialog.class), "sdk_login_btn_find_psw");
        Dialog find = GameRun.waitForDialog(FindPswDialog.class);
        type(find, "sdk_find_psw_input_user", phone);
        type(find, "sdk_find_psw_input_code", newCode(find, "sdk_find_psw_btn_code", phone));
        click(find, "sdk_find_psw_btn_next");
        Dialog set = GameRun.waitForDialog(SetPasswordDialog.class);
        type(set, "sdk_find_psw_set_new_psw", "newpass1");
        type(set, "sdk_find_psw_set_renew_psw", "newpass1");
        click(set, "sdk_find_set_btn_set_psw");

        Dialog login = GameRun.waitForDialog(LoginDialog.class);
        // Success returns straight to the login dialog with this toast, before any new login is
        // tried.
        assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());
        type(login, "sdk_login_input_user", phone);
        type(login, "sdk_login_input_psw", "oldpass1");
        click(login, "sdk_login_btn_login_user");
        // The old password must now be refused by the server before the new one is tried in the
        // same dialog.
        GameRun.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(login, "sdk_login_input_psw", "newpass1");
        click(login, "sdk_login_btn_login_user");
        // The null check keeps equals from throwing while the login answer is still on its way;
        // the wait ends once the SDK holds the token the server issued for this phone.
        GameRun.waitFor(() -> StandInServer.tokenOf(phone) != null && StandInServer.tokenOf(phone).equals(SdkConfig.userToken));
    }

    @Test
    public void setPasswordRulesAndClose() {
        Activity game = GameRun.launch().get();
        // Built directly instead of through the find-password flow, so the server has verified
        // nothing for these arguments and turns the final request down.
        Dialog set = new SetPasswordDialog(game, "stale", "nobody1");
        set.show();

        // Each row is new password, repeat and the toast the dialog must give; each toast is
        // asserted right after the click with no waitFor. For example abc12 has five characters
        // and breaks the 6-20 rule.
        String[][] cases = {{"", "", "请输入密码"}, {"abc12", "abc12", "密码为6-20位的字母和数字组合"},
                {"newpass1", "", "请再次输入密码"}, {"newpass1", "Newpass1", "两次输入密码不一致"}};
        for (String[] c : cases) {
            type(set, "sdk_find_psw_set_new_psw", c[0]);
            type(set, "sdk_find_psw_set_renew_psw", c[1]);
            click(set, "sdk_find_set_btn_set_psw");
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // The new-password field still holds newpass1 from the last case, so filling the repeat
        // makes the pair valid and the request goes to the server.
        type(set, "sdk_find_psw_set_renew_psw", "newpass1");
        click(set, "sdk_find_set_btn_set_psw");
        // The server answers with the expired-verification toast, and the dialog stays open for
        // another try.
        GameRun.waitFor(() -> "验证已失效，请重新找回密码".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(set.isShowing());

        click(set, "sdk_top_bar_btn_close_set_psw");
        assertTrue(!set.isShowing() && ShadowDialog.getLatestDialog() instanceof LoginDialog);
    }

    @Test
    public void customerServiceShowsPhoneAndGoesBack() {
        // Set before launch, so the config the SDK reads during init already carries this number;
        // the waitFor makes sure it arrived before the page opens.
        StandInServer.setServicePhone("4001234567");
        GameRun.launch();
        GameRun.waitFor(() -> "4001234567".equals(SdkConfig.servicePhone));

        SdkController.getInstance().openPage(SdkController.PageType.LOGIN);
        click(GameRun.waitForDialog(LoginDialog.class), "sdk_top_bar_csc");
        // No wait here: click idles the main looper, which is enough for the service dialog to
        // show.
        Dialog service = ShadowDialog.getLatestDialog();
        assertTrue(service instanceof ServerDialog);
        assertTrue(GameRun.texts(service.getWindow().getDecorView()).contains("4001234567"));

        click(service, "sdk_server_btn_back");
        assertTrue(!service.isShowing() && ShadowDialog.getLatestDialog() instanceof LoginDialog);
    }

    @Test
    public void requiredRealNameIsSentToServer() throws Exception {
        StandInServer.setRealNameMode(2);
        Activity game = GameRun.launch().get();
        registerByName(game, newName());

        Dialog realName = GameRun.waitForDialog(RealNameDialog.class);
        // In real-name mode 2 the close button is GONE, so the form cannot be skipped.
        assertEquals(View.GONE, realName.findViewById(GameRun.id("sdk_real_name_btn_close")).getVisibility());
        type(realName, "sdk_real_name_input_name", "张三");
        // The two ID numbers differ only in their last character; the server refuses this one, and
        // the user page still reads unverified afterwards.
        type(realName, "sdk_real_name_input_id", "110105199003071238");
        click(realName, "sdk_real_name_btn_submit");
        GameRun.waitFor(() -> "身份证号码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(userPage().contains("实名：未认证"));

        // Only the ID field is retyped; the name stays from the first attempt.
        type(realName, "sdk_real_name_input_id", "110105199003071239");
        click(realName, "sdk_real_name_btn_submit");
        GameRun.waitFor(() -> !realName.isShowing());
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
        assertTrue(userPage().contains("实名：已认证"));
    }

    @Test
    public void bindPhoneWhenAskedKeepsStoredAccount() throws Exception {
        StandInServer.setAskBind(true);
        Activity game = GameRun.launch().get();
        String name = newName();
        registerByName(game, name);

        Dialog bind = GameRun.waitForDialog(BindAccountDialog.class);
        String phone = newPhone();
        type(bind, "sdk_bind_input_phone", phone);
        type(bind, "sdk_bind_input_code", newCode(bind, "sdk_bind_btn_code", phone));
        click(bind, "sdk_bind_btn_bind");

        GameRun.waitFor(() -> !bind.isShowing());
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // Binding must not replace the saved account: the first saved entry is still the name,
        // with the token the server issued for it.
        KeyValue stored = AccountStore.getInstance().getAccounts().get(0);
        assertEquals(name, stored.getKey());
        assertEquals(StandInServer.tokenOf(name), stored.getValue());
        // The user page masks the phone, showing its first three digits followed by asterisks.
        assertTrue(userPage().contains("手机：" + phone.substring(0, 3) + "****"));
    }

    @Test
    public void agreementOpensWebViewFromMainPageAndRegister() {
        Activity game = GameRun.launch().get();
        for (Dialog page : new Dialog[]{new MainPageDialog(game), new RegisterDialog(game)}) {
            // the agreement page of the last round has been closed
            SdkController.launching = false;
            page.show();
            click(page, page instanceof MainPageDialog ? "sdk_main_page_agreement_txt" : "sdk_reg_agreement_txt");

            // The agreement link starts WebViewActivity with the agreement URL as the url extra;
            // getNextStartedActivity takes the intent off the queue, so the second round sees only
            // its own.
            Intent started = shadowOf(game).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(ApiUrls.agreementUrl, started.getStringExtra("url"));
        }
    }

    /** The stand-in's user page for the current token. */
    private static String userPage() throws Exception {
        // Asks the server over plain HTTP for its user center, sending the SDK's current token as
        // the standin_token cookie, and returns the whole body read as UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + GameRun.PORT + "/sdk/user/center").openConnection();
        c.setRequestProperty("Cookie", "standin_token=" + SdkConfig.userToken);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
