/*
 * Walks the sign-up flow from the welcome or register screen through ToCompleteActivity, answering
 * the camera, gallery and crop requests the activity starts with results the test builds.
 * choosePhoto opens the head image popup and returns the request it started; writeImage puts a
 * small JPEG where PhotoUtil.getSaveFile points before the matching result is delivered. The
 * checks then read the server store, CacheService and the chat login to see that a complete form
 * registers and logs in, while each missing field stops the form with its own toast.
 */
package com.quabelor.mindate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import com.alvaria.cn.R;
import com.easemob.chat.EMChatManager;
import com.quabelor.mindate.activity.ExploreIdeaActivity;
import com.quabelor.mindate.activity.RegistActivity;
import com.quabelor.mindate.activity.ToCompleteActivity;
import com.quabelor.mindate.activity.WelcomeActivity;
import com.quabelor.mindate.service.CacheService;
import com.quabelor.server.Store;
import com.quabelor.util.PhotoUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RegisterJobTest extends AppTest {

    @Test
    public void registerWithCameraPhotoLogsIn() throws Exception {
        WelcomeActivity welcome = start(WelcomeActivity.class);
        type(welcome, R.id.email_input, "cat@mail.com");
        type(welcome, R.id.password_input, "secret1");
        welcome.findViewById(R.id.tv_regist_welcomeactivity).performClick();
        // Passing the started intent on to start keeps whatever the welcome screen put in it, and
        // the stored email and password below depend on that.
        ToCompleteActivity screen = start(ToCompleteActivity.class, next(welcome, ToCompleteActivity.class));

        type(screen, R.id.nickname, "Cat");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the camera needs a storage card
        Intent camera = choosePhoto(screen, R.id.toCamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is written to the save file before the camera result arrives, as a camera
        // would, and nothing rewrites it later, so its bytes are what the server should end up
        // with.
        File photo = writeImage(PhotoUtil.getSaveFile(screen));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        // The camera result makes the activity start a crop request; answering it with an empty OK
        // intent leaves the saved file as the head image.
        shadowOf(screen).receiveResult(nextStarted(screen), Activity.RESULT_OK, new Intent());
        screen.findViewById(R.id.M_chooseSex).performClick();
        screen.findViewById(R.id.complete).performClick();

        next(screen, ExploreIdeaActivity.class);
        // Only one user registers in this test, so the first stored user is the new one.
        Store.User stored = store().users.values().iterator().next();
        assertEquals("cat@mail.com secret1 Cat M", stored.email + " " + stored.password + " " + stored.nickname + " "
                + stored.sex);
        assertEquals(stored.uuid, CacheService.getLoginUser().getUuid());
        // The chat login finishes on its own after the screen change, so it is polled, not checked
        // once.
        waitFor(() -> stored.uuid.equals(EMChatManager.getInstance().getCurrentUser()));
        // The head image URL points at the upload, and its bytes must match the file written
        // before the camera result.
        try (InputStream in = new URL(stored.head_img).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void missingFieldsStopAndTakenEmailShowsServerMessage() throws Exception {
        // Registering the email directly on the server first makes the app's later request fail
        // because the email is taken.
        post("/appWeb/api/user/emailregister", "email", "ann@mail.com", "password", "secret1");
        RegistActivity regist = start(RegistActivity.class);
        type(regist, R.id.email_input, "ann@mail.com");
        type(regist, R.id.password_input, "secret2");
        regist.findViewById(R.id.next).performClick();
        ToCompleteActivity screen = start(ToCompleteActivity.class, next(regist, ToCompleteActivity.class));

        // Checks run in this order: nickname, then head image, then sex; each click on complete
        // reports only the first one missing.
        completeShows(screen, string(R.string.please_input_your_nickname));
        type(screen, R.id.nickname, "Ann");
        completeShows(screen, string(R.string.please_input_your_headImg));
        Uri picked = Uri.fromFile(writeImage(new File(screen.getCacheDir(), "picked.jpg")));
        // The gallery returns the picked file as the result's data, and the activity passes that
        // on as the crop's input.
        shadowOf(screen).receiveResult(choosePhoto(screen, R.id.toThumb), Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = nextStarted(screen);
        assertEquals(picked, crop.getData());
        // The crop's output is written to the save file before its result arrives, as a crop
        // would.
        writeImage(PhotoUtil.getSaveFile(screen));
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());
        completeShows(screen, string(R.string.select_sex));

        screen.findViewById(R.id.F_chooseSex).performClick();
        screen.findViewById(R.id.complete).performClick();
        waitForToast("该邮箱已被注册");
        // The failed register leaves only the user created by the direct post.
        assertEquals(1, store().users.size());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Intent next(Activity activity, Class<?> type) {
        Intent intent = nextStarted(activity);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the head image menu, clicks its camera or gallery button and answers the request started. */
    private static Intent choosePhoto(ToCompleteActivity screen, int button) {
        screen.findViewById(R.id.add_head).performClick();
        // The head image choices appear in a popup window, found as the latest one the application
        // shows.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button)
                .performClick();
        return nextStarted(screen);
    }

    private static void completeShows(ToCompleteActivity screen, String toast) {
        screen.findViewById(R.id.complete).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** A small JPEG, as the camera or the crop would write it. */
    private static File writeImage(File file) throws Exception {
        file.getParentFile().mkdirs();
        // An 8 by 8 RGB image with no alpha channel, which the ImageIO JPEG writer accepts; mkdirs
        // runs first so a save path in a missing directory still works.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }
}
