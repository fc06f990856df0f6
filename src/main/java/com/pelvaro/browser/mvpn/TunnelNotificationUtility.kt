/*
 * Builds and posts the notification that tells the user the VPN tunnel session has expired.
 * notifyTunnelExpiry builds it with makeTunnelExpiryNotification and then posts it with
 * notifyUser. Tapping the notification starts TunnelExpiryActivity, which retries the tunnel. The
 * body text differs between workspace work-profile mode and normal mode, and every post uses the
 * same fixed notification id.
 */
package com.pelvaro.browser.mvpn

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.pelvaro.Log
import com.pelvaro.browser.R
import com.pelvaro.browser.mvpn.TunnelConstant.TAG
import com.pelvaro.mweutils.isWorkspaceWorkProfileMode
import com.pelvaro.util.Util
import com.microsoft.intune.mam.client.app.MAMPendingIntent

object TunnelNotificationUtility {
    const val CLICK_NOTIFICATION_ACTION = "tunnel_expiry_click_notification"
    fun makeTunnelExpiryNotification(context: Context): Notification {
        Log.d(TAG, "Making a notification to indicate tunnel expiry")
        val notificationIntent = Intent()
        notificationIntent.setClass(context, TunnelExpiryActivity::class.java)
        // NEW_TASK lets the activity start outside an existing task, since callers such as
        // SessionExpiryHandler may pass a non-Activity context.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        notificationIntent.setAction(CLICK_NOTIFICATION_ACTION)
        val resources = context.resources

        val isMWEMode = context.isWorkspaceWorkProfileMode()

        val titleText = resources.getString(R.string.tunnel_notification_title)
        val channelId = Util.getDefaultNotificationChannelId()
        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(context, channelId)
        notificationBuilder.setContentTitle(titleText)
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_round)
        // Request code 0 with FLAG_IMMUTABLE means the system cannot alter the wrapped intent
        // after it is created.
        notificationBuilder.setContentIntent(MAMPendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE))
        if (isMWEMode) {
            val notificationContent = resources.getString(R.string.tunnel_notification_content_MWE)
            notificationBuilder.setContentText(notificationContent)
        } else if (!isMWEMode) {
            val notificationContent = resources.getString(R.string.tunnel_notification_content)
            notificationBuilder.setContentText(notificationContent)
        }

        return notificationBuilder.build()
    }

    /**
     * Synchronized on this object so that concurrent expiries build and post one at a time.
     */
    @Synchronized
    fun notifyTunnelExpiry(context: Context) {
        val tunnelExpiryNotification = makeTunnelExpiryNotification(context)
        notifyUser(context, tunnelExpiryNotification)
    }

    fun notifyUser(context: Context, notification: Notification) {
        Log.d(TAG, "Notifying user of tunnel expiry")
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fixed id makes each new expiry notification replace the previous one rather than
        // stacking.
        val tunnelNotificationId = 2
        notificationManager.notify(tunnelNotificationId, notification)
    }
}
