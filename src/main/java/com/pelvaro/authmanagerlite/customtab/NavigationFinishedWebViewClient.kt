package com.pelvaro.authmanagerlite.customtab

import android.graphics.Bitmap
import android.webkit.WebView
import citrix.android.util.Log
import draleVel.android.webkit.WebViewClient
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableCompletableObserver
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * A WebViewClient that delivers a callback when navigation is finished.
 * @param navigationFinishedCallback notified once navigation has finished.
 */
internal class NavigationFinishedWebViewClient(val navigationFinishedCallback: LogoutListener) :
    WebViewClient(), AMLKoinComponent {

    // Tracks number of ongoing navigations in Webview.
    @Volatile
    private var mPendingNavigations: Int = 0

    // Indicates if the navigation finished callback was delivered; guards against delivering it multiple times.
    @Volatile
    var mNavigationDelivered = false

    // Logger helpers.
    private val TAG : String = "WebviewNavigation"
    private val mLogger: Logger2 by getKoin().rootScope.inject()

    /**
     * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, String, Bitmap)
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        // A page that starts without going through the override, such as the first load, still
        // counts as one pending navigation. A start that follows an override keeps the count it
        // already set: 1 stays 1, not 2.
        mPendingNavigations = max(mPendingNavigations, 1)
    }

    /**
     * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, String)
     */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        // Zero here means no load is in flight. Delivery is decided only after the delay, not at
        // this point.
        mPendingNavigations--
        //Invoke NavigationFinished callback only once.
        if (!mNavigationDelivered) {
            delayNavigationFinished()
        }
    }

    /**
     * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, String)
     */
    override fun ctx_shouldOverrideUrlLoading(view: WebView, urlNewString: String) : Boolean {
        // Counted before the matching onPageStarted, so a redirect keeps the count above zero
        // while the delayed check waits.
        mPendingNavigations++
        citrix.android.webkit.WebView.loadUrl(view, urlNewString)
        // Returning true stops the WebView from loading the URL itself, because it was loaded just
        // above.
        return true
    }

    /**
     * Helper method. Delays NavigationFinished callback by two seconds. (non-blocking)
     */
    private fun delayNavigationFinished() {

        Log.i(TAG,"!@ delayNavigationFinished starts...")
        // The callback fires only if the count is still zero two seconds later. Another page
        // started in that window suppresses it, and that page's own onPageFinished schedules a
        // fresh check.
        Completable.timer(2, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(object :
            DisposableCompletableObserver() {
            override fun onComplete() {
                if (mPendingNavigations == 0 && !mNavigationDelivered) {
                    //No navigation is pending. Navigation is finished.
                    mLogger.logInfo(TAG,"!@ finished delayNavigationFinished...")

                    navigationFinishedCallback.onLogout()
                    // Set after the callback runs on the main thread, so later timers see it and
                    // skip delivery.
                    mNavigationDelivered = true
                }
            }

            // Only logs. Nothing is delivered here, so it depends on a later onPageFinished to try
            // again.
            override fun onError(e: Throwable) {
                mLogger.logWarning(TAG,"!@ error delayNavigationFinished $e")
            }
        })

    }
}
