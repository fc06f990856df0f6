/*
 * Tags the calling thread's network traffic with its thread id and, for each request, sets the
 * User-Agent header to the existing value followed by a space and the client token, or to the
 * token alone when the request has no User-Agent.
 */
package com.pelvaro.mvpn.proxy;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;

import citrix.okhttp3.Request$Builder;

import com.pelvaro.mvpn.config.ProxyConfig;
import com.pelvaro.mvpn.diagnostics.DebugLogger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Intercepts each request and appends the configured value to its User-Agent header.
 */
public class UserAgentInterceptor implements Interceptor {

    private final Context context;

    public UserAgentInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The thread id is cast to int, so ids above the int range wrap; the tag lets TrafficStats
        // attribute this socket traffic to the thread.
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        String userAgentValue = ProxyConfig.getClientToken(context);
        DebugLogger.TraceLog.debug5("Updating user agent. Is valid user agent=" + !TextUtils.isEmpty(userAgentValue));
        String currentUserAgent = chain.request().header("User-Agent");
        DebugLogger.TraceLog.debug5("User-Agent string before update=" + currentUserAgent);
        if(!TextUtils.isEmpty(currentUserAgent)) {
            // For example, "okhttp/4" with token "T" gives "okhttp/4 T".
            userAgentValue = currentUserAgent + " " + userAgentValue;
        }
        // header replaces any existing User-Agent rather than adding a second one, and the rebuilt
        // request is passed down the chain.
        return chain.proceed(Request$Builder.build(chain.request().newBuilder()
                                                           .header("User-Agent", userAgentValue)));
    }
}
