package com.pelvaro.sdk.appcore.securehub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelvaro.sdk.apputils.api.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The calls this app makes to the enrolment agent, another app on the device. The
 * agent answers through its content provider at AUTHORITY: Bundle calls (ContentResolver.call) and
 * cursor queries whose path is the operation and whose query parameters are its arguments. When
 * the agent is not installed, each call answers null (false for hasActiveSession).
 */
public class SecureHubBridge
{
    private static final String TAG = "SecureHubBridge";

    /** Package of the enrolment agent. */
    public static final String AGENT_PACKAGE = AppUtils.getSHPackageName();
    /** Authority of the agent's provider. */
    public static final String AUTHORITY = AGENT_PACKAGE + ".mamprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static Context appContext;

    /** The agent's URI for one kind of its data, e.g. "appinfo" or "dictionary": observed for changes. */
    public static Uri getUri(String kind)
    {
        return Uri.withAppendedPath(CONTENT_URI, kind);
    }

    static Bundle call(Context context, String method, String arg, Bundle extras)
    {
        if (context == null)
        {
            return null;
        }
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try
        {
            return context.getContentResolver().call(CONTENT_URI, method, arg, extras);
        }
        catch (IllegalArgumentException | SecurityException e)
        {
            // Unknown authority: the agent is not installed.
            Log.w(TAG, method + ": enrolment agent not reachable: " + e.getMessage());
            return null;
        }
    }

    public static Cursor query(Context context, String query)
    {
        return queryProvider(context, query, null, null);
    }

    public static Cursor queryProvider(Context context, String operation, Map<String, String> params, String[] projection)
    {
        Uri.Builder builder = getUri(operation).buildUpon();
        if (params != null)
        {
            for (Map.Entry<String, String> param : params.entrySet())
            {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        try
        {
            return context.getContentResolver().query(builder.build(), projection, null, null, null);
        }
        catch (IllegalArgumentException | SecurityException e)
        {
            Log.w(TAG, operation + ": enrolment agent not reachable: " + e.getMessage());
            return null;
        }
    }

    public static boolean hasActiveSession()
    {
        Bundle result = call(appContext, "hasActiveSession", null, null);
        return result != null && result.getBoolean("result");
    }

    public static Bundle getShareFileConnector(Context context)
    {
        return call(context, "getShareFileConnector", null, null);
    }

    /** Request code of the agent's sign-in screen; its result comes back to the activity. */
    public static final int REQUEST_AUTH = 49425;

    /** Hands the intent (with its extras) to the agent's sign-in screen, for a result. */
    public static void launchActivity(Activity activity, Intent intent)
    {
        intent.setClassName(AGENT_PACKAGE, AppUtils.getSHAuthActivityClassName());
        activity.startActivityForResult(intent, REQUEST_AUTH);
    }

    /**
     * The app's record at the agent: Policies (text), ClientProperties (Bundle), AppState,
     * SubscriptionState, ServerType, analyticsClientId, appResourceId. Null when the agent does
     * not know the app.
     */
    public static Bundle getAppInfo(Context context, boolean refresh, String appId)
    {
        Bundle extras = new Bundle();
        extras.putBoolean("refresh", refresh);
        return call(context, "getAppInfo", appId, extras);
    }

    public static String getUserName(Context context)
    {
        Bundle result = call(context, "getUserName", context.getPackageName(), null);
        return result == null ? null : result.getString("userName");
    }

    public static Bundle getTranslatedUrl(Context context, String url, boolean userLogin, boolean update)
    {
        Bundle extras = new Bundle();
        extras.putBoolean("userLogin", userLogin);
        extras.putBoolean("update", update);
        return call(context, "getTranslatedUrl", url, extras);
    }

    public static String getSTATicket(Context context)
    {
        Bundle result = call(context, "getSTATicket", context.getPackageName(), null);
        return result == null ? null : result.getString("staTicket");
    }

    public static List<String> getAGFQDNList(Context context)
    {
        Bundle result = call(context, "getAGFQDNList", context.getPackageName(), null);
        ArrayList<String> list = result == null ? null : result.getStringArrayList("agFqdnList");
        return list == null ? new ArrayList<String>() : list;
    }

    public static Bundle getCert(Context context, boolean allAppData)
    {
        Bundle extras = new Bundle();
        extras.putBoolean("allAppData", allAppData);
        return call(context, "getCert", context.getPackageName(), extras);
    }

    public static Bundle revokeCert(Context context, boolean allAppData, String action)
    {
        Bundle extras = new Bundle();
        extras.putBoolean("allAppData", allAppData);
        extras.putString("action", action);
        return call(context, "revokeCert", context.getPackageName(), extras);
    }
}
