package com.quabelor.mindate.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import com.quabelor.util.L;

/**
 * Base for the app's services. It fetches system handles in onCreate, so subclasses can use them
 * only after calling super.onCreate().
 */
public abstract class BaseService extends Service {

    public static final String SERVER_URL = "http://zh.app-server.example/appWeb/api";

    public Vibrator mVibrator;
    public PowerManager.WakeLock mWakeLock;
    public NotificationManager mNotificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        L.i("called onBind()");
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        L.i("called onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        L.i("called onRebind()");
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        L.i("called onCreate()");
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The partial wake lock is only created here, not acquired.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mindate");
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        L.i("called onDestroy()");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.i("called onStartCommand()");
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart may deliver a null intent.
        return START_STICKY;
    }

}
