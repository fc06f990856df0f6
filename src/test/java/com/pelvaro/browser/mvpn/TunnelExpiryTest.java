/*
 * Fills the SDK holder with a gateway address and a session cookie, lets the browser's initializer
 * set up session-expiry handling, and fires an expiry with no activity open. The test expects a
 * notification with id 2 whose tap intent opens TunnelExpiryActivity. Building that activity from
 * the intent must bring the tunnel up and finish the activity. reset stops the proxy and clears
 * the tunnel state and the holder, so the next test starts without them.
 */
package com.pelvaro.browser.mvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.pelvaro.mvpn.SessionExpiryInitializer;
import com.pelvaro.mvpn.TunnelInitializer;
import com.pelvaro.mvpn.diagnostics.SdkHolder;
import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.mvpn.proxy2.ProxyServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TunnelExpiryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        ProxyServer.stopServer();
        MicroVPNTunnelHelper.updateTunnelState(context, null);
        SdkHolder.reset();
    }

    @Test
    public void expiryOutsideAnActivityPostsTheNotificationWhoseActivityStartsTheTunnelAgain() {
        Bundle bundle = new Bundle();
        bundle.putString("agAddress", "https://127.0.0.1:8443");
        bundle.putString("aaacCookie", "NSC_AAAC=s3ss10n");
        SdkHolder.initialize(context, null, bundle, null);
        // The handler fetched on the next line is expected to be the one this initializer put in
        // place, so this call has to come first.
        MvpnInitializer.initialize(context);

        SessionExpiryInitializer.getSessionExpiryHandler().onSessionExpired(new TunnelInitializer(context, null), context);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 2 is the id under which the expiry notification is expected to be posted.
        Notification notification = shadowOf(nm).getNotification(2);
        // The saved intent is the one the notification's PendingIntent would launch on a tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TunnelExpiryActivity.class.getName(), tap.getComponent().getClassName());

        TunnelExpiryActivity activity = Robolectric.buildActivity(TunnelExpiryActivity.class, tap).setup().get();
        // Idling lets the tunnel start that the activity posted run to its end before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MicroVPNTunnelHelper.isTunnelRunning(context));
        // Once the tunnel is started again, the activity has nothing left to show and is
        // finishing.
        assertTrue(activity.isFinishing());
    }
}
