/*
 * Runs the forgot-password screen against the test backend. A registered email gets the
 * reset_success toast, a return to WelcomeActivity, and a mailed password that replaces the old
 * one. An empty or unregistered email is refused and the screen stays open.
 */
package com.quabelor.mindate;

import android.widget.EditText;

import com.alvaria.cn.R;
import com.quabelor.mindate.activity.ForgetActivity;
import com.quabelor.mindate.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ForgetPasswordJobTest extends AppTest {

    @Test
    public void knownEmailAnswersResetSuccessAndOpensWelcome() throws Exception {
        post("/appWeb/api/user/emailregister", "email", "ann@mail.com", "password", "secret1");
        WelcomeActivity welcome = start(WelcomeActivity.class);
        welcome.findViewById(R.id.tv_forgetpsd).performClick();
        // The forget screen is started with the intent that the welcome link launched, so it runs
        // as reached from there.
        ForgetActivity forget = start(ForgetActivity.class, nextStarted(welcome));

        resetFor(forget, "ann@mail.com");
        waitForToast(string(R.string.reset_success));
        assertEquals(WelcomeActivity.class.getName(), nextStarted(forget).getComponent().getClassName());

        // the mailed password logs in, the old one no longer does
        String[] mail = store().mails.get(0);
        assertEquals("ann@mail.com", mail[0]);
        assertEquals("200", post("/appWeb/api/user/emaillogin", "email", "ann@mail.com", "password", mail[1]).getString("code"));
        assertEquals("401", post("/appWeb/api/user/emaillogin", "email", "ann@mail.com", "password", "secret1").getString("code"));
    }

    @Test
    public void emptyOrUnknownEmailIsRefused() {
        ForgetActivity forget = start(ForgetActivity.class);
        resetFor(forget, "");
        assertEquals(string(R.string.please_input_email), ShadowToast.getTextOfLatestToast());

        // An unregistered email is refused by the server, so its toast arrives later and has to be
        // awaited; the empty email is refused at once.
        resetFor(forget, "nobody@mail.com");
        waitForToast("该邮箱未注册");
        assertNull(shadowOf(forget).getNextStartedActivity());
    }

    /**
     * Fills the email field and taps the forget button; nothing waits here, so callers check the
     * outcome themselves.
     */
    private static void resetFor(ForgetActivity forget, String email) {
        ((EditText) forget.findViewById(R.id.email_input)).setText(email);
        forget.findViewById(R.id.forget).performClick();
    }
}
