/*
 * Holds feature flags read from a private JSON file and exposes them as FeatureEntry objects. The
 * constructor creates the map and loads the file at once. listFeatures then reports the stored
 * flags, or the static defaults if nothing was loaded. The file is one JSON object: its
 * "feature-cache-time" key holds a long timestamp and every other key maps a flag name to a
 * boolean.
 */
package com.pelvaro.mdx.core.features;

import android.content.Context;
import android.util.JsonReader;

import com.pelvaro.mdx.core.Feature;
import com.pelvaro.mdx.core.FeatureDefaults;
import com.pelvaro.mdx.core.FeatureSource;
import com.pelvaro.mdx.plugins.Logging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FeatureCache extends FeatureSource {

    private static Logging logger = Logging.getPlugin();

    /**
     * Set only from the stored file; stays 0 when no timestamp was read.
     */
    private long lastCacheTime = 0;
    private HashMap<String, Boolean> featureMap = null;
    /**
     * One hour, that is 3,600,000 milliseconds.
     */
    private long cacheTtlMillis = TimeUnit.HOURS.toMillis(1);

    public FeatureCache(final Context context) {
        this.featureMap = new HashMap<String, Boolean>();
        loadCachedFeatures(context);
    }

    @Override
    public List<Feature> listFeatures(Context context) {
        List<Feature> features = new ArrayList<Feature>();
        // An empty map, for example after a missing or unreadable file, makes every default count;
        // a default is enabled only when its value is exactly "ENABLED".
        if (featureMap == null || featureMap.isEmpty()) {
            for (Map.Entry<String, String> feature : FeatureDefaults.getAll().entrySet()) {
                FeatureEntry entry = new FeatureEntry();
                entry.setName(feature.getKey());
                entry.setEnabled("ENABLED".equals(feature.getValue()));
                features.add(entry);
            }
        } else {
            for (String key : featureMap.keySet()) {
                FeatureEntry entry = new FeatureEntry();
                entry.setName(key);
                Object value = featureMap.get(key);
                // A null stored for a key is reported as disabled.
                entry.setEnabled(value != null ? (boolean) value : false);
                features.add(entry);
            }
        }
        return features;
    }

    public void loadCachedFeatures(final Context context) {
        BufferedReader reader = null;
        try {
            // Opens a file in the app's private files directory; a missing file throws, is logged
            // as a warning and leaves the map empty.
            reader = new BufferedReader(new InputStreamReader(context.openFileInput("com.pelvaro.mdx.features2")));
            JsonReader jsonReader = new JsonReader(reader);

            jsonReader.beginObject();
            while(jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if(name.equals("feature-cache-time")) {
                    lastCacheTime = jsonReader.nextLong();
                } else {
                    // A non-boolean value throws out of the loop, but flags read before it stay in
                    // the map, so a partly bad file yields a partial set.
                    Boolean enabled = jsonReader.nextBoolean();
                    featureMap.put(name, enabled);
                    logger.Debug10("MDX-featureLD", "Retrieved cached feature flag from storage: " + name + ":" + enabled);
                }
            }
            jsonReader.endObject();
            jsonReader.close();
        } catch (Exception e) {
            logger.Warning("MDX-featureLD", "Failed to retrieve stored features: "+ e.getMessage());
        } finally {
            // Closes the underlying reader when parsing failed before jsonReader.close could run.
            if(reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    logger.Debug10("MDX-featureLD", "Failed to close reader.");
                }
            }
        }
    }
}
