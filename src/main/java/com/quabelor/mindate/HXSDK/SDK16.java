/*
 * Static wrapper that forwards to View.postOnAnimation, a method marked for API 16.
 */
package com.quabelor.mindate.HXSDK;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {
	public static void postOnAnimation(View view, Runnable runnable) {
		view.postOnAnimation(runnable);
	}
}
