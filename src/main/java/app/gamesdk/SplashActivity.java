/*
 * Shows a full-screen slideshow of raw image resources, chosen by screen orientation from
 * SdkConfig's horizontal or vertical prefix, then calls the subclass's onSplashFinish. onCreate
 * loads the images into a ViewAnimator and starts a chain of delayed Handler messages. Each
 * message moves to the next image and posts the next number two seconds later. When the message
 * number reaches the child count, the list is cleared and onSplashFinish runs. With no images, one
 * message sent at once calls onSplashFinish right away.
 */
package app.gamesdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class SplashActivity extends Activity {
    private static final long DURATION = 2000;
    private static final int FIRST = 1;
    private Handler mHandler;
    private List<ImageView> mImageViews;
    private ViewAnimator mViewAnimator;

    static class SplashHandler extends Handler {
        private WeakReference<SplashActivity> activityRef;

        SplashHandler(final SplashActivity activity) {
            this.activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // The weak reference lets the activity be collected while messages are pending; after
            // that, the chain simply stops.
            final SplashActivity act = this.activityRef.get();
            if (act != null) {
                // With three images, message 1 at 2 s shows the second image and message 2 at 4 s
                // shows the third. Message 3 at 6 s fails 3 < 3 and finishes, so each image stays
                // about 2 s.
                if (msg.what < act.mViewAnimator.getChildCount()) {
                    act.mViewAnimator.showNext();
                    act.mHandler.sendEmptyMessageDelayed(msg.what + 1, DURATION);
                } else {
                    act.mImageViews.clear();
                    act.onSplashFinish();
                }
            }
        }
    }

    SplashActivity() {
        this.mHandler = new SplashHandler(this);
        this.mImageViews = new ArrayList<ImageView>();
    }

    // Adds raw images named prefix0, prefix1, ... until one is missing.
    private List<ImageView> initSplash(final String name, final String prefix) {
        final ImageView view = new ImageView(this);
        final int resId = ResourceUtils.getResId(this, "raw", name);
        // A resource id of 0 means the name was not found, which ends the recursion. The same list
        // field is returned, filled in order.
        if (resId == 0) {
            return this.mImageViews;
        }
        view.setBackgroundResource(resId);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        this.mImageViews.add(view);
        return this.initSplash(prefix + this.mImageViews.size(), prefix);
    }

    public abstract void onSplashFinish();

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(ResourceUtils.getPrefixedResId(this, "layout", "sdk_activity_splash"));
        this.mViewAnimator = this.findViewById(ResourceUtils.getPrefixedResId(this, "id", "sdk_splash"));
        this.mViewAnimator.setInAnimation(this, ResourceUtils.getPrefixedResId(this, "anim", "sdk_splash_in"));
        this.mViewAnimator.setOutAnimation(this, ResourceUtils.getPrefixedResId(this, "anim", "sdk_splash_out"));
        List<ImageView> mImageViews = null;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The list is cleared first so that the first name ends in 0 and a repeated onCreate
            // does not keep old views.
            this.mImageViews.clear();
            mImageViews = this.initSplash(SdkConfig.horizontalSplashPrefix + this.mImageViews.size(), SdkConfig.horizontalSplashPrefix);
        } else {
            this.mImageViews.clear();
            mImageViews = this.initSplash(SdkConfig.verticalSplashPrefix + this.mImageViews.size(), SdkConfig.verticalSplashPrefix);
        }
        if (mImageViews.size() > 0) {
            final Iterator<ImageView> iterator = mImageViews.iterator();
            while (iterator.hasNext()) {
                this.mViewAnimator.addView(iterator.next());
            }
            this.mHandler.sendEmptyMessageDelayed(FIRST, DURATION);
        } else {
            this.mHandler.sendEmptyMessage(FIRST);
        }
    }
}
