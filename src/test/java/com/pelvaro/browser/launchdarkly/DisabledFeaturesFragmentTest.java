/*
 * Writes two feature rows to the provider in one batch, then adds the disabled-features fragment
 * to a bare activity and waits for its list adapter. Only the feature that was enabled before and
 * now has the value false is expected in the list. It is shown with the generic non-UI feature
 * string.
 */
package com.pelvaro.browser.launchdarkly;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.browser.R;
import com.pelvaro.browser.database.Feature;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisabledFeaturesFragmentTest {

    /** The settings list shows the saved features that were enabled and are now turned off. */
    @Test
    public void listsFeaturesThatWereTurnedOff() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        Feature turnedOff = new Feature();
        turnedOff.setFeatureName(LaunchDarklyFeatures.Features.BLOB_DOWNLOAD.getKey());
        turnedOff.setFeatureValue(false);
        turnedOff.setWasEnabled(true);
        // addSaveOps only appends operations to ops; nothing reaches the provider until applyBatch
        // runs the whole list.
        turnedOff.addSaveOps(ops, true);
        // A feature that is on, with wasEnabled left at its default, which must not show up in the
        // list.
        Feature on = new Feature();
        on.setFeatureName(LaunchDarklyFeatures.Features.FIDO_SUPPORT_ENABLED.getKey());
        on.setFeatureValue(true);
        on.addSaveOps(ops, true);
        // The authority is a literal and must match the provider's registered authority, or the
        // batch has no provider to run against.
        activity.getContentResolver().applyBatch(
                "com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider", ops);

        DisabledFeaturesFragment fragment = new DisabledFeaturesFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = activity.findViewById(R.id.disabledFeatureListView);
        // The adapter is set after background work. The loop polls up to 50 times, 100 ms apart,
        // and idles the main looper each round so that a posted adapter gets installed.
        for (int i = 0; i < 50 && list.getAdapter() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, list.getAdapter().getCount());
        TextView text = list.getAdapter().getView(0, null, list).findViewById(R.id.disabled_feature_list_text);
        // The row's text is the shared non-UI string, not the feature's key.
        assertEquals(activity.getString(R.string.launch_darkly_non_ui_feature_string), text.getText().toString());
    }
}
