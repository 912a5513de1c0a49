package app.gamesdk;

import android.content.Context;

class WebPopup {

    public interface CloseListener {
        void onClose();
    }

    public WebPopup(Context context) {
    }

    public void setCloseListener(CloseListener listener) {
    }

    public void showUrl(String url) {
    }

    public boolean isShowing() {
        return false;
    }

    public void showLoadingPage() {
    }

    public void hide() {
    }

    public void removeView() {
    }

    public void setRemoveOnHide(boolean removeOnHide) {
    }
}
