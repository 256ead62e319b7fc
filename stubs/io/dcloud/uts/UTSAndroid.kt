// Stand-in for the host runtime's UTSAndroid, which no registry serves: the activity that the host hands
// the plug-in, and the system permission request made on it.
package io.dcloud.uts

import android.app.Activity
import android.content.pm.PackageManager

object UTSAndroid {
  private var activity: Activity? = null

  /** The host runtime's part: hands over the activity that the plug-in runs in. */
  fun setUniActivity(activity: Activity?) {
    this.activity = activity
  }

  fun getUniActivity(): Activity? = activity

  /** Asks the activity for the permissions, then answers from its current grant state. */
  fun requestSystemPermission(
    activity: Activity,
    permissions: UTSArray<String>,
    onAllow: (Boolean, UTSArray<String>) -> Unit,
    onReject: (Boolean, UTSArray<String>) -> Unit,
  ) {
    activity.requestPermissions(permissions.toTypedArray(), 0)
    val (granted, denied) = permissions.partition { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    if (denied.isEmpty()) onAllow(true, _uA(*granted.toTypedArray())) else onReject(false, _uA(*denied.toTypedArray()))
  }
}
