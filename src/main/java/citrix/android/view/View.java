package citrix.android.view;

/**
 * Static calls on {@link android.view.View}: each takes the receiver first and makes the same call on it.
 */
public final class View {
    private View() {
    }

    public static <T extends android.view.View> T findViewById(android.view.View receiver, int arg0) {
        return receiver.findViewById(arg0);
    }
}
