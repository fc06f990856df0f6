/*
 * Wraps authenticator data in the "none" attestation format, adds no statement, and serialises the
 * result through Cbor.
 */
package duo.labs.webauthn.models;

import java.util.LinkedHashMap;
import java.util.Map;

import duo.labs.webauthn.exceptions.VirgilException;
import duo.labs.webauthn.util.Cbor;

/** An attestation object with no attestation statement (format "none"). */
public class NoneAttestationObject extends AttestationObject {

    public NoneAttestationObject(byte[] authData) {
        this.authData = authData;
    }

    @Override
    public byte[] asCBOR() throws VirgilException {
        // A LinkedHashMap keeps the keys in fmt, attStmt, authData order, which Cbor writes as
        // given. The empty attStmt map encodes as the single byte 0xA0.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("fmt", "none");
        map.put("attStmt", new LinkedHashMap<String, Object>());
        map.put("authData", authData);
        try {
            return Cbor.encode(map);
        } catch (IllegalArgumentException e) {
            throw new VirgilException("Could not encode the attestation object", e);
        }
    }
}
