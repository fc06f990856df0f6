/*
 * A plain holder that the caller fills in before getAssertion reads it. No field is validated
 * here.
 */
package duo.labs.webauthn.models;

import java.util.List;

/** authenticatorGetAssertion's parameters. */
public class AuthenticatorGetAssertionOptions {
    public String rpId;
    public byte[] clientDataHash;
    public List<PublicKeyCredentialDescriptor> allowCredentialDescriptorList;
    public boolean requireUserPresence;
    public boolean requireUserVerification;
}
