/*
 * Besides forwarding Intent calls to a receiver, the class is itself a subclass of
 * android.content.Intent whose four createObject methods each call the matching constructor, which
 * hands its arguments to the same super constructor. An object built here can be passed anywhere a
 * platform Intent is expected, and the static forwarders below accept any Intent, not just this
 * subclass. Setters return the receiver the platform returns, so calls can be nested.
 */
package citrix.android.content;

/**
 * Static calls on {@link android.content.Intent}: each takes the receiver first and makes the same call on it.
 * It is also the Intent that createObject builds, so callers can keep it under this type.
 */
public class Intent extends android.content.Intent {

    /**
     * Makes an explicit Intent that names the given class in the given context's package as its
     * target component.
     */
    public static Intent createObject(android.content.Context arg0, java.lang.Class<?> arg1) {
        return new Intent(arg0, arg1);
    }

    public Intent(android.content.Context arg0, java.lang.Class<?> arg1) {
        super(arg0, arg1);
    }

    /**
     * The string is the action; no data, type or component is set.
     */
    public static Intent createObject(java.lang.String arg0) {
        return new Intent(arg0);
    }

    public Intent(java.lang.String arg0) {
        super(arg0);
    }

    /**
     * Sets both the action and the data Uri; the type stays null.
     */
    public static Intent createObject(java.lang.String arg0, android.net.Uri arg1) {
        return new Intent(arg0, arg1);
    }

    public Intent(java.lang.String arg0, android.net.Uri arg1) {
        super(arg0, arg1);
    }

    /**
     * Empty Intent: action, data and component are all null until set.
     */
    public static Intent createObject() {
        return new Intent();
    }

    public Intent() {
        super();
    }

    public static android.content.Intent addCategory(android.content.Intent receiver, java.lang.String arg0) {
        return receiver.addCategory(arg0);
    }

    /**
     * ORs the bits into the existing flags, so flags 0x4 with addFlags(0x10) gives 0x14; setFlags
     * below replaces them instead, so the same call through setFlags gives 0x10.
     */
    public static android.content.Intent addFlags(android.content.Intent receiver, int arg0) {
        return receiver.addFlags(arg0);
    }

    /**
     * Returns a new Intent that asks the user to pick a handler for the given one, titled with the
     * CharSequence.
     */
    public static android.content.Intent createChooser(android.content.Intent arg0, java.lang.CharSequence arg1) {
        return android.content.Intent.createChooser(arg0, arg1);
    }

    public static java.lang.String getAction(android.content.Intent receiver) {
        return receiver.getAction();
    }

    /**
     * Returns the default when the extra is absent or holds another type; getIntExtra and
     * getLongExtra follow the same default rule.
     */
    public static boolean getBooleanExtra(android.content.Intent receiver, java.lang.String arg0, boolean arg1) {
        return receiver.getBooleanExtra(arg0, arg1);
    }

    /**
     * Unlike the typed getters with defaults, the array, Parcelable, Serializable and String
     * getters return null when the name is missing.
     */
    public static byte[] getByteArrayExtra(android.content.Intent receiver, java.lang.String arg0) {
        return receiver.getByteArrayExtra(arg0);
    }

    public static java.util.Set<java.lang.String> getCategories(android.content.Intent receiver) {
        return receiver.getCategories();
    }

    public static android.content.ComponentName getComponent(android.content.Intent receiver) {
        return receiver.getComponent();
    }

    public static java.lang.String getDataString(android.content.Intent receiver) {
        return receiver.getDataString();
    }

    public static android.net.Uri getData(android.content.Intent receiver) {
        return receiver.getData();
    }

    public static android.os.Bundle getExtras(android.content.Intent receiver) {
        return receiver.getExtras();
    }

    public static int getIntExtra(android.content.Intent receiver, java.lang.String arg0, int arg1) {
        return receiver.getIntExtra(arg0, arg1);
    }

    public static long getLongExtra(android.content.Intent receiver, java.lang.String arg0, long arg1) {
        return receiver.getLongExtra(arg0, arg1);
    }

    public static java.lang.String getPackage(android.content.Intent receiver) {
        return receiver.getPackage();
    }

    public static android.os.Parcelable[] getParcelableArrayExtra(android.content.Intent receiver, java.lang.String arg0) {
        return receiver.getParcelableArrayExtra(arg0);
    }

