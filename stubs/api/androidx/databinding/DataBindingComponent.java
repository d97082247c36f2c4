package androidx.databinding;

/**
 * Stand-in for the data-binding library's component type (compile-time only).
 */
public interface DataBindingComponent {
}
