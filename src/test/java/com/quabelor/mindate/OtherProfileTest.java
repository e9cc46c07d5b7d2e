/*
 * Tests OtherProfileActivity, the screen that shows another user, against the test backend.
 * makeUsers logs one user in and creates the other before each test. intent builds the extras the
 * screen opens with, and open starts the screen and waits until the nickname Wu has loaded, since
 * the profile arrives asynchronously. Tests then change the store, tap buttons or popup entries,
 * and check the shown text, started activities and the store.
 */
package com.quabelor.mindate;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvaria.cn.R;
import com.quabelor.mindate.activity.ChatMsgActivity;
import com.quabelor.mindate.activity.OtherProfileActivity;
import com.quabelor.mindate.model.IdeaAroundUser;
import com.quabelor.mindate.model.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OtherProfileTest extends AppTest {

    private User me, other;

    @Before
    public void makeUsers() throws Exception {
        // Only me is logged in. other exists only on the backend, so the screen has to load it.
        me = logIn(makeUser("o1", "Lin", "M"));
        other = makeUser("o2", "Wu", "F");
    }

    @Test
    public void showsTheOtherUser() throws Exception {
        // Set directly in the store before the screen asks for the profile.
        store().users.get(other.getUuid()).age = 31;
        store().users.get(other.getUuid()).head_img = addPhoto(other, "a");
        // only the ideas the two share count
        checkIn(me, "登山");
        checkIn(me, "咖啡");
        checkIn(other, "围棋");
        checkIn(other, "咖啡");
        say(other, "咖啡", "hi");
        OtherProfileActivity a = open(null);
        assertEquals("0", text(a, R.id.likeTextView));
        assertEquals("31", text(a, R.id.ageTextView));
        // Each user has two ideas but they share only 咖啡, so the count reads 1 followed by the
        // common-idea label.
        assertEquals("1 " + string(R.string.text_comom_idea), text(a, R.id.ideaNum_textView));
        // The single head photo gives one pager page.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.viewPager_profile_other)).getAdapter().getCount());
        ListView says = a.findViewById(R.id.childlistview_otherprofile);
        assertEquals("hi", ((IdeaAroundUser) says.getAdapter().getItem(0)).getContent());
    }

    @Test
    public void likePostsOnce() throws Exception {
        // a tap before the profile has come (the backend held meanwhile) does nothing
        OtherProfileActivity a;
        // The screen is started and tapped inside the lock, so the tap lands before any profile
        // data. The count must still read 0 after the load.
        synchronized (store()) {
            a = start(OtherProfileActivity.class, intent(null));
            a.findViewById(R.id.imagebutton_profile_likeicon).performClick();
        }
        waitFor(() -> text(a, R.id.textview_profile_mid).equals("Wu"));
        assertEquals("0", text(a, R.id.likeTextView));
        // Once the profile has loaded, a tap posts the like and the count shows 1.
        a.findViewById(R.id.imagebutton_profile_likeicon).performClick();
        waitFor(() -> text(a, R.id.likeTextView).equals("1"));
        assertTrue(store().users.get(other.getUuid()).likers.contains(me.getUuid()));
        // A tap on a profile that is already liked leaves the count at 1.
        a.findViewById(R.id.imagebutton_profile_likeicon).performClick();
        settle();
        assertEquals("1", text(a, R.id.likeTextView));
    }

    @Test
    public void blockAndReportPostAndToast() throws Exception {
        OtherProfileActivity a = open(null);
        a.findViewById(R.id.imagebutton_profile_more).performClick();
        // Entries are looked up in the latest popup window, so the more button is tapped again
        // before each entry.
        popupButton(R.id.block_textView).performClick();
        waitForToast(string(R.string.block));
        assertTrue(store().users.get(me.getUuid()).blacklist.contains(other.getUuid()));

        a.findViewById(R.id.imagebutton_profile_more).performClick();
        popupButton(R.id.report_textView).performClick();
        waitForToast(string(R.string.report_c));
        // The report is stored as the reporter's uuid followed by the reported user's.
        assertArrayEquals(new String[] {me.getUuid(), other.getUuid()}, store().reports.get(0));
    }

    @Test
    public void chatOpensChatOrClosesBackToIt() throws Exception {
        OtherProfileActivity a = open(null);
        a.findViewById(R.id.textview_chatbutton).performClick();
        Intent chat = nextStarted(a);
        assertEquals(ChatMsgActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(other.getUuid(), chat.getStringExtra("s_uuid"));

        // Opened with from set to chat, the chat button finishes the screen instead of starting a
        // new chat.
        OtherProfileActivity fromChat = open("chat");
        fromChat.findViewById(R.id.textview_chatbutton).performClick();
        assertTrue(fromChat.isFinishing());
    }

    /** A user without a nickname shows an empty name and the round placeholder. */
    @Test
    public void missingNicknameShowsEmpty() throws Exception {
        store().users.get(other.getUuid()).nickname = null;
        OtherProfileActivity a = start(OtherProfileActivity.class, intent(null));
        // no_head is the round placeholder shown in place of a head image.
        waitFor(() -> a.findViewById(R.id.no_head).getVisibility() == View.VISIBLE);
        assertEquals("", text(a, R.id.textview_profile_mid));
    }

    /** The arrow's scroll polling, started by lifting a finger off a long idea strip, ends with the screen. */
    @Test
    public void scrollPollingEndsAtDestroy() throws Exception {
        // Five shared ideas make the idea strip long enough to show the scroll arrow.
        for (String word : new String[] {"a", "b", "c", "d", "e"}) {
            checkIn(me, word);
            checkIn(other, word);
        }
        ActivityController<OtherProfileActivity> c = Robolectric.buildActivity(OtherProfileActivity.class, intent(null)).setup();
        OtherProfileActivity a = c.get();
        waitFor(() -> a.findViewById(R.id.arrow_img1).getVisibility() == View.VISIBLE);
        // Lifting a finger off the strip starts the scroll polling on the activity's handler.
        a.findViewById(R.id.layout_horscol).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
        c.pause().stop().destroy();
        // The handler is a private field, so it is read by reflection. After destroy it must hold
        // no message with the code the test checks.
        Field handler = OtherProfileActivity.class.getDeclaredField("handler");
        handler.setAccessible(true);
        assertFalse(((Handler) handler.get(a)).hasMessages(-9983761));
    }

    /** Opens the other user's profile with the extras the idea list (or, from "chat", the chat screen) gives. */
    private OtherProfileActivity open(String from) {
        OtherProfileActivity a = start(OtherProfileActivity.class, intent(from));
        waitFor(() -> text(a, R.id.textview_profile_mid).equals("Wu"));
        return a;
    }

    private Intent intent(String from) {
        // from may be null, which is how the idea list opens the screen.
        return new Intent().putExtra("word", "咖啡").putExtra("s_uuid", other.getUuid()).putExtra("userinfo", other)
                .putExtra("from", from);
    }

    private static View popupButton(int id) {
        // Uses the latest popup window the application showed, so it must be called right after
        // the tap that opens it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static String text(OtherProfileActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
