/* Stand-in for ShareSDK's ShortMessage platform: only its name, which OnekeyShare.setPlatform takes (stubs/, not the real SDK). */
package cn.sharesdk.system.text;

public class ShortMessage {

    public static final String NAME = "ShortMessage";
}
