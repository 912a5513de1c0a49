package app.gamesdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

class BaseDialog extends Dialog {
    protected Activity activity;
    protected Context context;
    private LoadingDialog progressDialog;

    public BaseDialog(final Context context, final int n) {
        super(context, n);
        this.context = context;
        this.activity = (Activity)context;
    }

    public void cancelProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.cancel();
        }
    }

    protected void showToast(final String s) {
        ToastUtil.showToast(this.context, s);
    }

    public void showProgress(final String s) {
        if (this.progressDialog == null) {
            this.progressDialog = new LoadingDialog(this.context);
        }
        this.progressDialog.showMessage(s);
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCanceledOnTouchOutside(false);
    }
}
