// Stand-in for the androidx data binding runtime (databinding-runtime is not served).
package androidx.databinding;

/** Told when a two-way bound view's value changed, so it can be stored back. */
public interface InverseBindingListener {
    void onChange();
}
