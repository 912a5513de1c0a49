/*
 * A process-wide singleton that the rest of the SDK calls to open dialogs, pop-up views, notices
 * and a web activity over the host activity. init gives it an Activity context and builds the
 * PopupManager, WebPopup and NoticePopup. It wires the popup's buttons to the web popup, and the
 * web popup's close back to the popup. Most public methods first check isContextAlive, which
 * forgets the context once its activity is finishing, so they do nothing until init runs again.
 * The static launching flag, set by openActivity and cleared by WebViewActivity, blocks a second
 * web activity and the POP_VIEW page meanwhile.
 */
package app.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;

public class SdkController {
    private static SdkController instance;
    private WebPopup webPopup;
    private NoticePopup noticePopup;
    private PopupManager popupManager;
    private Context context;
    /**
     * The link used by the next tip click. An empty value makes a tip click do nothing.
     */
    private String pendingUrl = "";
    private LoadingDialog progressDialog;
    /**
     * Set only by openActivity and cleared when WebViewActivity finishes or is destroyed. While it
     * is true, openActivity and the POP_VIEW page do nothing.
     */
    public static boolean launching = false;

    public enum PageType {
        LOGIN,
        AUTO_LOGIN,
        BIND_ACCOUNT,
        EXIT_APP,
        POP_VIEW,
        PROGRESS,
        MAIN_PAGE,
        POP_WEBVIEW,
        POP_WEBVIEW_NOW,
        POP_WEBVIEW_NO_ROMOVE,
        POP_NOTICE_NO_ROMOVE
    }

    public enum EventType {
        LOGIN_SUCCESS,
        EXIT_APP,
        SERVER_CLOSE,
        RE_SHOW,
        DEFAULT,
        DEFAULT_URL,
        NOTICE_LIST
    }

    private SdkController() {
    }

    /**
     * Creates the single instance on the first call, under the class lock.
     */
    public static SdkController getInstance() {
        if (SdkController.instance == null) {
            synchronized (SdkController.class) {
                if (SdkController.instance == null) {
                    SdkController.instance = new SdkController();
                }
            }
        }
        return SdkController.instance;
    }

