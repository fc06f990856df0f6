/*
 * Robolectric tests of certificate pinning with a key the MAM agent supplies, and of
 * MDXEncryption's password-based encryption, hashing, compliance check and file migration. The
 * pinning test pins one EC public key for a wildcard host at the agent. It checks that
 * FirstSeenCertificatePinningManager accepts that key for a matching host in any letter case, and
 * throws CertificateException for another key or for a host outside the pattern. The encryption
 * test first initializes MDXEncryption, then round-trips a secret, checks compliance, and migrates
 * one new file until none are pending.
 */
package com.pelvaro.mdx.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.pelvaro.stubs.agent.MamAgentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinningAndEncryptionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an X.509 certificate that carries only the key. It encodes to no bytes and its verify
     * methods throw nothing, so the pinning checks here depend on getPublicKey.
     */
    private static Certificate certificate(final PublicKey key) {
        return new Certificate("X.509") {
            @Override public byte[] getEncoded() { return new byte[0]; }
            @Override public void verify(PublicKey k) { }
            @Override public void verify(PublicKey k, String provider) { }
            @Override public String toString() { return "test certificate"; }
            @Override public PublicKey getPublicKey() { return key; }
        };
    }

    @Test
    public void pinnedKeyFromTheAgentValidatesItsHostsOnly() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        PublicKey pinned = generator.generateKeyPair().getPublic();
        PublicKey other = generator.generateKeyPair().getPublic();
        MamAgentProvider agent = Robolectric.setupContentProvider(MamAgentProvider.class, MamAgentProvider.AUTHORITY);
        Bundle host = new Bundle();
        host.putString("host", "*.corp.example");
        // The pinned key is sent as base64 of its encoded form, with the host pattern in the
        // extras.
        agent.call("putPinnedKey", Base64.encodeToString(pinned.getEncoded(), Base64.DEFAULT), host);

        FirstSeenCertificatePinningManager manager = FirstSeenCertificatePinningManager.getInstance(context);
        // A mixed-case host still matches *.corp.example, so the host comparison ignores case.
        manager.validateWithPinnedCertificate("Mail.Corp.Example", new Certificate[] {certificate(pinned)});
        try {
            manager.validateWithPinnedCertificate("mail.corp.example", new Certificate[] {certificate(other)});
            fail("a key that is not pinned passed");
        } catch (CertificateException expected) {
        }
        try {
            // mail.other.example lies outside the wildcard, so even the pinned key is refused.
            manager.validateWithPinnedCertificate("mail.other.example", new Certificate[] {certificate(pinned)});
            fail("a host the key is not pinned for passed");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void cryptoAndDataProtectionGoThroughTheFramework() throws Exception {
        MDXEncryption.initializeEncryption(context);
        assertTrue(MDXEncryption.isEncryptionSupported());
        // A 16-byte salt is filled with random bytes and then used for both encryption and
        // decryption.
        byte[] salt = new byte[16];
        assertTrue(MDXEncryption.fillWithRandom(salt));
        // Encryption and decryption use the same salt, 1000 iterations and the same password.
        byte[] sealed = MDXEncryption.PBEncrypt("secret".getBytes(StandardCharsets.UTF_8), salt, 1000, "pw".toCharArray());
        assertArrayEquals("secret".getBytes(StandardCharsets.UTF_8), MDXEncryption.PBDecrypt(sealed, salt, 1000, "pw".toCharArray()));
        // a wrong password does not decrypt
        assertNull(MDXEncryption.PBDecrypt(sealed, salt, 1000, "px".toCharArray()));
        // The digest is checked only by its length, 32 bytes, for one byte of input.
        assertEquals(32, MDXEncryption.performHash(2, new byte[] {1}).length);

        // unencrypted storage is reported by the compliance check
        assertEquals(MDXEncryption.EDP_COMPLIANCE_ERROR_FS_NOT_ENCRYPTED,
                MDXEncryption.edpCheckCompliance(context) & MDXEncryption.EDP_COMPLIANCE_ERROR_FS_NOT_ENCRYPTED);

        // A new file in the app's files directory becomes the one file pending migration.
        File file = new File(context.getFilesDir(), "page.html");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        List<File> pending = MDXEncryption.edpGetMigrationFileList(context);
        assertEquals(1, pending.size());
        // Once the file is migrated, the pending list is empty and the status reads COMPLETED.
        assertTrue(MDXEncryption.edpMigrateFile(context, file));
        assertTrue(MDXEncryption.edpGetMigrationFileList(context).isEmpty());
        assertEquals(MDXEncryption.EDP_MIGRATION_STATUS_COMPLETED, MDXEncryption.edpGetMigrationStatus(context));
    }
}
