package com.pelvaro.media.server;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;

import java.util.UUID;

/**
 * Where the WebView finds a previewed file: through the loopback server (Helper) when it runs,
 * else the file's own URI.
 */
public class Utils
{
	private static final String LOOPBACK = "127.0.0.1";

	/**
	 * With the loopback server started and viaServer set, the file is registered in
	 * UriDescriptorMapper and its server address returned; otherwise the original URI is.
	 */
	public static Uri getRewrittenUri(Uri originalUri, String mimeType, Context context, boolean viaServer)
	{
		int port = Helper.getPort();
		if (!viaServer || port == -1 || Helper.getId() == null)
		{
			return originalUri;
		}
		UriDescriptorMapper.holder entry = new UriDescriptorMapper.holder();
		entry.uri = originalUri;
		entry.type = mimeType;
		String key = UUID.randomUUID().toString();
		synchronized (UriDescriptorMapper.mapper)
		{
			UriDescriptorMapper.mapper.put(key, entry);
		}
		return new Uri.Builder().scheme("http").encodedAuthority(LOOPBACK + ":" + port)
				.appendPath(Helper.getId()).appendPath(key).build();
	}

	/**
	 * True when the certificate error is for a page on this device's loopback address.
	 */
	public static boolean isLoopbackSSLError(SslError error)
	{
		if (error == null || error.getUrl() == null)
		{
			return false;
		}
		String host = Uri.parse(error.getUrl()).getHost();
		return LOOPBACK.equals(host) || "localhost".equalsIgnoreCase(host);
	}
}
