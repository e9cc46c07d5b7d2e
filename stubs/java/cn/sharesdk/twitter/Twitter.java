/* Stand-in for ShareSDK's Twitter platform: only its name, which OnekeyShare.setPlatform takes (stubs/, not the real SDK). */
package cn.sharesdk.twitter;

public class Twitter {

    public static final String NAME = "Twitter";
}
