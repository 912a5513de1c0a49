/*
 * Shows a floating button over the host Activity's window, docked at the left or right edge and
 * centred vertically, with an unread-count badge and a tip panel. The constructor inflates the
 * layout and wires both the button and the tip to onClick, which forwards to the Listener given to
 * setListener; until one is set, clicks do nothing. Tapping the tip hides only the tip, while
 * tapping the button dismisses the whole window before onCenterClick runs.
 */
package app.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The floating button shown over the game after login: a badge with the unread count, and a tip
 * beside it. Mode 0 docks it on the left, any other mode on the right.
 */
class PopupManager implements View.OnClickListener {
    private final Context context;
    private final int gravity;
    private final PopupWindow window;
    private final View button;
    private final TextView badge;
    private final View tip;
    private final TextView tipText;
    private final ImageView tipImage;
    private Listener listener;

    public interface Listener {
        void onCenterClick();

        void onTipClick();
    }

    public PopupManager(Context context, int mode) {
        this.context = context;
        // Example: mode 0 gives LEFT|CENTER_VERTICAL, while 1, 2 or -1 all give
        // RIGHT|CENTER_VERTICAL.
        this.gravity = (mode == 0 ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL;
        View root = LayoutInflater.from(context).inflate(ResourceUtils.getPrefixedResId(context, "layout", "sdk_float_button"), null);
        button = root.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_float_btn"));
        badge = root.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_float_badge"));
        tip = root.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_float_tip"));
        tipText = root.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_float_tip_text"));
        tipImage = root.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_float_tip_image"));
        button.setOnClickListener(this);
        tip.setOnClickListener(this);
        window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show() {
        if (!window.isShowing()) {
            // The context must be an Activity or this cast throws; the isShowing check keeps a
            // repeated call from showing the window a second time.
            window.showAtLocation(((Activity) context).getWindow().getDecorView(), gravity, 0, 0);
        }
    }

    public void dismiss() {
        window.dismiss();
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    /**
     * Shows the count on the badge; 0 hides it.
     */
    public void update(int count) {
        badge.setText(String.valueOf(count));
        // Any count of 0 or below hides the badge, though the text is still set, e.g. to "0" or
        // "-1".
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void showTip(String text, Drawable drawable) {
        tipText.setText(text);
        tipImage.setImageDrawable(drawable);
        // A null drawable hides the image view so only the text shows.
        tipImage.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
        tip.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (listener == null) {
            return;
        }
        // Any view other than the tip is treated as the button; that path dismisses the window, so
        // show must be called again to bring it back.
        if (view == tip) {
            tip.setVisibility(View.GONE);
            listener.onTipClick();
        } else {
            dismiss();
            listener.onCenterClick();
        }
    }
}
