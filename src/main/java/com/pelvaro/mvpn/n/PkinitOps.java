package com.pelvaro.mvpn.n;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.cck.jsse.pkop.NativePKOp;
import com.pelvaro.mvpn.b.ConfigChecker;
import com.pelvaro.mvpn.c.CredentialStore;
import com.pelvaro.mvpn.c.Credential;
import com.pelvaro.mvpn.proxy2.MitmLogger;
import com.pelvaro.mvpn.http.HttpExchange;

import java.util.Arrays;

/**
 * Bridges the "citrixpkop" WWW-Authenticate scheme to NativePKOp; no native call is made unless
 * the cck library loaded.
 */
public class PkinitOps {
    private static final MitmLogger log = MitmLogger.getInstance();
    private static final String TAG_W_E = "MITMv2-pkOps";
    private static boolean cckLoaded = false;

    static {
        try {
            System.loadLibrary("cck");
            setCckLoaded(true);
        }catch (UnsatisfiedLinkError e) {
            log.debugMasked(TAG_W_E,e.toString(),null);
        }
    }

    /**
     * Scheme match ignores case; the token after the first whitespace run is returned, e.g.
     * "CitrixPKOp abc==" gives "abc==". Null for a missing or empty header, another scheme, or no
     * token.
     */
    public static String getChallenge( HttpExchange ex) {
        String challenge = ex.getResponseHeaders().getHeader("www-authenticate");
        if (challenge == null || challenge.isEmpty()) {
            return null;
        }
        challenge = challenge.trim();
        if (challenge.toLowerCase().startsWith("citrixpkop".toLowerCase())) {
            String[] split = challenge.split("\\s+");
            if (split.length > 1) {
                return split[1];
            }
        }
        return null;
    }

    static public String processPkinitRequest(String challenge, HttpExchange ex, Context context) {
        String response = null;
        if (!isCckLoaded()) {
            log.errorMasked(TAG_W_E,"Returning null response: cck is not loaded!",null);
            return null;
        }

        boolean ok = false;
        // The certificate is imported at most once per exchange; once flagged, later challenges go
        // straight to processing.
        if (!ex.isCertImported()) {
            ok = importCertificate(ex, context);
        }
        if (ok || ex.isCertImported()) {
            byte[] clientResponse = processChallenge(challenge);
            if (clientResponse != null)
                response = new String(clientResponse);
            else {
                // NativePKOp.status is read right after the native call, so it holds that call's
                // error code.
                log.debugMasked(TAG_W_E,"processPkinitOpRequest failed with error code: " + NativePKOp.status,null);
            }
        }

        return response;
    }

    public static void setCckLoaded(boolean cckLoaded) {
        PkinitOps.cckLoaded = cckLoaded;
    }

    public static boolean clearPkinit() {
        // Here a nonzero native result counts as success, the opposite of importPKCS12DataBlob.
        boolean ok = (NativePKOp.clearPkinitOp() != 0);
        return ok;
    }

    static public boolean importCertificate(HttpExchange ex, Context context) {
        boolean ok;
        ok = false;
        // Import needs client certs enabled plus PKCS#12 bytes and a non-empty password; any
        // exception is logged and yields false.
        if (ConfigChecker.isClientCertEnabled(context, false)) {
            Credential credential = CredentialStore.getInstance(context).getClientCredential();
            if (credential != null) {
                try {
                    byte[] pKBlob = credential.getPkcs12Data();
                    String pwd = credential.getPassword();
                    if ((pKBlob != null) && !TextUtils.isEmpty(pwd)) {
                        ok = importPkcs12(pKBlob, pwd);
                        if (ok)
                            ex.setCertImported(true);
                        else
                            log.debugMasked(TAG_W_E,"PKCS import failed error code: " + NativePKOp.status,null);
                    }
                } catch (Exception e) {
                    log.errorMasked(TAG_W_E,"Failed to import cert " + e,null);
                }
            }
        }
        return ok;
    }

    static private boolean importPkcs12(byte[] DerBlob, String pass) {
        boolean ok = (NativePKOp.importPKCS12DataBlob(DerBlob, pass) == 0);
        return ok;
    }

    static private byte[] processChallenge(String challenge) {
        byte[] bytes = null;
        // The challenge arrives as Base64 without line breaks, and the reply is encoded the same
        // way.
        byte[] challengeBytes = Base64.decode(challenge, Base64.NO_WRAP);
        log.debugMasked(TAG_W_E,"Challenge: ", challenge);
        log.debugMasked(TAG_W_E,"Decoded challenge: ", Arrays.toString(challengeBytes));
        byte[] code = NativePKOp.processPkinitOpRequest(challengeBytes);

        // A non-null result alone is not enough; status must also be 0.
        if ((code != null) && (NativePKOp.status == 0)) {
            bytes = Base64.encode(code, Base64.NO_WRAP);
        }
        return bytes;
    }

    public static boolean isCckLoaded() {
        return cckLoaded;
    }
}
