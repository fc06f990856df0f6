/*
 * Stores and reads JSON objects as files under the app's private securestorage directory, with one
 * subfolder per storage mode and one file per URL-encoded key. It also tells registered Messengers
 * when an entry is written or deleted. IObjectWriter and IObjectCreator do the JSON conversion, so
 * this class only moves bytes. Every public instance method is synchronized on the single
 * instance, so files and the messenger map are never used by two threads at once, and
 * notifications are sent while the lock is held.
 */
package com.pelvaro.sdk.securestorage.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.logging.api.Logger;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON objects kept per key and storage mode in the app's private storage (one folder a mode).
 * Messengers registered for a key and mode get a MSG_DATA_CHANGED message whenever that entry is
 * written or deleted; its data holds the key and the mode.
 */
public class SecureStorageAPI {

	public static final int MSG_DATA_CHANGED = 1;
	public static final String EXTRA_KEY = "key";
	public static final String EXTRA_STORAGE_MODE = "storageMode";

	private static final Logger logger = Logger.getLogger("SecureStorage");
	private static final String STORAGE_DIR = "securestorage";
	private static SecureStorageAPI instance;

	/**
	 * Messenger lists keyed by "mode/key", for example "0/EnrollmentConfig"; unregister removes an
	 * entry once its list is empty.
	 */
	private final Map<String, List<Messenger>> messengers = new HashMap<>();

	private SecureStorageAPI() {
	}

	public static synchronized SecureStorageAPI getInstance() {
		if (instance == null) {
			instance = new SecureStorageAPI();
		}
		return instance;
	}

	/**
	 * @return the stored object, or null when nothing is stored or it cannot be read
	 */
	public synchronized <T> T getJsonObject(Context context, ExtJsonObject.IObjectCreator<T> creator, String key,
			int storageMode) {
		File file = getFile(context, key, storageMode);
		if (!file.exists()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			// The file length sets the buffer size, and the loop repeats because one read may
			// return fewer bytes. If the stream ends early, the rest of the buffer stays zero and
			// is still passed to the creator.
			byte[] bytes = new byte[(int) file.length()];
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return creator.create(bytes);
		} catch (IOException | JSONException e) {
			logger.error("Failed to read " + key, e);
			return null;
		}
	}

	public synchronized boolean putJsonObject(Context context, String key, ExtJsonObject.IObjectWriter writer,
			int storageMode) {
		File file = getFile(context, key, storageMode);
		try {
			// The JSON is built before the file is opened, so a writer that throws leaves the old
			// content untouched; opening the stream then truncates the old file.
			byte[] bytes = writer.toJSONObject().toString().getBytes(StandardCharsets.UTF_8);
			// A mode's folder may not exist before its first write.
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(bytes);
			}
		} catch (IOException | JSONException e) {
			logger.error("Failed to write " + key, e);
			return false;
		}
		notifyChange(key, storageMode);
		return true;
	}

	/**
	 * @return true when an entry was deleted
	 */
	public synchronized boolean deleteData(Context context, String key, int storageMode) {
		boolean deleted = getFile(context, key, storageMode).delete();
		if (deleted) {
			notifyChange(key, storageMode);
		}
		return deleted;
	}

	public synchronized void registerSecureStorageMessenger(Context context, String key, Messenger messenger,
			int storageMode) {
		String id = storageMode + "/" + key;
		List<Messenger> list = messengers.get(id);
		if (list == null) {
			list = new ArrayList<>();
			messengers.put(id, list);
		}
		// Duplicates are skipped using equals. A null messenger adds nothing but still leaves an
		// empty list under its id.
		if (messenger != null && !list.contains(messenger)) {
			list.add(messenger);
		}
	}

	/**
	 * A null messenger removes every messenger registered for the key and mode.
	 */
	public synchronized void unregisterSecureStorageMessenger(Context context, String key, Messenger messenger,
			int storageMode) {
		String id = storageMode + "/" + key;
		List<Messenger> list = messengers.get(id);
		if (list != null) {
			if (messenger == null) {
				list.clear();
			} else {
				list.remove(messenger);
			}
			if (list.isEmpty()) {
				messengers.remove(id);
			}
		}
	}

	private void notifyChange(String key, int storageMode) {
		List<Messenger> list = messengers.get(storageMode + "/" + key);
		if (list == null) {
			return;
		}
		// Iterates over a copy because a failed send removes that messenger from the live list.
		for (Messenger messenger : new ArrayList<>(list)) {
			// Each messenger gets its own Message and Bundle, since a Message must not be reused
			// once it has been sent.
			Message message = Message.obtain(null, MSG_DATA_CHANGED);
			Bundle data = new Bundle();
			data.putString(EXTRA_KEY, key);
			data.putInt(EXTRA_STORAGE_MODE, storageMode);
			message.setData(data);
			try {
				messenger.send(message);
			} catch (RemoteException e) {
				// the listener's process is gone
				list.remove(messenger);
			}
		}
	}

	private static File getFile(Context context, String key, int storageMode) {
		File dir = new File(context.getDir(STORAGE_DIR, Context.MODE_PRIVATE), String.valueOf(storageMode));
		try {
			// Encoding keeps a key inside its mode folder; for example, the key a/b becomes the
			// file name a%2Fb.
			return new File(dir, URLEncoder.encode(key, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
