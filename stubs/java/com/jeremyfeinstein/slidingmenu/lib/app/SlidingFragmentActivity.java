// Stand-in for com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity (the SlidingMenu library), written
// for this project: a support FragmentActivity whose window holds a SlidingMenu with the content view and the
// menu ("behind") view, so findViewById finds the views of both. setContentView and setBehindContentView work
// in either order; Back closes the menu while it shows.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu slidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
            super.setContentView(slidingMenu);
        }
        return slidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(inflate(layoutResID));
    }

    @Override
    public void setContentView(View view) {
        getSlidingMenu().setContent(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        setContentView(view);
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(inflate(layoutResID));
    }

    public void setBehindContentView(View view) {
        getSlidingMenu().setMenu(view);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu != null && slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private View inflate(int layoutResID) {
        FrameLayout parent = new FrameLayout(this);
        getLayoutInflater().inflate(layoutResID, parent, true);
        if (parent.getChildCount() == 1) {
            View view = parent.getChildAt(0);
            parent.removeView(view);
            return view;
        }
        return parent;
    }
}
