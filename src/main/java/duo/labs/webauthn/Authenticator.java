/*
 * makeCredential checks the requested algorithms and the exclude list, makes a key-store key pair
 * and a credential record, stores the record, and wraps fresh authenticator data in a "none"
 * attestation object. getAssertion keeps the relying party's stored credentials that pass the
 * allow list and lets the selector pick one. It then takes that credential's use counter and signs
 * the authenticator data followed by the client data hash. authenticatorData builds the byte
 * layout that both operations share. sign and unlockWithBiometrics make the ECDSA signature,
 * optionally behind a biometric prompt that is shown on the main thread while the calling thread
 * blocks.
 */
package duo.labs.webauthn;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import duo.labs.webauthn.exceptions.VirgilException;
import duo.labs.webauthn.exceptions.WebAuthnException;
import duo.labs.webauthn.models.AttestationObject;
import duo.labs.webauthn.models.AuthenticatorGetAssertionOptions;
import duo.labs.webauthn.models.AuthenticatorGetAssertionResult;
import duo.labs.webauthn.models.AuthenticatorMakeCredentialOptions;
import duo.labs.webauthn.models.NoneAttestationObject;
import duo.labs.webauthn.models.PublicKeyCredentialDescriptor;
import duo.labs.webauthn.models.PublicKeyCredentialSource;
import duo.labs.webauthn.util.CredentialSafe;
import duo.labs.webauthn.util.SelectCredentialDialogFragment;
import duo.labs.webauthn.util.database.CredentialDatabase;

/**
 * A platform WebAuthn authenticator (CTAP2 authenticatorMakeCredential / GetAssertion): ES256 keys
 * in the Android key store, credentials in a Room database, "none" attestation. When the user must
 * be verified, the signature is unlocked through a biometric prompt (the caller's thread waits for
 * it, so it must not be the main thread).
 */
public class Authenticator {
    /**
     * COSE algorithm identifier for ECDSA with SHA-256. It is compared with the second element of
     * each requested (type, algorithm) pair.
     */
    private static final long ES256 = -7;
    private static final String PUBLIC_KEY = "public-key";
    /**
     * Bits of the flags byte in the authenticator data: user present is bit 0, user verified is
     * bit 2, and attested credential data present is bit 6.
     */
    private static final int FLAG_USER_PRESENT = 0x01;
    private static final int FLAG_USER_VERIFIED = 0x04;
    private static final int FLAG_ATTESTED_DATA = 0x40;
    private static final byte[] AAGUID = new byte[16];

    private final CredentialDatabase mDatabase;
    private final CredentialSafe mCredentialSafe;

    public Authenticator(Context context, boolean authenticationRequired, boolean strongboxRequired) throws VirgilException {
        mCredentialSafe = new CredentialSafe(authenticationRequired, strongboxRequired);
        mDatabase = CredentialDatabase.getDatabase(context);
    }

