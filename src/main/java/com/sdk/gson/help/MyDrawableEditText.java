/*
 * Extends EditText so that a touch released over the right compound drawable goes to an
 * OnDrawableRightListener instead of the normal text handling. The hit test in onTouchEvent counts
 * only the drawable's width plus the right padding, measured from the right edge.
 */
package com.sdk.gson.help;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * An EditText that reports a tap on its right compound drawable.
 */
public class MyDrawableEditText extends EditText {
    private OnDrawableRightListener onDrawableRightListener;

    public interface OnDrawableRightListener {
        void onDrawableRightClick(View view);
    }

    public MyDrawableEditText(Context context) {
        super(context);
    }

    public MyDrawableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawableRightListener(OnDrawableRightListener listener) {
        this.onDrawableRightListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 of getCompoundDrawables is the right drawable, in the order left, top, right,
        // bottom.
        Drawable right = getCompoundDrawables()[2];
        if (event.getAction() == MotionEvent.ACTION_UP && right != null && onDrawableRightListener != null
                && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
            onDrawableRightListener.onDrawableRightClick(this);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
