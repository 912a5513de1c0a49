/*
 * A dialog that binds a phone number to the logged-in account. The get-code button asks
 * VerifyCodeSender for a BindMobileCode SMS and counts down on that button. The bind button posts
 * the token, phone and code, encrypted through RequestParams.getEncryptedParams, to
 * memberUpgradeUrl. On success the returned username and token become the saved account and the
 * dialog closes. onCreate must run before any click, since it finds the views and creates
 * codeSender.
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
 * Binds a phone to the logged-in account: the phone and an SMS code (BindMobileCode) go to
 * memberUpgradeUrl with the token. The answer's data is RsaCipher-encoded {username, token}, which
 * is saved as the current account. The close button skips binding.
 */
class BindAccountDialog extends BaseDialog implements View.OnClickListener {

    private EditText phoneInput, codeInput;
    private Button codeButton;
    private VerifyCodeSender codeSender;

    public BindAccountDialog(Context context) {
        super(context);
    }

    private void bind(String phone, String code) {
        // The JSON is built by hand, and JSONObject.quote escapes each value; phone "13800000000"
        // with code "1234" gives {"token":"…","phone":"13800000000","vcode":"1234"}.
        String str = "{\"token\":" + JSONObject.quote(SdkConfig.userToken) + ",\"phone\":" + JSONObject.quote(phone)
                + ",\"vcode\":" + JSONObject.quote(code) + "}";

        // The three strings go to AccountAnswer, which handles the answer and hands a successful
        // one to onOk.
        HttpClient.createPost(ApiUrls.memberUpgradeUrl, RequestParams.getEncryptedParams(str), new AccountAnswer("正在绑定...", "绑定手机", "绑定失败") {
            @Override
            void onOk(JSONObject json) throws JSONException {
                // data is decrypted with RsaCipher before parsing; a missing field throws
                // JSONException out of onOk.
                JSONObject data = new JSONObject(RsaCipher.rsaDecrypt(json.getString("data")));

                // The returned token replaces the current login, so later requests use the
                // upgraded account.
                SdkImpl.getInstance().saveAccount(data.getString("username"), data.getString("token"));
                // The countdown is stopped before the dialog closes, on success here and in the
                // close branch.
                codeSender.cancelCountdown();
                showToast("绑定成功");
                cancel();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The phone is read before the branch, so every button except close needs a valid number.
        String phone = phoneInput.getText().toString().trim();

        // Close is tested first, so it works even with an empty or invalid phone.
        if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_bind_btn_close")) {
            codeSender.cancelCountdown();
            cancel();
        } else if (!PhoneValidator.isPhoneNumber(phone)) {
            showToast("请输入正确的手机号");
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_bind_btn_code")) {
            codeSender.sendCode(phone, VerifyCodeSender.CodeType.BindMobileCode);
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_bind_btn_bind")) {
            String code = codeInput.getText().toString().trim();

            // The code is trimmed, so input made only of spaces counts as empty and no request is
            // sent.
            if (code.equals("")) {
                showToast("请输入短信验证码");
            } else {
                bind(phone, code);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getPrefixedResId(context, "layout", "sdk_account_bind"));

        phoneInput = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_bind_input_phone"));
        codeInput = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_bind_input_code"));
        codeButton = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_bind_btn_code"));

        findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_bind_btn_close")).setOnClickListener(this);
        codeButton.setOnClickListener(this);
        findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_bind_btn_bind")).setOnClickListener(this);

        codeSender = new VerifyCodeSender(context, codeButton);
    }
}
