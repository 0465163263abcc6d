package unnamed

import android.content.pm.PackageInstaller

/**
 * Install session settings of API 31+.
 */
object bc {
  /** The session installs without asking the user, where the system allows it. */
  fun f(params: PackageInstaller.SessionParams) =
    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
}
