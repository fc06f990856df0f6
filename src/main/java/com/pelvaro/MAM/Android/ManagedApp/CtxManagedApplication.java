/*
 * Backs the managed-app crypto and data-protection calls with platform crypto and in-memory state.
 * PBEncrypt and PBDecrypt derive one key from the salt, iteration count and password, so
 * decryption works only when all three match. The migration calls share the marked-path set and
 * the pending count. The file list skips marked files, EDPMigrateFile marks them, and the status
 * reads completed only after a listing came back empty.
 */
package com.pelvaro.MAM.Android.ManagedApp;

import android.content.Context;

import com.pelvaro.mdx.managers.PolicyManager;
import com.pelvaro.mdx.plugins.Encryption;
import com.pelvaro.mdx.plugins.Features;
import com.pelvaro.mdx.sdk.MDXEncryption;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The managed-app framework's crypto and data-protection entry points, which MDXProvider finds by
 * name: random bytes, hashes, password-based encryption (PBKDF2-HMAC-SHA256 key, AES-GCM with
 * the IV in front), and the EDP compliance check and file migration.
 */
public class CtxManagedApplication {

    private static final SecureRandom random = new SecureRandom();
    private static final String[] HASHES = {"MD5", "SHA-1", "SHA-256"};
    /**
     * Absolute paths marked by EDPMigrateFile; held in memory only, so the set starts empty in
     * each process.
     */
    private static final Set<String> migrated = new HashSet<String>();
    private static int migrationStatus = MDXEncryption.EDP_MIGRATION_STATUS_PENDING;
    /**
     * Stays -1 until EDPGetMigrationFileList runs, so the status cannot read completed before a
     * first listing.
     */
    private static int pendingFiles = -1;

    public static boolean isEncryptionSupported() {
        return isCryptoSupported();
    }

    /**
     * Probes both algorithms that PBEncrypt and PBDecrypt need; a provider lacking either gives
     * false.
     */
    public static boolean isCryptoSupported() {
        try {
            Cipher.getInstance("AES/GCM/NoPadding");
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Fills the buffer in place and always returns true.
     */
    public static boolean fillWithRandom(byte[] buffer) {
        random.nextBytes(buffer);
        return true;
    }

    /** type 0: MD5, 1: SHA-1, 2: SHA-256; null for another type. */
    public static byte[] performHash(int type, byte[] buffer) throws GeneralSecurityException {
        if (type < 0 || type >= HASHES.length) {
            return null;
        }
        // For example, type 2 gives a 32-byte SHA-256 digest.
        return MessageDigest.getInstance(HASHES[type]).digest(buffer);
    }

    private static SecretKeySpec key(byte[] salt, int iterationCount, char[] password) throws GeneralSecurityException {
        // Derives a 256-bit AES key; a non-positive iteration count makes PBEKeySpec throw
        // IllegalArgumentException.
        byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password, salt, iterationCount, 256)).getEncoded();
        return new SecretKeySpec(encoded, "AES");
    }

    public static byte[] PBEncrypt(byte[] data, byte[] salt, int iterationCount, char[] password) throws GeneralSecurityException {
        // A fresh random 12-byte IV on each call, so the same data and password encrypt to
        // different bytes.
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(salt, iterationCount, password), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(data);
        // Output is the IV, then ciphertext as long as the data, then the 16-byte tag: 5 bytes of
        // data give 12 + 5 + 16 = 33 bytes.
        return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
    }

    /** Throws when the password, salt or data do not match. */
    public static byte[] PBDecrypt(byte[] data, byte[] salt, int iterationCount, char[] password) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are the IV written by PBEncrypt and the rest is ciphertext and tag.
        // The tag is checked in doFinal, which throws AEADBadTagException on any mismatch.
        cipher.init(Cipher.DECRYPT_MODE, key(salt, iterationCount, password), new GCMParameterSpec(128, data, 0, 12));
        return cipher.doFinal(data, 12, data.length - 12);
    }

    public static int EDPCheckCompliance(Context context) {
        PolicyManager.initialize(context);
        return Encryption.getPlugin().edpCheckCompliance(context, PolicyManager.getPasscodeMode(),
                Features.getPlugin().getFeatureFlags(context), false);
    }

    /** The device's file encryption protects the file: it is counted as migrated. */
    public static synchronized boolean EDPMigrateFile(File file) {
        // Returns false for a missing file or a path already marked; existence is checked first,
        // so a missing file is never added.
        return file.exists() && migrated.add(file.getAbsolutePath());
    }

    /** A delay puts the migration off; otherwise it is pending. */
    public static synchronized void EDPSetMigrationStatus(int migrationPriority, int delaySeconds) {
        // Example: a delay of 30 gives delayed, and 0 or less gives pending; neither overrides
        // completed once a listing was empty.
        migrationStatus = delaySeconds > 0 ? MDXEncryption.EDP_MIGRATION_STATUS_DELAYED : MDXEncryption.EDP_MIGRATION_STATUS_PENDING;
    }

    /** Completed once the last file list had nothing left to migrate. */
    public static synchronized int EDPGetMigrationStatus() {
        return pendingFiles == 0 ? MDXEncryption.EDP_MIGRATION_STATUS_COMPLETED : migrationStatus;
    }

    /** The app's files not migrated yet. */
    public static synchronized List<File> EDPGetMigrationFileList(Context context) {
        List<File> files = new ArrayList<File>();
        collect(context.getFilesDir(), files);
        // The status uses this count until the next listing; e.g. 3 files with 1 marked gives 2.
        pendingFiles = files.size();
        return files;
    }

    private static void collect(File dir, List<File> into) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    collect(file, into);
                } else if (!migrated.contains(file.getAbsolutePath())) {
                    into.add(file);
                }
            }
        }
    }
}
