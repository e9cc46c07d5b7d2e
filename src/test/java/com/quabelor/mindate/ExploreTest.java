/*
 * Drives the explore grid and the title popup inside MainActivity against the backend replacement,
 * with other users' check-ins as the data. explore logs a user in with a saved position, opens the
 * main screen, switches to the explore fragment and answers its list. Taps on a cell, a popup word
 * or "everyone" are judged by waitForIdeaFragment: IdeaFragment is shown, the grid is hidden and
 * the chosen word is stored as user_last_selected_idea. The rows of the list hold lists of cells,
 * three to a row, the first cell being the add-idea cell.
 */
package com.quabelor.mindate;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvaria.cn.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quabelor.event.bus.EventBusManager;
import com.quabelor.mindate.activity.MainActivity;
import com.quabelor.mindate.activity.WelcomeActivity;
import com.quabelor.mindate.adapter.ExploreFragmentAdapter;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.event.PopListAdapterNotifyEvent;
import com.quabelor.mindate.custom.maxwin.view.XListView;
import com.quabelor.mindate.fragments.ExploreFragmentGrid;
import com.quabelor.mindate.fragments.IdeaFragment;
import com.quabelor.mindate.model.MLocation;
import com.quabelor.mindate.model.MostWantIdea;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.mindate.service.ProfileService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ExploreFragmentGrid: the most-wanted ideas near and the popup that picks a word. */
public class ExploreTest extends AppTest {

    /**
     * Set by explore or by a test that starts the activity itself; fragment reads it.
     */
    private MainActivity main;

    /** Another device: a user who checked in with each word. */
    private void checkIns(String name, String... words) throws Exception {
        User user = makeUser(name, name, "F");
        for (String word : words) {
            // Every check-in is at the same point in Beijing, close to the position explore saves,
            // so the ideas count as near.
            post("/appWeb/api/idea/chatList", "uuid", user.getUuid(), "token", user.getToken(), "word", word,
                    "latitude", "39.91", "longitude", "116.40", "city", "Beijing");
        }
    }

    /** Logs the user in at a position not yet named, opens the main screen and switches to explore as the menu does. */
    private ListView explore(User user) {
        logIn(user);
        MLocation here = new MLocation();
        here.setLatitude(39.90);
        here.setLongtitude(116.40);
        // The saved location has coordinates but no city, so the app starts from a position with
        // no name.
        CacheService.saveLoactionInfo(here);
        main = start(MainActivity.class);
        main.changeFragmentAnOnResume(ExploreFragmentGrid.TAG, null);
        // Lets the fragment switch and its first request finish before the list is looked up.
        settle();
        return fragment(ExploreFragmentGrid.TAG).getView().findViewById(R.id.listview_explore);
    }

