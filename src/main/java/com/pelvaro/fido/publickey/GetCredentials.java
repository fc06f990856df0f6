/*
 * Wraps a single PublicKeyGet under the publicKey field, exposed through a getter only.
 */
package com.pelvaro.fido.publickey;

public class GetCredentials {
    private PublicKeyGet publicKey;

    public PublicKeyGet getPublicKey() {
        return publicKey;
    }
}
