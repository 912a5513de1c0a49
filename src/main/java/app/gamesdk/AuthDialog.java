/*
 * Runs the request step shared by the login and register dialogs and reacts to its outcome
 * according to the dialog's AuthMode. Subclasses build request parameters and call submit, which
 * hands them to AccountApi.request with a new SubmitCallback. That callback shows progress,
 * records monitor stages and notifies the host's default callback. On failure it may reopen a
 * login dialog. On success it logs the account in through SdkImpl, closes the dialog and passes an
 * encrypted login response to the host. The mode set in the constructor also picks the verb in the
 * progress text.
 */
package app.gamesdk;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class AuthDialog extends BaseDialog {
    /**
     * Verb used in the progress text; the constructor always overwrites this default, giving
     * REGISTER its own label and every other mode this one.
     */
    private String actionLabel = "登陆";
    private AuthMode mode;

    /**
     * One instance is made per submit; inputAccount is the account the user typed (null through
     * the two-argument submit) and is passed to loginWithAccount on success.
     */
    class SubmitCallback implements AccountApi.Listener {
        final String inputAccount;

        SubmitCallback(String inputAccount) {
            this.inputAccount = inputAccount;
        }

        @Override
        public void onStart() {
            // Only LOGIN and REGISTER show a loading text. onFinish still calls cancelProgress for
            // every mode.
            if (AuthDialog.this.getMode() == AuthMode.LOGIN || AuthDialog.this.getMode() == AuthMode.REGISTER) {
                AuthDialog.this.showProgress("正在" + AuthDialog.this.actionLabel + "中...");
            }
            // One-key login and registration set the pending-register flag and record stage 1;
            // onFailure and onSuccess later report register false or true through the same channel
            // class for every mode.
            if (AuthDialog.this.getMode() == AuthMode.LOGIN_ONE_KEY || AuthDialog.this.getMode() == AuthMode.REGISTER) {
                ToutiaoChannel.registerPending = true;
                MonitorReporter.recordStage(1);
            }
            // The host's onStart runs for every mode, after the mode-specific steps above.
            SdkImpl.getInstance().getDefaultCallback().onStart();
        }

        @Override
        public void onRealNameCheck(boolean isValid) {
            new RealNameDialog(AuthDialog.this.context, isValid).show();
        }

        @Override
        public void onFailure(int code, String error) {
            MonitorReporter.recordStage(3);
            AuthDialog.this.showToast(error);
            // Automatic login falls back to a login dialog prefilled with the key of the last
            // stored account, and one-key login to an empty one. LOGIN and REGISTER are not
            // cancelled, so the user can retry after the toast.
            if (AuthDialog.this.mode == AuthMode.LOGIN_AUTO) {
                String userAccount = SdkImpl.getInstance().getAccountStore().getLastAccount().getKey();
                new LoginDialog(AuthDialog.this.context, userAccount).show();
                AuthDialog.this.cancel();
            } else if (AuthDialog.this.mode == AuthMode.LOGIN_ONE_KEY) {
                new LoginDialog(AuthDialog.this.context).show();
                AuthDialog.this.cancel();
            }
            ToutiaoChannel.onRegister(false);
        }

        @Override
        public void onSuccess(String userAccount, String userToken) {
            boolean isSuccess = false;
            MonitorReporter.recordStage(2);
            // The final flag is true only in LOGIN_AUTO mode.
            SdkImpl.getInstance().loginWithAccount(userAccount, userToken, this.inputAccount, ApiUrls.userIconUrl, AuthDialog.this.mode == AuthMode.LOGIN_AUTO);
            if (AuthDialog.this.mode == AuthMode.LOGIN_ONE_KEY) {
                new NoticeDialog(AuthDialog.this.context).show();
            }
            // The dialog is cancelled before the host callback runs, so an exception thrown by the
            // host cannot leave it open.
            AuthDialog.this.cancel();
            // Stage 11 is recorded before the host callback, 12 after it returns, and 13 in
            // finally when it threw; the exception is swallowed, so the channel calls below still
            // run.
            try {
                MonitorReporter.recordStage(11);
                SdkImpl.getInstance().getDefaultCallback().onSuccess(AuthDialog.this.buildLoginResponse(userToken));
                isSuccess = true;
                MonitorReporter.recordStage(12);
            } catch (Exception e) {
                // errors from the host callback are ignored
            } finally {
                if (!isSuccess) {
                    MonitorReporter.recordStage(13);
                }
            }
            ToutiaoChannel.login(userAccount);
            ToutiaoChannel.onRegister(true);
        }

        @Override
        public void onFinish() {
            AuthDialog.this.cancelProgress();
        }

        @Override
        public void onAccountCreated(String account, String password) {
            // Only one-key login saves the generated account and password through PosterMaker and
            // tells the user the local folder named after SdkConfig.productCode.
            if (AuthDialog.this.mode == AuthMode.LOGIN_ONE_KEY) {
                PosterMaker.createPoster(AuthDialog.this.getContext(), account, password);
                Toast.makeText(AuthDialog.this.context, "帐号密码已经保存在本地/" + SdkConfig.productCode + "/目录下", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onBindAccount() {
            SdkController.getInstance().openPage(SdkController.PageType.BIND_ACCOUNT);
        }
    }

    public enum AuthMode {
        LOGIN_AUTO,
        LOGIN_ONE_KEY,
        LOGIN,
        REGISTER
    }

    public AuthDialog(Context context, AuthMode mode) {
        super(context);
        setMode(mode);
        if (mode == AuthMode.REGISTER) {
            this.actionLabel = "注册";
        } else {
            this.actionLabel = "登陆";
        }
    }

    /**
     * A null IMEI or IMSI becomes an empty string. The whole map is serialized to JSON and
     * encrypted into "data", then wrapped with result 0 and the game id.
     */
    private JSONObject buildLoginResponse(String userToken) {
        String timestamp = Long.toString(DataUtils.currentTimeSeconds());
        Map<String, String> data = new HashMap();
        data.put("accessToken", userToken);
        data.put("timestamp", timestamp);
        data.put("gameID", SdkConfig.gameId);
        data.put("third_channel_id", "0");
        data.put("mac", SdkConfig.mac);
        data.put("ip", SdkConfig.ip);
        data.put("client_ip", SdkConfig.clientIp);
        data.put("serial", SdkConfig.serial);
        data.put("uuid", SdkConfig.uuid);
        data.put("imei", SdkConfig.imei == null ? "" : SdkConfig.imei);
        data.put("imsi", SdkConfig.imsi == null ? "" : SdkConfig.imsi);
        String encryptedData = RsaCipher.rsaEncrypt(new JSONObject(data).toString());
        Map<String, Object> respData = new HashMap();
        respData.put("data", encryptedData);
        respData.put("gameID", SdkConfig.gameId);
        respData.put("msg", "登陆成功");
        respData.put("result", 0);
        return new JSONObject(respData);
    }

    /**
     * Returns the HttpClient from AccountApi.request with no typed account, so a successful login
     * receives null as inputAccount.
     */
    public HttpClient submit(String apiUrl, List items) {
        return submit(apiUrl, items, null);
    }

    public HttpClient submit(String apiUrl, List items, String userAccount) {
        return AccountApi.request(apiUrl, items, new SubmitCallback(userAccount));
    }

    public void setMode(AuthMode mode) {
        this.mode = mode;
    }

    public AuthMode getMode() {
        return this.mode;
    }

    /**
     * Left empty so the back key does not close the dialog; it closes only through its own
     * success, failure or navigation paths.
     */
    @Override
    public void onBackPressed() {
    }
}