    public AttestationObject makeCredential(AuthenticatorMakeCredentialOptions options, Context context,
                                            CancellationSignal cancellationSignal, String promptTitle)
            throws WebAuthnException, VirgilException {
        // ES256 only has to appear somewhere in the list. The loop does not stop at the first
        // match and ignores the relying party's order of preference.
        boolean es256 = false;
        for (Pair<String, Long> pair : options.credTypesAndPubKeyAlgs) {
            if (PUBLIC_KEY.equals(pair.first) && pair.second == ES256) {
                es256 = true;
            }
        }
        if (!es256) {
            throw new WebAuthnException("NotSupportedError: only ES256 public-key credentials");
        }
        // A null exclude list skips this check. Any listed id that is already stored aborts the
        // call before a key is generated.
        if (options.excludeCredentialDescriptorList != null) {
            for (PublicKeyCredentialDescriptor descriptor : options.excludeCredentialDescriptorList) {
                if (mDatabase.credentialDao().getById(descriptor.id) != null) {
                    throw new WebAuthnException("InvalidStateError: the credential already exists");
                }
            }
        }
        if (options.requireUserVerification && !mCredentialSafe.supportsUserVerification()) {
            throw new WebAuthnException("ConstraintError: user verification is not available");
        }

        // The constructor draws a random 32-byte id and derives the key alias from it. The key
        // pair is made under that alias before the record is inserted, so if key generation
        // throws, nothing is inserted.
        PublicKeyCredentialSource credential = new PublicKeyCredentialSource(options.rpEntity.id,
                options.userEntity.id, options.userEntity.displayName);
        PublicKey publicKey = mCredentialSafe.generateKeyPair(credential.keyPairAlias);
        mDatabase.credentialDao().insert(credential);

        byte[] cosePublicKey = CredentialSafe.coseEncodePublicKey(publicKey);
        // The attested credential data is the AAGUID (16 bytes), the id length as a 2-byte
        // big-endian short, the id, then the COSE key. With the 32-byte id and a 77-byte COSE key,
        // that is 127 bytes.
        ByteBuffer attested = ByteBuffer.allocate(AAGUID.length + 2 + credential.id.length + cosePublicKey.length);
        attested.put(AAGUID).putShort((short) credential.id.length).put(credential.id).put(cosePublicKey);
        // The flags come out as 0x45 when requireUserVerification is set and 0x41 otherwise. A new
        // credential's authenticator data carries counter 0.
        int flags = FLAG_USER_PRESENT | FLAG_ATTESTED_DATA
                | (options.requireUserVerification ? FLAG_USER_VERIFIED : 0);
        byte[] authData = authenticatorData(options.rpEntity.id, flags, 0, attested.array());
        return new NoneAttestationObject(authData);
    }

    public AuthenticatorGetAssertionResult getAssertion(AuthenticatorGetAssertionOptions options,
                                                        SelectCredentialDialogFragment selector, Context context,
                                                        CancellationSignal cancellationSignal, String promptTitle)
            throws WebAuthnException, VirgilException {
        List<PublicKeyCredentialSource> candidates = new ArrayList<>();
        for (PublicKeyCredentialSource source : mDatabase.credentialDao().getAllByRpId(options.rpId)) {
            if (isAllowed(source, options.allowCredentialDescriptorList)) {
                candidates.add(source);
            }
        }
        if (candidates.isEmpty()) {
            throw new WebAuthnException("NotAllowedError: no credentials for " + options.rpId);
        }
        PublicKeyCredentialSource credential;
        try {
            // The selector may block while it waits for a choice. An interrupt becomes a
            // NotAllowedError only after the thread's interrupt flag is restored, so callers up
            // the stack still see it.
            credential = selector.selectFrom(candidates);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new WebAuthnException("NotAllowedError: interrupted", e);
        }
        if (credential == null) {
            throw new WebAuthnException("NotAllowedError: no credential chosen");
        }

        // The DAO call runs before signing, so its counter value is used even if signing fails
        // afterwards.
        int counter = mDatabase.credentialDao().incrementUseCounter(credential);
        // Assertions carry no attested data, so the flags are 0x01 or 0x05 and the authenticator
        // data is 37 bytes: the 32-byte hash, the flags byte and the 4-byte counter.
        int flags = FLAG_USER_PRESENT | (options.requireUserVerification ? FLAG_USER_VERIFIED : 0);
        byte[] authData = authenticatorData(options.rpId, flags, counter, null);
        // The signed message is the authenticator data immediately followed by the client data
        // hash. With a 32-byte hash, that is 69 bytes.
        byte[] toSign = ByteBuffer.allocate(authData.length + options.clientDataHash.length)
                .put(authData).put(options.clientDataHash).array();
        // The biometric unlock is requested only when the relying party asks for verification and
        // the safe's keys were generated to require authentication. Otherwise the key is used
        // directly.
        byte[] signature = sign(credential, toSign, context, promptTitle,
                options.requireUserVerification && mCredentialSafe.supportsUserVerification());
        return new AuthenticatorGetAssertionResult(credential.id, authData, signature, credential.userHandle);
    }

