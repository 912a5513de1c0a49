/*
 * Shows server notices, given as HTML text or a URL, in a WebView hosted by a PopupWindow over the
 * activity. loadNotice shows a notice at once when idle and queues it otherwise; hideNotice
 * dismisses the popup and then shows the next queued entry unless the notice type triggers the
 * exit callback or exit dialog. Loading a notice does not show the popup; that happens when the
 * page reaches 100% progress, sized from layout fields that each load resets and that the page can
 * set through the JavaScript bridge. Every bridge method returns at once while sdkPage is false.
 */
package app.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NoticePopup {
    /**
     * Cast to Activity for the window manager, decor view and UI-thread posts, so the constructor
     * must be given an Activity.
     */
    private Context context;
    private PopupWindow popup;
    private WebView webView;
    /**
     * Width and height as fractions of the screen; 0 or less makes showPopup pick a default size.
     */
    private float widthRatio = 0;
    private float heightRatio = 0;
    private int gravity = Gravity.CENTER;
    /**
     * Offsets as fractions of the screen, used only when gravity is not CENTER.
     */
    private float marginXRatio, marginYRatio;
    private boolean fullScreen = false;
    /**
     * 1 selects the left slide animation, 2 the right one, anything else the default.
     */
    private int animDirection = 0;
    private WindowManager windowManager;
    /**
     * Installed only while inputEnabled is true; otherwise the popup gets no interceptor and is
     * not focusable.
     */
    private View.OnTouchListener touchListener;
    /**
     * Read again on every showPopup, so a rotation between notices is picked up.
     */
    private int screenWidth, screenHeight;
    // notices that arrive while another one is showing
    private List<TextPair> pendingQueue = new ArrayList<>();
    /**
     * Last HTML passed to showContent, reloaded when a non-http link fails to open.
     */
    private String content;
    /**
     * True while nothing is loaded; loadNotice queues new notices while it is false, and
     * onProgressChanged shows the popup only while it is false.
     */
    private boolean idle = true;
    /**
     * Chooses what hideNotice does after dismissing.
     */
    private NoticeType noticeType;
    /**
     * One-shot flag set by the page; the next jump or pay call clears it and closes the notice.
     */
    private boolean closeAfterJump = false;
    private boolean inputEnabled = true;
    // false while the page shown was reached by a link or redirect to a host that isn't the SDK's
    private volatile boolean sdkPage = true;

    /**
     * The whole string must match Patterns.WEB_URL, so HTML text fails and is treated as content.
     */
    private boolean isUrl(String url) {
        Pattern patt = Patterns.WEB_URL;
        Matcher matcher = patt.matcher(url);
        return matcher.matches();
    }

    public NoticePopup(Context context) {
        this.context = context;
        initPopup();
    }

    private void initPopup() {
        // The popup starts at full-screen size; showPopup sizes it again for each notice.
        windowManager = ((Activity) context).getWindowManager();
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        popup = new PopupWindow(context);
        popup.setWidth(screenWidth);
        popup.setHeight(screenHeight);
        popup.setAnimationStyle(ResourceUtils.getPrefixedResId(context,
                "style", "sdk_left_anim"));
        popup.setContentView(initWebView());
        popup.setOutsideTouchable(false);
        popup.setFocusable(true);
        popup.setTouchable(true);
        popup.setBackgroundDrawable(null);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        // touches outside the popup are passed on to the activity
        touchListener = new View.OnTouchListener() {
            // Example: with a 1000 px wide popup, a down event at x = -5 lies outside, so it is
            // forwarded to the activity and consumed; ACTION_OUTSIDE is consumed without
            // forwarding, and any other event returns false for normal handling.
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                int w = popup.getWidth();
                int h = popup.getHeight();
                int x = (int) event.getX();
                int y = (int) event.getY();
                if ((event.getAction() == MotionEvent.ACTION_DOWN)
                        && ((x < 0) || (x >= w) || (y < 0) || (y >= h))) {
                    ((Activity) context).dispatchTouchEvent(event);
                    consumed = true;
                } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    consumed = true;
                }

                return consumed;
            }
        };
    }

    private View initWebView() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(
                ResourceUtils.getPrefixedResId(context, "layout",
                        "sdk_all_notice"), null);
        webView = view.findViewById(ResourceUtils.getPrefixedResId(context,
                "id", "sdk_all_notice"));
        WebSettings settings = webView.getSettings();
        // The bridge and page layout calls need JavaScript, and DOM storage and database are
        // enabled alongside it.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Color 0 is fully transparent, so only the page content covers the activity.
        webView.setBackgroundColor(0);
        webView.setWebChromeClient(new NoticeChromeClient());
        webView.setWebViewClient(new NoticeWebViewClient());
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                // Each download is named productCode, an underscore, the current time in ms and an
                // extension.
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                // the extension comes from the path's last segment, not the host or query
                String name = Uri.parse(url).getLastPathSegment();
                String[] arr = (name == null ? "" : name).split("\\.");
                // A segment with no dot, or none at all, is saved as an APK; e.g. ".../get?id=3"
                // gives "get", one part, while "notes.pdf" splits into two and is saved with
                // ".pdf".
                if (arr.length <= 1) {
                    DownloadManager.getInstance(context).downloadApk(url,
                            SdkConfig.productCode + "_" + System.currentTimeMillis() + ".apk");
                    return;
                }
                if (arr[arr.length - 1].equals("apk")) {
                    DownloadManager.getInstance(context).downloadApk(url,
                            SdkConfig.productCode + "_" + System.currentTimeMillis() + ".apk");
                    return;
                }
                DownloadManager.getInstance(context).downloadFile(url,
                        SdkConfig.productCode + "_" + System.currentTimeMillis() + "." + arr[arr.length - 1]);
            }
        });
        // Page scripts reach NoticeJsBridge under the name from SdkConfig.
        webView.addJavascriptInterface(new NoticeJsBridge(), SdkConfig.noticeBridgeName);
        return view;
    }

    /**
     * Called before each new notice and each showModel call, so layout, input and sdkPage settings
     * from an earlier page do not carry over.
     */
    private void resetState() {
        fullScreen = false;
        marginYRatio = 0;
        marginXRatio = 0;
        heightRatio = 0;
        widthRatio = 0;
        gravity = Gravity.CENTER;
        animDirection = 0;
        inputEnabled = true;
        sdkPage = true;
    }

    /**
     * Applies input mode, fresh screen size and animation, then sizes either the popup itself or
     * only the WebView inside it, depending on fullScreen and gravity.
     */
    public void showPopup() {
        if (inputEnabled) {
            popup.setTouchInterceptor(touchListener);
            popup.setFocusable(true);
        } else {
            popup.setFocusable(false);
            popup.setTouchInterceptor(null);
        }
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        View rootView = ((Activity) context).getWindow().getDecorView();
        if (animDirection == 1) {
            popup.setAnimationStyle(ResourceUtils.getPrefixedResId(context, "style", "sdk_left_anim"));
        } else if (animDirection == 2) {
            popup.setAnimationStyle(ResourceUtils.getPrefixedResId(context, "style", "sdk_right_anim"));
        } else {
            // -1 selects the platform's default popup animation.
            popup.setAnimationStyle(-1);
        }
        // Assumes the WebView's parent in the inflated layout is a FrameLayout.
        FrameLayout.LayoutParams webLayoutParams = (FrameLayout.LayoutParams) this.webView.getLayoutParams();
        if (fullScreen) {
            webLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            webLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            popup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
            // Forces the shown popup to cover the whole screen at 0,0.
            popup.update(0, 0, screenWidth, screenHeight);
        } else {
            // Example on 1920x1080 with widthRatio 0.5 and marginXRatio 0.1: w = 960 and x = 192.
            int w = (int) (screenWidth * widthRatio);
            int h = (int) (screenHeight * heightRatio);
            int x = (int) (screenWidth * marginXRatio);
            int y = (int) (screenHeight * marginYRatio);
            // With an edge gravity the popup window itself is sized and offset, and the WebView
            // wraps its content inside it.
            if (gravity != Gravity.CENTER) {
                webLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (widthRatio <= 0) {
                    // Default width is 90% of the shorter side: 0.9 × 1080 = 972 on 1920x1080, and
                    // x = (1920 − 972) / 2 = 474.
                    w = (int) (screenWidth > screenHeight ? (0.9 * screenHeight) : (0.9 * screenWidth));
                    x = (screenWidth - w) / 2;
                }
                if (heightRatio <= 0) {
                    h = screenHeight;
                    webLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    y = 0;
                } else {
                    webLayoutParams.height = h;
                }
            } else {
                // With CENTER the popup covers the whole screen at 0,0 and only the WebView gets
                // the requested size, e.g. widthRatio 0.8 gives a 1536 px wide page on a 1920 px
                // screen.
                if (widthRatio <= 0) {
                    int space = (int) (screenWidth > screenHeight ? (0.9 * screenHeight) : (0.9 * screenWidth));
                    webLayoutParams.width = space;
                } else {
                    webLayoutParams.width = w;
                }
                if (heightRatio <= 0) {
                    webLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    webLayoutParams.height = h;
                }
                w = screenWidth;
                h = screenHeight;
                x = 0;
                y = 0;
            }
            popup.showAtLocation(rootView, gravity, x, y);
            popup.update(x, y, w, h);
        }
    }

    /**
     * Null or empty HTML loads nothing and leaves idle unchanged, so no popup appears.
     */
    public void showContent(NoticeType noticeType, String html) {
        resetState();
        this.noticeType = noticeType;
        this.content = html;
        if (html != null && !html.equals("")) {
            idle = false;
            webView.loadData(html, "text/html; charset=UTF-8", null);
        }
    }

    /**
     * Dismisses first; SERVER_CLOSE and EXIT_APP return before the queue is touched, so queued
     * notices stay queued.
     */
    public void hideNotice() {
        clearContent();
        if (noticeType == NoticeType.SERVER_CLOSE) {
            SdkImpl.getInstance().getExitCallback().onSuccess(null);
            return;
        } else if (noticeType == NoticeType.EXIT_APP) {
            new ExitDialog(context).show();
            return;
        }
        // show the next queued notice, if any
        while (pendingQueue.size() > 0) {
            // Entries with neither a URL nor HTML are dropped and the loop tries the next one; a
            // URL wins over HTML when both are set.
            TextPair pair = pendingQueue.remove(0);
            if (pair.key != null && pair.key.length() > 0) {
                showUrlWithType(NoticeType.DEFAULT_LIST, pair.key);
                break;
            } else if (pair.value != null && pair.value.length() > 0) {
                showContent(NoticeType.DEFAULT_LIST, pair.value);
                break;
            }
        }
    }

    /**
     * A string that fails isUrl still resets state and sets the type but loads nothing, leaving
     * idle as it was.
     */
    public void showUrlWithType(NoticeType noticeType, String url) {
        resetState();
        this.noticeType = noticeType;
        if (isUrl(url)) {
            idle = false;
            webView.loadUrl(url);
        }
    }

    public void clearContent() {
        popup.dismiss();
        // Setting idle before loading the blank page means that page's 100% progress does not show
        // the popup again.
        idle = true;
        webView.loadData("<!DOCTYPE html><html><head></head><body></body></html>", "text/html; charset=UTF-8", null);
    }

    public void loadNotice(String url) {
        if (url == null || url.length() <= 0) {
            return;
        }
        if (idle) {
            if (isUrl(url)) {
                // The loaded address is the "url" entry of the bundle RequestParams.buildUrlBundle
                // builds, not the raw string; queued URLs hold that same entry.
                Bundle bundle = RequestParams.buildUrlBundle(url);
                String realUrl = bundle.getString("url");
                showUrlWithType(NoticeType.DEFAULT_LIST, realUrl);
            } else {
                showContent(NoticeType.DEFAULT_LIST, url);
            }
        } else {
            TextPair pair = new TextPair();
            if (isUrl(url)) {
                Bundle bundle = RequestParams.buildUrlBundle(url);
                pair.key = bundle.getString("url");
            } else {
                pair.value = url;
            }
            pendingQueue.add(pair);
        }
    }

    /**
     * Only SERVER_CLOSE and EXIT_APP change what hideNotice does; every queued notice is shown as
     * DEFAULT_LIST.
     */
    enum NoticeType {
        LOGIN_SUCCESS, EXIT_APP, SERVER_CLOSE, DEFAULT, DEFAULT_LIST;
    }

    class NoticeChromeClient extends WebChromeClient {

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            return super.onCreateWindow(view, isDialog, isUserGesture,
                    resultMsg);
        }

        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Each time progress reaches 100 while a notice is loaded, showPopup runs again with
            // the current layout fields.
            if (newProgress == 100) {
                if (!idle) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            showPopup();
                        }
                    });
                }
            }
        }

        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
        }

        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // older WebViews report HTTP errors only through the page title
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Matching is by substring, so any title containing "404" or "Error" clears the
                // notice and shows a failure toast.
                if (title.contains("400") || title.contains("404")
                        || title.contains("500") || title.contains("Error")) {
                    Logger.debugWithTag("SdkAllNotice",
                            "http error===========" + " " + title);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            clearContent();
                            ToastUtil.showToast(context, "内容加载失败!!!");
                        }
                    });
                }
            }
        }
    }

    /**
     * Bridge methods are called on a WebView background thread, so UI work is posted to the
     * activity's UI thread.
     */
    class NoticeJsBridge {

        @JavascriptInterface
        public void showWithJump(String url) {
            if (!sdkPage) return;
            if (isUrl(url)) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        Bundle bundle = RequestParams.buildUrlBundle(url);
                        showUrlWithType(NoticeType.DEFAULT,
                                bundle.getString("url"));
                    }
                });
            }
        }

        @JavascriptInterface
        public void setInput(boolean enabled) {
            if (!sdkPage) return;
            inputEnabled = enabled;
            if (inputEnabled) {
                popup.setTouchInterceptor(touchListener);
                popup.setFocusable(true);
            } else {
                popup.setFocusable(false);
                popup.setTouchInterceptor(null);
            }
            // a showing popup takes the new focusability only on update
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    popup.update();
                }
            });
        }

        @JavascriptInterface
        public void showInPersonCenter(String url) {
            if (!sdkPage) return;
            if (isUrl(url)) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        clearContent();
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        SdkController.getInstance().showWebPage(bundle);
                    }
                });
            }
        }

        @JavascriptInterface
        public void showInPersonCenterWithJump(String url) {
            if (!sdkPage) return;
            if (isUrl(url)) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        clearContent();
                        SdkController.getInstance().showWebPage(RequestParams.buildUrlBundle(url));
                    }
                });
            }
        }

        @JavascriptInterface
        public void showInWebViewActivity(String url, boolean showInAndroidBrowser) {
            if (!sdkPage || !isUrl(url)) return;
            if (closeAfterJump) {
                closeAfterJump = false;
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        clearContent();
                    }
                });
            }
            if (showInAndroidBrowser) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                SdkController.getInstance().openActivity(bundle);
            }
        }

        @JavascriptInterface
        public void showInWebViewWithJump(String url, boolean showInAndroidBrowser) {
            if (!sdkPage) return;
            if (isUrl(url)) {
                if (closeAfterJump) {
                    closeAfterJump = false;
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            clearContent();
                        }
                    });
                }
                if (showInAndroidBrowser) {
                    Bundle bundle = RequestParams.buildUrlBundle(url);
                    String realUrl = bundle.getString("url");
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(realUrl));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                } else {
                    SdkController.getInstance().openActivity(RequestParams.buildUrlBundle(url));
                }
            }
        }

        @JavascriptInterface
        public void logout() {
            if (!sdkPage) return;
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    SdkImpl.getInstance().onActivityResult(20170803, 102, new Intent());
                }
            });
        }

        @JavascriptInterface
        public void hideWindow() {
            if (!sdkPage) return;
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    hideNotice();
                }
            });
        }

        @JavascriptInterface
        public void closeAfterJum(boolean value) {
            if (!sdkPage) return;
            closeAfterJump = value;
        }

        @JavascriptInterface
        public void openInBrowser(String url) {
            if (!sdkPage) return;
            if (isUrl(url)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            }
        }

        @JavascriptInterface
        public void payInWebViewActivity(String url) {
            if (!sdkPage) return;
            if (closeAfterJump) {
                closeAfterJump = false;
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        clearContent();
                    }
                });
            }
            SdkImpl.getInstance().pay(url);
        }

        @JavascriptInterface
        public void showModel(boolean fullScreen, float widthRatio, float heightRatio) {
            if (!sdkPage) return;
            resetState();
            NoticePopup.this.fullScreen = fullScreen;
            NoticePopup.this.widthRatio = widthRatio;
            NoticePopup.this.heightRatio = heightRatio;
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    showPopup();
                }
            });
        }

        @JavascriptInterface
        public void showModel2(boolean fullScreen, float widthRatio, float heightRatio, float xRatio, float yRatio,
                               String layoutGravity) {
            if (!sdkPage) return;
            resetState();
            NoticePopup.this.fullScreen = fullScreen;
            NoticePopup.this.widthRatio = widthRatio;
            NoticePopup.this.heightRatio = heightRatio;
            NoticePopup.this.marginXRatio = xRatio;
            NoticePopup.this.marginYRatio = yRatio;
            // gravity is given as names joined by '|', e.g. "LEFT|TOP"
            String[] align = layoutGravity.split("\\|");
            animDirection = 0;
            // -1 marks that no known name has been seen yet; unknown names are skipped, and if
            // none is known the gravity stays CENTER.
            int gr = -1;
            inputEnabled = false;
            for (int i = 0; i < align.length; ++i) {
                switch (align[i].toUpperCase()) {
                    case "CENTER":
                        if (gr == -1) {
                            gr = Gravity.CENTER;
                        } else {
                            gr |= Gravity.CENTER;
                        }
                        inputEnabled = true;
                        break;
                    case "LEFT":
                        // When both LEFT and RIGHT appear, the later one picks the animation.
                        animDirection = 1;
                        if (gr == -1) {
                            gr = Gravity.LEFT;
                        } else {
                            gr |= Gravity.LEFT;
                        }
                        break;
                    case "TOP":
                        if (gr == -1) {
                            gr = Gravity.TOP;
                        } else {
                            gr |= Gravity.TOP;
                        }
                        break;
                    case "RIGHT":
                        animDirection = 2;
                        if (gr == -1) {
                            gr = Gravity.RIGHT;
                        } else {
                            gr |= Gravity.RIGHT;
                        }
                        break;
                    case "BOTTOM":
                        if (gr == -1) {
                            gr = Gravity.BOTTOM;
                        } else {
                            gr |= Gravity.BOTTOM;
                        }
                        break;
                }
            }
            if (gr == -1) {
                gravity = Gravity.CENTER;
            } else {
                gravity = gr;
            }
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    showPopup();
                }
            });
        }

    }

    /**
     * lastUrl holds the latest http page start, so failures of other resources on the page are
     * ignored.
     */
    class NoticeWebViewClient extends WebViewClient {
        String lastUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean flag = true;
            if (!url.startsWith("http")) {
                try {
                    if (url.startsWith("mqqwpa:")) {
                        // The notice is cleared before the launch; if the launch then throws, the
                        // catch block reloads it from content, which loads nothing when content is
                        // null or empty.
                        clearContent();
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                } catch (Exception e) {
                    if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    } else if (url.startsWith("weixin:")) {
                        ToastUtil.showToast(context, "使用微信必须安装微信APP");
                    }
                    if (url.startsWith("mqqwpa:")) {
                        ToastUtil.showToast(context, "联系QQ客服必须先安装手机QQ");
                        showContent(noticeType, content);
                    }
                }
            } else {
                sdkPage = ApiUrls.isSdkPage(url);
                flag = false;
            }
            return flag;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Only http pages are recorded, so the error callbacks compare against the main page.
            if (url.startsWith("http")) {
                lastUrl = url;
            }
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            // Below LOLLIPOP only the default handling runs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                super.onReceivedError(view, request, error);
                return;
            }
            String failingUrl = request.getUrl().toString();
            // Example: a failed image has a different URL and is ignored; a failed main page
            // clears the notice and shows a failure toast.
            if (failingUrl.equals(lastUrl)) {
                Logger.debugWithTag("SdkAllNotice",
                        "http error4===========" + " " + lastUrl);
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        clearContent();
                        ToastUtil.showToast(context, "内容加载失败!!!");
                    }
                });
            }
        }

        public void onReceivedHttpError(WebView view,
                                        WebResourceRequest request, WebResourceResponse error) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                super.onReceivedHttpError(view, request, error);
                return;
            }
            String failingUrl = request.getUrl().toString();
            // An HTTP error status on the main page is handled the same way as a failed load.
            if (failingUrl.equals(lastUrl)) {
                Logger.debugWithTag("SdkAllNotice",
                        "http error2===========" + " " + lastUrl);
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        clearContent();
                        ToastUtil.showToast(context, "内容加载失败!!!");
                    }
                });
            }
        }

        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Older callback variant; on a main-page match it clears the notice and shows the same
            // failure toast.
            if (failingUrl.equals(lastUrl)) {
                Logger.debugWithTag("SdkAllNotice",
                        "http error3===========" + " " + lastUrl);
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        clearContent();
                        ToastUtil.showToast(context, "内容加载失败!!!");
                    }
                });
            }
        }
    }
}
