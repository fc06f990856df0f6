package duo.labs.webauthn.exceptions;

/**
 * A failure of the authenticator's key store or encoding.
 */
public class VirgilException extends Exception {
    public VirgilException(String message) {
        super(message);
    }

    public VirgilException(String message, Throwable cause) {
        super(message, cause);
    }
}
