package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;
import com.pelvaro.cck.core.util.Strings;

import java.util.ArrayList;

/**
 * Represents (where practical) the low-level configuration settings of the SSLSDK.  It also provides several
 * native configuration setters/getters for SSLSDK.
 */
public class CCKConfig implements Cloneable
{
    /** internal, Protocol TLS 1.0 constant value */
    public static final int SSL_PROTOCOL_VERSION_TLS10 = 0x01;

    /** internal, Protocol TLS 1.1 constant value */
    public static final int SSL_PROTOCOL_VERSION_TLS11 = 0x02;

    /** internal, Protocol TLS 1.2 constant value */
    public static final int SSL_PROTOCOL_VERSION_TLS12 = 0x04;

    /** internal, Protocol TLS 1.3 constant value */
    public static final int SSL_PROTOCOL_VERSION_TLS13 = 0x08;

    /** internal, Protocol DTLS 1.0 constant value */
    public static final int SSL_PROTOCOL_VERSION_DTLS10 = 0x10;

    /** internal, Protocol DTLS 1.2 constant value */
    public static final int SSL_PROTOCOL_VERSION_DTLS12 = 0x20;

    /** internal, combining all TLS based protocols as flags, for callers convenience */
    public static final int SSL_PROTOCOL_VERSION_TLS_ALL = (
            SSL_PROTOCOL_VERSION_TLS10 |
            SSL_PROTOCOL_VERSION_TLS11 |
            SSL_PROTOCOL_VERSION_TLS12 |
            SSL_PROTOCOL_VERSION_TLS13);

    /* protocol names and its bits for flags */
    static final String[] PROTOCOL_NAMES = {
            "TLSv1",
            "TLSv1.1",
            "TLSv1.2",
            "TLSv1.3",
            "DTLSv1.0",
            "DTLSv1.2" };

    /**
     * Must stay index-aligned with PROTOCOL_NAMES: entry i in both arrays is the same protocol.
     * Reordering one array without the other maps names to the wrong bits.
     */
    static final int[] PROTOCOL_BITS = {
            SSL_PROTOCOL_VERSION_TLS10,
            SSL_PROTOCOL_VERSION_TLS11,
            SSL_PROTOCOL_VERSION_TLS12,
            SSL_PROTOCOL_VERSION_TLS13,
            SSL_PROTOCOL_VERSION_DTLS10,
            SSL_PROTOCOL_VERSION_DTLS12 };

    public static final String[] CTX_SUPPORTED_CIPHERSUITES = {
            "TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA" };

    /**
     * Lists enabled protocol names in table order. For example, protocols = 0x06 gives {"TLSv1.1",
     * "TLSv1.2"}, and a mask of 0 gives an empty array. The capacity of 4 is only an initial size.
     */
    String[] getProtocolNames()
    {
        ArrayList<String> list = new ArrayList<String>(4);

        for(int i = 0; i < PROTOCOL_NAMES.length; i++)
            if((protocols & PROTOCOL_BITS[i]) == PROTOCOL_BITS[i])
                list.add(PROTOCOL_NAMES[i]);

        return list.toArray(new String[list.size()]);
    }

    
    /**
     * Determine compliance mode in effect.
     */
    public enum ComplianceMode
    {
        SSLSDK_OPEN, SSLSDK_SP_800_52
    }

    /**
     * Set of cipher suites; allowing restriction to particular cipher suites.
     */
    public enum CipherSuites
    {
        /** common set */
        CIPHER_COM,

        /** government set */
        CIPHER_GOV,

        /** all cipher suites supported */
        CIPHER_ALL
    }

    /**
     * Policy for defining how much of the certificate chain is to be built.
     */
    public enum ChainBuildingPolicy
    {
        /** build the chain from certificates known to the peer */
        CHAIN_BUILD_SERVER,

        /** build the chain from certificates known to this platform */
        CHAIN_BUILD_OS,

        /** build the chain from both certificates known to this platform as well as the peer */
        CHAIN_BUILD_SERVER_OR_OS
    }

    /**
     * Policy for determining whether chain revocation is checked, and the strictness of that check.
     */
    public enum RevocationPolicy
    {
        /** chain revocation is not checked */
        NO_CHECK,

        NO_NETWORK_ACCESS,

        CHECK,

        MUST_CHECK,

        MUST_CHECK_ALL
    }

    private int protocols;
    private String handle;
    private String commonName;

    /**
     * The native policy is created before any field is set; it stores the policy handle in
     * handle, which is kept. A failing status throws, and no instance is produced.
     */
    CCKConfig(int protocols) throws CitrixSSLException
    {
        CitrixSSLException.checkStatus(nativePolicyCreate());
        this.protocols = protocols;
    }

    /**
     * Matching is exact and case-sensitive; an unknown name gives -1. A null name throws
     * NullPointerException from compareTo.
     */
    private static int indexOfProtocol(String prot)
    {
        for(int i = 0; i < PROTOCOL_NAMES.length; i++)
            if(PROTOCOL_NAMES[i].compareTo(prot) == 0)
                return i;
        return -1;
    }

    /**
     * ORs together the bits of the named protocols, so a repeated name adds nothing. For example,
     * {"TLSv1.2", "TLSv1.3"} gives 0x04 | 0x08 = 0x0C. An empty array gives 0. In non-strict mode,
     * unknown names are skipped, so input with only unknown names also gives 0.
     */
    static int toProtocolMask(String[] protocols, boolean strict)
    {
        int mask = 0;

        for(String prot : protocols)
        {
            if (CCK.isDebugEnabled())
                Debug.logd("client trying to enable protocol [%s]", prot);

            int index = indexOfProtocol(prot);

            if(index < 0)
            {
                // fail if this is in strict mode and we have an unrecognized protocol
                if(strict)
                    throw new IllegalArgumentException("Unsupported protocol " + prot);
            }
            else
            {
                mask |= PROTOCOL_BITS[index];
            }
        }

        return mask;
    }

