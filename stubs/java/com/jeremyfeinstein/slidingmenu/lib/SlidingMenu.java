// Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (the SlidingMenu library), written for this
// project: a FrameLayout holding the content and, above it on the chosen side, the menu ("behind") view, which
// stays GONE until showMenu()/toggle() shows it. The setters keep their values; the width/offset and the mode
// place the menu, the others only are kept.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    private final FrameLayout content;
    private final FrameLayout behind;

    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int mode = LEFT;
    private int behindOffset;
    private int behindWidth = -1;
    private int shadowDrawable;
    private int shadowWidth;
    private float fadeDegree;
    private float behindScrollScale;

    public SlidingMenu(Context context) {
        super(context);

        content = new FrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        behind = new FrameLayout(context);
        behind.setClickable(true);
        behind.setVisibility(View.GONE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        placeBehind();
    }

    public void setContent(View view) {
        content.removeAllViews();
        content.addView(view, matchParent(view));
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view, matchParent(view));
    }

    public void toggle() {
        if (isMenuShowing())
            showContent();
        else
            showMenu();
    }

    /**
     * Shows the menu at once, laid over the content; the library instead slides the content aside
     * with an animation.
     */
    public void showMenu() {
        behind.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        behind.setVisibility(View.GONE);
    }

    public boolean isMenuShowing() {
        return behind.getVisibility() == View.VISIBLE;
    }

    /**
     * Only stored: this stub has no drag gestures, while the library uses the touch mode to decide
     * where a swipe may open the menu.
     */
    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setMode(int mode) {
        this.mode = mode;
        placeBehind();
    }

    public void setBehindOffset(int behindOffset) {
        this.behindOffset = behindOffset;
        this.behindWidth = -1;
        placeBehind();
    }

    public void setBehindOffsetRes(int resId) {
        setBehindOffset(getResources().getDimensionPixelSize(resId));
    }

    public void setBehindWidth(int behindWidth) {
        this.behindWidth = behindWidth;
        placeBehind();
    }

    /**
     * Shadow, fade and scroll-scale values are only stored here; the library draws a shadow and
     * fades and scrolls the menu as it slides.
     */
    public void setShadowDrawable(int resId) {
        this.shadowDrawable = resId;
    }

    public void setShadowWidthRes(int resId) {
        this.shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    public void setBehindScrollScale(float behindScrollScale) {
        this.behindScrollScale = behindScrollScale;
    }

    private void placeBehind() {
        LayoutParams params = (LayoutParams) behind.getLayoutParams();
        params.gravity = (mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
        params.leftMargin = 0;
        params.rightMargin = 0;
        if (behindWidth >= 0) {
            params.width = behindWidth;
        } else {
            params.width = LayoutParams.MATCH_PARENT;
            if (mode == RIGHT)
                params.leftMargin = behindOffset;
            else
                params.rightMargin = behindOffset;
        }
        behind.setLayoutParams(params);
    }

    private static ViewGroup.LayoutParams matchParent(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null)
            return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        return params;
    }
}
