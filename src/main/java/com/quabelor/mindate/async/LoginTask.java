package com.quabelor.mindate.async;

import android.content.Context;
import android.os.Handler;

import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.exception.MessageException;
import com.quabelor.mindate.xmpp.XmppService;

import lombok.Setter;

/**
 * Runs an XMPP login on a background thread and reports the result on the thread that created this
 * object.
 */
public class LoginTask {


    private Context context;


    public LoginTask(Context context){

        this.context = context;
    }

    /**
     * The handler belongs to the creating thread's looper, so build this task on the main thread
     * if onAfterLogin touches views.
     */
    private Handler handler = new Handler();

    private Thread thread;


    @Setter
    private LoginListenster loginListenster;

    /**
     * params must hold at least the username and then the password. A new call interrupts the
     * previous login thread before starting another.
     */
    public synchronized void execute(final String... params) {

        if (loginListenster != null)
            loginListenster.onBeforeLogin();

        if (thread != null)
            thread.interrupt();
        // 开启新的线程
        thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String username = params[0];
                String password = params[1];

                try {
                    boolean isResult = XmppService.getInstance(context).login(username, password);
                    BaseApplication.isLogin = isResult;


                } catch (MessageException e) {
                    // A MessageException is reported as a failed login.
                    BaseApplication.isLogin = false;

                }

                // The result is read back from BaseApplication.isLogin, which the login thread has
                // just set.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loginListenster != null)
                            loginListenster.onAfterLogin(BaseApplication.isLogin);
                    }
                });
            }
        });
        thread.start();
    }

    public void cancel() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }


    public interface LoginListenster{

        void onBeforeLogin();

        void onAfterLogin(boolean isLogin);
    }
}
