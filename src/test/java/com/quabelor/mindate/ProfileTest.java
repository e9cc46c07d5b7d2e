/*
 * Tests ProfileActivity, the logged-in user's own profile, against the test backend. A test logs a
 * user in, prepares likes, photos, ideas and posts in the store, then open starts the screen and
 * waits until the nickname has loaded. The edit button toggles edit mode: the first tap enables
 * editing and the second saves, so the tests tap it in pairs. Adding a photo is answered through
 * shadowed activity results, first from the camera or gallery and then from the crop. Deletions
 * and back navigation are checked against both the views and the store.
 */
package com.quabelor.mindate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvaria.cn.R;
import com.quabelor.mindate.activity.ExploreIdeaActivity;
import com.quabelor.mindate.activity.GuideActivity;
import com.quabelor.mindate.activity.MainActivity;
import com.quabelor.mindate.activity.ProfileActivity;
import com.quabelor.mindate.custom.CustomImageView;
import com.quabelor.mindate.model.IdeaAroundUser;
import com.quabelor.mindate.model.User;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.server.Store;
import com.quabelor.util.PhotoUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    @Test
    public void showsOwnProfileAndBackGoesToMain() throws Exception {
        User me = logIn(makeUser("p1", "Lin", "F"));
        User fan = makeUser("p2", "Wu", "M");
        // Wu's like makes my like count 1.
        post("/appWeb/api/user/like", "uuid", fan.getUuid(), "token", fan.getToken(), "f_uuid", me.getUuid());
        store().users.get(me.getUuid()).age = 28;
        addPhoto(me, "a");
        // b becomes the head image, so the strip shows it first even though a was added earlier.
        String head = addPhoto(me, "b");
        store().users.get(me.getUuid()).head_img = head;
        checkIn(me, "咖啡");
        checkIn(me, "电影");
        say(me, "电影", "old");
        // Of the two posts under 电影, only the newer one, new, is listed.
        say(me, "电影", "new");

        ProfileActivity a = open();
        // The guide is the first activity started, with guide_flag 1.
        Intent guide = nextStarted(a);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(1, guide.getIntExtra("guide_flag", 0));
        assertEquals("Lin", text(a, R.id.textview_profile_mid));
        assertEquals("1", text(a, R.id.textview_like));
        assertEquals("28", text(a, R.id.textview_age));
        assertEquals(View.VISIBLE, a.findViewById(R.id.textview_age).getVisibility());
        ImageView sex = a.findViewById(R.id.imageview_profile_icon_sex);
        assertEquals(R.drawable.icon_woman_profile, shadowOf(sex.getDrawable()).getCreatedFromResId());
        // The two photos give two pager pages.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewPager_profile_person)).getAdapter().getCount());
        ViewGroup strip = a.findViewById(R.id.layout_horizontalScrollview_image);
        assertEquals(head, tile(strip, 0).getImgUrl());
        assertEquals("2 " + string(R.string.text_my_idea), text(a, R.id.ideanum));
        // The two check-ins give two idea entries and the count text 2 followed by the label.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.layout_horizontalScrollview)).getChildCount());
        ListView says = a.findViewById(R.id.childlistview_profile);
        assertEquals(1, says.getAdapter().getCount());
        assertEquals("new", ((IdeaAroundUser) says.getAdapter().getItem(0)).getContent());

        // Back starts MainActivity and finishes the profile.
        a.findViewById(R.id.rl_imagebutton_profile_back).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void editSavesNameAgeAndSex() throws Exception {
        User me = logIn(makeUser("p1", "Lin", "M"));
        ProfileActivity a = open();
        TextView name = a.findViewById(R.id.textview_profile_mid);
        TextView age = a.findViewById(R.id.textview_age);
        // With no age set, the age field stays hidden until edit mode shows it.
        assertEquals(View.GONE, age.getVisibility());

        a.findViewById(R.id.rl_textview_profile_edit).performClick();
        assertEquals(View.VISIBLE, age.getVisibility());
        // Ten Chinese characters take 30 bytes in UTF-8, and this name is accepted.
        // nameOver30BytesIsRefused covers the 33-byte case.
        name.setText("十个汉字十个汉字十个");
        age.setText("25");
        // Tapping the sex icon in edit mode switches M to F.
        a.findViewById(R.id.imageview_profile_icon_sex).performClick();
        a.findViewById(R.id.rl_textview_profile_edit).performClick();
        waitFor(() -> store().users.get(me.getUuid()).nickname.equals("十个汉字十个汉字十个"));
        assertEquals(25, store().users.get(me.getUuid()).age);
        assertEquals("F", store().users.get(me.getUuid()).sex);
    }

    @Test
    public void backWhileEditingSavesAfterTheScreenIsGone() throws Exception {
        User me = logIn(makeUser("p1", "Lin", "M"));
        // Built through a controller so the test can destroy the activity itself.
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity a = c.get();
        TextView name = a.findViewById(R.id.textview_profile_mid);
        waitFor(() -> name.getText().length() > 0);
        a.findViewById(R.id.rl_textview_profile_edit).performClick();
        name.setText("Mei");
        synchronized (store()) { // the screen is gone before the backend answers
            // Back while editing starts the save, and the activity is then destroyed while the
            // lock holds back the reply. The save must still reach both the store and the cached
            // login user.
            a.findViewById(R.id.rl_imagebutton_profile_back).performClick();
            c.pause().stop().destroy();
        }
        waitFor(() -> "Mei".equals(CacheService.getLoginUser().getNickname()));
        assertEquals("Mei", store().users.get(me.getUuid()).nickname);
    }

    @Test
    public void nameOver30BytesIsRefused() throws Exception {
        User me = logIn(makeUser("p1", "Lin", "M"));
        ProfileActivity a = open();
        a.findViewById(R.id.rl_textview_profile_edit).performClick();
        ((TextView) a.findViewById(R.id.textview_profile_mid)).setText("十个汉字十个汉字十个字");
        // Eleven characters take 33 bytes, over the limit, so the save is refused with a toast.
        // settle makes sure no late request changed the stored name, which stays Lin.
        a.findViewById(R.id.rl_textview_profile_edit).performClick();
        waitForToast(string(R.string.nickname_length));
        settle();
        assertEquals("Lin", store().users.get(me.getUuid()).nickname);

        // still editing: the shortened name is saved by the next ✓
        ((TextView) a.findViewById(R.id.textview_profile_mid)).setText("短名");
        a.findViewById(R.id.rl_textview_profile_edit).performClick();
        waitFor(() -> store().users.get(me.getUuid()).nickname.equals("短名"));
    }

    @Test
    public void addingPhotoByCameraOrGalleryUploadsAndShowsIt() throws Exception {
        User me = logIn(makeUser("p1", "Lin", "M"));
        ProfileActivity a = open();
        a.findViewById(R.id.rl_textview_profile_edit).performClick();
        ViewGroup strip = a.findViewById(R.id.layout_horizontalScrollview_image);
        // The camera is expected to write to this file, so the test writes an image there itself
        // before answering.
        File saveFile = PhotoUtil.getSaveFile(a);

        // With no photos, the strip's only child at 0 is the add tile.
        strip.getChildAt(0).performClick();
        popupButton(R.id.toCamera).performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Files.write(saveFile.toPath(), image());
        // A successful camera result makes the screen ask for a crop of the saved file.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        cropAndWait(a, Uri.fromFile(saveFile));
        // One uploaded photo plus the add tile gives 2 children.
        waitFor(() -> strip.getChildCount() == 2);
        List<Map<String, Object>> images = store().users.get(me.getUuid()).images;
        // The backend stores the upload under its id plus .jpg, and the bytes must match the file.
        assertArrayEquals(Files.readAllBytes(saveFile.toPath()), store().images.get(images.get(0).get("id") + ".jpg"));
        assertEquals(images.get(0).get("image_url"), tile(strip, 0).getImgUrl());

        File picked = new File(a.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), image());
        // The add tile has moved to position 1 behind the new photo.
        strip.getChildAt(1).performClick();
        popupButton(R.id.toThumb).performClick();
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery result carries the picked file's uri, and the crop request must use that
        // same uri.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        cropAndWait(a, Uri.fromFile(picked));
        waitFor(() -> strip.getChildCount() == 3);
        assertEquals(images.get(1).get("image_url"), tile(strip, 1).getImgUrl());
        // Two photos give two pager pages.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewPager_profile_person)).getAdapter().getCount());
    }

    @Test
    public void deletingPhotoAndLastIdeaThenBackGoesToExplore() throws Exception {
        User me = logIn(makeUser("p1", "Lin", "M"));
        addPhoto(me, "a");
        addPhoto(me, "b");
        checkIn(me, "咖啡");
        Store.Word word = store().words.get("咖啡");
        post("/im/join", "user", me.getUuid(), "room", word.room_id);
        ProfileActivity a = open();
        ViewGroup strip = a.findViewById(R.id.layout_horizontalScrollview_image);
        a.findViewById(R.id.rl_textview_profile_edit).performClick();

        // an expired login: the server refuses the delete, so the photo stays
        store().tokens.remove(me.getToken());
        // Tile 1 is the second photo, b. With the token gone the delete is refused, so the strip
        // keeps 2 photos plus the add tile.
        tile(strip, 1).getMImageButton().performClick();
        settle();
        assertEquals(3, strip.getChildCount());
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewPager_profile_person)).getAdapter().getCount());
        // Putting the token back maps it to the same user record again.
        store().tokens.put(me.getToken(), store().users.get(me.getUuid()));

        // The retry succeeds and leaves photo a with a single pager page.
        tile(strip, 1).getMImageButton().performClick();
        waitFor(() -> strip.getChildCount() == 2);
        assertEquals("a", store().users.get(me.getUuid()).images.get(0).get("id"));
        assertEquals(1, ((ViewPager) a.findViewById(R.id.viewPager_profile_person)).getAdapter().getCount());

        ViewGroup ideas = a.findViewById(R.id.layout_horizontalScrollview);
        // Deleting the only idea also takes me out of the word's room members.
        ideas.getChildAt(0).findViewById(R.id.imagebutton_idea_delete).performClick();
        waitFor(() -> ideas.getChildCount() == 0 && word.members.isEmpty());
        assertTrue(store().users.get(me.getUuid()).ideas.isEmpty());
        assertEquals("0 idea", text(a, R.id.ideanum));

        // With no ideas left, back leads to ExploreIdeaActivity instead of MainActivity.
        a.findViewById(R.id.rl_imagebutton_profile_back).performClick();
        assertEquals(ExploreIdeaActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void tappingPhotoInEditModeMakesItTheHeadImage() throws Exception {
        User me = logIn(makeUser("p1", "Lin", "M"));
        store().users.get(me.getUuid()).head_img = addPhoto(me, "a");
        String other = addPhoto(me, "b");
        String third = addPhoto(me, "c");
        ProfileActivity a = open();
        ViewGroup strip = a.findViewById(R.id.layout_horizontalScrollview_image);
        waitFor(() -> tile(strip, 0).getImg().getDrawable() instanceof BitmapDrawable
                && tile(strip, 1).getImg().getDrawable() instanceof BitmapDrawable);

        a.findViewById(R.id.rl_textview_profile_edit).performClick();
        // In edit mode, tapping tile 1 moves its photo, b, to the head position 0.
        tile(strip, 1).performClick();
        assertEquals(other, tile(strip, 0).getImgUrl());
        // deleting the old head photo, now second, leaves the pager showing the two others
        tile(strip, 1).getMImageButton().performClick();
        // Three photos minus the deleted one, plus the add tile, gives 3 children.
        waitFor(() -> strip.getChildCount() == 3);
        ViewPager pager = a.findViewById(R.id.viewPager_profile_person);
        // Idling lets the pager rebuild its pages before their tags, the photo urls, are read.
        shadowOf(Looper.getMainLooper()).idle();
        Set<Object> pages = new HashSet<Object>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(pager.getChildAt(i).getTag());
        }
        assertEquals(Set.of(other, third), pages);
        // The second edit tap saves the new head image.
        a.findViewById(R.id.rl_textview_profile_edit).performClick();
        waitFor(() -> other.equals(store().users.get(me.getUuid()).head_img));
    }

    @Test
    public void guideShowsOncePerAppVersion() throws Exception {
        logIn(makeUser("p1", "Lin", "M"));
        // With this stored version value the first opening starts the guide and the second does
        // not, so opening the screen records that the guide was shown.
        Config.putString("get_app_version", "0.9");
        ProfileActivity first = start(ProfileActivity.class);
        assertEquals(GuideActivity.class.getName(), nextStarted(first).getComponent().getClassName());
        ProfileActivity second = start(ProfileActivity.class);
        settle();
        // settle first, so that a late start would still be seen.
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    /** Starts the profile screen and waits for its data. */
    private ProfileActivity open() {
        ProfileActivity a = start(ProfileActivity.class);
        TextView name = a.findViewById(R.id.textview_profile_mid);
        // The nickname is the last thing to wait for, since it arrives with the loaded profile.
        waitFor(() -> name.getText().length() > 0);
        return a;
    }

    /** Answers the crop the screen asked for, after checking it crops the given photo. */
    private static void cropAndWait(ProfileActivity a, Uri photo) {
        // The crop must be the next activity started for a result, so this is called straight
        // after the camera or gallery result is answered.
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(photo, crop.getData());
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
    }

    private static View popupButton(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static CustomImageView tile(ViewGroup strip, int i) {
        // Photo tiles in the strip are CustomImageViews, and position i counts from the head
        // photo.
        return (CustomImageView) strip.getChildAt(i);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
