/*
 * Base for SDK dialogs: it keeps the creating context cast to an Activity, uses the style that
 * ResourceUtils resolves for sdk_dialog unless a theme is given, and ignores touches outside the
 * dialog. All instances share one static LoadingDialog. showProgress creates it lazily and reuses
 * it, cancelProgress hides it, and clearCache drops it so the next showProgress builds one for the
 * current context. The inner AccountAnswer links a request's start, success and failure to that
 * shared progress dialog and to toasts.
 */
package app.gamesdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

class BaseDialog extends Dialog {
    protected Activity activity;
    protected Context context;
    private static LoadingDialog progressDialog;

    public BaseDialog(final Context context) {
        this(context, ResourceUtils.getPrefixedResId(context, "style", "sdk_dialog"));
    }

    public BaseDialog(final Context context, final int themeResId) {
        super(context, themeResId);
        this.context = context;
        // The cast throws ClassCastException unless the context is an Activity, so these dialogs
        // must be built from an activity and not from an application context.
        this.activity = (Activity)context;
    }

    public void cancelProgress() {
        if (BaseDialog.progressDialog != null) {
            BaseDialog.progressDialog.cancel();
        }
    }

    protected void showToast(final String message) {
        ToastUtil.showToast(this.context, message);
    }

    public void showProgress(final String message) {
        // Created once and then reused by every dialog, so it stays tied to the context of
        // whichever dialog first called this, until clearCache runs.
        if (BaseDialog.progressDialog == null) {
            BaseDialog.progressDialog = new LoadingDialog(this.context);
        }
        BaseDialog.progressDialog.showMessage(message);
    }

    /**
     * Drops the shared progress dialog, which belongs to the activity it was made for.
     */
    public static void clearCache() {
        progressDialog = null;
    }

    /**
     * The answer to an account request of the dialog, with the progress text shown while it runs.
     * A result of 0 goes to onOk; any other shows the server's msg, and a failed request or an
     * unreadable answer shows a toast.
     */
    abstract class AccountAnswer implements RequestCallback {
        private final String progressText, action, failText;

        AccountAnswer(String progressText, String action, String failText) {
            this.progressText = progressText;
            this.action = action;
            this.failText = failText;
        }

        abstract void onOk(JSONObject json) throws JSONException;

        @Override
        public void onStart() {
            showProgress(progressText);
        }

        @Override
        public void onSuccess(JSONObject response) {
            cancelProgress();
            try {
                // The payload is itself a JSON string under content, so it is parsed a second
                // time. A missing key or bad text at either level ends in the catch below.
                JSONObject json = new JSONObject(response.getString("content"));

                if (json.getInt("result") == 0) {
                    onOk(json);
                } else {
                    showToast(json.getString("msg"));
                }
            } catch (JSONException e) {
                showToast("数据解析失败，请联系示例科技客服");
                Logger.warn(action + "出错:" + e.toString());
            }
        }

        @Override
        public void onFailure(JSONObject response) {
            cancelProgress();
            showToast(failText + ", " + response.optString("msg"));
        }
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCanceledOnTouchOutside(false);
    }
}
