/*
 * Relays child-management calls to the given ViewGroup; the view tree changes as the platform
 * changes it, and nothing is kept here.
 */
package citrix.android.view;

/**
 * Static calls on {@link android.view.ViewGroup}: each takes the receiver first and makes the same call on it.
 */
public final class ViewGroup {
    private ViewGroup() {
    }

    /**
     * An index of -1 appends the child at the end.
     */
    public static void addView(android.view.ViewGroup receiver, android.view.View arg0, int arg1) {
        receiver.addView(arg0, arg1);
    }

    public static <T extends android.view.View> T findViewById(android.view.ViewGroup receiver, int arg0) {
        return receiver.findViewById(arg0);
    }

    /**
     * Returns null for an index outside 0 to getChildCount() - 1.
     */
    public static android.view.View getChildAt(android.view.ViewGroup receiver, int arg0) {
        return receiver.getChildAt(arg0);
    }

    public static int getChildCount(android.view.ViewGroup receiver) {
        return receiver.getChildCount();
    }

    /**
     * Returns -1 when the view is not a direct child.
     */
    public static int indexOfChild(android.view.ViewGroup receiver, android.view.View arg0) {
        return receiver.indexOfChild(arg0);
    }

    public static void removeAllViews(android.view.ViewGroup receiver) {
        receiver.removeAllViews();
    }

    public static void removeView(android.view.ViewGroup receiver, android.view.View arg0) {
        receiver.removeView(arg0);
    }
}
