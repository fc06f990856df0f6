package citrix.android.preference;

/**
 * Static calls on {@link android.preference.PreferenceActivity}: each takes the receiver first and makes the same call on it.
 */
public final class PreferenceActivity {
    private PreferenceActivity() {
    }

    public static android.content.Context getApplicationContext(android.preference.PreferenceActivity receiver) {
        return receiver.getApplicationContext();
    }

    public static android.content.res.Resources getResources(android.preference.PreferenceActivity receiver) {
        return receiver.getResources();
    }

    public static java.lang.String getString(android.preference.PreferenceActivity receiver, int arg0) {
        return receiver.getString(arg0);
    }

    public static void startActivity(android.preference.PreferenceActivity receiver, android.content.Intent arg0) {
        receiver.startActivity(arg0);
    }
}
