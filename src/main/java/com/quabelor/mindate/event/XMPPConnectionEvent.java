/*
 * Event carrying one of five connection states in a public field that receivers read directly.
 */
package com.quabelor.mindate.event;

/**
 * 表示XMPP长连接的连接状态
 */
public class XMPPConnectionEvent {

    public XmppState state;


    public XMPPConnectionEvent(XmppState state) {
        this.state = state;
    }

    public static enum XmppState {
        BLOCK, FAIL, SUCCESS, HEART_TIMEOUT, CONFLICT
    }
}
