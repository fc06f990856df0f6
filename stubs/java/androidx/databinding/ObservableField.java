// Stand-in for the androidx data binding runtime (databinding-runtime is not served).
package androidx.databinding;

/** A value that tells its callbacks when it changes. */
public class ObservableField<T> extends BaseObservable {
    private T mValue;

    public ObservableField() {
    }

    public ObservableField(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
