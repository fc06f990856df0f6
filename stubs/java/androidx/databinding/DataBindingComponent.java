// Stand-in for the androidx data binding runtime (databinding-runtime is not served).
package androidx.databinding;

/** The binding adapters' provider; the generated bindings here need none. */
public interface DataBindingComponent {
}
