package app.gamesdk;

import static app.gamesdk.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import app.gamesdk.standin.StandInServer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Registration and the one-key guest account, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @After
    public void settle() {
        GameRun.settle();
    }

    @Test
    public void registerByNameLogsIn() {
        Activity game = launch().get();
        String name = newName();
        registerByName(game, name);
        waitFor(() -> texts(game.getWindow().getDecorView()).contains("login ok"));
        // The server issues a new token on every login and revokes the previous one, so equality
        // means the SDK holds the account's current token.
        assertEquals(StandInServer.tokenOf(name), SdkConfig.userToken);
        assertEquals(name, AccountStore.getInstance().getAccounts().get(0).getKey());
    }

    @Test
    public void registerByPhoneAndCodeLogsIn() {
        Activity game = launch().get();
        String phone = newPhone();
        registerByPhone(game, phone, "secret12");
        assertEquals(StandInServer.tokenOf(phone), SdkConfig.userToken);
        assertEquals(phone, AccountStore.getInstance().getLastAccount().getKey());
    }

    @Test
    public void oneKeyAccountLogsInSavesThePosterAndShowsTheNotice() throws Exception {
        Activity game = launch().get();
        // Each pass opens a start dialog, presses its guest button, checks that an AutoLoginDialog
        // opened and cancels it. The one-key login itself is driven below by a fresh
        // AutoLoginDialog.
        for (String[] start : new String[][]{{"login", "sdk_login_guest"}, {"reg", "sdk_reg_btn_login_guest"}}) {
            Dialog from = start[0].equals("login") ? new LoginDialog(game) : new RegisterDialog(game);
            from.show();
            click(from, start[1]);
            assertTrue(ShadowDialog.getLatestDialog() instanceof AutoLoginDialog);
            ShadowDialog.getLatestDialog().cancel();
        }

        new AutoLoginDialog(game, AuthDialog.AuthMode.LOGIN_ONE_KEY).show();
        // Advances the paused main looper's clock by two seconds, running anything posted with a
        // delay up to then, before waiting for the notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog notice = waitForDialog(NoticeDialog.class);
        String name = SdkConfig.username;
        assertTrue(name.startsWith("yx") && StandInServer.tokenOf(name).equals(SdkConfig.userToken));
        assertEquals("帐号密码已经保存在本地/yx3x/目录下", ShadowToast.getTextOfLatestToast());
        // The poster sits in the same /yx3x/ folder the toast names, under the account name, for
        // example yx12345678.jpg.
        File poster = new File(StorageUtil.getSdcardPath() + "/yx3x/" + name + ".jpg");
        byte[] jpeg = java.nio.file.Files.readAllBytes(poster.toPath());
        // Masking with 0xff turns the signed bytes into 0-255, so the check reads FF D8, the JPEG
        // start-of-image marker.
        assertTrue(jpeg.length > 1000 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);

        TextView ok = notice.findViewById(id("sdk_notice_btn_ok"));
        assertEquals("确定(10s后自动关闭)", ok.getText().toString());
        // One second of looper time must take the label from 10s to 9s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("确定(9s后自动关闭)", ok.getText().toString());
        ok.performClick();
        assertTrue(!notice.isShowing());
    }

    @Test
    public void registerRulesAndTheCodeButton() {
        Activity game = launch().get();
        Dialog reg = new RegisterDialog(game);
        reg.show();
        // The cases run in order on one open dialog, and both fields are retyped each time. They
        // cover a phone-shaped name, a 5-character name, an empty password and a 3-character
        // password.
        String[][] userCases = {{"13912345678", "secret12", "抱歉不能用手机号注册"}, {"abc12", "secret12", "帐号为6-20位的字母或数字组合"},
                {"someone1", "", "请输入密码"}, {"someone1", "abc", "密码为6-20位的字母和数字组合"}};
        for (String[] c : userCases) {
            type(reg, "sdk_reg_u_input_user", c[0]);
            type(reg, "sdk_reg_u_input_psw", c[1]);
            click(reg, "sdk_reg_u_btn_reg_user");
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // The name field still holds "someone1" from the last case, so once the password is valid
        // the only rule left to fail is the unticked agreement box.
        type(reg, "sdk_reg_u_input_psw", "secret12");
        ((CheckBox) reg.findViewById(id("sdk_reg_check_box_agree"))).setChecked(false);
        click(reg, "sdk_reg_u_btn_reg_user");
        assertEquals("请先阅读《示例互娱用户服务协议》", ShadowToast.getTextOfLatestToast());

        // No SMS code is typed on the phone form, so the code check is the one that fires.
        click(reg, "sdk_reg_u_btn_reg_by_phone");
        String phone = newPhone();
        type(reg, "sdk_reg_input_phone", phone);
        type(reg, "sdk_reg_input_psw", "secret12");
        click(reg, "sdk_reg_btn_reg_phone");
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());

        TextView code = reg.findViewById(id("sdk_reg_btn_code"));
        newCode(reg, "sdk_reg_btn_code", phone);
        waitFor(() -> code.getText().toString().equals("重新获取 180"));
        assertTrue(!code.isEnabled());
        // 200 seconds is past the 180-second countdown, so the button must be back to its resend
        // label and enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertEquals("重新发送", code.getText().toString());
        assertTrue(code.isEnabled());

        // A countdown is started again, and switching to the name form and back must reset the
        // button to its first label, enabled.
        newCode(reg, "sdk_reg_btn_code", phone);
        click(reg, "sdk_reg_btn_reg_by_name");
        click(reg, "sdk_reg_u_btn_reg_by_phone");
        assertEquals("获取验证码", code.getText().toString());
        assertTrue(code.isEnabled());
    }
}
