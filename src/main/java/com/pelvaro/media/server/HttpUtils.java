/*
 * Static helpers for the media server's HTTP handling: log request and response headers, and
 * obtain URL-translation data. getTranslatedUrlBundle calls a static method found by reflection,
 * and getUrlFromBundle reads the "translatedurl" string from the returned Bundle.
 * getInternalURLInfoBundle queries a content provider and rebuilds a Bundle from a Base64-encoded,
 * marshalled Parcel held in a single cursor column.
 */
package com.pelvaro.media.server;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvaro.Log;

import java.lang.reflect.Method;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class HttpUtils
{
	private static final String TAG = HttpUtils.class.getName();

	/**
	 * The scheme and URI_AUTHORITY form the query Uri together with the path. The Builder only
	 * records each part until build(), so the order of the setter calls does not matter.
	 */
	public static final String URI_SCHEME = "citrix";

	private static final String MDX_PROVIDER = "com.pelvaro.work.MDXProvider";
	public static final String URI_AUTHORITY = "mdxmdm";

	private static final String URI_PATH_GET_INTERNAL_URL_INFO = "internalURLInfo";
	private static final String COLUMN_INTERNAL_URL_INFO = "internalUrlInfo";

	static public void printHeaders(HttpResponse rsp)
	{
		Log.d(TAG, "--------Response HEADERS START HTTPS--------");
		Log.d(TAG, rsp.getStatusLine().toString());
		for (Header ch : rsp.getAllHeaders())
			Log.d(TAG, ch.getName() + " : " + ch.getValue());

		Log.d(TAG, "--------Response HEADERS END HTTPS--------");
	}

	public static void printHeaders(final HttpRequest httpRequest)
	{

		Log.d(TAG, "--------Request HEADERS START--------");
		Log.d(TAG, httpRequest.getRequestLine().toString());
		for (Header ch : httpRequest.getAllHeaders())
			Log.d(TAG, ch.getName() + " : " + ch.getValue());

		Log.d(TAG, "--------Request HEADERS END--------");
	}
	
	/**
	 * Returns null when the class or method cannot be found, the call throws, or the method
	 * returns null. A non-Bundle result throws ClassCastException at the cast.
	 */
	public static Bundle getTranslatedUrlBundle(String url, boolean noDomain, boolean forcedomain, Context context) {
	    Object bundleObj = invokeMethod("com.pelvaro.MAM.Android.AuthSSO.pkop.MDXProvider", "getTranslatedUrl",
	            new Class [] {Context.class, String.class, boolean.class, boolean.class},
	            new Object [] {context, url, noDomain, forcedomain}
	            );
	    return (Bundle) bundleObj;
	}


	/**
	 * Get the details of how to tunnel the request.
	 * returns Bundle with tunnel detail or null if there is no tunnelling required
	 * 
	 * */
	public static Bundle getInternalURLInfoBundle(Context appContext)
	{
		Bundle bundle = null;
		ContentResolver resolver = citrix.android.content.Context.getContentResolver(appContext);
		// The provider is looked up by its authority name. A null client means no such provider is
		// installed, so the else branch logs and null is returned.
		ContentProviderClient client = resolver.acquireContentProviderClient(MDX_PROVIDER);
		Cursor cursor = null;

		String path = URI_PATH_GET_INTERNAL_URL_INFO;

		Log.d(TAG, "mdxprovider call path " + path);

		if (client != null)
		{
			try
			{
				Uri.Builder uriBuilder = new Uri.Builder();
				uriBuilder.scheme(URI_SCHEME).path(path).authority(URI_AUTHORITY);
				Uri uri = uriBuilder.build();
				cursor = client.query(uri, null, null, null, null);

				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						// The column holds Base64 text without line breaks. The decoded bytes are
						// a marshalled Parcel, and setDataPosition(0) is needed before readBundle
						// because unmarshall leaves the position at the end of the data.
						byte[] temp = android.util.Base64.decode(cursor.getString(cursor.getColumnIndex(COLUMN_INTERNAL_URL_INFO)), android.util.Base64.NO_WRAP);
						Parcel inParcel = Parcel.obtain();
						inParcel.unmarshall(temp, 0, temp.length);
						inParcel.setDataPosition(0);
						bundle = inParcel.readBundle();
						inParcel.recycle();
					}
					else
					{
						Log.e(TAG, "Failed to read any results from call to " + path);
					}
					cursor.close();
				}
				else
				{
					Log.e(TAG, "Failed to get any results from call to " + path);
				}
			}
			catch (IllegalArgumentException iae)
			{
				Log.e(TAG, "Got illegal argument exception from MDXProvider path = " + path);
			}
			catch (RemoteException re)
			{
				Log.e(TAG, "Got remote exception from MDXProvider path = " + path);
			}
			finally
			{
				// Done in finally so the client is released both on success and after either
				// caught exception.
				client.release();
			}
		}
		else
		{
			Log.e(TAG, "Failed to find MDX Provider in the installed version of Citrix Receiver");
		}

		return bundle;
	}

	/**
	 * The receiver is null, so the target must be a static method. getDeclaredMethod finds only
	 * methods declared on that class itself, not inherited ones. Any failure is printed and null
	 * is returned.
	 */
	static Object invokeMethod(String className, String methodName, Class<?>[] parameterTypes, Object[] args)
	{
		Object param = null;
		try
		{
			Class<?> c = Class.forName(className);
			Method method = c.getDeclaredMethod(methodName, parameterTypes);
			param = method.invoke(null, args);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return param;
	}
	
	/**
	 * Returns the translated url from the bundle, or null if there is none.
	 */
	public static String getUrlFromBundle(Bundle b) {
        if (b != null) {
            // getString returns null when the key is absent, so callers get null both for a
            // missing bundle and for a missing entry.
            String urlString = b.getString("translatedurl");
            return urlString;
        }
        return null;
    }

}