    private Fragment fragment(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void waitForIdeaFragment(String word) {
        waitFor(() -> fragment(IdeaFragment.TAG) != null && !fragment(IdeaFragment.TAG).isHidden()
                && fragment(ExploreFragmentGrid.TAG).isHidden());
        // The selected word is read back from Config, where the selection is stored.
        assertEquals(word, Config.getString("user_last_selected_idea"));
    }

    private static String cell(ViewGroup row, int i) {
        return text(row.getChildAt(i), R.id.textview_explore) + " " + text(row.getChildAt(i), R.id.textview_explore_count);
    }

    /** Rows of three: the add cell, then the ideas by total; tapping one selects it and shows IdeaFragment. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mostWantedIdeasInRowsOfThreeAndTappingOneSelectsIt() throws Exception {
        // Totals: COFFEE 3, TEA 2, MOVIE 1, JAZZ 1, so the add cell and four ideas fill a row of
        // three and a row of two.
        checkIns("A", "COFFEE", "TEA", "MOVIE");
        checkIns("B", "COFFEE", "TEA");
        checkIns("C", "COFFEE");
        checkIns("D", "JAZZ");
        ListView list = explore(makeUser("me", "Me", "M"));
        waitFor(() -> count(list) == 2);
        ViewGroup first = (ViewGroup) row(list, 0);
        ViewGroup second = (ViewGroup) row(list, 1);
        assertEquals(3, first.getChildCount());
        assertEquals(string(R.string.explore_add_idea), text(first.getChildAt(0), R.id.textview_explore));
        assertEquals("COFFEE 3", cell(first, 1));
        assertEquals("TEA 2", cell(first, 2));
        assertEquals("MOVIE 1", cell(second, 0));
        assertEquals("JAZZ 1", cell(second, 1));
        // the picture sits above the word, so each word keeps to one line
        assertEquals(1, ((TextView) first.getChildAt(0).findViewById(R.id.textview_explore)).getLineCount());
        assertEquals(1, ((TextView) first.getChildAt(1).findViewById(R.id.textview_explore)).getLineCount());

        // a cell recycled for an idea without a picture keeps the default one when the earlier load ends
        MostWantIdea pictured = new MostWantIdea();
        pictured.setHead_img(addPhoto(makeUser("E", "E", "F"), "e"));
        ExploreFragmentAdapter cells = new ExploreFragmentAdapter(main, Arrays.asList(pictured, new MostWantIdea()));
        // The cell built for position 0, which starts loading a picture, is reused for position 1,
        // an idea with no picture.
        ImageView picture = cells.getView(1, cells.getView(0, null, list), list).findViewById(R.id.RoundImage_explore_img);
        // Waits until the loader has let go of the view, so a late finish of the first load would
        // already show.
        waitFor(() -> ImageLoader.getInstance().getLoadingUriForView(picture) == null);
        assertEquals(R.drawable.head_default, shadowOf(picture.getDrawable()).getCreatedFromResId());

        first.getChildAt(1).performClick();
        waitForIdeaFragment("COFFEE");
    }

    /** The popup: an empty word is refused; a typed word, a word of one's list and "everyone" are selected. */
    @Test
    public void popupSelectsTypedListedOrEveryoneWord() throws Exception {
        checkIns("A", "JAZZ");
        checkIns("B", "TEA");
        BaseApplication.saveLastSelectIdea("TEA");
        explore(makeUser("me", "Me", "M"));
        fragment(ExploreFragmentGrid.TAG).getView().findViewById(R.id.tv_title).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        EditText word = popup.getContentView().findViewById(R.id.et_title_popwin);
        // Searching with an empty field is refused with the null_input toast, and the popup stays
        // open.
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(string(R.string.null_input), ShadowToast.getTextOfLatestToast());
        // Typed in lower case and selected as "JAZZ".
        word.setText("jazz");
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(popup.isShowing());
        waitForIdeaFragment("JAZZ");

        main.changeFragmentAnOnResume(ExploreFragmentGrid.TAG, null);
        fragment(ExploreFragmentGrid.TAG).getView().findViewById(R.id.tv_title).performClick();
        ListView mine = popup.getContentView().findViewById(R.id.listview_popwindow);
        // The first entry of my list is TEA, which was saved as the last selection before the
        // screen opened.
        mine.performItemClick(mine.getAdapter().getView(0, null, mine), 0, 0);
        waitForIdeaFragment("TEA");

        main.changeFragmentAnOnResume(ExploreFragmentGrid.TAG, null);
        fragment(ExploreFragmentGrid.TAG).getView().findViewById(R.id.tv_title).performClick();
        popup.getContentView().findViewById(R.id.textview_titleEvery).performClick();
        waitForIdeaFragment(string(R.string.title_everyone));
        ListView people = fragment(IdeaFragment.TAG).getView().findViewById(R.id.listview_idea);
        // "Everyone" lists the people near, here the two who checked in.
        waitFor(() -> count(people) == 2);
    }

    /** ProfileService's refresh reaches the title popup: another check-in with my word shows its new count. */
    @Test
    public void popupCountFollowsProfileServiceRefresh() throws Exception {
        User me = makeUser("me", "Me", "M");
        checkIn(me, "COFFEE");
        explore(me);
        // The service is only created, which is enough for its refresh to run on the main looper.
        Robolectric.buildService(ProfileService.class).create();
        fragment(ExploreFragmentGrid.TAG).getView().findViewById(R.id.tv_title).performClick();
        ListView mine = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.listview_popwindow);
        checkIns("B", "COFFEE");
        // Moves the looper clock on by 600 s so the service's timed refresh runs and posts the new
        // count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        // B's check-in raises the COFFEE count to 2.
        waitFor(() -> mine.getAdapter().getCount() == 1
                && "(2)".equals(text(mine.getAdapter().getView(0, null, mine), R.id.tv_peocount_mideas)));
        // a new word has no count yet: a row recycled for it shows none
        BaseApplication.saveLastSelectIdea("JAZZ");
        // Posting this event refreshes the popup list, now with JAZZ added as the last selection.
        EventBusManager.PostEvent(new PopListAdapterNotifyEvent(true));
        View recycled = mine.getAdapter().getView(1, null, mine);
        // The row built for position 1 is reused for position 0, so a count left over from it
        // would show.
        assertEquals("", text(mine.getAdapter().getView(0, recycled, mine), R.id.tv_peocount_mideas));
    }

    /**
     * With no position yet, the live fix loads page 1 (7 full rows and one cell); a load-more that fails on the network
     * is asked again and fills that row; a refresh goes back to page 1.
     */
    @Test
    public void liveFixLoadsFullRowsAFailedLoadMoreIsAskedAgainAndRefreshStartsOver() throws Exception {
        String[] words = new String[25];
        for (int i = 0; i < words.length; i++) {
            words[i] = "W" + i;
        }
        checkIns("A", words);
        logIn(makeUser("me", "Me", "M"));
        main = start(MainActivity.class);
        main.changeFragmentAnOnResume(ExploreFragmentGrid.TAG, null);
        settle();
        // There is no saved position here, so the grid waits for this network fix.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.91);
        fix.setLongitude(116.40);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        ListView list = fragment(ExploreFragmentGrid.TAG).getView().findViewById(R.id.listview_explore);
        // Page 1 fills 8 rows: 7 of three cells and one with a single cell.
        waitFor(() -> count(list) == 8);

        TextView more = (TextView) ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0);
        String port = System.getProperty("http.proxyPort");
        // With the port moved to 1, load-more fails, shows server_problem and its footer goes back
        // to the xlist_more text.
        System.setProperty("http.proxyPort", "1");
        more.performClick();
        waitForToast(string(R.string.server_problem));
        assertEquals(string(R.string.xlist_more), more.getText().toString());
        System.setProperty("http.proxyPort", port);
        more.performClick();
        // The add cell and the 25 words make 26 cells: row 7 is filled to three, and a ninth row
        // holds the last two, 8 × 3 + 2 = 26.
        waitFor(() -> count(list) == 9);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(3, ((List<?>) rows.getItem(7)).size());
        assertEquals(2, ((List<?>) rows.getItem(8)).size());

        ((XListView) list).goRefresh();
        waitFor(() -> count(list) == 8);
    }

    /** A 402 answer clears the user and opens the welcome screen. */
    @Test
    public void expiredTokenClearsUserAndOpensWelcome() throws Exception {
        User me = makeUser("me", "Me", "M");
        me.setToken("expired");
        explore(me);
        waitForToast(string(R.string.login_outdate));
        // The stored login user is cleared along with the screen change.
        assertNull(Config.getString("login_user"));
        assertEquals(WelcomeActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
