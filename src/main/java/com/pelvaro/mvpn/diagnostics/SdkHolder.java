/*
 * Holds the one SdkFacade for the process and chooses which implementation to build. getInstance
 * creates a MamSdkWrapper with null args when none is set. initialize builds a MamSdkWrapper when
 * no bundle is given and a WorkspaceSdkFacade when one is. reset clears the holder so that the
 * next call builds again, and every access holds the class lock.
 */
package com.pelvaro.mvpn.diagnostics;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.mvpn.helper.VPNSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkArgs;

public class SdkHolder {
    private static SdkFacade instance;

    public static synchronized SdkFacade getInstance(Context context) {
        SdkFacade sdkFacade;
        synchronized (SdkHolder.class) {
            if (instance == null) {
                // The lazy default gets null MamSdkArgs, so a later initialize call with real args
                // does not replace it.
                instance = new MamSdkWrapper(context, (MamSdkArgs) null);
            }
            sdkFacade = instance;
        }
        return sdkFacade;
    }

    public static synchronized SdkFacade initialize(Context context, MamSdkArgs mamSdkArgs, Bundle bundle, VPNSdkCallback vPNSdkCallback) {
        SdkFacade sdkFacade;
        synchronized (SdkHolder.class) {
            if (instance == null) {
                if (bundle == null) {
                    instance = new MamSdkWrapper(context, mamSdkArgs);
                } else {
                    instance = new WorkspaceSdkFacade(bundle, vPNSdkCallback);
                }
            } else if ((instance instanceof WorkspaceSdkFacade) && bundle != null) {
                // A new bundle replaces only an existing WorkspaceSdkFacade; an existing
                // MamSdkWrapper is kept. For example, getInstance followed by initialize with a
                // bundle still returns the MamSdkWrapper.
                instance = new WorkspaceSdkFacade(bundle, vPNSdkCallback);
            }
            sdkFacade = instance;
        }
        return sdkFacade;
    }

    public static synchronized void reset() {
        synchronized (SdkHolder.class) {
            setInstance((SdkFacade) null);
        }
    }

    protected static synchronized void setInstance(SdkFacade sdkFacade) {
        synchronized (SdkHolder.class) {
            instance = sdkFacade;
        }
    }
}
