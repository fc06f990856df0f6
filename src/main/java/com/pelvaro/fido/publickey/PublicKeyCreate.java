package com.pelvaro.fido.publickey;

import java.util.Map;

/**
 * The options of navigator.credentials.create({publicKey}) as the page's JSON gives them (Gson).
 */
public class PublicKeyCreate {
    /**
     * Holds one Integer per challenge byte; Utils.jsonObjectOrArrayToByteArray writes them out in
     * this map's iteration order.
     */
    public Map<String, Integer> challenge;
    private Rp rp;
    private User user;
    private PubKeyCredParam[] pubKeyCredParams;
    private long timeout;
    private String attestation;
    private AuthenticatorSelection authenticatorSelection;
    private Extensions extensions;

    public Rp getRp() {
        return rp;
    }

    public User getUser() {
        return user;
    }

    public PubKeyCredParam[] getPubKeyCredParams() {
        return pubKeyCredParams;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getAttestation() {
        return attestation;
    }
}
