/*
 * Carries getAssertion's four outputs. The constructor stores each array reference as given, and
 * the public fields stay reassignable afterwards.
 */
package duo.labs.webauthn.models;

/** What authenticatorGetAssertion gives back. */
public class AuthenticatorGetAssertionResult {
    public byte[] selectedCredentialId;
    public byte[] authenticatorData;
    public byte[] signature;
    /**
     * Holds the user id that was stored with the credential when it was made, so the relying party
     * can tell which account signed.
     */
    public byte[] selectedCredentialUserHandle;

    public AuthenticatorGetAssertionResult(byte[] selectedCredentialId, byte[] authenticatorData,
                                           byte[] signature, byte[] selectedCredentialUserHandle) {
        this.selectedCredentialId = selectedCredentialId;
        this.authenticatorData = authenticatorData;
        this.signature = signature;
        this.selectedCredentialUserHandle = selectedCredentialUserHandle;
    }
}
