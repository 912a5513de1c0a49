package app.gamesdk;

import android.content.Context;

class FindAccountDialog extends BaseDialog {

    public FindAccountDialog(Context context) {
        super(context);
    }
}
