/*
 * Checks, through Robolectric's log shadow, which Firebase events the helper actually passes to
 * the analytics client. One test turns the events flag on for the app. It expects a bookmark event
 * to be logged at once, while search events get through only on every tenth call. The other test
 * registers the managed-app agent with a FedRAMP client property and expects no event, even though
 * collection is enabled on the client. The default time zone is pinned to a US zone for each test
 * and put back afterwards.
 */
package com.pelvaro.browser.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.stubs.agent.MamAgentProvider;

import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The browser's Firebase events: only for a wrapped app that the policies let send them, the frequent ones downsampled. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app")
public class AnalyticsHelperTest {
    private Application app;
    /**
     * The JVM default time zone, saved in setUp and restored in tearDown; TimeZone.setDefault is
     * process-wide, so leaving the New York zone in place would carry into later tests.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // analytics stay off for users in the EU (by the time zone)
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Keeps only the FirebaseAnalytics log messages that begin with "event ", in log order, so
     * index 0 is the first event sent in the test and the client's other log lines are ignored.
     */
    private static List<String> events() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("event ")).collect(Collectors.toList());
    }

    @Test
    public void wrappedApp_eventSent_everyTenthSearchSent() {
        // the build's app is wrapped (it carries the policy file)
        AnalyticsHelper.toggleGAEventsFlag(app);
        AnalyticsHelper.sendEvent(AnalyticsHelper.CATEGORY_BOOKMARKS, AnalyticsHelper.EVENT_BOOKMARK, "ItemInserted", app);
        // The logged event is named after the category and carries the label as description and
        // the event name as subEvent.
        assertEquals("event BookMarkEvents {description=ItemInserted, subEvent=BookMarkEvent}", events().get(0));

        // Nine search calls after the bookmark event leave the count at 1, so none of them were
        // sent; the tenth call below is the one that gets through as events().get(1).
        for (int i = 1; i <= 9; i++) {
            AnalyticsHelper.sendEvent(AnalyticsHelper.CATEGORY_URL, AnalyticsHelper.EVENT_SEARCH_OR_URL, AnalyticsHelper.LABEL_SEARCH, app);
        }
        assertEquals(1, events().size());
        AnalyticsHelper.sendEvent(AnalyticsHelper.CATEGORY_URL, AnalyticsHelper.EVENT_SEARCH_OR_URL, AnalyticsHelper.LABEL_SEARCH, app);
        assertEquals("event URLCategory {description=Search, subEvent=SearchOrURLEvent}", events().get(1));
    }

    @Test
    public void wrappedButFedRampCustomer_noEvents() {
        PackageInfo agentApp = new PackageInfo();
        agentApp.packageName = MamAgentProvider.PACKAGE;
        // Installing a package under the agent's package name makes the agent look present on the
        // device, and registering its provider gives the helper something to query.
        shadowOf(app.getPackageManager()).installPackage(agentApp);
        MamAgentProvider agent = Robolectric.setupContentProvider(MamAgentProvider.class, MamAgentProvider.AUTHORITY);
        Bundle properties = new Bundle();
        properties.putString("FEDRAMP_CUSTOMER", "true");
        Bundle info = new Bundle();
        info.putBundle("ClientProperties", properties);
        // The FedRAMP flag is nested under "ClientProperties" in the app info stored for this
        // app's package name, which is where the helper is expected to look.
        agent.call("putAppInfo", app.getPackageName(), info);
        // the client would take the event: it is the helper that holds it back
        FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(true);

        AnalyticsHelper.sendEvent(AnalyticsHelper.CATEGORY_BOOKMARKS, AnalyticsHelper.EVENT_BOOKMARK, "ItemInserted", app);

        assertEquals(0, events().size());
    }
}
