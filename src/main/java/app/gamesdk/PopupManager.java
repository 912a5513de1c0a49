package app.gamesdk;

import android.content.Context;
import android.graphics.drawable.Drawable;

class PopupManager {

    public interface Listener {
        void onCenterClick();

        void onTipClick();
    }

    public PopupManager(Context context, int mode) {
    }

    public void setListener(Listener listener) {
    }

    public void show() {
    }

    public void dismiss() {
    }

    public void update(int count) {
    }

    public void showTip(String text, Drawable drawable) {
    }
}
