/*
 * Provides the registration dialog, with a user-name form and a phone form that share one layout
 * and swap visibility. onCreate inflates the layout, initViews binds views and listeners, and the
 * code sender is created last because it needs the code button. A register click trims the visible
 * form's fields and validates them with checkUserRegister or checkPhoneRegister. It then calls
 * register, which sends the request through the inherited submit, so AuthDialog's callback handles
 * the result. Every handled click and every focus gain also logs a position to LogReporter, and
 * the logged value depends on which form is visible.
 */
package app.gamesdk;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sdk.gson.help.MyDrawableEditText;
import com.sdk.gson.models.OPLogEnums;

import java.util.List;

/**
 * Runs in REGISTER mode, so the inherited callback shows the register verb and sets the
 * pending-register flag when the request starts.
 */
class RegisterDialog extends AuthDialog implements View.OnClickListener, View.OnFocusChangeListener, MyDrawableEditText.OnDrawableRightListener {
    private ImageButton serviceButton;
    private View phoneLayout;
    private View userLayout;
    private MyDrawableEditText phoneInput;
    private MyDrawableEditText codeInput;
    private Button codeButton;
    private MyDrawableEditText passwordInput;
    private Button regPhoneButton;
    private TextView regByNameText;
    private ImageButton guestLoginButton;
    private ImageButton userLoginButton;
    private MyDrawableEditText userInput;
    private MyDrawableEditText userPasswordInput;
    private Button regUserButton;
    private TextView regByPhoneText;
    private CheckBox agreeCheckBox;
    private TextView agreementText;
    /**
     * Null until onCreate has run initViews, because it is built around codeButton.
     */
    private VerifyCodeSender codeController;

    public RegisterDialog(Context context) {
        super(context, AuthMode.REGISTER);
    }

    /**
     * Checks run in order and the first failure shows its toast and returns false. A phone number
     * is rejected before its length is checked. An empty password gets its own message before the
     * length rule. Example: "abc" fails the 6–20 length rule, and "abcdefg" with password "12345"
     * fails the password length rule. Lengths are those of the trimmed text from onClick.
     */
    private boolean checkUserRegister(String user, String password) {
        if (PhoneValidator.isPhoneNumber(user)) {
            showToast("抱歉不能用手机号注册");
        } else if (user.length() < 6 || user.length() > 20) {
            showToast("帐号为6-20位的字母或数字组合");
        } else if (password.equalsIgnoreCase("")) {
            showToast("请输入密码");
        } else if (password.length() < 6 || password.length() > 20) {
            showToast("密码为6-20位的字母和数字组合");
        } else if (!agreeCheckBox.isChecked()) {
            showToast("请先阅读《示例互娱用户服务协议》");
        } else {
            return true;
        }
        return false;
    }

    /**
     * Checks run in this order: phone format, non-empty code, non-empty password, password length
     * 6–20, agreement box. The code is only checked for being non-empty here.
     */
    private boolean checkPhoneRegister(String phone, String password, String code) {
        if (!PhoneValidator.isPhoneNumber(phone)) {
            showToast("请输入正确的手机号");
        } else if (code.equalsIgnoreCase("")) {
            showToast("请输入短信验证码");
        } else if (password.equalsIgnoreCase("")) {
            showToast("请输入密码");
        } else if (password.length() < 6 || password.length() > 20) {
            showToast("密码为6-20位的字母和数字组合");
        } else if (!agreeCheckBox.isChecked()) {
            showToast("请先阅读《示例互娱用户服务协议》");
        } else {
            return true;
        }
        return false;
    }

    /**
     * The code decides the request type. The user-name form passes "", so it gets register
     * parameters. The phone form's code is non-empty after checkPhoneRegister, so it gets phone
     * parameters, whose argument order is user, code, password. Both go to memberRegUrl with user
     * as the typed account.
     */
    private void register(String user, String password, String code) {
        List<NameValuePair> params;
        if (TextUtils.isEmpty(code)) {
            params = RequestParams.getRegisterParams(user, password, "");
        } else {
            params = RequestParams.getPhoneLoginParams(user, code, password);
        }
        submit(ApiUrls.memberRegUrl, params, user);
    }

