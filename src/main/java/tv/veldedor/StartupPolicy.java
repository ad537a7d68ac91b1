/*
 * Permits a launch only when every condition holds and the last attempt is unset, at least 2500 ms
 * old, or later than now.
 */
package tv.veldedor;

public final class StartupPolicy {

  public static boolean canLaunch(
      boolean enabled,
      boolean overlay,
      boolean interactive,
      boolean keyguardLocked,
      boolean cycleActive,
      long now,
      long lastAttempt
  ) {
    return enabled && overlay && interactive && !keyguardLocked && !cycleActive
        && (now < lastAttempt || now - lastAttempt >= 2500 || lastAttempt == 0);
  }
}
