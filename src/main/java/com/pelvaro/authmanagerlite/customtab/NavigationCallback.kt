/*
 * Watches custom tab navigation events to decide when the page has settled, then calls
 * LogoutListener.onLogout exactly once. Starts and finishes of navigation adjust a pending
 * counter. Each finish, and each re-show of the tab after its first showing, schedules a delayed
 * check on the main thread. The check fires only when nothing is pending, a navigation has
 * started, the tab is visible and no notification has been sent yet. The fields are volatile
 * because the event callbacks write them and the timer reads them.
 */
package com.pelvaro.authmanagerlite.customtab

import android.os.Bundle
import androidx.browser.customtabs.CustomTabsCallback
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableCompletableObserver
import org.koin.core.inject
import java.util.concurrent.TimeUnit

class NavigationCallback(val navigationFinishedCallback: LogoutListener) : CustomTabsCallback(), AMLKoinComponent {

    private val logger by inject<Logger2>()
    private val logTag = "NavigationCallback"

    @Volatile
    private var activeCount = 0

    @Volatile
    private var finishedNotified = false

    @Volatile
    private var firstNavigation = true

    @Volatile
    private var tabOpened = false

    @Volatile
    private var tabHidden = false

    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
        super.onNavigationEvent(navigationEvent, extras)
        logger.logDebug(logTag, "!@ onNavigationEvent $navigationEvent ...")
        // Save Navigation state
        when (navigationEvent) {
                NAVIGATION_STARTED -> {
                    tabOpened = true
                    activeCount = activeCount + 1
                }

                NAVIGATION_FINISHED-> {
                    activeCount = activeCount - 1
                    delayNavigationFinished(5)
                }

                TAB_SHOWN->{
                    tabHidden = false
                    // The first TAB_SHOWN is the tab's initial appearance, so only later returns
                    // to the tab schedule a recheck, after 4 seconds.
                    if (!firstNavigation) {
                        delayNavigationFinished(4)
                    }
                    firstNavigation = false
                }

                TAB_HIDDEN->{
                    tabHidden = true
                }
        }
    }

    // Notifies the callback once, if no navigation is pending and the tab is still visible after the delay
    private fun delayNavigationFinished(delaySeconds: Long){
        logger.logInfo(logTag, "!@ delayNavigationFinished starts...")
        Completable.timer(delaySeconds, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(object: DisposableCompletableObserver(){
            override fun onComplete() {
                // Example: STARTED, STARTED, FINISHED leaves activeCount at 1, so that timer does
                // nothing; the next FINISHED brings it to 0 and its timer notifies.
                if (activeCount == 0 && tabOpened && !finishedNotified && !tabHidden) {
                    // The flag is set before the callback so that any timers still pending skip
                    // the notification.
                    finishedNotified = true
                    logger.logInfo(logTag, "!@ delayNavigationFinished onComplete ..")
                    navigationFinishedCallback.onLogout()
                }
            }

            override fun onError(e: Throwable) {
                logger.logWarning(logTag, "!@ delayNavigationFinished error $e ..")
            }
        })
    }
}
