package com.pelvaro.fido.publickey;

/**
 * The relying party of a WebAuthn create request.
 */
public class Rp {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
