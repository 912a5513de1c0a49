/*
 * Runs the first step of password recovery as a dialog. onCreate binds the back, code and next
 * buttons to onClick and builds a VerifyCodeSender around the code button; that has to happen
 * before any click, since onClick uses codeSender. onClick routes by view id: back reopens
 * LoginDialog, the code button asks for a ForgetCode SMS, and next sends the account and code to
 * checkCode. A successful check stops the countdown, opens SetPasswordDialog with the returned
 * hash and username, and cancels this dialog.
 */
package app.gamesdk;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of password recovery: the account (or its phone) and an SMS code (ForgetCode, sent
 * to the account's bound phone) are checked at checkForgetPwdUrl. On success the answer's hash and
 * username open SetPasswordDialog. Back returns to login.
 */
class FindPswDialog extends BaseDialog implements View.OnClickListener {

    private EditText userInput, codeInput;
    private Button codeButton;
    private VerifyCodeSender codeSender;

    public FindPswDialog(Context context) {
        super(context);
    }

    /**
     * Posts appID, timestamp and data = RsaCipher({username, vcode}). The answer's data is plain
     * JSON {"hash", "username"}.
     */
    private void checkCode(String username, String code) {
        // JSONObject.quote escapes each value and wraps it in quotes, so a quote or backslash
        // typed by the user cannot break the JSON text before it is encrypted.
        String str = "{\"username\":" + JSONObject.quote(username) + ",\"vcode\":" + JSONObject.quote(code) + "}";

        HttpClient.createPost(ApiUrls.checkForgetPwdUrl, RequestParams.getEncryptedParams(str), new AccountAnswer("正在验证...", "找回密码", "验证失败") {
            @Override
            void onOk(JSONObject json) throws JSONException {
                JSONObject data = json.getJSONObject("data");

                // Stops the code button's countdown before this dialog is left, as the back path
                // also does.
                codeSender.cancelCountdown();
                new SetPasswordDialog(context, data.getString("hash"), data.getString("username")).show();
                cancel();
            }
        });
    }

    @Override
    public void onClick(View view) {
        String username = userInput.getText().toString().trim();

        // Back is tested first, so it works even with an empty account field; every other button
        // needs a non-empty trimmed account.
        if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_find_psw_btn_back")) {
            codeSender.cancelCountdown();
            new LoginDialog(context).show();
            cancel();
        } else if (username.equals("")) {
            showToast("请输入账号");
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_find_psw_btn_code")) {
            codeSender.sendCode(username, VerifyCodeSender.CodeType.ForgetCode);
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_find_psw_btn_next")) {
            String code = codeInput.getText().toString().trim();

            // Only the next button reads the code field, and whitespace-only input counts as empty
            // after trim.
            if (code.equals("")) {
                showToast("请输入短信验证码");
            } else {
                checkCode(username, code);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getPrefixedResId(context, "layout", "sdk_account_find_psw"));

        userInput = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_find_psw_input_user"));
        codeInput = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_find_psw_input_code"));
        codeButton = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_find_psw_btn_code"));

        findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_find_psw_btn_back")).setOnClickListener(this);
        codeButton.setOnClickListener(this);
        findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_find_psw_btn_next")).setOnClickListener(this);

        codeSender = new VerifyCodeSender(context, codeButton);
    }
}
