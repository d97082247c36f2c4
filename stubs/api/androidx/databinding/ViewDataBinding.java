package androidx.databinding;

/**
 * Stand-in for the data-binding library's binding base (compile-time only).
 */
public abstract class ViewDataBinding {
}
