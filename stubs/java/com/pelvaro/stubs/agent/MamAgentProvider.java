package com.pelvaro.stubs.agent;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the enrolment agent, another app on a managed device. Not part of the program:
 * tests register it under SecureHubBridge.AUTHORITY (Robolectric.setupContentProvider).
 *
 * It keeps what it is given and answers from it. The administrator's side ("put*" calls) sets an
 * app's record (policies, client properties, states), the account (type, support e-mail, user
 * name, gateway list, active session), pinned keys, an app's client certificate and tunnel
 * configuration, and notifies the URI of what changed; the app's side reads them, keeps
 * dictionaries in the data vault, revokes its certificate, and gets STA tickets (and URLs carrying
 * one) that the agent issues and remembers.
 */
public class MamAgentProvider extends ContentProvider {

    /** The agent's package, and the authority its provider answers at. */
    public static final String PACKAGE = "com.zenprise";
    public static final String AUTHORITY = PACKAGE + ".mamprovider";

    private final Map<String, Bundle> appInfo = new HashMap<>();
    private final Map<String, Bundle> dictionaries = new HashMap<>();
    private final Map<String, Long> dictionaryTimes = new HashMap<>();
    private final Map<String, ArrayList<String>> pinnedKeys = new HashMap<>();
    private Bundle account = new Bundle();
    private final Map<String, Bundle> certs = new HashMap<>();
    private final Map<String, Bundle> vpnConfigurations = new HashMap<>();
    private final ArrayList<String> staTickets = new ArrayList<>();

    private String newTicket() {
        String ticket = java.util.UUID.randomUUID().toString();
        staTickets.add(ticket);
        return ticket;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private Uri uri(String kind, String name) {
        Uri.Builder builder = new Uri.Builder().scheme("content").authority(getAuthority()).appendPath(kind);
        return name == null ? builder.build() : builder.appendPath(name).build();
    }

    private String getAuthority() {
        return AUTHORITY;
    }

    private void changed(String kind, String name) {
        getContext().getContentResolver().notifyChange(uri(kind, name), null);
    }

    private static String key(Bundle extras, String name) {
        String group = extras == null ? null : extras.getString("securityGroup");
        return group + "/" + name;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        switch (method) {
            case "ping":
                return result;
            case "putAppInfo":
                appInfo.put(arg, extras);
                changed("appinfo", arg);
                return result;
            case "getAppInfo":
                return appInfo.containsKey(arg) ? new Bundle(appInfo.get(arg)) : null;
            case "putAccount":
                account = extras;
                return result;
            case "putPinnedKey":
                ArrayList<String> hosts = pinnedKeys.get(arg);
                if (hosts == null) {
                    pinnedKeys.put(arg, hosts = new ArrayList<>());
                }
                hosts.add(extras.getString("host"));
                return result;
            case "hasActiveSession":
                result.putBoolean("result", account.getBoolean("activeSession"));
                return result;
            case "putCert":
                certs.put(arg, extras);
                return result;
            case "getCert":
                return certs.containsKey(arg) ? new Bundle(certs.get(arg)) : null;
            case "revokeCert":
                result.putBoolean("result", certs.remove(arg) != null);
                return result;
            case "putVpnConfiguration":
                vpnConfigurations.put(arg, extras);
                return result;
            case "getVpnConfiguration":
                return vpnConfigurations.containsKey(arg) ? new Bundle(vpnConfigurations.get(arg)) : null;
            case "getAGFQDNList":
                result.putStringArrayList("agFqdnList", account.getStringArrayList("agFqdnList"));
                return result;
            case "getSTATicket":
                result.putString("staTicket", newTicket());
                return result;
            case "getTranslatedUrl":
                // the URL with a one-time ticket for the app's sign-in at the target
                result.putString("url", arg + (arg.contains("?") ? "&" : "?") + "ticket=" + newTicket());
                return result;
            case "getUserName":
                result.putString("userName", account.getString("userName"));
                return result;
            case "saveDictionary":
                dictionaries.put(key(extras, arg), extras.getBundle("bundle"));
                dictionaryTimes.put(key(extras, arg), System.currentTimeMillis());
                changed("dictionary", arg);
                return result;
            case "readDictionary":
                if (!dictionaries.containsKey(key(extras, arg))) {
                    return null;
                }
                result.putString("name", arg);
                result.putBundle("bundle", dictionaries.get(key(extras, arg)));
                result.putLong("timestamp", dictionaryTimes.get(key(extras, arg)));
                return result;
            case "deleteDictionary":
                result.putBoolean("result", dictionaries.remove(key(extras, arg)) != null);
                changed("dictionary", arg);
                return result;
            default:
                // An unknown method throws IllegalArgumentException here, whereas Android's
                // ContentProvider.call, left unoverridden, returns null for any method.
                throw new IllegalArgumentException("Unknown call " + method);
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String operation = uri.getLastPathSegment();
        if ("accountInfo".equals(operation)) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"accountType", "supportEmail", "userName"});
            if (account.containsKey("accountType")) {
                cursor.addRow(new Object[] {account.getString("accountType"), account.getString("supportEmail"),
                        account.getString("userName")});
            }
            return cursor;
        }
        if ("getPinnedPublicKeys".equals(operation)) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"publicKey", "host"});
            for (Map.Entry<String, ArrayList<String>> entry : pinnedKeys.entrySet()) {
                for (String host : entry.getValue()) {
                    cursor.addRow(new Object[] {entry.getKey(), host});
                }
            }
            return cursor;
        }
        if ("isPinningRequired".equals(operation)) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"pinningRequired"});
            cursor.addRow(new Object[] {pinnedKeys.isEmpty() ? 0 : 1});
            return cursor;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
