package com.pelvaro.fido.publickey;

/**
 * A (type, COSE algorithm) the relying party accepts.
 */
public class PubKeyCredParam {
    private String type;
    private long alg;

    public String getType() {
        return type;
    }

    public long getAlg() {
        return alg;
    }
}
