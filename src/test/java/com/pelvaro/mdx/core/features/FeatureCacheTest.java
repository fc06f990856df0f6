/*
 * Robolectric tests of the feature flags the features plugin lists, read from a cache file in
 * app-private storage. With no file, EDP is listed as ENABLED. With a file holding a cache time
 * and boolean flags, only those flags are listed, with true shown as ENABLED and false as
 * DISABLED.
 */
package com.pelvaro.mdx.core.features;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelvaro.mdx.plugins.Features;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeatureCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withoutCacheFileTheDefaultsAreListed() {
        HashMap<String, String> flags = Features.getPlugin().getFeatureFlags(context);
        assertEquals("ENABLED", flags.get("EDP"));
    }

    @Test
    public void cachedFlagsAfterTheCacheTimeAreRead() throws Exception {
        // The file name and JSON keys are the ones getFeatureFlags reads. feature-cache-time is a
        // millisecond timestamp and is not itself returned as a flag.
        try (FileOutputStream out = context.openFileOutput("com.pelvaro.mdx.features2", Context.MODE_PRIVATE)) {
            out.write("{\"feature-cache-time\": 1700000000000, \"EDP\": false, \"Clipboard\": true}".getBytes(StandardCharsets.UTF_8));
        }
        HashMap<String, String> flags = Features.getPlugin().getFeatureFlags(context);
        // Two entries means the cache time is left out and the default EDP entry is replaced, not
        // added to.
        assertEquals(2, flags.size());
        assertEquals("DISABLED", flags.get("EDP"));
        assertEquals("ENABLED", flags.get("Clipboard"));
    }
}
