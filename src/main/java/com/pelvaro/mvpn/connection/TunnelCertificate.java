/*
 * Builds a self-signed certificate and a TLS server context for it the first time either is asked
 * for, then hands both out. ensureCreated generates an RSA key pair and assembles the to-be-signed
 * structure by hand from DER elements built with der and concat. It signs that structure, parses
 * the result back through CertificateFactory, and puts key and certificate into an in-memory key
 * store behind a KeyManagerFactory. Both getters are synchronized on the class and call
 * ensureCreated, so the certificate and the socket factory are made together once and then shared.
 */
package com.pelvaro.mvpn.connection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The certificate the local proxy shows its clients when it terminates their TLS (CONNECT): a
 * self-signed RSA certificate made once per process. The app accepts it by itself (see
 * MicroVPNSDK.getTunnelCertificate); it names the proxy, not the sites behind it.
 */
public final class TunnelCertificate {

    private static final String SUBJECT = "CN=mvpn tunnel";
    private static final byte[] SHA256_WITH_RSA = {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b};
    private static final byte[] COMMON_NAME = {0x55, 0x04, 0x03};

    /**
     * Set last in ensureCreated, so a non-null value means serverSocketFactory is set too. An
     * exception part-way leaves both unset, and the next call starts over.
     */
    private static X509Certificate certificate;
    private static SSLSocketFactory serverSocketFactory;

    private TunnelCertificate() {
    }

    public static synchronized X509Certificate getCertificate() throws GeneralSecurityException {
        ensureCreated();
        return certificate;
    }

    /** Factory of server-side sockets that present the certificate. */
    public static synchronized SSLSocketFactory getServerSocketFactory() throws GeneralSecurityException {
        ensureCreated();
        return serverSocketFactory;
    }

    private static void ensureCreated() throws GeneralSecurityException {
        if (certificate != null) {
            return;
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keys = kpg.generateKeyPair();

        long now = System.currentTimeMillis();
        byte[] algorithm = der(0x30, concat(der(0x06, SHA256_WITH_RSA), new byte[]{0x05, 0x00}));
        byte[] name = der(0x30, der(0x31, der(0x30, concat(der(0x06, COMMON_NAME),
                der(0x0c, SUBJECT.substring(3).getBytes(StandardCharsets.UTF_8))))));
        // The certificate is valid from one day before now until 365 days after now.
        byte[] validity = der(0x30, concat(utcTime(now - 24L * 3600 * 1000), utcTime(now + 365L * 24 * 3600 * 1000)));
        // BigInteger(64, random) lies in 0 to 2^64-1, and adding one keeps the serial above zero.
        // toByteArray is two's complement and adds a leading zero byte when the top bit is set, so
        // the INTEGER stays positive.
        byte[] serial = der(0x02, new BigInteger(64, new SecureRandom()).add(BigInteger.ONE).toByteArray());
        // version 1: serial, algorithm, issuer, validity, subject, key
        byte[] tbs = der(0x30, concat(serial, algorithm, name, validity, name, keys.getPublic().getEncoded()));

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(tbs);
        // The leading zero is the BIT STRING's count of unused bits, which comes before the
        // signature bytes.
        byte[] signature = concat(new byte[]{0}, signer.sign());
        byte[] encoded = der(0x30, concat(tbs, algorithm, der(0x03, signature)));

        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));

        // The empty password guards only this in-memory store, and the same array must reach both
        // setKeyEntry and kmf.init.
        char[] password = new char[0];
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try {
            keyStore.load(null, password);
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
        keyStore.setKeyEntry("tunnel", keys.getPrivate(), password, new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext server = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source make the context use its defaults; the key
        // managers supply the certificate it presents.
        server.init(kmf.getKeyManagers(), null, null);

        serverSocketFactory = server.getSocketFactory();
        certificate = cert;
    }

    private static byte[] utcTime(long millis) {
        // Twelve digits and a Z, in UTC: the UTCTime form with a two-digit year.
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, format.format(new Date(millis)).getBytes(StandardCharsets.US_ASCII));
    }

    /** One DER element: tag, length, content. */
    private static byte[] der(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = content.length;
        // Lengths below 128 take the short form. Longer ones take 0x80 plus the number of length
        // bytes, then the length big-endian. For example, 300 (0x012C) is written as 0x82 0x01
        // 0x2C.
        if (len < 0x80) {
            out.write(len);
        } else {
            int bytes = len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                // write(int) keeps only the low eight bits, so each shift emits the next byte,
                // starting from the highest.
                out.write(len >> (8 * i));
            }
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
