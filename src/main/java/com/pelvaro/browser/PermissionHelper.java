/*
 * Keeps one shared registry of permission-result listeners, keyed by request code, and drives the
 * runtime-permission flow for four permissions: media images, fine location, notifications and
 * external storage. askForPermission either requests a permission directly or first shows a
 * rationale dialog whose OK button makes the request. showSettingsDialogIfNeeded, used when a
 * permission is not granted, sends an analytics event and may show a single dialog that opens the
 * app's system settings page. permissionGranted and permissionDenied forward a result for a
 * request code to every listener registered for that code. Four switch-based lookups translate a
 * permission id into a request code, a string resource, or a fixed analytics label.
 */
package com.pelvaro.browser;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.SparseArray;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.util.Util;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    /**
     * Created lazily by getInstance; all state the instance uses lives in static fields, so every
     * caller shares the same listener registry and settings dialog.
     */
    private static PermissionHelper sInstance;
    public static final int ACCESS_FINE_LOCATION_REQUEST_CODE = 1;
    public static final int ACCESS_READ_EXTERNAL_STORAGE_REQUEST_CODE = 2;
    public static final int CODE_COVERAGE_ACCESS_WRITE_EXTENAL_STORAGE_REQUEST_CODE = 3;
    public static final int ACCESS_MEDIA_REQUEST_CODE = 4;
    public static final int SEND_NOTIFICATION_REQUEST_CODE = 5;
    static final String MEDIA_PERMISSION_ENGLISH_STRING = "Media";
    static final String LOCATION_PERMISSION_ENGLISH_STRING = "Location";
    static final String NOTIFICATION_PERMISSION_ENGLISH_STRING = "Notifications";
    static final String STORAGE_PERMISSION_ENGLISH_STRING = "Storage";
    static AlertDialog sSettingsAlertDialog;
    /**
     * Maps a request code to its listeners; a code has no entry until its first listener is added,
     * and addChangeListener keeps each list free of duplicates.
     */
    private static SparseArray<List<PermissionChangeListener>> sMap =
            new SparseArray<List<PermissionChangeListener>>();

    // Receives the outcome of a permission request.
    public interface PermissionChangeListener {
        /**
         * Tells the permission change listener whether the permission for the given request
         * code was granted or denied.
         */
        void onRequestPermissionsResult(int requestCode, boolean shouldGrantPermission);
    }

    /**
     * Double-checked creation: the unsynchronized first check skips the lock once the instance
     * exists, and the second check inside the lock stops two threads that both saw null from
     * creating two instances.
     */
    public static PermissionHelper getInstance() {
        if (sInstance == null) {
            synchronized (PermissionHelper.class) {
                if (sInstance == null) {
                    sInstance = new PermissionHelper();
                }
            }
        }

        return sInstance;
    }

    /**
     * Returns true only if at least one listener was registered for requestCode and has been told
     * that the permission was granted.
     */
    public boolean permissionGranted(int requestCode) {
        return notifyListeners(requestCode, true);
    }

    public boolean permissionDenied(int requestCode) {
        return notifyListeners(requestCode, false);
    }

    /**
     * Tells each listener for requestCode the outcome; returns false both when the code has no
     * list and when its list is empty.
     */
    private boolean notifyListeners(int requestCode, boolean flag) {
        List<PermissionChangeListener> listenerList = sMap.get(requestCode);

        if (listenerList == null) {
            return false;
        }

        // Stays false unless the loop runs at least once, so an emptied list reports the same as a
        // missing one.
        boolean ret = false;

        // A copy: a listener removes itself from the list while it is told.
        for (PermissionChangeListener listener : new ArrayList<>(listenerList)) {
            listener.onRequestPermissionsResult(requestCode, flag);
            ret = true;
        }

        return ret;
    }

    /**
     * Registers a listener for one request code; returns false, and changes nothing, when the same
     * listener (by equals) is already in that code's list.
     */
    public boolean addChangeListener(
            int requestCode, PermissionChangeListener permissionChangeListener) {
        List<PermissionChangeListener> listenerList = sMap.get(requestCode);
        if (listenerList == null) {
            listenerList = new ArrayList<PermissionChangeListener>();
        }
        boolean ret = false;
        if (!listenerList.contains(permissionChangeListener)) {
            ret = listenerList.add(permissionChangeListener);
            // Needed the first time a code is used, because the list built above is not yet in the
            // map; for an existing list it stores the same reference again.
            sMap.put(requestCode, listenerList);
        }
        return ret;
    }

    /**
     * Returns true only when the listener was found and removed; an emptied list stays in the map
     * under its code.
     */
    public boolean removeChangeListener(
            int requestCode, PermissionChangeListener permissionChangeListener) {
        List<PermissionChangeListener> listenerList = sMap.get(requestCode);
        if (listenerList == null) {
            return false;
        }
        boolean ret = listenerList.remove(permissionChangeListener);
        if (ret) {
            sMap.put(requestCode, listenerList);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only permission[0] is checked, mapped and shown, so the array must hold at least one
     * element. Returns false when that permission is already granted, and true when a request or a
     * rationale dialog has been started.
     */
    public boolean askForPermission(String[] permission, Activity activity) {
        if (citrix.android.app.Activity.checkSelfPermission(activity, permission[0])
                != PackageManager.PERMISSION_GRANTED) {
            // Each of the four known permissions gets its own code, so a result can be matched
            // back to the permission that was asked for.
            int requestCode = this.getRequestCodeFromPermissionId(permission[0]);
            // When the platform advises a rationale, the request is deferred to the dialog's OK
            // button; for example, a second location request after a denial shows the dialog
            // first, and requestPermissions runs with code 1 only after OK.
            if (activity.shouldShowRequestPermissionRationale(permission[0])) {
                String permissionName =
                        citrix.android.app.Activity.getString(activity, this.getPermissionNameFromId(permission[0]));
                String permissionDescription =
                        citrix.android.app.Activity.getString(
                                activity,
                                this.getPermissionAccessDescriptionFromId(permission[0]));
                DialogInterface.OnClickListener positiveListener =
                        this.getOnClickListenerForPermissionRationale(
                                activity, permission[0], requestCode);
                UserAlert.logAlertDialog(
                        R.string.permission_access_title,
                        this.getPermissionAccessDescriptionFromId(permission[0]));
                Util.showAlertDialog(
                        activity,
                        citrix.android.app.Activity.getString(
                                activity, R.string.permission_access_title, permissionName),
                        permissionDescription,
                        false,
                        citrix.android.app.Activity.getString(activity, android.R.string.ok),
                        positiveListener);
            } else {
                activity.requestPermissions(permission, requestCode);
            }
            // True means the permission was missing, not that it has now been granted; the answer
            // arrives later.
            return true;
        }
        return false;
    }

    /**
     * Called with a permission that is not granted. Because shouldShowRequestPermissionRationale
     * also returns false before any request has been made, the settings branch reflects a "don't
     * ask again" choice only when this is called after a denial. The method returns null on both
     * paths; a dialog it shows is held in sSettingsAlertDialog.
     */
    public AlertDialog showSettingsDialogIfNeeded(String permission, Activity activity) {
        if (this.shouldShowSettingsDialog(activity, permission)) {
            AnalyticsHelper.sendEvent(
                    "WebViewEvents",
                    "AppLevelPermissionSet",
                    this.getPermissionEnglishNameFromId(permission)
                            + "NotGrantedWithDontAskAgain",
                    activity);
            DialogInterface.OnClickListener onPositiveClick =
                    this.getOnClickListenerForDontAskAgain(activity);
            UserAlert.logAlertDialog(R.string.permission_error_title, R.string.permission_error_description);
            String permissionName =
                    citrix.android.app.Activity.getString(activity, this.getPermissionNameFromId(permission));
            // Prevents a second settings dialog from stacking on one that is still on screen; in
            // that case only the analytics event and the log entry above take effect.
            if (!PermissionHelper.isShowingGoToSettingsDialog()) {
                PermissionHelper.sSettingsAlertDialog =
                        Util.showAlertDialog(
                                activity,
                                citrix.android.app.Activity.getString(activity, R.string.permission_error_title),
                                citrix.android.app.Activity.getString(
                                        activity, R.string.permission_error_description, permissionName),
                                false,
                                citrix.android.app.Activity.getString(activity, R.string.permission_app_settings),
                                onPositiveClick);
                if (PermissionHelper.sSettingsAlertDialog != null) {
                    PermissionHelper.sSettingsAlertDialog.setOnDismissListener(
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Clears the field only if it still refers to this dialog, so
                                    // dismissing an older dialog cannot drop the reference to a
                                    // newer one.
                                    if (PermissionHelper.sSettingsAlertDialog == dialog) {
                                        PermissionHelper.sSettingsAlertDialog = null;
                                    }
                                }
                            });
                }
            }
        } else {
            AnalyticsHelper.sendEvent(
                    "WebViewEvents",
                    "AppLevelPermissionSet",
                    this.getPermissionEnglishNameFromId(permission) + "NotGranted",
                    activity);
        }

        return null;
    }

    /**
     * Each getter below replaces these fields with a new listener, so they only ever hold the most
     * recently created one.
     */
    private static DialogInterface.OnClickListener sOnClickListenerForPermissionRationale = null;
    private static DialogInterface.OnClickListener sOnClickListenerForDontAskAgain = null;

    /**
     * The listener captures the activity, the permission and the request code, and calls
     * requestPermissions with only that one permission when its button is clicked.
     */
    public DialogInterface.OnClickListener getOnClickListenerForPermissionRationale(
            Activity activity, String permission, int requestCode) {
        // A new one each time: it asks for this permission, with this code, from this activity.
        PermissionHelper.sOnClickListenerForPermissionRationale = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.requestPermissions(new String[]{permission}, requestCode);
            }
        };
        return sOnClickListenerForPermissionRationale;
    }

    /**
     * The listener opens the platform's application-details settings screen for this activity's
     * own package, where the user can grant a permission after choosing "don't ask again".
     */
    public DialogInterface.OnClickListener getOnClickListenerForDontAskAgain(Activity activity) {
        // A new one each time: it opens settings from this activity.
        PermissionHelper.sOnClickListenerForDontAskAgain = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = citrix.android.content.Intent.createObject();
                citrix.android.content.Intent.setAction(intent, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                citrix.android.content.Intent.setData(intent,
                        Uri.fromParts("package", citrix.android.app.Activity.getPackageName(activity), null));
                citrix.android.app.Activity.startActivity(activity, intent);
            }
        };
        return sOnClickListenerForDontAskAgain;
    }

    /**
     * Returns the display-name resource for one of the four permissions, or 0 for any other id.
     * The four lookups below share the same four permissions, so a permission added to one of them
     * must be added to all of them.
     */
    public int getPermissionNameFromId(String permissionID) {
        switch (permissionID) {
            case Manifest.permission.READ_MEDIA_IMAGES:
                return R.string.permission_media;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return R.string.permission_location;
            case Manifest.permission.POST_NOTIFICATIONS:
                return R.string.permission_notifications;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return R.string.permission_storage;
            default:
                return 0;
        }
    }

    /**
     * Returns the resource describing why access is needed, used as the rationale dialog's message
     * and in its log entry; 0 for an unlisted id.
     */
    public int getPermissionAccessDescriptionFromId(String permissionID) {
        switch (permissionID) {
            case Manifest.permission.READ_MEDIA_IMAGES:
                return R.string.permission_access_media_description;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return R.string.permission_access_location_description;
            case Manifest.permission.POST_NOTIFICATIONS:
                return R.string.permission_access_notifications_description;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return R.string.permission_access_storage_description;
            default:
                return 0;
        }
    }

    /**
     * The reverse of getPermissionIdFromRequestCode for the four permissions. Request code 3 is
     * neither produced here nor accepted there.
     */
    public int getRequestCodeFromPermissionId(String permissionID) {
        switch (permissionID) {
            case Manifest.permission.READ_MEDIA_IMAGES:
                return ACCESS_MEDIA_REQUEST_CODE;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return ACCESS_FINE_LOCATION_REQUEST_CODE;
            case Manifest.permission.POST_NOTIFICATIONS:
                return SEND_NOTIFICATION_REQUEST_CODE;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return ACCESS_READ_EXTERNAL_STORAGE_REQUEST_CODE;
            default:
                return 0;
        }
    }

    /**
     * Fixed strings rather than resources, so the analytics labels built from them, such as
     * "LocationNotGranted", are the same in every locale.
     */
    public String getPermissionEnglishNameFromId(String permissionID) {
        switch (permissionID) {
            case Manifest.permission.READ_MEDIA_IMAGES:
                return MEDIA_PERMISSION_ENGLISH_STRING;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return LOCATION_PERMISSION_ENGLISH_STRING;
            case Manifest.permission.POST_NOTIFICATIONS:
                return NOTIFICATION_PERMISSION_ENGLISH_STRING;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return STORAGE_PERMISSION_ENGLISH_STRING;
            default:
                return "";
        }
    }

    /**
     * True whenever the platform says no rationale should be shown; see showSettingsDialogIfNeeded
     * for when that means the user chose "don't ask again".
     */
    public boolean shouldShowSettingsDialog(Activity activity, String permission) {
        return !activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * False both when no settings dialog has been created and when the stored one is no longer on
     * screen.
     */
    public static boolean isShowingGoToSettingsDialog() {
        return sSettingsAlertDialog != null && sSettingsAlertDialog.isShowing();
    }

    /**
     * Maps a request code back to its permission id, and returns an empty string for codes 3, 0,
     * or any other unlisted value.
     */
    public String getPermissionIdFromRequestCode(int requestCode) {
        switch (requestCode) {
            case ACCESS_MEDIA_REQUEST_CODE:
                return Manifest.permission.READ_MEDIA_IMAGES;
            case ACCESS_FINE_LOCATION_REQUEST_CODE:
                return Manifest.permission.ACCESS_FINE_LOCATION;
            case SEND_NOTIFICATION_REQUEST_CODE:
                return Manifest.permission.POST_NOTIFICATIONS;
            case ACCESS_READ_EXTERNAL_STORAGE_REQUEST_CODE:
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            default:
                return "";
        }
    }
}
