package com.pelvaro.mvpn.c;

/**
 * A client identity: a PKCS#12 blob and its password.
 */
public class Credential {

    private final byte[] pkcs12Data;
    private final String password;

    public Credential(byte[] pkcs12Data, String password) {
        this.pkcs12Data = pkcs12Data;
        this.password = password;
    }

    public byte[] getPkcs12Data() {
        return pkcs12Data;
    }

    public String getPassword() {
        return password;
    }
}
