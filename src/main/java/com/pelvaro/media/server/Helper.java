/*
 * Keeps a single local HttpProxy server in static state, running it on its own thread and
 * recording its port and id. A port other than -1 means the server is already started and further
 * start calls do nothing.
 */
package com.pelvaro.media.server;

import android.content.Context;

import com.pelvaro.Log;

public class Helper {
	
	private static HttpProxy server = null;
	private static int port = -1;
	private static String TAG = "com.pelvaro.media.server.Helper";
	
	private static String id = null;

	public synchronized static void startServer(Context appContext, String id) throws Exception
	{
		// Calling setPort(-1) re-enables start, and the previous server is then closed before a
		// new one replaces it.
		if (port != -1) return;
		
		if (server != null)
		{
			server.close();
		}
		
		server = new HttpProxy(appContext, id);
		new Thread(server).start();

		port  = server.getPort();
		Helper.id = id;
		Log.v(TAG, "Server started:Port in helper: "+ port);
	}
	
	public static TunnelRules getInternalUrlConfig(Context appContext){
		TunnelRules tunnelConfig = TunnelRules.getInstance(appContext);
		// Each call starts the instance's run on a new thread and returns immediately.
		new Thread(tunnelConfig).start();
		return tunnelConfig;
	}

	public static int getPort ()
	{
		return port;
	}

	public static void setPort (int p)
	{
		port = p;
	}
	public static String getId ()
	{
		return id;
	}
	


}
