package app.gamesdk;

import android.content.Context;

class RealNameDialog extends BaseDialog {

    public RealNameDialog(Context context, boolean valid) {
        super(context);
    }
}
