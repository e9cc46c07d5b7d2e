/*
 * Drives the main screen in Robolectric against the test backend, which is reached through
 * AppTest's post and store helpers. A test first checks other users in with near and then calls
 * main, which logs a fresh user in at the same Beijing point, saves the selected word and builds
 * MainActivity. That order matters because the screen loads its list as soon as it is set up. The
 * tests then wait on the asynchronous loads with waitFor and check rows, started intents, menu
 * state and the message fragment. The me field is written by main and read by the assertions that
 * follow it.
 */
package com.quabelor.mindate;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvaria.cn.R;
import com.quabelor.mindate.activity.ChatMsgActivity;
import com.quabelor.mindate.activity.ExploreIdeaActivity;
import com.quabelor.mindate.activity.IdeaNoMatchActivity;
import com.quabelor.mindate.activity.MainActivity;
import com.quabelor.mindate.activity.OtherProfileActivity;
import com.quabelor.mindate.activity.ProfileActivity;
import com.quabelor.mindate.activity.SettingActivity;
import com.quabelor.mindate.activity.ShareActivity;
import com.quabelor.mindate.adapter.IdeaFragmentListAdapter;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.custom.maxwin.view.XListView;
import com.quabelor.mindate.fragments.ExploreFragmentGrid;
import com.quabelor.mindate.fragments.IdeaFragment;
import com.quabelor.mindate.fragments.MessageFragment;
import com.quabelor.mindate.model.IdeaAroundUser;
import com.quabelor.mindate.model.MLocation;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.util.JSONUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: IdeaFragment's list, the side menu and MessageFragment's notifications. */
public class MainScreenTest extends AppTest {

    /**
     * Set by each call to main, so it is null until a test has built the screen, and it is
     * replaced on every build.
     */
    private User me;

    /** Another device: a user who checked in with the word near Beijing's centre, further away the higher n. */
    private User near(String name, String word, int n) throws Exception {
        User user = makeUser(name, name, "F");
        // Posting to chatList with a word and a position checks the user in. Each step of n moves
        // the user 0.001 degrees north, so n = 1 sits about 111 m away and n = 90 about 10 km,
        // which the list shows as 100米 and 10公里.
        post("/appWeb/api/idea/chatList", "uuid", user.getUuid(), "token", user.getToken(), "word", word,
                "latitude", String.valueOf(39.90 + n * 0.001), "longitude", "116.40", "city", "Beijing");
        return user;
    }

