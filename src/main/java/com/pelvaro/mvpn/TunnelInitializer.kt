/*
 * Starts a network tunnel through MicroVPNSDK and records its progress in tunnelState, which
 * canProceed reads to decide whether work may continue. tunnel() reports success at once if the
 * tunnel is already running. Otherwise it schedules tunnelInternal on the main thread, which hands
 * the SDK a Messenger. That Messenger's handler maps the reply code onto tunnelState and the
 * weakly held callback.
 */
package com.pelvaro.mvpn

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Messenger

import com.pelvaro.Log
import com.pelvaro.mvpn.api.MicroVPNSDK

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.lang.ref.WeakReference

/**
 * TunnelInitializer is responsible for starting the tunnel.
 *
 * Tunnel SDK provides constructs which helps to do so.
 */
class TunnelInitializer(
    private val mContext: Context,
    callback: Callback?
) {

    /**
     * Starts as NOT_REQUIRED, so canProceed returns true until tunnel() is first called.
     */
    var tunnelState: TunnelState = TunnelState.NOT_REQUIRED

    /**
     * Held weakly so this object does not keep the callback alive; once it is collected, handler
     * replies leave tunnelState unchanged.
     */
    private val mReference: WeakReference<Callback?>

    enum class TunnelState {
        NOT_REQUIRED,
        STARTED,
        TUNNELLED,
        FAILED
    }

    interface Callback {
        fun onTunnelEstablished()
        fun onFailure()

        fun onSessionExpired()
    }

    init {
        mReference = WeakReference(callback)
    }

    fun tunnel() {
        tunnelState = TunnelState.STARTED
        if (MicroVPNSDK.isNetworkTunnelRunning(mContext)) {
            Log.d("MVPN-SecureApps", "TunnelInitializer.tunnel(), Tunnel is already established")
            tunnelState = TunnelState.TUNNELLED
            val callback = mReference.get();
            callback?.onTunnelEstablished()
        } else {
            Log.d("MVPN-SecureApps", "TunnelInitializer.tunnel(), Establishing tunnel")
            // Scheduled on the main thread because tunnelInternal checks for it and throws
            // otherwise.
            Completable.fromAction { tunnelInternal() }
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe()
        }

    }

    fun tunnelInternal() {
        check(TunnelUtility.isMainThread()) { "tunnelInternal() should be called from the Main thread" }
        val handler: Handler = TunnelHandler(Handler.Callback { msg ->
            Log.i("MVPN-SecureApps", "In internal handle message")

            val value = msg.what
            Log.i("MVPN-SecureApps", "Value obtained $value")

            mReference.get()?.let {
                // Any code other than SUCCESS or SESSION_EXPIRED is treated as a failure.
                when(value) {
                    TunnelHandler.SUCCESS -> {
                        tunnelState = TunnelState.TUNNELLED
                        it.onTunnelEstablished()
                    }

                    TunnelHandler.SESSION_EXPIRED -> {
                        tunnelState = TunnelState.FAILED
                        it.onSessionExpired()
                    }

                    else -> {
                        tunnelState = TunnelState.FAILED
                        it.onFailure()
                    }
                }
            }
            // Returning true tells the Handler that the message has been handled.
            true
        })

        startTunnel(mContext, Messenger(handler))
    }

    fun canProceed(): Boolean {
        // Only STARTED returns false, so a FAILED tunnel still lets loading go ahead without it.
        val canLoadUrl = (tunnelState == TunnelState.TUNNELLED) || tunnelState == TunnelState.NOT_REQUIRED || tunnelState == TunnelState.FAILED
        Log.d(
            "MVPN-SecureApps",
            "TunnelInitializer.canProceed(), canLoadUrl : $canLoadUrl, tunnelState : $tunnelState"
        )
        return canLoadUrl
    }

    private fun startTunnel(context: Context, messenger: Messenger) {
        Log.i("MVPN-SecureApps", "Starting tunnel")
        if (context is Activity) {
            MicroVPNSDK.startTunnel(context, messenger)
        } else {
            MicroVPNSDK.startTunnel(context, messenger)
        }
    }
}