    /** edge helper, to construct the default protocol flags to be used */
    public static int getDefaultProtocols()
    {
        // This is the standard JSSE client protocol property, read as a comma-separated list.
        // Parsing is non-strict, so a property containing only unknown names yields 0, not the
        // default.
        final String prots = System.getProperty("jdk.tls.client.protocols");

        if(prots != null)
            return toProtocolMask(Strings.split(prots, ','), false);
        else
            return SSL_PROTOCOL_VERSION_TLS_ALL;
    }

    /** edge helper, to compute protocol max bytes overhead */
    public static int getMaxProtocolOverhead(int protocols)
    {
        return nativeGetProtocolMaxByteOverhead(protocols);
    }

    String getHandle()
    {
        return handle;
    }

    private native int nativePolicyCreate();

    private native static int nativeGetProtocolMaxByteOverhead(int protocols);

    private native int nativePolicySet2ForContext(long ctxptr, int allowedProtocols, byte[] address, int port);
    
    /**
     * set the peer host name.
     * @param hostName
     * @return status
     */
    private native int nativePolicySetCommonName(String hostName);

    private native int nativePolicySetClientCertificateSelector(ClientCertificateSelector sel);

    native void nativePolicyAddCA(byte[] buffer);

    private native void nativeSetCipherSuites(int ciphersuites);

    private native void nativeSetChainBuildingPolicy(int chainBuildingPolicy);

    private native void nativeSetRevocation(int rev);

    private native void nativeAllowLegacyHelloMessages(boolean allow);

    void setContextAddress(long ctx, byte[] address, int port) throws CitrixSSLException
    {
        // address and port affect only logging. The native call always receives them unchanged,
        // even when null or 0.
        if(address != null && port != 0)
        {
            if (CCK.isDebugEnabled())
                Debug.logd("address is " + CCK.prettyDecBytes(address) + " port " + port);
        }
        // Sends the mask held at this moment, so setProtocols only takes effect if called before
        // this.
        CitrixSSLException.checkStatus(nativePolicySet2ForContext(ctx, protocols, address, port));
    }
    
    /** 
     * exposes linked native SSLSDK policy object method to set certificate chain buiding policy
     * 
     * @param chainBuildingPolicy SSLSDK ChainBuildingPolicy 
     */
    void setChainBuildingPolicy(ChainBuildingPolicy chainBuildingPolicy)
    {
        // Native code receives the enum ordinal, so the constant order in these enums must not
        // change. Inserting a constant shifts every later value.
        nativeSetChainBuildingPolicy(chainBuildingPolicy.ordinal());
    }

    /** 
     * exposes linked native SSLSDK policy object method to cipher suites to be offered
     * 
     * @param cipherSuites SSLSDK CipherSuites 
     */
    void setCipherSuites(CipherSuites cipherSuites)
    {
        // The ordinal of CipherSuites is sent; its constant order is part of the native contract.
        nativeSetCipherSuites(cipherSuites.ordinal());
    }

    /**
     * exposes linked native SSLSDK policy object method to set revocation policy
     * 
     * @param revocationPolicy SSLSDK RevocationPolicy
     */
    void setRevocationPolicy(RevocationPolicy revocationPolicy)
    {
        // The ordinal of RevocationPolicy is sent; its constant order is part of the native
        // contract.
        nativeSetRevocation(revocationPolicy.ordinal());
    }

    /** internal, sets the client certificate selector on the native policy */
    void setClientCertificateSelector(ClientCertificateSelector selector) throws CitrixSSLException
    {
        CitrixSSLException.checkStatus(nativePolicySetClientCertificateSelector(selector));
    }

    /** helper, sets the enabled protocols by name; unsupported names are rejected */
    void setProtocols(String[] protocols)
    {
        // Strict mode: an unknown name throws IllegalArgumentException before the assignment,
        // leaving the current mask unchanged.
        this.protocols = toProtocolMask(protocols, true);
    }

    /** returns the peer common name */
    String getCommonName()
    {
        return commonName;
    }

    /**
     * Object.clone copies fields only and runs no constructor, so no new native policy is created
     * for the copy.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Identity equality, consistent with the identity hash below.
        return super.equals(obj);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    /** allow legacy hello messages */
    public void setAllowLegacyHelloMessages(boolean allow)
    {
        nativeAllowLegacyHelloMessages(allow);
    }

    /**
     * explicitly sets the peer host name. 
     * 
     * @param hostName - the target hostname of the peer
     * @throws CitrixSSLException
     */
    public void setCommonName(String hostName) throws CitrixSSLException
    {
        // The Java-side name is stored before the native call, so it is updated even when
        // checkStatus throws.
        commonName = hostName;
        CitrixSSLException.checkStatus(nativePolicySetCommonName(hostName));
    }
    
    /**
     * sets the peer host name. 
     * 
     * @param hostName - the target hostname of the peer
     * @throws CitrixSSLException
     */
    public void setPeerCommonName(String hostName) throws CitrixSSLException
    {
        commonName = hostName;
        CitrixSSLException.checkStatus(nativePolicySetCommonName(hostName));
    }
}
