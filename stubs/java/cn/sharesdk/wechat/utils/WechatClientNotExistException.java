/* Stand-in for ShareSDK's "no WeChat client installed" error; toString() is the class name (stubs/, not the real SDK). */
package cn.sharesdk.wechat.utils;

public class WechatClientNotExistException extends Exception {
}
