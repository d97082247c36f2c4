package android.os;

/**
 * Stand-in for the board firmware's system property access (compile-time API, called members
 * only), over android.os.SystemProperties.
 */
public final class SysProperties {

    private SysProperties() {
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