    /** Logs me in at Beijing with the word selected and builds the main screen. */
    private ActivityController<MainActivity> main(String word, Intent intent) throws Exception {
        // The location and the word are saved before buildActivity, so they are already in place
        // when setup() runs create, start and resume.
        me = logIn(makeUser("me", "Me", "M"));
        MLocation here = new MLocation();
        here.setLatitude(39.90);
        here.setLongtitude(116.40);
        here.setCity("Beijing");
        CacheService.saveLoactionInfo(here);
        // The saved word becomes both the title and the word the list asks the backend for, as the
        // tests assert.
        BaseApplication.saveLastSelectIdea(word);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static boolean shown(MainActivity main, String tag) {
        // A fragment that was added but is hidden counts as not shown, which is how the tests tell
        // which menu screen is in front.
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && !fragment.isHidden();
    }

    /** The people near who share the word, nearest first; a row opens the chat, an avatar the profile. */
    @Test
    public void listShowsPeopleSharingTheWordAndOpensChatAndProfiles() throws Exception {
        // Bob is 90 steps away and Ann only 1, so Ann must come first whatever order they checked
        // in. Cat's different word keeps her out, which leaves a count of 2.
        User bob = near("Bob", "COFFEE", 90);
        User ann = near("Ann", "COFFEE", 1);
        near("Cat", "TEA", 1);
        MainActivity main = main("COFFEE", null).get();
        ListView list = main.findViewById(R.id.listview_idea);
        waitFor(() -> count(list) == 2);
        assertEquals("COFFEE", text(main.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("Ann", text(row(list, 0), R.id.textview_idea_profilename));
        assertEquals("100米", text(row(list, 0), R.id.textview_idea_profiledistance));
        assertEquals("10公里", text(row(list, 1), R.id.textview_idea_profiledistance));
        // Position 2 of the list holds the second user, Bob, because the refresh header takes
        // position 0.
        assertEquals(bob.getUuid(), ((IdeaAroundUser) list.getItemAtPosition(2)).getUuid());

        // Tapping the row starts ChatMsgActivity with the row user's uuid and the current word.
        // Tapping the avatar inside the same row starts OtherProfileActivity instead.
        row(list, 0).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatMsgActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ann.getUuid(), chat.getStringExtra("s_uuid"));
        assertEquals("COFFEE", chat.getStringExtra("word"));
        row(list, 0).findViewById(R.id.nameText_idea_profileimage).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(OtherProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann.getUuid(), profile.getStringExtra("s_uuid"));

        // the server leaves oneself out of the list; the adapter's own-row branch is fed here
        IdeaFragmentListAdapter users = (IdeaFragmentListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // before my own city is known a row names theirs
        CacheService.getLocationInfo().setCity(null);
        // The unwrapped adapter has no header offset, so its position 0 is Ann. With the city
        // cleared, her distance field reads Beijing where it read 100米 before.
        assertEquals("Beijing", text(users.getView(0, null, list), R.id.textview_idea_profiledistance));
        // Round-tripping me through JSON turns the User into an IdeaAroundUser with my own uuid,
        // so the row added next belongs to the viewer.
        IdeaAroundUser self = JSONUtil.parseModel(JSONUtil.objectToJson(me), IdeaAroundUser.class);
        self.setTime("2024-01-01 00:00:00");
        // Added after Ann and Bob, this row becomes adapter position 2.
        users.add(self);
        users.getView(2, null, list).findViewById(R.id.nameText_idea_profileimage).performClick();
        // The own avatar starts ProfileActivity for a result with request code 20. Answering it
        // with result code 10 makes the main screen start ExploreIdeaActivity.
        ShadowActivity.IntentForResult own = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), own.intent.getComponent().getClassName());
        assertEquals(20, own.requestCode);
        shadowOf(main).receiveResult(own.intent, 10, null);
        assertEquals(ExploreIdeaActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Liking a row posts /user/like, then shows the liked icon and the new count; a liked row sends no more. */
    @Test
    public void likingARowShowsTheLikedIconAndCount() throws Exception {
        User ann = near("Ann", "COFFEE", 1);
        MainActivity main = main("COFFEE", null).get();
        ListView list = main.findViewById(R.id.listview_idea);
        waitFor(() -> count(list) == 1);
        ImageButton like = row(list, 0).findViewById(R.id.imagebutton_idea_profilelike);
        TextView count = row(list, 0).findViewById(R.id.textview_idea_profilelikenum);
        assertEquals("0", count.getText().toString());
        // The first tap posts the like. The count text changes only when the reply arrives, hence
        // the wait.
        like.performClick();
        waitFor(() -> "1".equals(count.getText().toString()));
        // The backend's own record confirms the like reached it, not just the view.
        assertTrue(store().users.get(ann.getUuid()).likers.contains(me.getUuid()));
        assertEquals(R.drawable.like_1_idea, shadowOf(like.getDrawable()).getCreatedFromResId());
        // A second tap on a row that is already liked must change nothing. settle lets any request
        // it might have sent finish before the count is checked again.
        like.performClick();
        settle();
        assertEquals("1", count.getText().toString());
    }

    /** Pages of 20: load-more adds the next page and ends the footer; refresh starts again from page 1. */
    @Test
    public void refreshAndLoadMoreByPage() throws Exception {
        // 21 users at growing distances is one more than a page of 20, so the first load fills
        // exactly one page.
        for (int i = 0; i < 21; i++) {
            near("U" + i, "COFFEE", i);
        }
        MainActivity main = main("COFFEE", null).get();
        ListView list = main.findViewById(R.id.listview_idea);
        waitFor(() -> count(list) == 20);
        // The footer is the last view the wrapping adapter gives, and its first child is the
        // load-more text that gets tapped.
        TextView footer = (TextView) ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0);
        assertEquals(View.VISIBLE, footer.getVisibility());
        footer.performClick();
        // Page 2 holds only the 21st user. Once the list reaches 21 the footer goes away, since
        // nothing is left to load.
        waitFor(() -> count(list) == 21);
        assertEquals(View.GONE, footer.getVisibility());
        ((XListView) list).goRefresh();
        // The refresh reloads page 1 in place of both pages, so the count returns to 20 rather
        // than 41.
        waitFor(() -> count(list) == 20);
    }

    /** When nobody shares the word, IdeaNoMatchActivity opens; the face chosen there is listed on return. */
    @Test
    public void nobodyMatchingOpensNoMatchAndTheChoiceIsListed() throws Exception {
        // Ann checks in with the first face's id, which is the face the test later picks at grid
        // position 0.
        near("Ann", BaseApplication.face.get(0).getFaceID(), 1);
        ActivityController<MainActivity> controller = main("SKYDIVING", null);
        MainActivity main = controller.get();
        // Nobody shares SKYDIVING, so the first activity the screen starts is IdeaNoMatchActivity.
        Intent noMatch = nextStarted(main);
        assertEquals(IdeaNoMatchActivity.class.getName(), noMatch.getComponent().getClassName());
        // The chooser is built from the very intent main started.
        IdeaNoMatchActivity choose = Robolectric.buildActivity(IdeaNoMatchActivity.class, noMatch).setup().get();
        GridView grid = choose.findViewById(R.id.gridView2);
        // Picking the first face finishes the chooser.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(choose.isFinishing());
        // Pausing and resuming main replays the return to it. On resume it loads the list for the
        // chosen face, so Ann's row appears and the title shows that face's id.
        controller.pause().resume();
        ListView list = main.findViewById(R.id.listview_idea);
        waitFor(() -> count(list) == 1);
        assertEquals(BaseApplication.face.get(0).getFaceID(), text(main.getWindow().getDecorView(), R.id.tv_title));
    }

    /** The menu shows the user and its entries lead where they say; the message dot follows action.unreadNotify. */
    @Test
    public void menuShowsTheUserAndItsEntriesNavigate() throws Exception {
        ActivityController<MainActivity> controller = main("COFFEE", null);
        MainActivity main = controller.get();
        assertEquals("Me", text(main.getWindow().getDecorView(), R.id.textview_menuName));
        // Without a head image the letter circle is the visible avatar.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_img_profile).getVisibility());
        // an avatar set elsewhere shows when the menu resumes, in place of the letter circle
        me.setHead_img(addPhoto(me, "a"));
        logIn(me);
        controller.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.RoundImage_profile).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.no_img_profile).getVisibility());
        View dot = main.findViewById(R.id.notify_message);
        // Setting the unread flag makes the dot appear asynchronously, so the test waits for it
        // instead of asserting at once.
        CacheService.setUnReadNotify(main, true);
        waitFor(() -> dot.getVisibility() == View.VISIBLE);

