/*
 * Base for screens that wrap their layout in a SlidingMenu, with menu_frame behind and
 * activity_main in front. onCreate also fills the menu with MenuFragment. Subclasses call
 * super.onCreate first so these views exist before they add fragments. They then swap fragments in
 * content_frame, either directly or through changeFragmentAnOnResume.
 */
package com.quabelor.mindate.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.quabelor.mindate.fragments.ExploreFragmentGrid;
import com.quabelor.mindate.fragments.IdeaFragment;
import com.quabelor.mindate.fragments.MenuFragment;
import com.quabelor.mindate.fragments.MessageFragment;
import com.alvaria.cn.R;

/**
 * Screens with the sliding menu: MenuFragment behind, the content frame in front.
 */
public abstract class BaseSlideActivity extends BaseActivity {

    /**
     * The fragments that take turns in the content frame; each TAG is its class name.
     */
    private static final String[] CONTENT_TAGS = {IdeaFragment.TAG, ExploreFragmentGrid.TAG, MessageFragment.TAG};

    private SlidingMenu slidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMenu(getLayoutInflater().inflate(R.layout.menu_frame, null));
        slidingMenu.setContent(getLayoutInflater().inflate(R.layout.activity_main, null));
        setContentView(slidingMenu);
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MenuFragment()).commit();
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void showContent() {
        slidingMenu.showContent(true);
    }

    /**
     * Shows the fragment of that TAG and hides the others. It is created once; when it is already
     * there its onResume runs so it reloads. Also called while this screen is in the background.
     */
    public void changeFragmentAnOnResume(String tag, Bundle args) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Every other known content fragment that is present gets hidden, so only one stays
        // visible. Fragments whose tags are not in CONTENT_TAGS are left alone.
        for (String other : CONTENT_TAGS) {
            if (!other.equals(tag) && manager.findFragmentByTag(other) != null) {
                transaction.hide(manager.findFragmentByTag(other));
            }
        }
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment == null) {
            // The tag serves as both the class name for Fragment.instantiate and the lookup tag,
            // so a later call with the same tag finds this instance instead of creating another.
            transaction.add(R.id.content_frame, Fragment.instantiate(this, tag, args), tag);
        } else {
            transaction.show(fragment);
            fragment.onResume();
        }
        // commitAllowingStateLoss lets the change go through after the state has been saved, which
        // happens when the screen is in the background. Such a change can be lost if the activity
        // is later restored.
        transaction.commitAllowingStateLoss();
    }
}
