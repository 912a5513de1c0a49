/*
 * Requests a verification code for a username and moves the send button through its sending,
 * countdown and resend states. sendCode posts an RSA-encrypted request. Its callbacks disable the
 * button while sending, start a once-a-second countdown on success, and re-enable the button on a
 * refusal or a failure. The countdown runs on timerHandler, which reschedules itself until the
 * counter goes negative, and cancelCountdown stops it.
 */
package app.gamesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCodeSender {
    public static enum CodeType {LoginCode, RegCode, ForgetCode, BindMobileCode}

    private Context context;
    private Button button;
    /**
     * Seconds left in the countdown; set to 180 on success and decremented by the handler.
     */
    private int countdown = 0;

    /**
     * Created without a looper, so it binds to the looper of the thread that constructs the
     * sender; that thread must have one, and the button is updated on it.
     */
    private Handler timerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Trace: starting from 180, the button shows 180, 179 and so on down to 0, one second
            // apart. The next tick sees -1 and re-enables the button, about 181 seconds in all.
            if (countdown < 0) {
                button.setEnabled(true);
                button.setText("重新发送");

            } else {
                button.setText("重新获取 " + countdown);
                countdown--;
                timerHandler.sendEmptyMessageDelayed(0, 1000);
            }
            return true;
        }
    });

    public VerifyCodeSender(Context context, Button button) {
        this.context = context;
        this.button = button;
    }

    /**
     * Drops only the pending tick; the button keeps its current disabled state and text.
     */
    public void cancelCountdown() {
        timerHandler.removeMessages(0);
    }

    protected void showToast(String message) {
        ToastUtil.showToast(context, message);
    }

    public void sendCode(String username, CodeType type) {
        String timestamp = Long.toString(DataUtils.currentTimeSeconds());
        String appID = SdkConfig.appId;

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("appID", appID));
        params.add(new NameValuePair("timestamp", timestamp));
        // temp carries the enum constant's name, e.g. "RegCode". String.valueOf turns a null
        // username into the text "null" before it is quoted.
        String data = "{\"temp\":\"" + type + "\",\"username\":" + JSONObject.quote(String.valueOf(username)) + "}";
        params.add(new NameValuePair("data", RsaCipher.rsaEncrypt(data)));
        Logger.debug("post:" + params.toString());
        HttpClient.createPost(ApiUrls.memberCodeUrl, params, new RequestCallback() {
            @Override
            public void onStart() {
                // Disabled while the request runs; the result callbacks either re-enable the
                // button or start the countdown.
                button.setEnabled(false);
                button.setText(ResourceUtils.getPrefixedResId(context, "string", "sdk_string_btn_code_sending"));
            }

            @Override
            public void onSuccess(JSONObject responseJson) {
                try {
                    JSONObject json = new JSONObject(responseJson.getString("content"));
                    final String message = json.getString("msg");
                    int status = json.getInt("result");
                    switch (status) {
                        case 0:
                            showToast("验证码发送成功");
                            countdown = 3 * 60;
                            button.setEnabled(false);
                            timerHandler.sendEmptyMessage(0);
                            break;
                        default:
                            showToast(message);
                            button.setEnabled(true);
                            button.setText(ResourceUtils.getPrefixedResId(context, "string", "sdk_string_btn_code"));
                            break;
                    }
                } catch (JSONException e) {
                    // On a parse error the button is reset, as after a failure, so a code can be
                    // asked for again.
                    Logger.warn("认证码请求解析错误:" + e.toString());
                    button.setEnabled(true);
                    button.setText(ResourceUtils.getPrefixedResId(context, "string", "sdk_string_btn_code"));
                } catch (Exception e) {
                    Logger.warn("认证码请求解析错误2:" + e.toString());
                }
            }

            @Override
            public void onFailure(JSONObject responseJson) {
                showToast("验证码发送失败");
                button.setEnabled(true);
                button.setText(ResourceUtils.getPrefixedResId(context, "string", "sdk_string_btn_code"));
            }
        });

    }
}
