/*
 * A static screen that shows a title from strings and closes when a registered view is clicked.
 */
package com.quabelor.mindate.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvaria.cn.R;

/**
 * 用户协议: the terms of use from strings.
 */
public class AgreementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        ((TextView) findViewById(R.id.title)).setText(R.string.agreement_title);
        // The back button is the only view with this listener, which is why onClick needs no view
        // check.
        findViewById(R.id.button_left).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
