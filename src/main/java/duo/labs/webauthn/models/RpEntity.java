package duo.labs.webauthn.models;

/** The relying party: its id (a domain) and name. */
public class RpEntity {
    public String id;
    public String name;
}
