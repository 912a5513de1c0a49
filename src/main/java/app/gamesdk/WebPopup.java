package app.gamesdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

/**
 * A web page over the game (the user centre). Its close button hides it and tells the
 * CloseListener; a hide from code drops the page unless setRemoveOnHide(false) keeps it.
 */
class WebPopup {
    private final Context context;
    private final PopupWindow window;
    private final WebView webView;
    private CloseListener closeListener;
    private String url;
    private boolean removeOnHide = true;

    public interface CloseListener {
        void onClose();
    }

    public WebPopup(Context context) {
        this.context = context;
        View root = LayoutInflater.from(context).inflate(ResourceUtils.getPrefixedResId(context, "layout", "sdk_web_popup"), null);
        webView = root.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_web_popup_webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        root.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_web_popup_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });
        window = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setCloseListener(CloseListener listener) {
        this.closeListener = listener;
    }

    /**
     * Loads the url and shows the page; a null url shows the page kept before.
     */
    public void showUrl(String url) {
        if (url != null) {
            this.url = url;
            webView.loadUrl(url);
        }
        removeOnHide = true;
        if (!window.isShowing()) {
            window.showAtLocation(((android.app.Activity) context).getWindow().getDecorView(), 0, 0, 0);
        }
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    /**
     * Reloads the open page, e.g. after another account logged in.
     */
    public void showLoadingPage() {
        if (url != null && window.isShowing()) {
            webView.reload();
        }
    }

    public void hide() {
        window.dismiss();
        if (removeOnHide) {
            url = null;
            webView.loadUrl("about:blank");
        }
    }

    public void removeView() {
        removeOnHide = true;
        hide();
    }

    public void setRemoveOnHide(boolean removeOnHide) {
        this.removeOnHide = removeOnHide;
    }
}
