/*
 * Stores named dictionaries for the IMdxDictionary interface in SecureStorageAPI, keyed by group
 * name. Save and edit both turn the incoming object into a DictionaryRecord and write it under the
 * record's name, so either one overwrites an existing entry. Read fetches the stored record and
 * rebuilds a dictionary object by reflection from the group name and the record's bundle and
 * timestamp. The notify methods register or unregister a Messenger for change notices on a group.
 */
package com.pelvaro.sdk.appcore.dispatch;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;

import com.pelvaro.sdk.appcore.model.IMdxDictionary;
import com.pelvaro.sdk.appcore.securehub.DictionaryRecord;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class SdkDictionary implements IMdxDictionary
{
	private static final Logger logger = Logger.getLogger("SdkDictionary");

	@Override
	public boolean deleteDictionary(final Context context, final String groupName)
	{
		boolean deleted;

		logger.enter("deleteDictionary", groupName);

		final SecureStorageAPI api = SecureStorageAPI.getInstance();
		// Storage mode 2 is shared by delete, read, save, edit and the change notices so that they
		// address the same records. Change them together.
		deleted = api.deleteData(context, groupName, 2);

		logger.exit("deleteDictionary", groupName, deleted);

		return deleted;
	}

	@Override
	public boolean editDictionary(final Context context, final Object dictionary)
	{
		boolean edited = false;

		logger.enter("editDictionary", dictionary);

		// When fromDictionary returns null, the method returns false without touching storage;
		// save follows the same path, so a change to one should be made to both.
		final DictionaryRecord dictionaryRecord = DictionaryRecord.fromDictionary(dictionary);

		if (dictionaryRecord != null)
		{
			final SecureStorageAPI api = SecureStorageAPI.getInstance();
			edited = api.putJsonObject(context,
										dictionaryRecord.getName(),
										dictionaryRecord,
										2);
		}

		logger.exit("editDictionary", dictionary, edited);

		return edited;
	}

	@Override
	public Object readDictionary(final Context context, final String groupName)
	{
		Object readDictionary = null;

		logger.enter("readDictionary", groupName);

		final SecureStorageAPI api = SecureStorageAPI.getInstance();
		// A null record, as for a group that was never saved, skips the reflection and the method
		// returns null.
		final DictionaryRecord jsonObject = api.getJsonObject(context,
																DictionaryRecord.CREATOR,
																groupName,
																2);

		if (jsonObject != null) {
			try {
				// The dictionary class is loaded by name through the context's class loader and
				// needs a public (String, Bundle, long) constructor; the reflection exceptions
				// caught below are logged and leave the result null.
				final Class<?> clazz = citrix.android.content.Context.getClassLoader(context)
						.loadClass("com.pelvaro.mdx.common.MDXDictionary");

				final Constructor<?> constructor = clazz.getConstructor(String.class, Bundle.class, long.class);
				readDictionary = constructor.newInstance(groupName, jsonObject.getBundle(), jsonObject.getTimestamp());

			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
				logger.error("readDictionary constructor exception", e);
			}
		}


		logger.exit("readDictionary", groupName, readDictionary);

		return readDictionary;
	}

	@Override
	public boolean saveDictionary(final Context context, final Object dictionary)
	{
		boolean added = false;

		logger.enter("saveDictionary", dictionary);

		final DictionaryRecord dictionaryRecord = DictionaryRecord.fromDictionary(dictionary);

		if (dictionaryRecord != null)
		{
			final SecureStorageAPI api = SecureStorageAPI.getInstance();
			added = api.putJsonObject(context,
										dictionaryRecord.getName(),
										dictionaryRecord,
										2);

			logger.exit("saveDictionary", dictionary, added);
		}

		return added;
	}

	@Override
	public boolean startNotifyDictionary(final Context context, final String groupName, final Messenger messenger)
	{
		logger.enter("startNotifyDictionary", groupName);

		final SecureStorageAPI api = SecureStorageAPI.getInstance();
		// Returns true whatever the outcome of the registration call.
		api.registerSecureStorageMessenger(context,
											groupName,
											messenger,
											2);

		return true;
	}

	@Override
	public boolean stopNotifyDictionary(final Context context, final String groupName)
	{
		logger.enter("stopNotifyDictionary", groupName);

		final SecureStorageAPI api = SecureStorageAPI.getInstance();
		// Passes a null messenger and returns true whatever the outcome of the call.
		api.unregisterSecureStorageMessenger(context,
											groupName,
											null,
											2);

		return true;
	}
}
