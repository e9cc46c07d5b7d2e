/* Stand-in for ShareSDK's WhatsApp platform: only its name, which OnekeyShare.setPlatform takes (stubs/, not the real SDK). */
package cn.sharesdk.whatsapp;

public class WhatsApp {

    public static final String NAME = "WhatsApp";
}
