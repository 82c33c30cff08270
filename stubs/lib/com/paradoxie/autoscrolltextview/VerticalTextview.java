/*
 * Stand-in for com.paradoxie:autoscrolltextview's VerticalTextview (served by no registry here): a
 * TextSwitcher that shows its text list one line at a time, sliding each new line up from below
 * every "still time". Usable in a layout.
 */
package com.paradoxie.autoscrolltextview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

public class VerticalTextview extends TextSwitcher implements ViewSwitcher.ViewFactory {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> texts = new ArrayList<>();
    private float textSizeSp = 14f;
    private int textPadding = 5;
    private int textColor = Color.BLACK;
    private long stillTime = 3000;
    private int index;
    private boolean scrolling;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (texts.size() > 1) {
                index = (index + 1) % texts.size();
                slideIn(texts.get(index));
            } else if (texts.size() == 1) {
                showNow(texts.get(0));
            }
            handler.postDelayed(this, stillTime);
        }
    };

    public VerticalTextview(Context context) {
        this(context, null);
    }

    public VerticalTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFactory(this);
        setAnimTime(300);
    }

    @Override
    public View makeView() {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        style(view);
        return view;
    }

    /** Puts text on the hidden line and slides it in (the displayed index, read by its getter). */
    private void slideIn(String text) {
        ((TextView) getChildAt(getDisplayedChild() == 0 ? 1 : 0)).setText(text);
        showNext();
    }

    /** Replaces the shown line without animation. */
    private void showNow(String text) {
        ((TextView) getCurrentView()).setText(text);
    }

    private void style(TextView view) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        view.setPadding(textPadding, textPadding, textPadding, textPadding);
        view.setTextColor(textColor);
    }

    /** The lines to cycle through; restarts from the first. */
    public void setTextList(ArrayList<String> list) {
        texts.clear();
        if (list != null) texts.addAll(list);
        index = 0;
        if (scrolling && !texts.isEmpty()) showNow(texts.get(0));
    }

    /** Text style of the lines: size in sp, padding in px on every side, color. */
    public void setText(float textSize, int padding, int textColor) {
        this.textSizeSp = textSize;
        this.textPadding = padding;
        this.textColor = textColor;
        for (int i = 0; i < getChildCount(); i++) style((TextView) getChildAt(i));
    }

    /** How long each line stays, in ms. */
    public void setTextStillTime(long time) {
        stillTime = time;
    }

    /** How long a line takes to slide in or out, in ms. */
    public void setAnimTime(long animDuration) {
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        in.setDuration(animDuration);
        Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        out.setDuration(animDuration);
        setInAnimation(in);
        setOutAnimation(out);
    }

    /** Shows the first line now and the next one every still time. */
    public void startAutoScroll() {
        handler.removeCallbacks(next);
        scrolling = true;
        index = 0;
        if (!texts.isEmpty()) showNow(texts.get(0));
        handler.postDelayed(next, stillTime);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrolling) {
            handler.removeCallbacks(next);
            handler.postDelayed(next, stillTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(next); // no posts to a view off screen; resumes when attached again
        super.onDetachedFromWindow();
    }
}
