package com.pelvaro.sdk.appcore.cem;

import com.pelvaro.sdk.mamservices.api.MAMServices;

/**
 * Makes the MAM client's services the ones MAMServices hands out.
 */
public class MamServicesRegistry {

    public static void register(MAMServices services) {
        MAMServices.setInstance(services);
    }
}
