package com.pelvaro.mvpn.pinning;

import android.util.Base64;

import com.pelvaro.mvpn.log.LogWriter;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton holding the pinned public keys. The map is keyed by the Base64 of an encoded public
 * key, and each value lists the host names or wildcard CNs that key may serve.
 */
public class CertPinManager {
    private static final String TAG = "MVPN-MITM-CertPinMgr";
    private Object lock;
    private HashMap<String, ArrayList<String>> pinnedKeys;
    private static CertPinManager instance = null;
    private static LogWriter logger = LogWriter.getInstance();

    private boolean pinningEnabled = true;

    private CertPinManager(){
        lock = new Object();
        pinnedKeys = new HashMap<String, ArrayList<String>>();
    }
    public void clearPins(){
        synchronized (lock) {
            pinnedKeys.clear();
        }
    }

    /**
     * The host must be non-null. Exact entries in the pin lists only match if they are already
     * lower case.
     */
    private String normalizeHost(String host){
        // Host names are compared case-insensitively by keeping them in lower case.
        return host.toLowerCase();
    }

    /**
     * Returns normally only when the key is pinned to this host and throws CertificateException
     * otherwise. Map keys must use the same Base64.DEFAULT encoding, line breaks included, or no
     * key will ever match.
     */
    private void verifyKeyHash(String host, byte[] publicKeyBytes)
            throws CertificateException {

        host = normalizeHost(host);

        // Pinned keys are stored as Base64 of the encoded public key
        String receivedPubKeyString = Base64.encodeToString(publicKeyBytes, Base64.DEFAULT);
        // Look up the hosts pinned to this public key
        synchronized (lock) {
            matchPinnedKey(receivedPubKeyString, host);
        }

    }

    /**
     * Never returns false: a miss is reported only by throwing CertificateException.
     */
    private boolean matchPinnedKey(String receivedPubKeyString, String host) throws CertificateException
    {
        ArrayList<String> pinnedTo = pinnedKeys.get(receivedPubKeyString);
        if (pinnedTo == null) {
            logger.error(TAG, String.format("No pinned certificate found for %s", host));
            throw new CertificateException();
        } else {
            if(!pinnedTo.contains(host)){
                // Every pinned entry must be non-empty, or the first-character check throws.
                for(String CNname : pinnedTo){
                    // Wildcard CN, e.g. host.packages.example matches *.packages.example
                    if(CNname.charAt(0) == '*'){
                        // Drops everything up to the first dot and matches by suffix. For example,
                        // "*.packages.example" gives "packages.example", which
                        // "a.packages.example" ends with.
                        String tmpname = CNname.substring(CNname.indexOf('.') + 1);
                        tmpname = tmpname.toLowerCase();
                        if(host.endsWith(tmpname)){
                            // if found, store the CN / hostname in the mapping so that we don't have to do this again
                            pinnedTo.add(host);
                            // The list is held by reference, so the learnt host also appears in
                            // the list that was passed to configure.
                            pinnedKeys.put(receivedPubKeyString, pinnedTo);
                            logger.info(TAG, "Pinned cert found for domain contains CN : " + CNname + "for hostname :" + host);
                            return true;
                        }
                    }
                }
                // Neither the host name nor a wildcard CN matched
                logger.info(TAG,"did not get any pinned cert for : " + host );
                throw new CertificateException();
            }else{
                logger.info(TAG, "Found the cert matching with hostname : " + host);
            }
        }
        return true;
    }
    /**
     * Created lazily on first call. The method is synchronized so concurrent first calls share one
     * instance.
     */
    public static synchronized CertPinManager getInstance() {
        if (instance == null) {
            instance = new CertPinManager();
        }
        return instance;
    }

    /**
     * Validates given host and server certificate.
     *
     * @param host host name
     * @param serverCerts server certificate chain
     * @throws CertificateException if public key is not defined for this host or certificate is invalid
     */
    public void validateServerKey(String host, Certificate[] serverCerts)
            throws CertificateException {
        // With pinning disabled, every chain is accepted without a key check.
        if (pinningEnabled) {
            // Only the leaf certificate's key is checked. An empty chain throws
            // ArrayIndexOutOfBoundsException.
            Certificate endpoint = serverCerts[0];
            byte[] receivedPubKey = endpoint.getPublicKey().getEncoded();
            if (receivedPubKey != null) {
                verifyKeyHash(host, receivedPubKey);
                logger.info(TAG,"Successfully validated server public key.");
            } else {
                logger.error(TAG,"Failed to get encoded public key.");
                throw new CertificateException();
            }
        }
    }
    /**
     * Initialize Pinning Policy
     *
     * @param filteredCertificates Pinned certificates
     * @param pinningRequired Pinning policy
     */
    public void configure(
            HashMap <String, ArrayList<String>> filteredCertificates,
            boolean pinningRequired) {
        logger.info(TAG, "Pinned certificate check " + (pinningRequired ? "":"NOT") +" required.");
        pinningEnabled = pinningRequired;
        // Each call replaces the whole pin set. A null map leaves it empty, so with pinning
        // required every validation then fails.
        if(pinnedKeys != null) {
            clearPins();
        }
        if(null != filteredCertificates && pinnedKeys != null){
            logger.info(TAG, "Adding pinned public keys.");
            synchronized (lock){
                for(String key: filteredCertificates.keySet()){
                    for(String pinnedto : filteredCertificates.get(key)){
                        logger.debug(TAG, "Pinned key: " + key + " --> " + pinnedto);
                    }
                }
                pinnedKeys.putAll(filteredCertificates);
            }
        }
    }

}
