package duo.labs.webauthn.models;

import java.util.List;

/** A credential the relying party names (e.g. in an allow list). */
public class PublicKeyCredentialDescriptor {
    public String type;
    public byte[] id;
    public List<String> transports;

    public PublicKeyCredentialDescriptor(String type, byte[] id, List<String> transports) {
        this.type = type;
        this.id = id;
        this.transports = transports;
    }
}
