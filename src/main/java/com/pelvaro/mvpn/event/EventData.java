/*
 * Fixed value passed from tunnel events to the handlers; Lombok's @Data generates its getters,
 * constructor and equality.
 */
package com.pelvaro.mvpn.event;

import android.content.Context;

import com.pelvaro.mvpn.api.ResponseStatusCode;
import com.pelvaro.sdk.appcore.model.TunnelState;

import lombok.Data;

@Data
public final class EventData {
    private final Context context;
    private final TunnelState state;
    private final ResponseStatusCode statusCode;
}
