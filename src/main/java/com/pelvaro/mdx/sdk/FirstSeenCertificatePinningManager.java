package com.pelvaro.mdx.sdk;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class which verifies the pinned certificates
 */
public class FirstSeenCertificatePinningManager {
    /**
     * Keyed by the Base64 of an encoded public key. Each value lists host names, where an entry
     * starting with '*' is a wildcard; matched host names are appended to these lists.
     */
    private static final String TAG = "FirstSeenCertPinMgr";
    private Context mContext;
    private HashMap<String, ArrayList<String>> mPinnedPublicKeys = new HashMap<String, ArrayList<String>>();
    private static FirstSeenCertificatePinningManager s_instance;
    private Object cacheLock = new Object();

    /**
     * Get instance of FirstseenCertificatePinningManager which is a singleton interface
     * @param context context of an activity
     * @return singleton instance of FirstSeenCertificatePinningManager
     */
     public static synchronized FirstSeenCertificatePinningManager getInstance(Context context)
     {
         // Only the context passed on the first call is kept; contexts from later calls are
         // ignored.
         if (s_instance == null) {
             s_instance = new FirstSeenCertificatePinningManager(context);
         }

         return s_instance;
     }

   private  FirstSeenCertificatePinningManager(Context context) {
       mContext = context;
       // With a null context the map stays empty, so every lookup first fails and goes through the
       // reload path.
       if (context != null)
         mPinnedPublicKeys = MDXProvider.getPinnedPublicKeys(context);
     }

     /**
      * Uses the given map as is and leaves mContext null; wildcard matches add to the caller's
      * lists.
      */
     FirstSeenCertificatePinningManager(HashMap<String, ArrayList<String>> pinnedPublicKeys) {
           mPinnedPublicKeys = pinnedPublicKeys;
     }
    /**
     * Checks whether the pinned Certificate can be verified with the certificate presented in the session.
     *
     * @param certHashKey -Hask key of the certificate
     * @param hostName - The host name to which the application has connected
     * @return true if validation of certificate is success
     * @throws CertificateException
     */
    private boolean checkPinnedCert(String certHashKey, String hostName) throws CertificateException {

           boolean ret = false;

           // A missing key or host gets exactly one reload from MDXProvider and one retry. A
           // second CertificateException propagates to the caller.
           try {
             ret = checkAvailablePinnedCert(certHashKey, hostName);
           }
           catch (CertificateException e) {
              // Try to fetch the pinned certificate again
              synchronized(cacheLock) {
                mPinnedPublicKeys = MDXProvider.getPinnedPublicKeys(mContext);
              }
              Log.d(TAG, "Rechecking with newly fetched pinned certificates");
              ret = checkAvailablePinnedCert(certHashKey, hostName);
           }
           return ret;
    }

    /**
     * Checks the host name against the host names pinned for the given public key hash.
     *
     * @param certHashKey - Hask key of the certificate
     * @param hostName - The host name to which the application has connected
     * @return true if validation of certificate is success
     * @throws CertificateException
     */
    boolean checkAvailablePinnedCert(String certHashKey, String hostName) throws CertificateException {
        synchronized (cacheLock) {

        // The key must be the exact string built in validateWithPinnedPublicKey, including the
        // line breaks added by Base64.DEFAULT.
        ArrayList<String> certList = mPinnedPublicKeys.get(certHashKey);
        if (certList == null) {
            Log.e(TAG, String.format("No pinned certificate found for %s",hostName));
            throw new CertificateException();
        }

        // Exact entries are tried before wildcards. hostName is already lower-cased, but entries
        // are compared case-sensitively here.
        for(String pinnedCert : certList) {
            if(pinnedCert.equals(hostName))
            {
                Log.i(TAG,"Found the cert matching with hostname : " + hostName);
                return true;
            }
        }
        for(String pinnedCert : certList) {
       // Add another loop to check domain contains hostname of the app

            if(pinnedCert.charAt(0)=='*')
            {
                // Keeps everything after the first dot, e.g. "*.Example.com" becomes
                // "example.com". That suffix matches "example.com" and "a.b.example.com", but not
                // "badexample.com".
                String ret = pinnedCert.substring(pinnedCert.indexOf('.')+1);
                //lets convert the ret to lower case to make sure it matches
                ret=ret.toLowerCase();
                if(hostName.equals(ret) || hostName.endsWith("." + ret))
                {
                   //Cert already present, let's update the list and return true
                    certList.add(hostName);
                    mPinnedPublicKeys.put(certHashKey,certList);
                    Log.d(TAG,"Pinned cert found for domain contains CN : " + pinnedCert + "for hostname :" +hostName);
                    return true;
                }else
                    continue;
            }else
                continue;
        }
        //not found, reject the certificate
        Log.i(TAG,"Did not get any pinned cert for : " +hostName);
        // This method either returns true or throws, so callers only need to handle the exception.
        throw new CertificateException();
        }
    }

    /**
     * Checks whether the presented certificates are valid according to the pinned certificates
     *
     * @param hostname hostname
     * @param certs presented certificate
     * @throws CertificateException
     */
     public void validateWithPinnedCertificate(String hostname, Certificate[] certs) throws CertificateException{
         PublicKey publicKey = null;
         byte[] publicKeyEncoded = null;

         // Only the leaf certificate's key is pinned; certs must hold at least one element.
         publicKey = certs[0].getPublicKey();
         publicKeyEncoded = publicKey.getEncoded();
         // getEncoded returns null when the key has no encoded form, so there is nothing to look
         // up.
         if (publicKeyEncoded == null) {
            Log.e(TAG, "Failed to get encoded public key.");
            throw new CertificateException();
         }
         validateWithPinnedPublicKey(hostname, publicKeyEncoded);
     }

     /**
      * Checks whether the presented certificate is valid according to the pinned certificate
      *
      * @param hostname hostname
      * @param publicKeyEncoded presented certificate
      * @throws CertificateException
      */
      private void validateWithPinnedPublicKey(String hostname, byte[] publicKeyEncoded) throws CertificateException{
          hostname = normalizeHostName(hostname);
          // Base64.DEFAULT wraps lines and ends with a newline; pinned keys must be encoded the
          // same way to match.
          String encodedAsString = Base64.encodeToString(publicKeyEncoded, Base64.DEFAULT);
          // The boolean result is not needed because failure is reported only by
          // CertificateException.
          checkPinnedCert(encodedAsString, hostname);
      }

    /**
     * Normalize the host name by converting it to lower case without modifying
     * the instance of the host name.
     *
     * @param hostname is name of the host
     * @return normalized string
     */
      private String normalizeHostName(String hostname) {
          return hostname.toLowerCase();
      }
      /**
       * Clear all pinned certificates from cache
       */
       public void clearAllPinnedCertificates() {
           // Takes the same lock as the reload, so a clear cannot interleave with the map being
           // swapped.
           synchronized(cacheLock) {
             mPinnedPublicKeys.clear();
           }
       }
}
