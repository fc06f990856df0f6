package duo.labs.webauthn.models;

import java.util.Arrays;

import duo.labs.webauthn.exceptions.VirgilException;

/**
 * The attestation object of a new credential: its authenticator data (rpIdHash, flags, counter,
 * then the attested credential data: AAGUID, credential id length, credential id, public key)
 * and an attestation statement of its format.
 */
public abstract class AttestationObject {
    private static final int CREDENTIAL_ID_LENGTH_OFFSET = 32 + 1 + 4 + 16;

    protected byte[] authData;

    public byte[] getAuthenticatorData() {
        return authData;
    }

    public byte[] getCredentialId() {
        int length = ((authData[CREDENTIAL_ID_LENGTH_OFFSET] & 0xff) << 8) | (authData[CREDENTIAL_ID_LENGTH_OFFSET + 1] & 0xff);
        int start = CREDENTIAL_ID_LENGTH_OFFSET + 2;
        return Arrays.copyOfRange(authData, start, start + length);
    }

    public abstract byte[] asCBOR() throws VirgilException;
}
