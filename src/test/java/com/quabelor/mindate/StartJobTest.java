/*
 * Drives StartActivity's routing through the started-intent queue. On first launch it goes to
 * GuideActivity and then WelcomeActivity. A stored user who has seen the guide goes to
 * ExploreIdeaActivity. A user whose token is "expired" is cleared and sent to WelcomeActivity with
 * a toast.
 */
package com.quabelor.mindate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alvaria.cn.R;
import com.quabelor.mindate.activity.ExploreIdeaActivity;
import com.quabelor.mindate.activity.GuideActivity;
import com.quabelor.mindate.activity.StartActivity;
import com.quabelor.mindate.activity.WelcomeActivity;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartJobTest extends AppTest {

    @Test
    public void firstLaunchShowsGuideThenWelcome() {
        StartActivity start = start(StartActivity.class);
        Intent guide = nextStarted(start);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        GuideActivity guideActivity = start(GuideActivity.class, guide);
        guideActivity.findViewById(R.id.rly_background_view).performClick();
        guideActivity.findViewById(R.id.rly_background_view).performClick();
        assertTrue(guideActivity.isFinishing());
        // Robolectric doesn't pass a finished activity's result back to its caller, so the result
        // is delivered by hand.
        shadowOf(start).receiveResult(guide, Activity.RESULT_CANCELED, null);

        assertEquals(WelcomeActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        // The flag is kept as the string "true", which is why the tests below set it with
        // putString.
        assertEquals("true", prefs().getString("guide_activity", ""));
    }

    @Test
    public void storedUserGoesThroughProfileToIdeaEntry() throws Exception {
        // commit() returns after the write, so the flag is stored before StartActivity reads it.
        prefs().edit().putString("guide_activity", "true").commit();
        logIn(makeUser("wx-1", "Ann", "F"));

        StartActivity start = start(StartActivity.class);
        assertEquals(ExploreIdeaActivity.class.getName(), nextStarted(start).getComponent().getClassName());
    }

    @Test
    public void refusedTokenClearsUserAndShowsWelcome() throws Exception {
        prefs().edit().putString("guide_activity", "true").commit();
        User user = makeUser("wx-1", "Ann", "F");
        user.setToken("expired");
        logIn(user);

        StartActivity start = start(StartActivity.class);
        assertEquals(WelcomeActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        assertEquals(string(R.string.login_outdate), ShadowToast.getTextOfLatestToast());
        // Both the in-memory user and its stored copy must be gone, or the second launch below
        // would find a user again.
        assertNull(BaseApplication.mUser);
        assertNull(Config.getString("login_user"));

        // launching again in the same process, with no user left, goes to the welcome screen
        StartActivity again = start(StartActivity.class);
        assertEquals(WelcomeActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    /**
     * Robolectric gives each test a fresh application, so this file starts empty in every test.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("my_pref", Context.MODE_PRIVATE);
    }
}
