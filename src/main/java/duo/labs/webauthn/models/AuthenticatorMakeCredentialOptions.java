package duo.labs.webauthn.models;

import android.util.Pair;

import java.util.List;

/** authenticatorMakeCredential's parameters. */
public class AuthenticatorMakeCredentialOptions {
    public byte[] clientDataHash;
    public RpEntity rpEntity;
    public UserEntity userEntity;
    public boolean requireResidentKey;
    public boolean requireUserPresence;
    public boolean requireUserVerification;
    /** (type, COSE algorithm) pairs in the relying party's order of preference. */
    public List<Pair<String, Long>> credTypesAndPubKeyAlgs;
    public List<PublicKeyCredentialDescriptor> excludeCredentialDescriptorList;
}
