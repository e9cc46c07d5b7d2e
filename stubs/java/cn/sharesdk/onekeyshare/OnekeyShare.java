/* Stand-in for ShareSDK's OnekeyShare: show() records the share for tests and logs it (stubs/, not the real SDK). */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

import lombok.Getter;

@Getter
public class OnekeyShare {

    private static OnekeyShare last;

    private String platform;
    private String title;
    private String text;
    private String url;
    private String imagePath;
    private boolean ssoDisabled;
    private int notificationIcon;
    private String notificationTitle;

    /** The share last shown, or null. */
    public static OnekeyShare lastShare() {
        return last;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void disableSSOWhenAuthorize() {
        ssoDisabled = true;
    }

    public void setNotification(int icon, String title) {
        notificationIcon = icon;
        notificationTitle = title;
    }

    /**
     * Nothing is shown or sent here, unlike OnekeyShare, which opens its share screen or shares to
     * the set platform.
     */
    public void show(Context context) {
        last = this;
        Log.i("OnekeyShare", "share to " + platform + ": title=" + title + " text=" + text + " url=" + url
                + " image=" + imagePath);
    }
}
