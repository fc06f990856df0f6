/*
 * Wraps a single PublicKeyCreate under the publicKey field, with a getter and a setter.
 */
package com.pelvaro.fido.publickey;

public class CreateCredentials {
    private PublicKeyCreate publicKey;

    public PublicKeyCreate getPublicKey() {
        return this.publicKey;
    }

    public void setPublicKey(PublicKeyCreate publicKey){
        this.publicKey = publicKey;
    }
}
