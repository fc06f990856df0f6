package com.pelvaro.media.server;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.pelvaro.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The loopback server that hands files to the WebView. It serves GET /&lt;id&gt;/&lt;key&gt;, where id is
 * the one the server was started with and key an entry of UriDescriptorMapper.mapper (put there by
 * Utils.getRewrittenUri). Anything else is answered 404.
 */
public class HttpProxy implements Runnable
{
	private static final String TAG = "com.pelvaro.media.server.HttpProxy";

	private final Context mAppContext;
	private final String mId;
	private final ServerSocket mServerSocket;

	public HttpProxy(Context appContext, String id) throws IOException
	{
		mAppContext = appContext;
		mId = id;
		mServerSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort()
	{
		return mServerSocket.getLocalPort();
	}

	public void close()
	{
		try
		{
			mServerSocket.close();
		} catch (IOException e)
		{
			Log.w(TAG, "close failed: " + e.getMessage());
		}
	}

	@Override
	public void run()
	{
		while (!mServerSocket.isClosed())
		{
			try (Socket socket = mServerSocket.accept())
			{
				serve(socket);
			} catch (IOException e)
			{
				// After close, accept throws. Checking for a closed socket keeps that expected
				// exception out of the log.
				if (!mServerSocket.isClosed())
				{
					Log.w(TAG, "request failed: " + e.getMessage());
				}
			}
		}
	}

	private void serve(Socket socket) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String requestLine = reader.readLine();
		String line;
		// Reads up to the blank line that ends the headers, so the whole request head is consumed
		// before the reply is written.
		while ((line = reader.readLine()) != null && !line.isEmpty())
		{
			// headers are not needed
		}
		OutputStream out = socket.getOutputStream();
		UriDescriptorMapper.holder entry = null;
		// Example: with mId "abc", the line "GET /abc/photo%201.jpg HTTP/1.1" splits into three
		// parts, and the key is decoded to "photo 1.jpg" before lookup. A non-GET, short or
		// foreign-prefixed line leaves entry null and gets a 404.
		String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
		if (parts.length >= 2 && "GET".equals(parts[0]))
		{
			String prefix = "/" + mId + "/";
			if (parts[1].startsWith(prefix))
			{
				entry = UriDescriptorMapper.mapper.get(Uri.decode(parts[1].substring(prefix.length())));
			}
		}
		ParcelFileDescriptor fd = null;
		if (entry != null)
		{
			// A descriptor stored in the entry is reused. Otherwise one is opened from the entry's
			// uri for this request only.
			fd = entry.fd != null ? entry.fd : UriDescriptorMapper.getdescriptorFromUri(entry.uri, mAppContext);
		}
		if (fd == null)
		{
			out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return;
		}
		try (InputStream in = new FileInputStream(fd.getFileDescriptor()))
		{
			String header = "HTTP/1.1 200 OK\r\n"
					+ "Content-Type: " + (entry.type != null ? entry.type : "application/octet-stream") + "\r\n"
					+ "Connection: close\r\n\r\n";
			out.write(header.getBytes(StandardCharsets.ISO_8859_1));
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
			out.flush();
		} finally
		{
			// Only a descriptor opened for this request is closed. A stored one stays open for
			// later requests of the same key.
			if (entry.fd == null)
			{
				fd.close();
			}
		}
	}
}
