package com.pelvaro.sdk.appcore.securehub;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Dictionaries kept in the enrolment agent's data vault, per security group. The agent answers
 * "readDictionary" with {name, bundle, timestamp} and tells of a change by notifying the
 * dictionary's URI; a registered messenger then gets a DICTIONARY_CHANGED message.
 */
public class DictionaryStore
{
    private static final String TAG = "DictionaryStore";

    /** Message.what sent to a registered messenger when its dictionary changes. */
    public static final int DICTIONARY_CHANGED = 65537;

    private static final Map<String, ContentObserver> observers = new HashMap<>();

    static Uri getDictionaryUri(String dictionaryName)
    {
        return SecureHubBridge.getUri("dictionary").buildUpon().appendPath(dictionaryName).build();
    }

    private static Bundle groupExtras(String securityGroup)
    {
        Bundle extras = new Bundle();
        extras.putString("securityGroup", securityGroup);
        return extras;
    }

    /**
     * The dictionary as the app's dictionary class (com.pelvaro.mdx.common.MDXDictionary, built by
     * its (String, Bundle, long) constructor), or null when the vault has none.
     */
    public static Object readDictionary(Context context, String dictionaryName, String securityGroup)
    {
        Bundle result = SecureHubBridge.call(context, "readDictionary", dictionaryName, groupExtras(securityGroup));
        if (result == null || result.getBundle("bundle") == null)
        {
            return null;
        }
        try
        {
            Class<?> clazz = context.getClassLoader().loadClass("com.pelvaro.mdx.common.MDXDictionary");
            Constructor<?> constructor = clazz.getConstructor(String.class, Bundle.class, long.class);
            return constructor.newInstance(dictionaryName, result.getBundle("bundle"), result.getLong("timestamp"));
        }
        catch (ReflectiveOperationException e)
        {
            Log.e(TAG, "readDictionary constructor exception", e);
            return null;
        }
    }

    /** Saves the dictionary (an app dictionary object) in the vault; false when it cannot. */
    public static boolean saveDictionary(Context context, Object dictionary, String securityGroup)
    {
        DictionaryRecord record = DictionaryRecord.fromDictionary(dictionary);
        if (record == null)
        {
            return false;
        }
        Bundle extras = groupExtras(securityGroup);
        extras.putBundle("bundle", record.getBundle());
        return SecureHubBridge.call(context, "saveDictionary", record.getName(), extras) != null;
    }

    public static boolean editDictionary(Context context, Object dictionary, String securityGroup)
    {
        return saveDictionary(context, dictionary, securityGroup);
    }

    public static boolean deleteDictionary(Context context, String dictionaryName, String securityGroup)
    {
        Bundle result = SecureHubBridge.call(context, "deleteDictionary", dictionaryName, groupExtras(securityGroup));
        return result != null && result.getBoolean("result");
    }

    public static Bundle getDictionaryBundle(Context context, String dictionaryName, String securityGroup)
    {
        Bundle result = SecureHubBridge.call(context, "readDictionary", dictionaryName, groupExtras(securityGroup));
        return result == null ? null : result.getBundle("bundle");
    }

    /**
     * Registers the messenger for changes of the dictionary, on the handler's thread (or at once
     * when handler is null). False when the agent is not installed.
     */
    public static boolean startNotifyDictionary(Context context, Handler handler, String dictionaryName,
                                                String securityGroup, final Messenger messenger)
    {
        if (SecureHubBridge.call(context, "ping", null, null) == null)
        {
            return false;
        }
        ContentObserver observer = new ContentObserver(handler)
        {
            @Override
            public void onChange(boolean selfChange)
            {
                try
                {
                    messenger.send(Message.obtain(null, DICTIONARY_CHANGED));
                }
                catch (RemoteException e)
                {
                    Log.w(TAG, "Dictionary change not delivered", e);
                }
            }
        };
        String key = securityGroup + "/" + dictionaryName;
        synchronized (observers)
        {
            ContentObserver old = observers.put(key, observer);
            if (old != null)
            {
                context.getContentResolver().unregisterContentObserver(old);
            }
        }
        context.getContentResolver().registerContentObserver(getDictionaryUri(dictionaryName), false, observer);
        return true;
    }

    public static boolean stopNotifyDictionary(Context context, Handler handler, String dictionaryName, String securityGroup)
    {
        ContentObserver observer;
        synchronized (observers)
        {
            observer = observers.remove(securityGroup + "/" + dictionaryName);
        }
        if (observer != null)
        {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        return observer != null;
    }
}
