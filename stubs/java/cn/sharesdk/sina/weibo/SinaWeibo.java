/* Stand-in for ShareSDK's SinaWeibo platform: only its name, which OnekeyShare.setPlatform takes (stubs/, not the real SDK). */
package cn.sharesdk.sina.weibo;

public class SinaWeibo {

    public static final String NAME = "SinaWeibo";
}
