/*
 * Click listener that passes every click straight to the subclass's onSingleClick, with no
 * filtering of its own.
 */
package com.quabelor.mindate.interfaces;

import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener{

    @Override
    public void onClick(View v) {
        onSingleClick(v);
    }

    public abstract void onSingleClick(View v);
}
