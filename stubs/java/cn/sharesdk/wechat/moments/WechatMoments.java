/* Stand-in for ShareSDK's WechatMoments platform: only its name, which OnekeyShare.setPlatform takes (stubs/, not the real SDK). */
package cn.sharesdk.wechat.moments;

public class WechatMoments {

    public static final String NAME = "WechatMoments";
}
