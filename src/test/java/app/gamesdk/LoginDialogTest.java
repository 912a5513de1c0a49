/*
 * Tests the login dialog on a bare Activity, without the splash or GameRun.launch. A malformed
 * phone number is refused with a toast, and the eye on the password field switches between visible
 * and hidden text types.
 */
package app.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    @Test
    public void loginPageRejectsBadPhoneNumber() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = openLoginPage(activity);
        assertTrue(dialog instanceof LoginDialog);
        // Switches the dialog to the phone-and-code form before its fields are filled.
        dialog.findViewById(id(activity, "sdk_login_btn_login_by_code")).performClick();
        ((EditText) dialog.findViewById(id(activity, "sdk_login_p_input_phone"))).setText("12345");
        ((EditText) dialog.findViewById(id(activity, "sdk_login_p_input_code"))).setText("1234");
        dialog.findViewById(id(activity, "sdk_login_p_btn_login_phone")).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The toast is checked after a single looper idle, so the five-digit number is refused by
        // the dialog itself.
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordEyeKeepsATextKeyboard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginDialog dialog = (LoginDialog) openLoginPage(activity);
        EditText password = dialog.findViewById(id(activity, "sdk_login_input_psw"));
        // The first tap shows the password and the second hides it again; both keep
        // TYPE_CLASS_TEXT, so the keyboard stays a text one.
        dialog.onDrawableRightClick(password);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        dialog.onDrawableRightClick(password);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    /** Opens the SDK's login page over activity and returns its dialog. */
    private static Dialog openLoginPage(Activity activity) {
        // Both singletons get the activity before the page opens; idling then lets the dialog
        // show, so it is the latest dialog.
        AccountStore.getInstance().init(activity);
        SdkController.getInstance().init(activity);
        SdkController.getInstance().openPage(SdkController.PageType.LOGIN);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static int id(Activity activity, String name) {
        return ResourceUtils.getPrefixedResId(activity, "id", name);
    }
}
