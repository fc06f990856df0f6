package com.pelvaro.mdx.dex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stands for a receiver of the app while the MDX class loader maps the app's components: it
 * drops the broadcast.
 */
public class StubReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
