// Plain stand-in for the WeChat sign-in callback base (a sign-in service, not rebuilt): it lets the app's
// callback activity be created, and finishes it.
package io.dcloud.feature.oauth.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXCallbackActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    finish()
  }
}
