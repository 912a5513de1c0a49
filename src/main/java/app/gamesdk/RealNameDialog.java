package app.gamesdk;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Real-name check asked for by a login answer: the name and ID number are posted to identityUrl
 * with the logged-in token. When valid is true the check is optional and the close button skips
 * it; when false it is required, so the close button is hidden and back does not close the dialog.
 */
class RealNameDialog extends BaseDialog implements View.OnClickListener {

    private boolean valid;
    private EditText nameInput, idInput;

    public RealNameDialog(Context context, boolean valid) {
        super(context);

        this.valid = valid;
    }

    /**
     * Posts appID, timestamp and data = RsaCipher({token, realname, idcard}). Success closes the
     * dialog; any other result shows the server's msg and keeps it open.
     */
    private void submit(String realName, String idCard) {
        String str = "{\"token\":" + JSONObject.quote(SdkConfig.userToken) + ",\"realname\":" + JSONObject.quote(realName)
                + ",\"idcard\":" + JSONObject.quote(idCard) + "}";

        HttpClient.createPost(ApiUrls.identityUrl, RequestParams.getEncryptedParams(str), new AccountAnswer("正在提交信息...", "实名认证", "实名认证失败") {
            @Override
            void onOk(JSONObject json) throws JSONException {
                showToast("实名认证成功");
                cancel();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_real_name_btn_close")) {
            cancel();
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_real_name_btn_submit")) {
            String realName = nameInput.getText().toString().trim();
            String idCard = idInput.getText().toString().trim();

            if (realName.equals("")) {
                showToast("请输入真实姓名");
            } else if (idCard.equals("")) {
                showToast("请输入身份证号码");
            } else {
                submit(realName, idCard);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getPrefixedResId(context, "layout", "sdk_account_real_name"));
        setCancelable(valid);

        nameInput = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_real_name_input_name"));
        idInput = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_real_name_input_id"));

        View closeButton = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_real_name_btn_close"));
        closeButton.setVisibility(valid ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(this);
        findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_real_name_btn_submit")).setOnClickListener(this);
    }
}
