package app.gamesdk;

import android.content.Context;

class ServerDialog extends BaseDialog {

    public enum Origin {
        LoginView, RegisterView
    }

    public ServerDialog(Context context, String phone, Origin origin) {
        super(context);
    }
}
