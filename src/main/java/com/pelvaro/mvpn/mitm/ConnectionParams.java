/*
 * Keeps one process-wide record of the current tunnel session's connection details and starts a
 * single re-login when that session's cookie expires. The install method replaces the record and
 * getInstance returns the latest one. The handleCookieExpired method dispatches a session-expiry
 * event only for the first expiry report that carries the current cookie while no login is under
 * way. Later reports are logged and ignored until setLoginInProgress(false) or a new install
 * clears the flag.
 */
package com.pelvaro.mvpn.mitm;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.mvpn.api.ResponseStatusCode;
import com.pelvaro.mvpn.event.EventData;
import com.pelvaro.mvpn.event.EventDispatcher;
import com.pelvaro.mvpn.event.EventType;
import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.mvpn.log.LogWriter;
import com.pelvaro.sdk.appcore.model.TunnelState;

import org.apache.http.HttpHost;

public class ConnectionParams {
    private static LogWriter logger = LogWriter.getInstance();
    private static ConnectionParams instance;
    private String sessionId;
    private String host;
    private HttpHost httpHost;
    private String cookie;
    private String userName;
    private boolean loginInProgress;


    private ConnectionParams(String sId, String setHost, int setPort, String setScheme, String setCookie, String setUserName){
        setSessionId(sId);
        setHost(setHost);
        setHttpHost(new HttpHost(setHost, setPort, setScheme));
        setCookie(setCookie);
        setUserName(setUserName);
        this.setLoginInProgress(false);
        // The constructor publishes the new object as the shared instance, so it becomes current
        // as soon as it is built.
        instance = this;
    }

    private void setHttpHost(HttpHost httpHost) {
        this.httpHost = httpHost;
    }

    public static boolean install(String aSid, String setHost, int setPort, String setScheme, String setCookie, String setUserName){
        boolean sessionChanged;
        if(instance == null){
            sessionChanged = true;
        } else{
            // The old instance is compared before being replaced. For example, an old cookie "a"
            // and a new cookie "a" give false, and a new cookie "b" gives true. An old empty or
            // null cookie always counts as changed.
            sessionChanged = !instance.cookieMatches(setCookie);
        }
        instance = new ConnectionParams(aSid, setHost, setPort, setScheme, setCookie, setUserName);
        return sessionChanged;

    }

    private void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }



    public static final ConnectionParams getInstance() {
        return instance;
    }

    private void setHost(String host){
        this.host = host;
    }

    private void setUserName(String userName) {
        this.userName = userName;
    }
    /**
     * A null or empty stored cookie never matches, even when matchWith is also null or empty.
     */
    private boolean cookieMatches(String matchWith){
        boolean match =  false;
        if (!TextUtils.isEmpty(cookie)) {
            match = cookie.equals(matchWith);
        }
        return match;
    }

    public static synchronized void  clearInstance(){
        instance = null;
    }

    public String getHost() {
        return host;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void handleCookieExpired(String cookieValue, Context ctx) {

        boolean startRelogin;
        synchronized (this) {
            // The check and the set happen together under the lock. When two threads report the
            // same expired cookie, only the first sees the flag clear, and the second takes the
            // ignore branch.
            startRelogin = !loginInProgress && cookieMatches(cookieValue);
            if (startRelogin) {
                loginInProgress = true;
            }
        }
        if (startRelogin) {

            logger.critical("MVPN-MITM-ConnParams", "Session Expired. Sending message back to handler.");
            // This marks whichever instance is installed now, which is this one unless install ran
            // in between.
            getInstance().setLoginInProgress(true);
            MicroVPNTunnelHelper.handleSessionExpiry();
            // Builds a snapshot of the proxy state, keyed by the current time in milliseconds and
            // flagged as cookie-expired, to go with the event.
            TunnelState st = TunnelState.builder()
                    .id(System.currentTimeMillis())
                    .proxyId(Helper.getProxyId())
                    .proxyPort(Helper.getProxyPort())
                    .mitmSocketListening(!Helper.isMitmServerStopped())
                    .nsgCookieExpired(true)
                    .build();

            EventDispatcher.dispatchEvent(EventType.SESSION_EXPIRY, new EventData(ctx, st, ResponseStatusCode.SESSION_EXPIRED));
        }
        else {
            logger.warning("MVPN-MITM-ConnParams", "Ignore cookie expired, mLoginInProgress=" + loginInProgress + ", cookieMatches=" + cookieMatches(cookieValue));
        }
    }

    public synchronized void setLoginInProgress(boolean inProgress){
        this.loginInProgress = inProgress;
    }

    public HttpHost getHttpHost() {
        return httpHost;
    }

    public boolean isLoginInProgress() {
        return loginInProgress;
    }

    public String getUserName() {
        return userName;
    }
}