    private static boolean isAllowed(PublicKeyCredentialSource source, List<PublicKeyCredentialDescriptor> allowList) {
        // A null or empty allow list admits every credential of the relying party. Otherwise ids
        // are compared byte for byte.
        if (allowList == null || allowList.isEmpty()) {
            return true;
        }
        for (PublicKeyCredentialDescriptor descriptor : allowList) {
            if (Arrays.equals(descriptor.id, source.id)) {
                return true;
            }
        }
        return false;
    }

    /** rpIdHash (SHA-256) | flags | signature counter (big-endian) | attested credential data. */
    static byte[] authenticatorData(String rpId, int flags, int counter, byte[] attestedCredentialData)
            throws VirgilException {
        // For example, with flags 0x41, counter 0 and no attested data, the result is the 32 hash
        // bytes, then 0x41, then 00 00 00 00, for 37 bytes in all.
        byte[] rpIdHash;
        try {
            // rpId must not be null. SHA-256 over its UTF-8 bytes gives the 32-byte rpIdHash.
            rpIdHash = MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new VirgilException("SHA-256 is not available", e);
        }
        int extra = attestedCredentialData == null ? 0 : attestedCredentialData.length;
        ByteBuffer buffer = ByteBuffer.allocate(rpIdHash.length + 1 + 4 + extra);
        // The flags int is narrowed to one byte. The counter is written as a 4-byte big-endian
        // int, which is ByteBuffer's default order.
        buffer.put(rpIdHash).put((byte) flags).putInt(counter);
        if (attestedCredentialData != null) {
            buffer.put(attestedCredentialData);
        }
        return buffer.array();
    }

    private byte[] sign(PublicKeyCredentialSource credential, byte[] data, Context context, String promptTitle,
                        boolean verifyUser) throws WebAuthnException, VirgilException {
        try {
            // initSign comes first because the biometric prompt's CryptoObject wraps a Signature
            // that has already been initialised.
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(mCredentialSafe.getPrivateKey(credential.keyPairAlias));
            if (verifyUser) {
                signature = unlockWithBiometrics(signature, context, promptTitle);
            }
            // update and sign run after the unlock, because a key that requires user
            // authentication refuses to sign before it. Any GeneralSecurityException from these
            // steps becomes a NotAllowedError.
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new WebAuthnException("NotAllowedError: could not sign", e);
        }
    }

    private Signature unlockWithBiometrics(Signature signature, Context context, String promptTitle)
            throws WebAuthnException {
        // Before API 28 there is no BiometricPrompt. On the main thread, the await below would
        // block the same looper the prompt's callbacks run on. Both cases refuse up front.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || Looper.myLooper() == Looper.getMainLooper()) {
            throw new WebAuthnException("NotAllowedError: the user cannot be verified here");
        }
        // Success, an error or the negative button each release the latch. Only success sets
        // verified.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean verified = new AtomicBoolean();
        final CancellationSignal cancel = new CancellationSignal();
        Handler main = new Handler(Looper.getMainLooper());
        // The prompt has to be built and shown on the main thread, so it is posted there while
        // this thread waits.
        main.post(() -> new BiometricPrompt.Builder(context)
                .setTitle(promptTitle)
                .setNegativeButton(context.getString(android.R.string.cancel), context.getMainExecutor(),
                        (dialog, which) -> done.countDown())
                .build()
                .authenticate(new BiometricPrompt.CryptoObject(signature), cancel, context.getMainExecutor(),
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                verified.set(true);
                                done.countDown();
                            }

                            @Override
                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                done.countDown();
                            }
                        }));
        try {
            // Blocks with no timeout until one of the callbacks releases the latch.
            done.await();
        } catch (InterruptedException e) {
            // On interrupt, the prompt is cancelled and the interrupt flag is restored, and the
            // method then falls through to the verified check.
            cancel.cancel();
            Thread.currentThread().interrupt();
        }
        if (!verified.get()) {
            throw new WebAuthnException("NotAllowedError: the user was not verified");
        }
        return signature;
    }
}
