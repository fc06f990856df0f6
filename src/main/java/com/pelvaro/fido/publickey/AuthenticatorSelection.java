/*
 * Holds authenticator attachment, resident-key requirement and user verification values, with no
 * accessors.
 */
package com.pelvaro.fido.publickey;

public class AuthenticatorSelection {
    private String authenticatorAttachment;
    private boolean requireResidentKey;
    private String userVerification;
}
