/*
 * Shows a short sequence of full-screen guide images over a background that advances on each tap.
 * The starting step comes from the GUIDE_FLAG intent extra. INDEX_IDEA leads next to the say image
 * and INDEX_PROFILE to the sex image, and the tap after that closes the screen with a fade.
 * onCreate reads the index first, then binds the views and the tap listener, then sets the images
 * and shows the starting one.
 */
package com.quabelor.mindate.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvaria.cn.R;

public class GuideActivity extends BaseActivity {

    public static final String TAG = GuideActivity.class.getName();

    /**
     * Step values shared by GUIDE_FLAG and index: only 0 and 1 have starting views, while 2 and 3
     * mark the second step of each sequence.
     */
    public static final int INDEX_IDEA = 0;
    public static final int INDEX_PROFILE = 1;
    public static final int INDEX_SAY = 2;
    public static final int INDEX_SEX = 3;

    public static final String GUIDE_FLAG = "guide_flag";

    private int index = INDEX_IDEA;

    private ImageView iv_guide_say;
    private ImageView iv_guide_idea;
    private ImageView iv_guide_profile;
    private ImageView iv_guide_sex;

    private RelativeLayout rly_background_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        getIndex();
        initView();
        initListener();
        handleClickEvent();
    }

    private void getIndex() {
        // A missing extra defaults to 0, which is INDEX_IDEA.
        index = getIntent().getIntExtra(GUIDE_FLAG, 0);
    }

    private void initView() {
        iv_guide_say = (ImageView) findViewById(R.id.iv_guide_say);
        iv_guide_idea = (ImageView) findViewById(R.id.iv_guide_idea);
        iv_guide_profile = (ImageView) findViewById(R.id.iv_guide_profile);
        iv_guide_sex = (ImageView) findViewById(R.id.iv_guide_sex);
        rly_background_view = (RelativeLayout) findViewById(R.id.rly_background_view);
    }

    private void initListener() {
        rly_background_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Trace from 0: the idea image is shown, a tap shows say and sets index 2, and the
                // next tap reaches the else branch and finishes. From 1: profile, then sex with
                // index 3, then finish.
                if (index == INDEX_IDEA) {
                    iv_guide_idea.setVisibility(View.GONE);
                    iv_guide_say.setVisibility(View.VISIBLE);
                    iv_guide_profile.setVisibility(View.GONE);
                    iv_guide_sex.setVisibility(View.GONE);
                    index = INDEX_SAY;
                } else if (index == INDEX_PROFILE) {
                    iv_guide_idea.setVisibility(View.GONE);
                    iv_guide_say.setVisibility(View.GONE);
                    iv_guide_profile.setVisibility(View.GONE);
                    iv_guide_sex.setVisibility(View.VISIBLE);
                    index = INDEX_SEX;
                } else {
                    // Any index other than 0 or 1 finishes on the first tap, including a starting
                    // extra of 2 or 3.
                    finish();
                    overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
                }
            }
        });
    }

    private void handleClickEvent() {
        setLanguage();
        handleView();
    }

    /**
     * No locale is read here; the same four drawables are assigned whatever the language.
     */
    private void setLanguage() {
        iv_guide_say.setBackgroundResource(R.drawable.bg_guide_say_zh);
        iv_guide_idea.setBackgroundResource(R.drawable.bg_guide_idea_zh);
        iv_guide_profile.setBackgroundResource(R.drawable.bg_guide_profile_zh);
        iv_guide_sex.setBackgroundResource(R.drawable.bg_guide_sex_zh);
    }
    
    private void handleView() {
        // Only 0 and 1 have cases; any other index leaves the four images' visibility as the
        // layout sets it.
        switch (index) {
            case INDEX_IDEA:
                iv_guide_idea.setVisibility(View.VISIBLE);
                iv_guide_say.setVisibility(View.GONE);
                iv_guide_profile.setVisibility(View.GONE);
                iv_guide_sex.setVisibility(View.GONE);
                break;
            case INDEX_PROFILE:
                iv_guide_idea.setVisibility(View.GONE);
                iv_guide_say.setVisibility(View.GONE);
                iv_guide_profile.setVisibility(View.VISIBLE);
                iv_guide_sex.setVisibility(View.GONE);
                break;
        }
    }
}
