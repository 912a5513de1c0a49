package app.gamesdk;

import android.content.Context;

class ExitDialog extends BaseDialog {

    public ExitDialog(Context context) {
        super(context);
    }
}
