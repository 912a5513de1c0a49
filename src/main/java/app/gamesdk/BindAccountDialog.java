package app.gamesdk;

import android.content.Context;

class BindAccountDialog extends BaseDialog {

    public BindAccountDialog(Context context) {
        super(context);
    }
}
