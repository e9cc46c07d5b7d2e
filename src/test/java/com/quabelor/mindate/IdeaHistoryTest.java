/*
 * Tests the screen that lists one user's past says under a word. Before each test, one user is
 * logged in and a second user is checked in under the word, which is also saved as the last
 * selected idea. open builds the extras the screen reads for its header: the word, the user info
 * and the like count. The list loads says in pages through a footer control, likes go through the
 * server, and the avatar leads to the other user's profile or to one's own.
 */
package com.quabelor.mindate;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvaria.cn.R;
import com.quabelor.mindate.activity.IdeaHistoryActivity;
import com.quabelor.mindate.activity.OtherProfileActivity;
import com.quabelor.mindate.activity.ProfileActivity;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.model.IdeaAroundUser;
import com.quabelor.mindate.model.User;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IdeaHistoryTest extends AppTest {

    private User me, other;

    @Before
    public void makeUsers() throws Exception {
        me = logIn(makeUser("h1", "Lin", "M"));
        other = makeUser("h2", "Wu", "F");
        checkIn(other, "咖啡");
        // The saved word matches the "word" extra that open sends.
        BaseApplication.saveLastSelectIdea("咖啡");
    }

    @Test
    public void headerShowsUserAndListPages() throws Exception {
        // 25 says make two pages. The first load shows 20 with s24 first, and load-more adds the
        // last 5, so s0 ends at index 24.
        for (int i = 0; i < 25; i++) {
            say(other, "咖啡", "s" + i);
        }
        IdeaHistoryActivity a = open(other, "s24");
        assertEquals("Wu", text(a, R.id.textview_ideaHistory_name));
        assertEquals("s24", text(a, R.id.textview_ideaHistory_details));
        // The header count comes from the "likenum" extra "3", not from the server.
        assertEquals("3", text(a, R.id.textview_ideahistory_activitylikenum));
        assertEquals(View.VISIBLE, a.findViewById(R.id.textview_ideahistory_chat).getVisibility());
        ListView list = a.findViewById(R.id.listview_ideahistory);
        // Counts are read through says, because the outer adapter also holds header and footer
        // rows.
        waitFor(() -> says(list).getCount() == 20);
        assertEquals("s24", ((IdeaAroundUser) says(list).getItem(0)).getContent());

        // The footer is the outer adapter's last row, and its first child is the load-more control
        // tapped below.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        // a load-more lost on the network leaves the next pull-up to load the same page
        String port = System.getProperty("http.proxyPort");
        // Pointing the HTTP proxy at port 1 makes this load-more fail with netword_fail. The next
        // tap must fetch the same second page, so the list ends at 25 rather than skipping a page.
        System.setProperty("http.proxyPort", "1");
        ((ViewGroup) footer).getChildAt(0).performClick();
        waitForToast(string(R.string.netword_fail));
        System.setProperty("http.proxyPort", port);
        ((ViewGroup) footer).getChildAt(0).performClick();
        waitFor(() -> says(list).getCount() == 25);
        assertEquals("s0", ((IdeaAroundUser) says(list).getItem(24)).getContent());

        // The avatar of another user opens OtherProfileActivity and carries that user's uuid as
        // "s_uuid".
        a.findViewById(R.id.RoundImage_ideaHistory_image).performClick();
        Intent profile = nextStarted(a);
        assertEquals(OtherProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(other.getUuid(), profile.getStringExtra("s_uuid"));
    }

    @Test
    public void likingASayRaisesItsCountOnce() throws Exception {
        say(other, "咖啡", "hi");
        IdeaHistoryActivity a = open(other, "hi");
        ListView list = a.findViewById(R.id.listview_ideahistory);
        // Rows arrive after an asynchronous load, so the test waits until the like button exists.
        waitFor(() -> list.findViewById(R.id.imagebutton_ideahistory_like) != null);
        TextView count = list.findViewById(R.id.textview_ideahistory_likenum);
        assertEquals("0", count.getText().toString());
        list.findViewById(R.id.imagebutton_ideahistory_like).performClick();
        waitFor(() -> count.getText().toString().equals("1"));
        // A second tap on the same like must not count again: after settle the count is still 1.
        list.findViewById(R.id.imagebutton_ideahistory_like).performClick();
        settle();
        assertEquals("1", count.getText().toString());
        // The server side records the logged-in user among the say's likers.
        assertTrue(store().says.get(0).likers.contains(me.getUuid()));
    }

    @Test
    public void ownHistoryHidesChatAndAvatarOpensOwnProfile() throws Exception {
        // Empty content is enough here, since the test only checks the chat control and where the
        // avatar leads.
        IdeaHistoryActivity a = open(me, "");
        assertEquals(View.GONE, a.findViewById(R.id.textview_ideahistory_chat).getVisibility());
        a.findViewById(R.id.RoundImage_ideaHistory_image).performClick();
        assertEquals(ProfileActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    /** Opens the user's history of the word with the extras its caller gives. */
    private IdeaHistoryActivity open(User user, String content) {
        IdeaAroundUser info = new IdeaAroundUser();
        info.setUuid(user.getUuid());
        info.setNickname(user.getNickname());
        info.setContent(content);
        // The fixed time only fills the header and is never asserted.
        info.setTime("2024-05-01 10:00:00");
        Intent intent = new Intent().putExtra("word", "咖啡").putExtra("userinfo", info).putExtra("likenum", "3");
        return start(IdeaHistoryActivity.class, intent);
    }

    /**
     * Unwraps the HeaderViewListAdapter so getCount and getItem see only the says.
     */
    private static ListAdapter says(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static String text(IdeaHistoryActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
