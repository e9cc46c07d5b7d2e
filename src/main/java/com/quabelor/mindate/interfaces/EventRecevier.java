/*
 * Declares main-thread callbacks for XMPP connection, network-state and notification events, with
 * one overload for each event type.
 */
package com.quabelor.mindate.interfaces;

import com.quabelor.mindate.event.NetworkStateChangedEvent;
import com.quabelor.mindate.event.NotificationMessageEvent;
import com.quabelor.mindate.event.XMPPConnectionEvent;

public interface EventRecevier {

    public void onEventMainThread(XMPPConnectionEvent event);
    public void onEventMainThread(NetworkStateChangedEvent event);

    /*收到通知事件*/
    public void onEventMainThread(NotificationMessageEvent event);

}
