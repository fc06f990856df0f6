/*
 * Owns one loaded AndroidKeyStore and two flags fixed at construction. generateKeyPair makes a
 * P-256 signing key under an alias, and getPrivateKey, getPublicKey and deleteKey find it again by
 * that same alias. coseEncodePublicKey turns a public key into the COSE bytes placed in attested
 * credential data. supportsUserVerification only reports the authentication flag that new keys are
 * generated with.
 */
package duo.labs.webauthn.util;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import duo.labs.webauthn.exceptions.VirgilException;

/**
 * The credentials' key pairs (P-256, ES256) in the Android key store, optionally usable only
 * after the user authenticates and optionally in StrongBox.
 */
public class CredentialSafe {
    private static final String KEYSTORE_TYPE = "AndroidKeyStore";
    private static final String CURVE = "secp256r1";
    private static final int COORDINATE_LENGTH = 32;

    private final KeyStore mKeyStore;
    private final boolean mAuthenticationRequired;
    private final boolean mStrongboxRequired;

    public CredentialSafe(boolean authenticationRequired, boolean strongboxRequired) throws VirgilException {
        try {
            mKeyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            // The key store must be loaded, here with a null parameter, before any lookup. A
            // failure aborts construction.
            mKeyStore.load(null);
        } catch (GeneralSecurityException | IOException e) {
            throw new VirgilException("The key store is not available", e);
        }
        mAuthenticationRequired = authenticationRequired;
        mStrongboxRequired = strongboxRequired;
    }

    public boolean supportsUserVerification() {
        return mAuthenticationRequired;
    }

    public PublicKey generateKeyPair(String alias) throws VirgilException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE_TYPE);
            // Keys are restricted to signing with SHA-256 digests, which matches the
            // SHA256withECDSA signature used for assertions. With authentication required, a key
            // refuses use until the user has authenticated.
            KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec(CURVE))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(mAuthenticationRequired);
            // StrongBox is requested only on API 28 and later. On older versions the flag is
            // ignored and the key is made without it.
            if (mStrongboxRequired && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                spec.setIsStrongBoxBacked(true);
            }
            generator.initialize(spec.build());
            // The private half stays in the key store; only the public key is returned.
            return generator.generateKeyPair().getPublic();
        } catch (GeneralSecurityException e) {
            throw new VirgilException("Could not make a key pair", e);
        }
    }

    public PrivateKey getPrivateKey(String alias) throws VirgilException {
        try {
            // KeyStore.getKey returns null for an alias it does not hold, rather than throwing.
            return (PrivateKey) mKeyStore.getKey(alias, null);
        } catch (GeneralSecurityException e) {
            throw new VirgilException("Could not read the key " + alias, e);
        }
    }

    public PublicKey getPublicKey(String alias) throws VirgilException {
        try {
            return mKeyStore.getCertificate(alias).getPublicKey();
        } catch (GeneralSecurityException | NullPointerException e) {
            throw new VirgilException("Could not read the public key " + alias, e);
        }
    }

    public void deleteKey(String alias) throws VirgilException {
        try {
            mKeyStore.deleteEntry(alias);
        } catch (java.security.KeyStoreException e) {
            throw new VirgilException("Could not delete the key " + alias, e);
        }
    }

    /** The public key as a COSE_Key map (EC2, ES256, P-256), CBOR-encoded. */
    public static byte[] coseEncodePublicKey(PublicKey publicKey) {
        // Only EC keys work here; any other key type fails this cast with a ClassCastException.
        ECPublicKey ecKey = (ECPublicKey) publicKey;
        // Inserting in this order writes the keys ascending by encoded byte (01, 03, 20, 21, 22).
        // The encoded map starts 0xA5 and is 77 bytes in all: 7 bytes of header and small entries
        // plus two 35-byte coordinate entries.
        Map<Object, Object> map = new LinkedHashMap<>();
        map.put(1, 2);     // kty: EC2
        map.put(3, -7);    // alg: ES256
        map.put(-1, 1);    // crv: P-256
        map.put(-2, coordinate(ecKey.getW().getAffineX()));
        map.put(-3, coordinate(ecKey.getW().getAffineY()));
        return Cbor.encode(map);
    }

    private static byte[] coordinate(BigInteger value) {
        // toByteArray uses two's complement. A coordinate with its top bit set gains a leading
        // zero byte, making 33 bytes, and a small coordinate has fewer than 32. Both cases are
        // normalised to exactly 32 bytes.
        byte[] bytes = value.toByteArray();
        if (bytes.length == COORDINATE_LENGTH) {
            return bytes;
        }
        if (bytes.length > COORDINATE_LENGTH) {
            // Keeping the last 32 bytes drops only that leading sign byte, because a P-256
            // coordinate fits in 32 bytes.
            return Arrays.copyOfRange(bytes, bytes.length - COORDINATE_LENGTH, bytes.length);
        }
        byte[] padded = new byte[COORDINATE_LENGTH];
        // Zero padding on the left keeps the big-endian value. For example, a 31-byte value is
        // copied to offsets 1 through 31.
        System.arraycopy(bytes, 0, padded, COORDINATE_LENGTH - bytes.length, bytes.length);
        return padded;
    }

}
