// The host runtime's and WeChat's parts, run by hand (see README): records from a raw PCM file, and opens
// the WeChat callback activity by its component name.
package uts.sdk.modules.wxzRecord

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import io.dcloud.uts.ArrayBuffer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Parses a -D property as an Int when it is whole, else as a double; an absent property gives
 * null, and a non-numeric one throws NumberFormatException.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  private fun number(name: String): Number? = System.getProperty(name)?.let { it.toIntOrNull() ?: it.toDouble() }

  @Test
  fun record() {
    // Without -Dpcm the test stops at once with this message.
    val pcm = File(System.getProperty("pcm") ?: error("give the PCM file with -Dpcm=FILE")).readBytes()
    // Only the exact value false withholds the permission; no property at all still grants it.
    hostActivity(System.getProperty("grant") != "false")
    microphone(pcm)
    // Integer division rounds down, so a 7-byte file waits for 6 bytes.
    val wanted = pcm.size / 2 * 2 // an odd last byte is dropped
    var received = 0
    var frames = 0
    // Released by the first of these: enough frame bytes, a fail callback, or an empty file; extra
    // countDown calls do nothing.
    val done = CountDownLatch(1)
    startRecordByJs(StartRecordOptionsJSONObject().apply {
      config = RecordConfig(number("sampleRate"), number("channels"), number("bitsPerSample"), number("frameSize"))
      // The arguments arrive in order as the frame buffer, its decibel value and its base64 text.
      onFrame = callback { (buffer, decibel, base64) ->
        received += (buffer as ArrayBuffer).byteLength.toInt()
        println("frame ${++frames}: ${buffer.byteLength} bytes, ${"%.2f".format((decibel as Number).toDouble())} dB, base64 $base64")
        if (received >= wanted) done.countDown()
      }
      success = callback { println("start success: " + describe(it[0])) }
      fail = callback { println("fail: " + describe(it[0])); done.countDown() }
      complete = callback { println("complete: " + describe(it[0])) }
    })
    if (wanted == 0) done.countDown()
    // The await result is ignored, so on timeout the test still goes on to stop recording.
    done.await(60, TimeUnit.SECONDS)
    stopRecordByJs(StopRecordOptionsJSONObject().apply {
      success = callback { println("stop success: " + describe(it[0])) }
      fail = callback { println("fail: " + describe(it[0])) }
      complete = callback { println("complete: " + describe(it[0])) }
    })
  }

  @Test
  fun weChatCallback() {
    val intent = Intent().setComponent(ComponentName("garrevo.app.a", "garrevo.app.a.wxapi.WXEntryActivity"))
    // Null when no manifest entry matches the component.
    val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)?.activityInfo?.name
    println("resolves to: $resolved")
    @Suppress("UNCHECKED_CAST")
    val activity = Robolectric.buildActivity(Class.forName(resolved) as Class<Activity>, intent).create().get()
    println("created: ${activity.javaClass.name}, finished: ${activity.isFinishing}")
  }
}
