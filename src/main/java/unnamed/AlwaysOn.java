/*
 * Reports an enabled state through isEnabled, which returns true on every call.
 */
package unnamed;

public final class AlwaysOn {
    public final boolean isEnabled() {
        return true;
    }
}
