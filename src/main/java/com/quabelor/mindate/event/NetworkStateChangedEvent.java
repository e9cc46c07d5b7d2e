/*
 * Immutable event recording whether the internet is reachable; the value is fixed at construction
 * and read through isInternetConnected.
 */
package com.quabelor.mindate.event;

/**
 * 网络连接状态改变事件
 */

public class NetworkStateChangedEvent {
    private boolean mIsInternetConnected;

    public NetworkStateChangedEvent(boolean isInternetConnected) {
        mIsInternetConnected = isInternetConnected;
    }

    public boolean isInternetConnected() {
        return mIsInternetConnected;
    }

}
