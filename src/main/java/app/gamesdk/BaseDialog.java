package app.gamesdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

class BaseDialog extends Dialog {
    protected Activity activity;
    protected Context context;
    private static LoadingDialog progressDialog;

    public BaseDialog(final Context context) {
        this(context, ResourceUtils.getPrefixedResId(context, "style", "sdk_dialog"));
    }

    public BaseDialog(final Context context, final int n) {
        super(context, n);
        this.context = context;
        this.activity = (Activity)context;
    }

    public void cancelProgress() {
        if (BaseDialog.progressDialog != null) {
            BaseDialog.progressDialog.cancel();
        }
    }

    protected void showToast(final String s) {
        ToastUtil.showToast(this.context, s);
    }

    public void showProgress(final String s) {
        if (BaseDialog.progressDialog == null) {
            BaseDialog.progressDialog = new LoadingDialog(this.context);
        }
        BaseDialog.progressDialog.showMessage(s);
    }

    /**
     * Drops the shared progress dialog, which belongs to the activity it was made for.
     */
    public static void clearCache() {
        progressDialog = null;
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCanceledOnTouchOutside(false);
    }
}
