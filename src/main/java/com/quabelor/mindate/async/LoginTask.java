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
     * previous login thread before starting another; a superseded or cancelled login neither sets
     * the flag nor reaches the listener.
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
                final Thread self = Thread.currentThread();

                String username = params[0];
                String password = params[1];
                boolean isResult = false;

                try {
                    isResult = XmppService.getInstance(context).login(username, password);


                } catch (MessageException e) {
                    // A MessageException is reported as a failed login.
                    isResult = false;

                }

                // This login's own result is set and reported on the handler's thread, only while
                // it is still the current login (not cancelled nor superseded by execute).
                final boolean result = isResult;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (thread != self)
                            return;
                        BaseApplication.isLogin = result;
                        if (loginListenster != null)
                            loginListenster.onAfterLogin(result);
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