    public static <T extends android.os.Parcelable> java.util.ArrayList<T> getParcelableArrayListExtra(android.content.Intent receiver, java.lang.String arg0) {
        return receiver.getParcelableArrayListExtra(arg0);
    }

    public static <T extends android.os.Parcelable> T getParcelableExtra(android.content.Intent receiver, java.lang.String arg0) {
        return receiver.getParcelableExtra(arg0);
    }

    public static java.io.Serializable getSerializableExtra(android.content.Intent receiver, java.lang.String arg0) {
        return receiver.getSerializableExtra(arg0);
    }

    public static java.util.ArrayList<java.lang.String> getStringArrayListExtra(android.content.Intent receiver, java.lang.String arg0) {
        return receiver.getStringArrayListExtra(arg0);
    }

    public static java.lang.String getStringExtra(android.content.Intent receiver, java.lang.String arg0) {
        return receiver.getStringExtra(arg0);
    }

    public static java.lang.String getType(android.content.Intent receiver) {
        return receiver.getType();
    }

    public static boolean hasExtra(android.content.Intent receiver, java.lang.String arg0) {
        return receiver.hasExtra(arg0);
    }

    /**
     * Rebuilds an Intent from its URI string form; the int selects the URI scheme flags, and a
     * malformed string throws URISyntaxException.
     */
    public static android.content.Intent parseUri(java.lang.String arg0, int arg1) throws java.net.URISyntaxException {
        return android.content.Intent.parseUri(arg0, arg1);
    }

    /**
     * Each putExtra overload stores the value under the name and replaces any earlier extra with
     * the same name, whatever its type.
     */
    public static android.content.Intent putExtra(android.content.Intent receiver, java.lang.String arg0, boolean arg1) {
        return receiver.putExtra(arg0, arg1);
    }

    public static android.content.Intent putExtra(android.content.Intent receiver, java.lang.String arg0, byte[] arg1) {
        return receiver.putExtra(arg0, arg1);
    }

    public static android.content.Intent putExtra(android.content.Intent receiver, java.lang.String arg0, android.os.Parcelable[] arg1) {
        return receiver.putExtra(arg0, arg1);
    }

    public static android.content.Intent putExtra(android.content.Intent receiver, java.lang.String arg0, java.lang.String[] arg1) {
        return receiver.putExtra(arg0, arg1);
    }

    public static android.content.Intent putExtra(android.content.Intent receiver, java.lang.String arg0, java.lang.String arg1) {
        return receiver.putExtra(arg0, arg1);
    }

    public static android.content.Intent putExtra(android.content.Intent receiver, java.lang.String arg0, android.os.Parcelable arg1) {
        return receiver.putExtra(arg0, arg1);
    }

    public static android.content.Intent putExtra(android.content.Intent receiver, java.lang.String arg0, java.io.Serializable arg1) {
        return receiver.putExtra(arg0, arg1);
    }

    public static android.content.Intent putExtra(android.content.Intent receiver, java.lang.String arg0, long arg1) {
        return receiver.putExtra(arg0, arg1);
    }

    public static android.content.Intent setAction(android.content.Intent receiver, java.lang.String arg0) {
        return receiver.setAction(arg0);
    }

    /**
     * The first string is the package name and the second the full class name of the target
     * component.
     */
    public static android.content.Intent setClassName(android.content.Intent receiver, java.lang.String arg0, java.lang.String arg1) {
        return receiver.setClassName(arg0, arg1);
    }

    public static android.content.Intent setComponent(android.content.Intent receiver, android.content.ComponentName arg0) {
        return receiver.setComponent(arg0);
    }

    /**
     * Setting data clears any MIME type set before, and setType likewise clears the data, so
     * calling one after the other keeps only the second.
     */
    public static android.content.Intent setData(android.content.Intent receiver, android.net.Uri arg0) {
        return receiver.setData(arg0);
    }

    public static android.content.Intent setFlags(android.content.Intent receiver, int arg0) {
        return receiver.setFlags(arg0);
    }

    /**
     * The package limits which app may resolve the Intent; null removes the limit.
     */
    public static android.content.Intent setPackage(android.content.Intent receiver, java.lang.String arg0) {
        return receiver.setPackage(arg0);
    }

    public static android.content.Intent setType(android.content.Intent receiver, java.lang.String arg0) {
        return receiver.setType(arg0);
    }
}
