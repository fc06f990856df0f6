/*
 * Holds the identity and management fields sent with feature flag requests, set once from a
 * builder whose policy Bundle supplies the user, customer and device ids. Subclasses extend
 * UserBuilder with a self-referencing type parameter, so the setters chain and return the concrete
 * builder, and build() constructs the subclass. A missing device id falls back to a generated
 * device GUID, and a missing customer id falls back to a fixed label.
 */
package app.featureflags;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import citrix.android.content.pm.PackageManager;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.Map;

public abstract class BaseUser {

    final Context context;
    final String userId;
    final String customerId;
    final String deviceId;
    final String managedBy;
    final String provisioningState;
    final String managementMode;

    private static final Logger logger = Logger.getLogger("BaseUser");

    /**
     * The builder's bundle must be non-null. A bundle with no userId leaves userId null, and
     * putSafe later turns that into an empty string.
     */
    protected BaseUser(UserBuilder builder) {
        this.context = builder.context;
        this.managedBy = builder.managedBy;
        this.provisioningState = builder.provisioningState;

        Bundle bundle = builder.bundle;
        this.deviceId = getDeviceId(context, bundle);
        this.customerId = getCustomerId(bundle);
        this.userId = bundle.getString("userId");
        // An empty policy bundle means the app is not managed
        this.managementMode = bundle.size() == 0 ? "Unmanaged" : "Managed";
    }

    static String getDeviceId(Context context, Bundle bundle) {
        final String deviceId = bundle.getString("deviceId", "");
        return TextUtils.isEmpty(deviceId) ? AppUtils.getOrCreateDeviceGuid(context) : deviceId;
    }

    static String getCustomerId(Bundle bundle) {
        String customerId = bundle.getString("customerId", "");
        return TextUtils.isEmpty(customerId) ? "Unmanaged-Sdk" : customerId;
    }

    /**
     * Replaces null with an empty string, so later toString calls on these map values never meet
     * null.
     */
    static void putSafe(Map<String, Object> map, String key, String value) {
        map.put(key, value == null ? "" : value);
    }

    /**
     * Returns null when the package lookup fails, and putSafe then records an empty string for it.
     */
    String getAppVersion(Context context) {
        String appVersionName = null;
        try {
            appVersionName = PackageManager.getPackageInfo(citrix.android.content.Context.getPackageManager(context),
                    citrix.android.content.Context.getPackageName(context), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException ex) {
            logger.error("Failed to get app version name: " + citrix.android.content.Context.getPackageName(context));
        }
        return appVersionName;
    }

    protected static abstract class UserBuilder<T extends UserBuilder<T>> {
        final Context context;
        final Bundle bundle;
        String managedBy;
        String provisioningState;

        public UserBuilder(Context context, Bundle bundle) {
            this.context = context;
            this.bundle = bundle;
        }

        public T setManagedBy(String managedBy) {
            this.managedBy = managedBy;
            return self();
        }

        public T setProvisioningState(String provisioningState) {
            this.provisioningState = provisioningState;
            return self();
        }

        protected abstract T self();

        public abstract BaseUser build();
    }
}
