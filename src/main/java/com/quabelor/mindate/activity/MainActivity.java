/*
 * The entry screen on the sliding menu. onCreate records itself in a static field, starts
 * ProfileService and picks the first content fragment from the intent. Later fragment changes go
 * through changeFragmentAnOnResume.
 */
package com.quabelor.mindate.activity;

import android.content.Intent;
import android.os.Bundle;

import com.quabelor.mindate.fragments.IdeaFragment;
import com.quabelor.mindate.fragments.MessageFragment;
import com.quabelor.mindate.service.ProfileService;

/**
 * Main screen: starts on IdeaFragment, or on MessageFragment when opened from a like push.
 */
public class MainActivity extends BaseSlideActivity {

    private static MainActivity instance;

    /**
     * The live instance, or null when there is none.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        startService(new Intent(this, ProfileService.class));
        // A missing isFromLikepush extra counts as false, so a plain launch opens IdeaFragment.
        changeFragmentAnOnResume(getIntent().getBooleanExtra("isFromLikepush", false)
                ? MessageFragment.TAG : IdeaFragment.TAG, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ProfileActivity (request 20) answers 10 when its add-idea button was tapped.
        if (requestCode == 20 && resultCode == 10) {
            startActivity(new Intent(this, ExploreIdeaActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared only if it still points here, so a newer instance created before
        // this one is destroyed stays reachable.
        if (instance == this) {
            instance = null;
        }
    }
}
