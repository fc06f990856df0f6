package duo.labs.webauthn.exceptions;

/**
 * A WebAuthn operation refused (CTAP2 errors: not allowed, no credentials, unsupported, ...).
 */
public class WebAuthnException extends Exception {
    public WebAuthnException(String message) {
        super(message);
    }

    public WebAuthnException(String message, Throwable cause) {
        super(message, cause);
    }
}