        // the menu button opens the menu; each entry shows its screen with the menu closed
        main.findViewById(R.id.button_left).performClick();
        assertTrue(main.getSlidingMenu().isMenuShowing());
        // Choosing messages closes the menu, hides the dot and clears the stored unread flag. The
        // fragment swap is applied later, so it is waited for.
        main.findViewById(R.id.text_message).performClick();
        assertFalse(main.getSlidingMenu().isMenuShowing());
        assertEquals(View.GONE, dot.getVisibility());
        assertFalse(CacheService.getUnReadNotify(main));
        waitFor(() -> shown(main, MessageFragment.TAG) && !shown(main, IdeaFragment.TAG));
        // Each entry closes the menu, so the menu is reopened without animation before the next
        // one is tapped.
        main.getSlidingMenu().showMenu(false);
        main.findViewById(R.id.text_explore).performClick();
        assertFalse(main.getSlidingMenu().isMenuShowing());
        waitFor(() -> shown(main, ExploreFragmentGrid.TAG) && !shown(main, MessageFragment.TAG));
        assertEquals(View.GONE, main.findViewById(R.id.notify_explore).getVisibility());
        main.getSlidingMenu().showMenu(false);
        main.findViewById(R.id.text_home).performClick();
        assertFalse(main.getSlidingMenu().isMenuShowing());
        waitFor(() -> shown(main, IdeaFragment.TAG) && !shown(main, ExploreFragmentGrid.TAG));

