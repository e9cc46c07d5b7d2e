/* Stand-in for Xiaomi push's log hook: this stand-in writes no SDK log, so the logger is kept unused (stubs/, not the real SDK). */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {

    public static void setLogger(Context context, LoggerInterface logger) {
    }
}
