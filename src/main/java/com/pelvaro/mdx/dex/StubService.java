package com.pelvaro.mdx.dex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands for a service of the app while the MDX class loader maps the app's components: it
 * binds to nothing and stops.
 */
public class StubService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
