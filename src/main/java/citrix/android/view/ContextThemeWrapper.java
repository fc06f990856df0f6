package citrix.android.view;

/**
 * Static calls on {@link android.view.ContextThemeWrapper}: each takes the receiver first and makes the same call on it.
 */
public final class ContextThemeWrapper {
    private ContextThemeWrapper() {
    }

    public static android.view.ContextThemeWrapper createObject(android.content.Context arg0, int arg1) {
        return new android.view.ContextThemeWrapper(arg0, arg1);
    }
}
