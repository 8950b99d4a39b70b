package com.galvolix.fmpegmediaconverter.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Keeps the extras of the intent that last started it, for the screens to read while it runs.
 */
public class MultiConvertService extends Service {

    private static boolean running;
    private static Bundle extras;

    public static boolean isRunning() {
        return running;
    }

    /**
     * That extra of the intent that last started the service, null when it is not running.
     */
    public static Object getExtra(String key) {
        return running && extras != null ? extras.get(key) : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        extras = intent == null ? null : intent.getExtras();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        extras = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
