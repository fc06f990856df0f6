package citrix.okhttp3;

/**
 * Static calls on {@link okhttp3.Request.Builder}: each takes the receiver first and makes the same call on it.
 */
public final class Request$Builder {
    private Request$Builder() {
    }

    public static okhttp3.Request.Builder createObject() {
        return new okhttp3.Request.Builder();
    }

    public static okhttp3.Request build(okhttp3.Request.Builder receiver) {
        return receiver.build();
    }
}
