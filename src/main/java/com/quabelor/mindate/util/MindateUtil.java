/*
 * Checks the length of an idea word before it is used, and toasts when the word is too long.
 */
package com.quabelor.mindate.util;

import android.content.Context;

import com.alvaria.cn.R;
import com.quabelor.util.UIUtil;

public class MindateUtil {

    /**
     * An idea word may take 30 bytes, the nickname limit: 10 Chinese characters or 30 letters.
     * A longer word is toasted and gives false.
     */
    public static boolean checkIdeaTextLength(String word, Context context) {
        // getBytes uses Android's default UTF-8, so "ab中" is 2 + 3 = 5 bytes.
        if (word.getBytes().length > 30) {
            UIUtil.toast(context, context.getString(R.string.idea_length));
            return false;
        }
        return true;
    }
}
