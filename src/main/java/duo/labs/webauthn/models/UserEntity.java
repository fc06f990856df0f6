package duo.labs.webauthn.models;

/** The user account at the relying party. */
public class UserEntity {
    public byte[] id;
    public String name;
    public String displayName;
}
