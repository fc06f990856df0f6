/*
 * Collects the app, user, locale, device and management details that go out as query parameters
 * with each flag request. toMap reads fields held by BaseUser, capitalizes the first letter of
 * each key and fills an ArrayMap. Instances come only from UserPropertiesBuilder.build, because
 * the constructor is private.
 */
package app.featureflags;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.ArrayMap;

import citrix.android.content.Context;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Map;

public class UserProperties extends BaseUser {

    private UserProperties(UserPropertiesBuilder builder) {
        super(builder);
    }

    /**
     * Uppercases only the first character, so "cpuAbi" becomes "CpuAbi"; null and "" are returned
     * unchanged.
     */
    private String capitalize(String s) {
        return ((s != null) && (!s.isEmpty())) ? Character.toUpperCase(s.charAt(0)) + s.substring(1) : s;
    }

    /**
     * Rebuilt on every call, and getUrl calls it for each fetch, so every request reflects the
     * current locale and configuration.
     */
    Map<String, Object> toMap() {
        Map<String, Object> map = new ArrayMap<>();
        putSafe(map, capitalize("appName"), Context.getPackageName(context));
        putSafe(map, capitalize("userId"), userId);
        putSafe(map, capitalize("customerId"), customerId);

        Configuration config = Context.getResources(context).getConfiguration();
        // Index 0 is the highest-priority locale in the current configuration.
        Locale current = config.getLocales().get(0);
        putSafe(map, capitalize("country"), current.getCountry());
        putSafe(map, capitalize("language"), current.getLanguage());
        // Three-letter country code, e.g. "USA" for "US", sent under the Locale key. It is
        // sent empty when no such code exists.
        String iso3Country;
        // Catching here keeps a locale that has no three-letter code from aborting the whole map.
        try {
            iso3Country = current.getISO3Country();
        } catch (MissingResourceException e) {
            iso3Country = null;
        }
        putSafe(map, capitalize("locale"), iso3Country);
        putSafe(map, capitalize("languageVariant"), current.getVariant());

        putSafe(map, capitalize("manufacturer"), Build.MANUFACTURER);
        putSafe(map, capitalize("cpuAbi"), Build.SUPPORTED_ABIS[0]);
        putSafe(map, capitalize("product"), Build.PRODUCT);
        putSafe(map, capitalize("tags"), Build.TAGS);
        putSafe(map, capitalize("type"), Build.TYPE);
        putSafe(map, capitalize("board"), Build.BOARD);
        putSafe(map, capitalize("brand"), Build.BRAND);
        putSafe(map, capitalize("model"), Build.MODEL);
        putSafe(map, capitalize("appVersion"), getAppVersion(context));
        // Stored as an Integer rather than text; getUrl turns it into a string with toString.
        map.put(capitalize("sdk"), Build.VERSION.SDK_INT);
        putSafe(map, capitalize("release"), Build.VERSION.RELEASE);
        putSafe(map, capitalize("sdkVersion"), "25.1.0");

        putSafe(map, capitalize("managementMode"), this.managementMode);
        putSafe(map, capitalize("managedBy"), managedBy);
        putSafe(map, capitalize("provisioningState"), provisioningState);
        return map;
    }

    /**
     * Self-typed so that chained UserBuilder methods return this subclass and build can be called
     * at the end of the chain.
     */
    public static class UserPropertiesBuilder extends UserBuilder<UserPropertiesBuilder>{

        public UserPropertiesBuilder(android.content.Context context, Bundle bundle) {
            super(context, bundle);
        }

        @Override
        public UserProperties build() {
            // Hands the builder to the private constructor, which passes it on to BaseUser.
            return new UserProperties(this);
        }

        @Override
        protected UserPropertiesBuilder self() {
            return this;
        }
    }
}
