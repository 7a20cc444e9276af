/*
 * The build's constants, written by hand where the Android build would generate them.
 */
package ir.symelio.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_HERMES_ENABLED = true;
}
