/*
 * Checks the invite path from the main screen into ShareActivity and what each share button sends.
 * The test drains whatever MainActivity started by itself, taps invite, and starts ShareActivity
 * with the intent that produced. check then taps one platform button and compares the last
 * OnekeyShare and the analytics event logged for it with the values that platform should get. A
 * share screen started without its share object finishes at once.
 */
package com.quabelor.mindate;

import android.content.Intent;
import android.view.View;

import com.alvaria.cn.R;
import com.quabelor.mindate.activity.MainActivity;
import com.quabelor.mindate.activity.ShareActivity;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.model.Share;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import cn.sharesdk.onekeyshare.OnekeyShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AppTest {

    /**
     * The URL, title and text every platform should receive; check expects them combined
     * differently per platform.
     */
    private static final String URL = "http://share.example", TITLE = "聊天就要对口", TEXT = "两个字就能找到共鸣";

    @Test
    public void inviteOpensShareAndEachButtonSharesToItsPlatform() throws Exception {
        logIn(makeUser("sh1", "Lin", "M"));
        BaseApplication.saveLastSelectIdea("咖啡");
        MainActivity main = start(MainActivity.class);
        settle();
        // Each call removes one started intent, so the empty loop drains everything MainActivity
        // started by itself and the next intent is the invite's.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the main screen opened on its own
        }
        main.findViewById(R.id.text_invite).performClick();
        Intent intent = nextStarted(main);
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Invitation", intent.getStringExtra("type"));
        // Opening the invite also hides its notification dot.
        assertEquals(View.GONE, main.findViewById(R.id.notify_invite).getVisibility());

        ShareActivity a = start(ShareActivity.class, intent);
        String image = ((Share) intent.getSerializableExtra("param_share_object")).getImage();
        // The share image is a real, non-empty file, and its path is what every platform that
        // carries an image must get.
        assertTrue(new File(image).length() > 0);
        check(a, R.id.tv_wechat, "Wechat", "Wechat", TITLE, TEXT, image);
        // Moments puts title and text together as the title; Weibo has no title and puts all three
        // in the text; SMS adds the URL to the text after two spaces and carries no image. For
        // Moments and SMS the analytics channel name differs from the platform name.
        check(a, R.id.tv_wechat_moments, "WechatMoments", "WechatMoment", TITLE + "\n" + TEXT, TEXT, image);
        check(a, R.id.tv_sina, "SinaWeibo", "SinaWeibo", null, TITLE + "\n" + TEXT + "\n" + URL, image);
        check(a, R.id.tv_message, "ShortMessage", "SMS", TITLE, TEXT + "  " + URL, null);

        a.findViewById(R.id.v_back).performClick();
        settle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void noShareObjectClosesAtOnce() {
        // Without the param_share_object extra there is nothing to share, so the activity is
        // already finishing when start returns.
        assertTrue(start(ShareActivity.class).isFinishing());
    }

    /** Taps the button and checks what went to the share stand-in and the analytics event logged for it. */
    private static void check(ShareActivity a, int button, String platform, String channel, String title, String text,
                              String image) {
        // Clearing the log keeps an earlier button's event from satisfying this button's check.
        ShadowLog.clear();
        a.findViewById(button).performClick();
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
                .anyMatch(l -> l.msg.startsWith("event Invitation") && l.msg.contains("Channel=" + channel)));
        OnekeyShare share = OnekeyShare.lastShare();
        assertEquals(platform, share.getPlatform());
        assertEquals(title, share.getTitle());
        assertEquals(text, share.getText());
        assertEquals(URL, share.getUrl());
        assertEquals(image, share.getImagePath());
    }
}
