/*
 * A full-screen portrait activity that loads a URL from its launch extras in a WebView with
 * JavaScript on, and turns page events into results for the caller. A JsBridge object is exposed
 * to page scripts under SdkConfig.webBridgeName. Its calls set a result code and finish, or copy
 * text, save an account or load another page, but only while sdkPage is true. The WebViewClient
 * updates that flag on each http navigation, hands other schemes to outside apps, and drives a
 * shared loading dialog that a Handler removes if it stays up 30 seconds.
 */
package app.gamesdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class WebViewActivity extends Activity
{
    /**
     * Receives message 0, which clears a loading dialog that has stayed up 30 s.
     */
    private final Handler handler;
    /**
     * Static, so one dialog is shared by all instances, and every access is synchronized on
     * LoadingDialog.class. It is made for the activity that calls showProgressDialog while the
     * field is null, and is set back to null on removal.
     */
    private static LoadingDialog progressDlg;
    /**
     * The starting URL, reloaded when a non-http link cannot be opened.
     */
    private String payUrl;
    private WebView webView;
    /**
     * The last value from chargeDone. On a pay view, onBackPressed turns it into result 103 when
     * true or 104 when false.
     */
    private boolean mPayStatus;
    /**
     * True only when the extras carry the tag pay.
     */
    private boolean isPayView;
    // false while the page shown was reached by a link or redirect to a host that isn't the SDK's
    private volatile boolean sdkPage = true;

    public WebViewActivity() {
        this.mPayStatus = false;
        this.isPayView = false;
        this.handler = new WebViewHandler(this);
    }

    private boolean isValidWebUrl(final String input) {
        // Patterns.WEB_URL must match the whole string, so text around a URL makes it fail. Bridge
        // calls whose url fails this check do nothing.
        return Patterns.WEB_URL.matcher(input).matches();
    }

    private void showWebView(final String payUrl) {
        // Without a network, only a toast is shown; the page stays empty and the activity stays
        // open.
        if (!DeviceInfo.isNetworkAvailable(this)) {
            ToastUtil.showToast(this, "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u72b6\u6001");
        }
        else {
            this.payUrl = payUrl;
            this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            this.webView.getSettings().setDomStorageEnabled(true);
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setUseWideViewPort(true);
            this.webView.getSettings().setLoadWithOverviewMode(true);
            this.webView.getSettings().setBuiltInZoomControls(false);
            this.webView.getSettings().setSupportZoom(false);
            this.webView.setHorizontalScrollBarEnabled(false);
            this.webView.setVerticalScrollBarEnabled(false);
            // Added before the first loadUrl, so page scripts can reach the bridge from the first
            // page onward.
            this.webView.addJavascriptInterface(new JsBridge(), SdkConfig.webBridgeName);
            this.webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                    if (!TextUtils.isEmpty(url)) {
                        // the extension comes from the path'url last segment, not the host or query
                        final String name = Uri.parse(url).getLastPathSegment();
                        final String[] split = (name == null ? "" : name).split("\\.");
                        // A last segment with no dot, such as setup, splits into one part and is
                        // saved as an apk, as is game.apk. manual.pdf keeps pdf, while GAME.APK
                        // keeps APK because the check is case-sensitive. Each file name is
                        // productCode, an underscore and the current millis.
                        if (split.length <= 1) {
                            DownloadManager.getInstance(WebViewActivity.this).downloadApk(url, SdkConfig.productCode + "_" + System.currentTimeMillis() + ".apk");
                        }
                        else if (split[split.length - 1].equals("apk")) {
                            DownloadManager.getInstance(WebViewActivity.this).downloadApk(url, SdkConfig.productCode + "_" + System.currentTimeMillis() + ".apk");
                        }
                        else {
                            DownloadManager.getInstance(WebViewActivity.this).downloadFile(url, SdkConfig.productCode + "_" + System.currentTimeMillis() + "." + split[split.length - 1]);
                        }
                    }
                }
            });
            this.webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(final WebView webView, final int newProgress) {
                    super.onProgressChanged(webView, newProgress);
                }
            });
            this.webView.setWebViewClient(new WebViewClient() {
                // The last http URL a load started for. An error hides the loading dialog only
                // when it is for this URL, so errors for other URLs, such as page resources, leave
                // the dialog up.
                String lastUrl = "";

                public void onPageFinished(final WebView webView, final String url) {
                    WebViewActivity.this.removeProgressDialog();
                    super.onPageFinished(webView, url);
                }

                public void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
                    // Each start restarts the 30 s timer in showProgressDialog. Starts that do not
                    // begin with http leave lastUrl unchanged.
                    WebViewActivity.this.showProgressDialog("\u6b63\u5728\u52a0\u8f7d...");
                    if (url.startsWith("http")) {
                        this.lastUrl = url;
                    }
                    super.onPageStarted(webView, url, favicon);
                }

                public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
                    super.onReceivedError(webView, errorCode, description, failingUrl);
                    if (failingUrl.equals(this.lastUrl)) {
                        WebViewActivity.this.removeProgressDialog();
                    }
                    // With no network, the activity shows a toast and finishes. With a network,
                    // the error only hides the dialog, and only when it matches lastUrl.
                    if (!DeviceInfo.isNetworkAvailable(WebViewActivity.this.getBaseContext())) {
                        ToastUtil.showToast(WebViewActivity.this.getBaseContext(), "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u72b6\u6001");
                        WebViewActivity.this.finish();
                    }
                }

                public void onReceivedError(final WebView webView, final WebResourceRequest webResourceRequest, final WebResourceError webResourceError) {
                    // Below Lollipop the call is passed on to the framework unchanged; later
                    // versions get the same handling as the older callback above.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        super.onReceivedError(webView, webResourceRequest, webResourceError);
                    }
                    else {
                        if (webResourceRequest.getUrl().toString().equals(this.lastUrl)) {
                            WebViewActivity.this.removeProgressDialog();
                        }
                        if (!DeviceInfo.isNetworkAvailable(WebViewActivity.this.getBaseContext())) {
                            ToastUtil.showToast(WebViewActivity.this.getBaseContext(), "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u72b6\u6001");
                            WebViewActivity.this.finish();
                        }
                    }
                }

                // Non-http links are handed to other apps; if that fails, the pay page is reloaded unless it was an Alipay link.
                public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
                    // Returning false lets the WebView load http(s) URLs itself; true means the
                    // link was consumed here.
                    boolean handled = true;
                    if (url.startsWith("http")) {
                        Logger.debug("client:" + url);
                        // Each http navigation recomputes sdkPage from ApiUrls.isSdkPage, so
                        // leaving the SDK's pages shuts the bridge until a navigation returns to
                        // one.
                        WebViewActivity.this.sdkPage = ApiUrls.isSdkPage(url);
                        handled = false;
                    }
                    else {
                        try {
                            WebViewActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                        catch (Exception ex) {
                            if (!url.startsWith("alipays:") && !url.startsWith("alipay")) {
                                // A weixin: link that no app can open shows a toast, then falls
                                // through to reloading payUrl like any other scheme that cannot be
                                // opened.
                                if (url.startsWith("weixin:")) {
                                    ToastUtil.showToast(WebViewActivity.this.getBaseContext(), "\u4f7f\u7528\u5fae\u4fe1\u652f\u4ed8\u5fc5\u987b\u5b89\u88c5\u5fae\u4fe1APP");
                                }
                                // A loadUrl made by the app does not pass through
                                // shouldOverrideUrlLoading, so the flag is set here for the
                                // reloaded starting page.
                                WebViewActivity.this.sdkPage = true;
                                WebViewActivity.this.webView.loadUrl(WebViewActivity.this.payUrl);
                            }
                        }
                    }
                    return handled;
                }
            });
            this.webView.loadUrl(payUrl);
        }
    }

    public void finish() {
        // Clearing launching lets SdkController.openActivity start this activity again. The dialog
        // is removed so it is not left on a finished activity.
        SdkController.launching = false;
        this.removeProgressDialog();
        super.finish();
    }

    public void onBackPressed() {
        // Only pay views set a result here; other views finish without setting one.
        if (this.isPayView) {
            if (this.mPayStatus) {
                this.setResult(103, new Intent());
            }
            else {
                this.setResult(104, new Intent());
            }
        }
        this.finish();
    }

    protected void onCreate(final Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(ResourceUtils.getPrefixedResId(this, "layout", "sdk_activity_web_view"));
        this.webView = this.findViewById(ResourceUtils.getPrefixedResId(this.getBaseContext(), "id", "sdk_main_webview"));
        if (this.webView == null) {
            Logger.debug("webview null");
        }
        else {
            Logger.debug("webview load ...");
            final Bundle extras = this.getIntent().getExtras();
            // url and tag come from the bundle that SdkController.openActivity put in the intent.
            final String url = extras.getString("url");
            final String tag = extras.getString("tag");
            if (tag != null && tag.equals("pay")) {
                this.isPayView = true;
            }
            this.showWebView(url);
        }
    }

    protected void onDestroy() {
        // Cleared here as well as in finish, because the activity can be destroyed without finish
        // being called.
        SdkController.launching = false;
        if (this.webView != null) {
            final ViewParent parent = this.webView.getParent();
            if (parent != null) {
                ((ViewGroup)parent).removeView(this.webView);
            }
            this.webView.stopLoading();
            this.webView.getSettings().setJavaScriptEnabled(false);
            this.webView.clearHistory();
            this.webView.clearView();
            this.webView.removeAllViews();
            this.webView.destroy();
        }
        this.removeProgressDialog();
        super.onDestroy();
    }

    public void removeProgressDialog() {
        // Uses the same lock as showProgressDialog, because the dialog field is static and shared
        // by all instances.
        synchronized (LoadingDialog.class) {
            if (progressDlg != null) {
                progressDlg.cancel();
                progressDlg = null;
            }
        }
    }

    public void showProgressDialog(final String message) {
        synchronized (LoadingDialog.class) {
            if (progressDlg == null) {
                progressDlg = new LoadingDialog(this);
            }
            // A dialog that is already showing keeps its text. Either way the timeout restarts, so
            // the dialog disappears 30 s after the latest page start unless a page finishes or an
            // error for lastUrl removes it first.
            if (!progressDlg.isShowing()) {
                progressDlg.showMessage(message);
            }
            this.handler.removeMessages(0);
            this.handler.sendEmptyMessageDelayed(0, 30000L);
        }
    }

    static class WebViewHandler extends Handler {
        private WeakReference<WebViewActivity> activityRef;

        public WebViewHandler(final WebViewActivity referent) {
            this.activityRef = new WeakReference<WebViewActivity>(referent);
        }

        /**
         * Any message removes the dialog; only message 0 is ever posted, by showProgressDialog.
         */
        public void handleMessage(final Message msg) {
            final WebViewActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.removeProgressDialog();
            }
        }
    }

    /**
     * Methods called from page JavaScript on a WebView thread, not the UI thread; each one returns
     * at once unless sdkPage is true. Several end the activity with a result code: 101
     * switchAccount, 102 logout, 103 success, 104 failure, and 110 to 113 for the url-forwarding
     * calls, which carry the url as an extra.
     */
    class JsBridge
    {
        @JavascriptInterface
        public void chargeDone(final boolean mPayStatus) {
            // sdkPage is volatile because the WebViewClient writes it on the UI thread while the
            // bridge reads it here on another thread.
            if (!WebViewActivity.this.sdkPage) return;
            Log.d("WebView", "=============chargeDone: " + mPayStatus);
            WebViewActivity.this.mPayStatus = mPayStatus;
        }

        @JavascriptInterface
        public void clickOnClose() {
            if (!WebViewActivity.this.sdkPage) return;
            WebViewActivity.this.finish();
        }

        @JavascriptInterface
        public void clickOnCopy(final String text) {
            if (!WebViewActivity.this.sdkPage) return;
            ((ClipboardManager)WebViewActivity.this.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
            Toast.makeText(WebViewActivity.this, "\u5df2\u590d\u5236\u5230\u526a\u5207\u677f\uff01", Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void clickOnFailure() {
            if (!WebViewActivity.this.sdkPage) return;
            Logger.debug("pay:onFailure");
            WebViewActivity.this.setResult(104, new Intent());
            WebViewActivity.this.finish();
        }

        @JavascriptInterface
        public void clickOnSuccess() {
            if (!WebViewActivity.this.sdkPage) return;
            Logger.debug("pay:onsuccess");
            WebViewActivity.this.setResult(103, new Intent());
            WebViewActivity.this.finish();
        }

        @JavascriptInterface
        public void logout() {
            if (!WebViewActivity.this.sdkPage) return;
            WebViewActivity.this.setResult(102, new Intent());
            WebViewActivity.this.finish();
        }

        @JavascriptInterface
        public void showInNotice(final String url) {
            if (!WebViewActivity.this.sdkPage) return;
            // Only a url that Patterns.WEB_URL fully matches is passed back under the url extra;
            // any other value leaves the activity open.
            if (WebViewActivity.this.isValidWebUrl(url)) {
                final Intent intent = new Intent();
                intent.putExtra("url", url);
                WebViewActivity.this.setResult(112, intent);
                WebViewActivity.this.finish();
            }
        }
        
        @JavascriptInterface
        public void showInNoticeWithJump(final String url) {
            if (!WebViewActivity.this.sdkPage) return;
            if (WebViewActivity.this.isValidWebUrl(url)) {
                Intent intent = new Intent();
                intent.putExtra("url", url);
                WebViewActivity.this.setResult(113, intent);
                WebViewActivity.this.finish();
            }
        }
        
        @JavascriptInterface
        public void showInPersonCenter(final String url) {
            if (!WebViewActivity.this.sdkPage) return;
            if (WebViewActivity.this.isValidWebUrl(url)) {
                final Intent intent = new Intent();
                intent.putExtra("url", url);
                WebViewActivity.this.setResult(111, intent);
                WebViewActivity.this.finish();
            }
        }

        @JavascriptInterface
        public void showInPersonCenterWithJump(final String url) {
            if (!WebViewActivity.this.sdkPage) return;
            if (WebViewActivity.this.isValidWebUrl(url)) {
                final Intent intent = new Intent();
                intent.putExtra("url", url);
                WebViewActivity.this.setResult(110, intent);
                WebViewActivity.this.finish();
            }
        }
        
        @JavascriptInterface
        public void showWithJump(final String url) {
            if (!WebViewActivity.this.sdkPage) return;
            if (WebViewActivity.this.isValidWebUrl(url)) {
                // loadUrl must run on the UI thread, so the load is posted there.
                // RequestParams.buildUrlBundle turns the page's url into the one that is loaded.
                WebViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = RequestParams.buildUrlBundle(url);
                        WebViewActivity.this.webView.loadUrl(bundle.getString("url"));
                    }
                });
            }
        }

        @JavascriptInterface
        public void switchAccount() {
            if (!WebViewActivity.this.sdkPage) return;
            WebViewActivity.this.setResult(101, new Intent());
            WebViewActivity.this.finish();
        }

        @JavascriptInterface
        public void upgradeAccount(final String username, final String token) {
            if (!WebViewActivity.this.sdkPage) return;
            // Saves the account through SdkImpl and leaves the page open.
            SdkImpl.getInstance().saveAccount(username, token);
        }
    }
}
