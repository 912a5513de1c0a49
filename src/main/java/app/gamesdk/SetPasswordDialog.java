/*
 * Lets the user choose a new password during recovery: two entries are checked against a length
 * rule and against each other, then sent with the recovery hash and username given at construction
 * to the second recovery step. The request field holds the running HTTP call; the close button
 * disconnects and nulls it, and both callbacks drop a response once it is null. cancel is
 * overridden so that every way of closing, success included, opens a fresh LoginDialog first.
 */
package app.gamesdk;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.sdk.gson.help.MyDrawableEditText;
import com.sdk.gson.models.OPLogEnums;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class SetPasswordDialog extends BaseDialog implements View.OnClickListener, View.OnFocusChangeListener, MyDrawableEditText.OnDrawableRightListener {

    private ImageButton closeButton;
    private MyDrawableEditText newPswInput, renewPswInput;
    private Button setPswButton;
    /**
     * Set when a request starts and nulled by the close button; the callbacks read null as closed
     * by the user.
     */
    private HttpClient request;

    private String username;
    /**
     * Recovery hash from the earlier step, sent back unchanged inside the encoded payload.
     */
    private String hash;

    public SetPasswordDialog(Context context, String hash, String username) {
        super(context);

        this.hash = hash;
        this.username = username;
    }

    /**
     * Checks run in order, empty, trimmed length 6 to 20, empty repeat, exact match, and the first
     * failure is shown and stops. Example: "abc12" fails on length; "abc123" with "abc124" fails
     * the match.
     */
    private boolean validatePassword(String newPass, String reNewPass) {
        if (newPass.equalsIgnoreCase("")) {
            showToast("请输入密码");
            return false;
        } else if (newPass.length() < 6 || newPass.length() > 20) {
            showToast("密码为6-20位的字母和数字组合");
            return false;
        } else if (reNewPass.equalsIgnoreCase("")) {
            showToast("请再次输入密码");
            return false;
        } else if (!reNewPass.equals(newPass)) {
            showToast("两次输入密码不一致");
            return false;
        }
        return true;
    }

    /**
     * The password is encoded with SignUtil before it goes into the payload, and the whole payload
     * is then encoded with RsaCipher. appID and timestamp are sent as separate plain fields.
     */
    private void submitNewPassword(String newPass, String hash) {
        String password = SignUtil.encode(newPass);

        final ArrayList<NameValuePair> post = new ArrayList<>();
        String timestamp = Long.toString(DataUtils.currentTimeSeconds());

        post.add(new NameValuePair("appID", SdkConfig.appId));
        post.add(new NameValuePair("timestamp", timestamp));

        // Payload fields are hash, username, gameid and the encoded password under npwd.
        String str = "{\"hash\":\"" + hash + "\",\"username\":\"" + username + "\",\"gameid\":\"" + SdkConfig.gameId + "\",\"npwd\":\"" + password + "\"}";

        post.add(new NameValuePair("data", RsaCipher.rsaEncrypt(str)));

        Logger.debug("post:" + post.toString());

        // 请求联网
        request = HttpClient.createPost(ApiUrls.forgetPwdStep2Url, post, new RequestCallback() {
            @Override
            public void onFailure(JSONObject response) {
                // A null request means the dialog was closed meanwhile, so the late response is
                // dropped without a toast.
                if (SetPasswordDialog.this.request != null) {
                    SetPasswordDialog.this.cancelProgress();

                    Logger.debug("设置密码失败:" + response.toString());
                    try {
                        // The server's msg is appended when present; if it is missing the
                        // JSONException branch shows a generic failure toast.
                        String msg = response.getString("msg");

                        SetPasswordDialog.this.showToast("设置密码失败, " + msg);
                    } catch (JSONException e) {
                        SetPasswordDialog.this.showToast("设置密码失败!");
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStart() {
                SetPasswordDialog.this.showProgress("正在提交信息...");
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (SetPasswordDialog.this.request != null) {
                    SetPasswordDialog.this.cancelProgress();
                    try {
                        // The result sits in a JSON string under content, so that string is parsed
                        // a second time.
                        JSONObject json = new JSONObject(response.getString("content"));

                        // 判断content字段的result值来处理结果
                        switch (json.getInt("result")) {
                            // result 0 means success; cancel then returns the user to the login
                            // dialog.
                            case 0:
                                SetPasswordDialog.this.showToast("密码设置成功");
                                SetPasswordDialog.this.cancel();

                                break;
                            default:
                                // Any other result shows the server's msg and keeps the dialog
                                // open for another try.
                                SetPasswordDialog.this.showToast(json.getString("msg"));
                                break;
                        }
                    } catch (JSONException e) {
                        SetPasswordDialog.this.showToast("数据解析失败，请联系示例科技客服");
                        Logger.warn("设置密码出错:" + e.toString());
                    }
                }
            }
        });
    }

    private void bindViews() {
        closeButton = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_top_bar_btn_close_set_psw"));

        newPswInput = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_find_psw_set_new_psw"));
        renewPswInput = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_find_psw_set_renew_psw"));

        setPswButton = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_find_set_btn_set_psw"));

        closeButton.setOnClickListener(this);
        setPswButton.setOnClickListener(this);

        renewPswInput.setOnDrawableRightListener(this);
        newPswInput.setOnDrawableRightListener(this);
        newPswInput.setOnFocusChangeListener(this);
        renewPswInput.setOnFocusChangeListener(this);
    }

    @Override
    public void cancel() {
        // Every close path reopens login: the close button, a successful submit and any other
        // cancel call.
        LoginDialog dialog = new LoginDialog(context);

        dialog.show();
        super.cancel();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_top_bar_btn_close_set_psw")) {
            // 返回
            if (request != null) {
                // Disconnecting and nulling lets any callback still in flight see that the user
                // left.
                request.disconnect();
                request = null;
            }

            LogReporter.getInstance().log(OPLogEnums.OPPosition_FPW.pbcl);

            cancel();
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_find_set_btn_set_psw")) {
            // 密码确定
            LogReporter.getInstance().log(OPLogEnums.OPPosition_FPW.pbf);

            String newPswString = newPswInput.getText().toString().trim();
            String renewPswString = renewPswInput.getText().toString().trim();

            // Only trimmed input that passed validatePassword is submitted.
            if (validatePassword(newPswString, renewPswString)) {
                submitNewPassword(newPswString, hash);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getPrefixedResId(context, "layout", "sdk_account_find_psw_set_psw"));

        bindViews();
    }

    @Override
    public void onDrawableRightClick(View view) {
        // The tapped field's input type decides the direction; the repeat field's masking follows
        // too, so tapping the eye on the new-password field also shows or hides the repeat entry.
        if (((EditText) view).getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            ((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ((EditText) view).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            renewPswInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            ((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ((EditText) view).setTransformationMethod(PasswordTransformationMethod.getInstance());
            renewPswInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // The analytics event names which field's eye was tapped.
        if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_find_psw_set_new_psw")) {
            LogReporter.getInstance().log(OPLogEnums.OPPosition_FPW.pbne);
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_find_psw_set_renew_psw")) {
            LogReporter.getInstance().log(OPLogEnums.OPPosition_FPW.pbre);
        }
    }

    @Override
    public void onFocusChange(View view, boolean isFocus) {
        // Only gaining focus is logged; losing focus does nothing.
        if (isFocus) {
            if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_find_psw_set_new_psw")) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_FPW.ptnp);
            } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_find_psw_set_renew_psw")) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_FPW.ptrp);
            }
        }
    }
}
