package com.pelvaro.sdk.appcore.api;

import android.os.Bundle;

import com.pelvaro.analytics.AnalyticsCore;
import com.pelvaro.sdk.appcore.cem.CemMamClient;
import com.pelvaro.sdk.appcore.securehub.SecureHubMamClient;

import java.lang.reflect.Field;

/**
 * MamSdk, its MAM clients and the analytics core's common params (which making the SDK sets) live as
 * long as the JVM: tests that make the SDK clear them, so the next one chooses its client afresh.
 */
public final class MamSdkSingletons {

    private MamSdkSingletons() {
    }

    public static void clear() throws Exception {
        for (Field field : new Field[] {MamSdk.class.getDeclaredField("instance"),
                CemMamClient.class.getDeclaredField("s_instance"), SecureHubMamClient.class.getDeclaredField("instance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Field commonParams = AnalyticsCore.class.getDeclaredField("sCommonParams");
        commonParams.setAccessible(true);
        ((Bundle) commonParams.get(null)).clear();
    }
}
