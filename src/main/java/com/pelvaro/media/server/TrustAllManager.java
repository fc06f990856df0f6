package com.pelvaro.media.server;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts every certificate chain. CustomSSLSocketFactory uses it only when built with trustAll.
 */
public class TrustAllManager implements X509TrustManager
{
	public TrustAllManager()
	{
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
	{
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
	{
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[0];
	}
}
