/*
 * Declares the dictionary operations on a named dictionary: save, edit, read and delete it, and
 * start or stop change notices to a Messenger. Each one takes a Context, and each one except read
 * reports success as a boolean.
 */
package com.pelvaro.sdk.appcore.model;

import android.content.Context;
import android.os.Messenger;

/**
 * Dictionaries shared by managed apps (see SdkDictionary, and SecureHubMamClient's vault).
 */
public interface IMdxDictionary {

    boolean saveDictionary(Context context, Object dictionary);

    boolean editDictionary(Context context, Object dictionaryReqDef);

    Object readDictionary(Context context, String dictionaryName);

    boolean deleteDictionary(Context context, String dictionaryName);

    boolean startNotifyDictionary(Context context, String dictionaryName, Messenger messenger);

    boolean stopNotifyDictionary(Context context, String dictionaryName);
}
