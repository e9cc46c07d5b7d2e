/* Stand-in for the SlidingMenu library: a FrameLayout showing either the menu view or the content view (stubs/, not the real SDK). */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    private View menu;
    private View content;
    private boolean menuShowing;

    public SlidingMenu(Context context) {
        super(context);
    }

    /** The menu lies behind the content. */
    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        addView(view, 0);
        update();
    }

    public void setContent(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(view);
        update();
    }

    /** Switches at once; animate is ignored. */
    public void toggle(boolean animate) {
        if (menuShowing) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    public void showMenu(boolean animate) {
        menuShowing = true;
        update();
    }

    public void showContent(boolean animate) {
        menuShowing = false;
        update();
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    private void update() {
        if (menu != null) {
            menu.setVisibility(menuShowing ? VISIBLE : GONE);
        }
        if (content != null) {
            content.setVisibility(menuShowing ? GONE : VISIBLE);
        }
    }
}