    // The context is dropped once its activity is finishing.
    private boolean isContextAlive() {
        boolean result;
        if (this.context == null) {
            result = false;
        } else if (((Activity) SdkController.instance.context).isFinishing()) {
            this.context = null;
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    public void showPopup(int count) {
        if (this.isContextAlive()) {
            this.popupManager.update(count);
        }
    }

    public void init(Context context) {
        this.context = context;
        this.popupManager = new PopupManager(context, SdkConfig.popupMode);
        this.popupManager.setListener(new PopupManager.Listener() {
            @Override
            public void onCenterClick() {
                // Both buttons open their page inside the same WebPopup, whose close listener
                // below shows the popup again.
                Bundle bundle = RequestParams.buildCenterBundle();
                SdkController.this.webPopup.showUrl(bundle.getString("url"));
                AppMonitorReporter.reportEvent(AppMonitorReporter.ReportType.POP_BUTTON);
            }

            @Override
            public void onTipClick() {
                // A tip click is ignored unless showPopupDialog has set a pendingUrl.
                if (!TextUtils.isEmpty(SdkController.this.pendingUrl)) {
                    Bundle bundle = RequestParams.buildPageBundle(SdkController.this.pendingUrl);
                    SdkController.this.webPopup.showUrl(bundle.getString("url"));
                    AppMonitorReporter.reportEvent(AppMonitorReporter.ReportType.POP_BUTTON);
                }
            }
        });
        this.webPopup = new WebPopup(context);
        this.webPopup.setCloseListener(new WebPopup.CloseListener() {
            @Override
            public void onClose() {
                SdkController.this.popupManager.show();
            }
        });
        this.noticePopup = new NoticePopup(context);
    }

    public void showWebPage(Bundle bundle) {
        if (this.isContextAlive() && this.webPopup != null) {
            this.webPopup.showUrl(bundle.getString("url"));
        }
    }

    public void openPage(PageType page) {
        this.openPage(page, null);
    }

    /**
     * Each of the five dialog pages builds a new dialog on every call, so two calls show two
     * dialogs. Only PROGRESS reads data, using it as the loading text.
     */
    public void openPage(PageType page, String data) {
        if (this.isContextAlive()) {
            switch (page) {
                case MAIN_PAGE: {
                    new MainPageDialog(this.context).show();
                    return;
                }
                case LOGIN: {
                    new LoginDialog(this.context).show();
                    return;
                }
                case AUTO_LOGIN: {
                    new AutoLoginDialog(this.context, AuthDialog.AuthMode.LOGIN_AUTO).show();
                    return;
                }
                case BIND_ACCOUNT: {
                    new BindAccountDialog(this.context).show();
                    return;
                }
                case EXIT_APP: {
                    new ExitDialog(this.context).show();
                    return;
                }
                case POP_VIEW: {
                    // Shown only after a login has set a user token and while no web activity is
                    // launching. If the web popup is already showing, showUrl is called with null
                    // instead of opening the popup.
                    if (!SdkController.launching && !TextUtils.isEmpty(SdkConfig.userToken)) {
                        if (this.webPopup != null && this.webPopup.isShowing()) {
                            this.webPopup.showUrl(null);
                            return;
                        }
                        this.popupManager.show();
                        return;
                    } else {
                        return;
                    }
                }
                case PROGRESS: {
                    // Only one loading dialog is kept. While one exists, further PROGRESS calls do
                    // not change its text; closePage(PROGRESS) dismisses it and forgets it.
                    if (this.progressDialog == null) {
                        this.progressDialog = new LoadingDialog(this.context);
                        this.progressDialog.showMessage(data);
                        return;
                    }
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    public void sendEvent(EventType event) {
        this.sendEvent(event, null);
    }

    /**
     * RE_SHOW does nothing. Every other event goes to the NoticePopup: DEFAULT_URL as a URL,
     * NOTICE_LIST as data to load, and the rest as content with the matching notice type.
     */
    public void sendEvent(EventType event, String content) {
        if (this.isContextAlive()) {
            switch (event) {
                case DEFAULT_URL: {
                    this.noticePopup.showUrlWithType(NoticePopup.NoticeType.DEFAULT, content);
                    return;
                }
                case DEFAULT: {
                    this.noticePopup.showContent(NoticePopup.NoticeType.DEFAULT, content);
                    return;
                }
                case SERVER_CLOSE: {
                    this.noticePopup.showContent(NoticePopup.NoticeType.SERVER_CLOSE, content);
                    return;
                }
                case EXIT_APP: {
                    this.noticePopup.showContent(NoticePopup.NoticeType.EXIT_APP, content);
                    return;
                }
                case RE_SHOW: {
                    return;
                }
                case LOGIN_SUCCESS: {
                    this.noticePopup.showContent(NoticePopup.NoticeType.LOGIN_SUCCESS, content);
                    return;
                }
                case NOTICE_LIST: {
                    this.noticePopup.loadNotice(content);
                    return;
                }
                default: {
                    this.noticePopup.showContent(NoticePopup.NoticeType.DEFAULT, content);
                    return;
                }
            }
        }
    }

    public void showPopupDialog(String text, String path, String url) {
        if (this.isContextAlive()) {
            // Stored before the tip is shown, replacing any earlier link. An empty path shows the
            // tip without an image.
            this.pendingUrl = url;
            if (TextUtils.isEmpty(path)) {
                this.popupManager.showTip(text, null);
            } else {
                this.popupManager.showTip(text, BitmapDrawable.createFromPath(path));
            }
        }
    }

    public void refreshWebPage() {
        // The view change is posted to the activity's UI thread, so it runs there whichever thread
        // calls this.
        if (this.isContextAlive()) {
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SdkController.this.webPopup.showLoadingPage();
                }
            });
        }
    }

    public void openActivity(Bundle bundle) {
        if (this.isContextAlive() && SdkConfig.activityClass != null && !SdkController.launching) {
            SdkController.launching = true;
            // Popups are closed before the web activity starts. The flag set above stays true
            // until WebViewActivity finishes, so any second call made meanwhile is ignored.
            SdkImpl.getInstance().closePopups();
            Intent intent = new Intent(this.context, SdkConfig.activityClass);
            // WebViewActivity reads url and tag from these extras; a tag of pay marks a payment
            // page.
            intent.putExtras(bundle);
            ((Activity) this.context).startActivityForResult(intent, 20170803);
        }
    }

    public void closePage(PageType page) {
        // Unlike the other entry points, this skips the context check, so it still works after the
        // activity has finished. POP_WEBVIEW_NO_ROMOVE only tells the web popup not to remove its
        // view on hide, and pages not listed are ignored.
        switch (page) {
            case POP_VIEW: {
                if (this.popupManager != null) {
                    this.popupManager.dismiss();
                    return;
                }
                return;
            }
            case PROGRESS: {
                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                    this.progressDialog = null;
                    return;
                }
                return;
            }
            case POP_WEBVIEW: {
                if (this.webPopup != null) {
                    this.webPopup.hide();
                    return;
                }
                return;
            }
            case POP_WEBVIEW_NOW: {
                if (this.webPopup != null) {
                    this.webPopup.removeView();
                    return;
                }
                return;
            }
            case POP_WEBVIEW_NO_ROMOVE: {
                if (this.webPopup != null) {
                    this.webPopup.setRemoveOnHide(false);
                    return;
                }
                return;
            }
            default: {
            }
        }
    }

    public void dismissNotice() {
        if (this.isContextAlive()) {
            this.noticePopup.clearContent();
        }
    }

    /**
     * Clears the static progress dialog shared by BaseDialog instances, so the next one is built
     * for the current context.
     */
    public void clearCache() {
        BaseDialog.clearCache();
    }

    public void openAgreement() {
        if (this.isContextAlive()) {
            Bundle bundle = new Bundle();
            bundle.putString("url", ApiUrls.agreementUrl);
            this.openActivity(bundle);
        }
    }
}