    /**
     * Guards the send-code button; an empty field is tested first so it gets its own message
     * rather than the format one.
     */
    private boolean checkPhone(String phone) {
        if (phone.equalsIgnoreCase("")) {
            showToast("请输入手机号");
        } else if (!PhoneValidator.isPhoneNumber(phone)) {
            showToast("请输入正确格式手机号");
        } else {
            return true;
        }
        return false;
    }

    /**
     * Views are looked up by prefixed name at runtime. The user-name form is shown first. Focus
     * listeners only feed logging. The show/hide toggle is attached to the two password fields
     * only.
     */
    private void initViews() {
        this.serviceButton = findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_top_bar_csc"));
        this.phoneLayout = findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_layout_phone"));
        this.userLayout = findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_layout_user"));
        this.phoneLayout.setVisibility(View.GONE);
        this.userLayout.setVisibility(View.VISIBLE);
        this.phoneInput = findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_input_phone"));
        this.codeInput = findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_input_code"));
        this.codeButton = findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_btn_code"));
        this.passwordInput = findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_input_psw"));
        this.regPhoneButton = findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_btn_reg_phone"));
        this.regByNameText = findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_btn_reg_by_name"));
        this.guestLoginButton = findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_btn_login_guest"));
        this.userLoginButton = findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_btn_login_user"));
        this.userInput = findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_u_input_user"));
        this.userPasswordInput = findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_u_input_psw"));
        this.regUserButton = findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_u_btn_reg_user"));
        this.regByPhoneText = findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_u_btn_reg_by_phone"));
        this.agreeCheckBox = findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_check_box_agree"));
        this.agreementText = findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_agreement_txt"));
        this.serviceButton.setOnClickListener(this);
        this.codeButton.setOnClickListener(this);
        this.regPhoneButton.setOnClickListener(this);
        this.regByNameText.setOnClickListener(this);
        this.guestLoginButton.setOnClickListener(this);
        this.userLoginButton.setOnClickListener(this);
        this.regUserButton.setOnClickListener(this);
        this.regByPhoneText.setOnClickListener(this);
        this.agreementText.setOnClickListener(this);
        this.agreeCheckBox.setOnClickListener(this);
        this.phoneInput.setOnFocusChangeListener(this);
        this.codeInput.setOnFocusChangeListener(this);
        this.passwordInput.setOnFocusChangeListener(this);
        this.userInput.setOnFocusChangeListener(this);
        this.userPasswordInput.setOnFocusChangeListener(this);
        this.passwordInput.setOnDrawableRightListener(this);
        this.userPasswordInput.setOnDrawableRightListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each branch resolves the view id by name again and compares it with the clicked view;
        // exactly one branch matches at most. Here the service page opens and this dialog closes.
        if (v.getId() == ResourceUtils.getPrefixedResId(this.context, "id", "sdk_top_bar_csc")) {
            if (this.phoneLayout.getVisibility() == View.VISIBLE) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_RP.rbs);
            } else {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_RU.obs);
            }
            new ServerDialog(this.context, SdkConfig.servicePhone, ServerDialog.Origin.RegisterView).show();
            cancel();
        } else if (v.getId() == ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_btn_code")) {
            LogReporter.getInstance().log(OPLogEnums.OPPosition_RP.rbc);
            // A code is sent only when the trimmed phone passes checkPhone, and it is requested as
            // a registration code.
            String phone = this.phoneInput.getText().toString().trim();
            if (checkPhone(phone)) {
                this.codeController.sendCode(phone, VerifyCodeSender.CodeType.RegCode);
            }
        } else if (v.getId() == ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_btn_reg_phone")) {
            LogReporter.getInstance().log(OPLogEnums.OPPosition_RP.rbr);
            String phone = this.phoneInput.getText().toString().trim();
            String password = this.passwordInput.getText().toString().trim();
            String code = this.codeInput.getText().toString().trim();
            // The code passed on is non-empty once validation succeeds, so register builds phone
            // parameters.
            if (checkPhoneRegister(phone, password, code)) {
                register(phone, password, code);
            }
        } else if (v.getId() == ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_u_btn_reg_user")) {
            LogReporter.getInstance().log(OPLogEnums.OPPosition_RU.obr);
            String user = this.userInput.getText().toString().trim();
            String password = this.userPasswordInput.getText().toString().trim();
            if (checkUserRegister(user, password)) {
                // Passing "" as the code makes register build user-name parameters.
                register(user, password, "");
            }
        } else if (v.getId() == ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_btn_reg_by_name")) {
            LogReporter.getInstance().log(OPLogEnums.OPPosition_RP.rbsu);
            // Leaving the phone form clears its three fields and cancels any running code
            // countdown.
            this.phoneInput.setText("");
            this.codeInput.setText("");
            this.passwordInput.setText("");
            this.phoneLayout.setVisibility(View.GONE);
            this.userLayout.setVisibility(View.VISIBLE);
            this.codeController.cancelCountdown();
        } else if (v.getId() == ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_u_btn_reg_by_phone")) {
            LogReporter.getInstance().log(OPLogEnums.OPPosition_RU.obsp);
            this.userInput.setText("");
            this.userPasswordInput.setText("");
            // Entering the phone form clears the user fields, restores the code button's label
            // from the string resource, re-enables the button and cancels any countdown.
            this.codeButton.setText(ResourceUtils.getPrefixedResId(this.context, "string", "sdk_string_btn_code"));
            this.codeButton.setEnabled(true);
            this.phoneLayout.setVisibility(View.VISIBLE);
            this.userLayout.setVisibility(View.GONE);
            this.codeController.cancelCountdown();
        } else if (v.getId() == ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_btn_login_guest")) {
            if (this.phoneLayout.getVisibility() == View.VISIBLE) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_RP.rbsg);
            } else {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_RU.obsg);
            }
            // Guest login opens AutoLoginDialog in LOGIN_ONE_KEY mode and closes this dialog.
            new AutoLoginDialog(this.context, AuthMode.LOGIN_ONE_KEY).show();
            cancel();
        } else if (v.getId() == ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_btn_login_user")) {
            if (this.phoneLayout.getVisibility() == View.VISIBLE) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_RP.rbsl);
            } else {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_RU.obsl);
            }
            new LoginDialog(this.context).show();
            cancel();
        } else if (v.getId() == ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_check_box_agree")) {
            if (this.phoneLayout.getVisibility() == View.VISIBLE) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_RP.rcua);
            } else {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_RU.ocua);
            }
        } else if (v.getId() == ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_agreement_txt")) {
            if (this.phoneLayout.getVisibility() == View.VISIBLE) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_RP.rbua);
            } else {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_RU.obua);
            }
            // The agreement is opened through SdkController, and this dialog stays open.
            SdkController.getInstance().openAgreement();
        }
    }

    /**
     * setContentView must precede initViews, whose lookups need the inflated layout, and the code
     * sender must follow it so codeButton is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getPrefixedResId(this.context, "layout", "sdk_account_reg"));
        initViews();
        this.codeController = new VerifyCodeSender(this.context, this.codeButton);
    }

    /**
     * Only the two password fields register this listener. Any input type other than
     * visible-password text switches the field to visible. Visible text switches back to hidden.
     * So each tap flips between the two states.
     */
    @Override
    public void onDrawableRightClick(View control) {
        // toggle between visible and hidden password text
        if (((EditText) control).getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            ((EditText) control).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ((EditText) control).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            ((EditText) control).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ((EditText) control).setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // The logged position follows the visible form, as with the other clicks.
        if (this.phoneLayout.getVisibility() == View.VISIBLE) {
            LogReporter.getInstance().log(OPLogEnums.OPPosition_RP.rbe);
        } else {
            LogReporter.getInstance().log(OPLogEnums.OPPosition_RU.obe);
        }
    }

    /**
     * Only focus gain is logged, and only for the five input ids matched below; losing focus logs
     * nothing.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (v.getId() == ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_input_phone")) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_RP.rtp);
            } else if (v.getId() == ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_input_code")) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_RP.rtc);
            } else if (v.getId() == ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_input_psw")) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_RP.rtpw);
            } else if (v.getId() == ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_u_input_user")) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_RU.ota);
            } else if (v.getId() == ResourceUtils.getPrefixedResId(this.context, "id", "sdk_reg_u_input_psw")) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_RU.otpw);
            }
        }
    }
}