        // The profile entry uses the same request code 20 as the viewer's own avatar in the list.
        main.findViewById(R.id.layout_profile).performClick();
        ShadowActivity.IntentForResult profile = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
        assertEquals(20, profile.requestCode);
        main.findViewById(R.id.text_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.text_invite).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("Invitation", share.getStringExtra("type"));
    }

    /** Likes and shared words are listed, newest first, with their tips; a row opens the chat with that user. */
    @Test
    public void notificationsListLikesAndSharedWords() throws Exception {
        // me exists only once main has logged it in. My check-in and Ann's like of me are
        // therefore posted after the screen is built.
        User ann = makeUser("Ann", "Ann", "F");
        MainActivity main = main("COFFEE", new Intent().putExtra("isFromLikepush", true)).get();
        post("/appWeb/api/idea/chatList", "uuid", me.getUuid(), "token", me.getToken(), "word", "COFFEE");
        post("/appWeb/api/user/like", "uuid", ann.getUuid(), "token", ann.getToken(), "f_uuid", me.getUuid());
        // Bob then checks in near me with COFFEE, which gives me a shared-word notification newer
        // than Ann's like.
        User bob = near("Bob", "COFFEE", 1);
        ListView list = main.findViewById(R.id.listview_message);
        ((XListView) list).goRefresh();
        // A manual refresh loads both notifications. The shared word is row 0 because it is the
        // newer one.
        waitFor(() -> count(list) == 2);
        assertEquals(string(R.string.message_interest), text(row(list, 0), R.id.tv_tip));
        assertEquals("COFFEE", text(row(list, 0), R.id.tv_message));
        assertEquals(string(R.string.message_favour), text(row(list, 1), R.id.tv_tip));
        assertEquals("Ann", text(row(list, 1), R.id.tv_user_name));
        // Tapping the shared-word row opens the chat with Bob, the user who shares the word.
        row(list, 0).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatMsgActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob.getUuid(), chat.getStringExtra("s_uuid"));
    }

    /** No notifications: the empty view says so, once however often the list refreshes. */
    @Test
    public void noNotificationsShowTheEmptyView() throws Exception {
        MainActivity main = main("COFFEE", new Intent().putExtra("isFromLikepush", true)).get();
        // The empty view appears only after the first load answers with nothing, so it is waited
        // for.
        waitFor(() -> main.findViewById(R.id.tv_no_result) != null);
        TextView empty = main.findViewById(R.id.tv_no_result);
        assertEquals(string(R.string.no_information), empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
        XListView list = main.findViewById(R.id.listview_message);
        // The parent's child count, compared before and after a refresh, shows whether a second
        // empty view was added.
        int views = ((ViewGroup) list.getParent()).getChildCount();
        list.goRefresh();
        // A hidden header means the refresh has finished.
        waitFor(() -> header(list).getVisibility() == View.GONE);
        assertEquals(views, ((ViewGroup) list.getParent()).getChildCount());
    }

    /** A refresh that fails on the network or is refused (666, update the app) ends its spinner. */
    @Test
    public void failedOrRefusedNotificationRefreshEndsTheSpinner() throws Exception {
        MainActivity main = main("COFFEE", new Intent().putExtra("isFromLikepush", true)).get();
        XListView list = main.findViewById(R.id.listview_message);
        waitFor(() -> main.findViewById(R.id.tv_no_result) != null);
        // Pointing http.proxyPort at port 1 makes the refresh's request fail, which brings up the
        // server-problem toast. The old value is put back before the second refresh so that one
        // reaches the server.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        list.goRefresh();
        waitForToast(string(R.string.server_problem));
        assertEquals(View.GONE, header(list).getVisibility());
        System.setProperty("http.proxyPort", port);
        // Raising the store's minimum version makes the server refuse the next refresh, and the
        // app answers with a dialog.
        store().minVersion = "9.0";
        list.goRefresh();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Both failure paths must still hide the refresh header.
        assertEquals(View.GONE, header(list).getVisibility());
    }

    /** The list's "refreshing" header text. */
    private static View header(ListView list) {
        // Position 0 of the XListView adapter is the refresh header, and the visibility of its
        // first child is what the tests check.
        return ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
    }
}
