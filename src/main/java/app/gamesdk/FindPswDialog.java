package app.gamesdk;

import android.content.Context;

class FindPswDialog extends BaseDialog {

    public FindPswDialog(Context context) {
        super(context);
    }
}
