/*
 * A dialog that lists the account names tied to a phone number. The get-code button sends a
 * ForgetCode SMS through VerifyCodeSender and counts down on that button. The find button posts
 * the phone and code to backUsernameUrl, and the names in the answer are written into the result
 * text. Back stops the countdown, opens a new LoginDialog and closes this one. onCreate must run
 * before any click.
 */
package app.gamesdk;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the accounts of a phone: the phone and an SMS code (ForgetCode) are posted to
 * backUsernameUrl, and the names found are listed in the dialog. Back returns to login.
 */
class FindAccountDialog extends BaseDialog implements View.OnClickListener {

    private EditText phoneInput, codeInput;
    private Button codeButton;
    private TextView resultText;
    /**
     * Created in onCreate and bound to codeButton; onClick uses it in three branches.
     */
    private VerifyCodeSender codeSender;

    public FindAccountDialog(Context context) {
        super(context);
    }

    /**
     * Same payload shape as the other account requests: appID and timestamp in plain fields, and
     * {username: phone, vcode} encoded with RsaCipher in data. The answer's data is plain JSON
     * {"usernames": [...]}.
     */
    private void findAccount(String phone, String code) {
        // With phone "13800000000" and code "1234" this is
        // {"username":"13800000000","vcode":"1234"}; quote escapes any quotes in the input.
        String str = "{\"username\":" + JSONObject.quote(phone) + ",\"vcode\":" + JSONObject.quote(code) + "}";

        // The payload is encrypted by getEncryptedParams before posting; AccountAnswer takes the
        // progress text, title and failure text.
        HttpClient.createPost(ApiUrls.backUsernameUrl, RequestParams.getEncryptedParams(str), new AccountAnswer("正在查找账号...", "找回账号", "找回账号失败") {
            @Override
            void onOk(JSONObject json) throws JSONException {
                // Unlike the bind answer, data is read directly without RsaCipher; a missing data
                // or usernames field throws JSONException out of onOk.
                JSONArray names = json.getJSONObject("data").getJSONArray("usernames");
                StringBuilder text = new StringBuilder("该手机号下的账号：");
                for (int i = 0; i < names.length(); i++) {
                    // Each name goes on its own line under the heading, so ["a","b"] shows the
                    // heading, then "a", then "b"; an empty array shows only the heading.
                    text.append("\n").append(names.getString(i));
                }
                // Each search replaces the previous result.
                resultText.setText(text.toString());
            }
        });
    }

    @Override
    public void onClick(View view) {
        String phone = phoneInput.getText().toString().trim();

        // Back is tested first, so it works with any phone input; the login dialog is shown before
        // this one is cancelled.
        if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_find_account_btn_back")) {
            codeSender.cancelCountdown();
            new LoginDialog(context).show();
            cancel();
        } else if (!PhoneValidator.isPhoneNumber(phone)) {
            showToast("请输入正确的手机号");
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_find_account_btn_code")) {
            codeSender.sendCode(phone, VerifyCodeSender.CodeType.ForgetCode);
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_find_account_btn_find")) {
            String code = codeInput.getText().toString().trim();

            // A blank or space-only code is rejected before any request.
            if (code.equals("")) {
                showToast("请输入短信验证码");
            } else {
                findAccount(phone, code);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getPrefixedResId(context, "layout", "sdk_account_find_account"));

        phoneInput = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_find_account_input_phone"));
        codeInput = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_find_account_input_code"));
        codeButton = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_find_account_btn_code"));
        resultText = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_find_account_txt_result"));

        findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_find_account_btn_back")).setOnClickListener(this);
        codeButton.setOnClickListener(this);
        findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_find_account_btn_find")).setOnClickListener(this);

        // The sender is created last, after codeButton has been found, because it counts down on
        // that button.
        codeSender = new VerifyCodeSender(context, codeButton);
    }
}
