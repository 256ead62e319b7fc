// The host runtime's part under Robolectric: the activity handed to the plug-in, a microphone that
// serves PCM bytes, and JS callbacks.
package uts.sdk.modules.wxzRecord

import android.Manifest
import android.app.Activity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.nio.ByteBuffer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Hands a plain activity to the plug-in, with RECORD_AUDIO granted when [grant] is true. */
fun hostActivity(grant: Boolean): Activity {
  // setup() runs create, start and resume, so the plug-in is handed an activity in the resumed
  // state.
  val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  // Without this grant, checkSelfPermission reports RECORD_AUDIO as denied, and start fails with
  // the permission code.
  if (grant) shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
  // The plug-in reads its activity from here, so this has to run before startRecordByJs.
  UTSAndroid.setUniActivity(activity)
  return activity
}

/** Makes the microphone serve [pcm] in order, then no more. */
fun microphone(pcm: ByteArray) {
  // The offset lives outside the provider, so a second AudioRecord carries on where the first
  // stopped instead of replaying from the start.
  var offset = 0
  ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
    override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
      // Once all bytes are served this is 0, so every later read returns 0 and never -1.
      val count = minOf(sizeInBytes, pcm.size - offset)
      if (count == 0) Thread.sleep(5) // a real microphone blocks until sound comes
      buffer.put(pcm, offset, count)
      offset += count
      return count
    }
  } }
}

fun callback(block: (Array<out Any?>) -> Unit) = object : UTSCallback {
  // Whatever the block returns, the callback always gives null back to the caller.
  override fun invoke(vararg args: Any?): Any? = block(args).let { null }
}

/** One line for what a callback was given. */
fun describe(result: Any?): String = when (result) {
  is StartRecordResult -> "sampleRate=${result.sampleRate} channels=${result.channels} bitsPerSample=${result.bitsPerSample}"
  is StopRecordResult -> "success=${result.success} duration=${result.duration}"
  is RecordFail -> "errCode=${result.errCode} errSubject=${result.errSubject} errMsg=${result.errMsg}"
  else -> "$result"
}
