package citrix.okhttp3;

/**
 * Static calls on {@link okhttp3.OkHttpClient}: each takes the receiver first and makes the same call on it.
 */
public final class OkHttpClient {
    private OkHttpClient() {
    }

    public static okhttp3.Call newCall(okhttp3.OkHttpClient receiver, okhttp3.Request arg0) {
        return receiver.newCall(arg0);
    }
}
