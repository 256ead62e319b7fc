/*
 * Runs startRecordByJs and stopRecordByJs under Robolectric and checks their callbacks, and tests
 * calculateDecibel and pcmArrayBufferToBase64 on built buffers. Recording tests hand over an
 * activity, and usually a microphone, before starting. Callback names and first arguments go to
 * one queue and frames to another. answer() drains the first without waiting, so those callbacks
 * must already be queued once start or stop returns, while frames are polled with timeouts.
 */
package uts.sdk.modules.wxzRecord

import android.content.ComponentName
import android.content.Intent
import android.media.AudioRecord
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.DataView
import io.dcloud.uts.Uint8Array
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecordTest {
  /**
   * Holds the name and first argument of each success, fail or complete call, in arrival order.
   */
  private val calls = LinkedBlockingQueue<Pair<String, Any?>>()
  /**
   * Holds each frame's bytes read unsigned, its decibel value and its base64 text.
   */
  private val frames = LinkedBlockingQueue<Triple<List<Int>, Double, String>>()

  private fun start(config: RecordConfig? = null) = startRecordByJs(StartRecordOptionsJSONObject().apply {
    this.config = config
    onFrame = callback { (buffer, decibel, base64) ->
      val bytes = List((buffer as ArrayBuffer).byteLength.toInt()) { DataView(buffer).getUint8(it).toInt() }
      frames.add(Triple(bytes, (decibel as Number).toDouble(), base64 as String))
    }
    success = callback { calls.add("success" to it[0]) }
    fail = callback { calls.add("fail" to it[0]) }
    complete = callback { calls.add("complete" to it[0]) }
  })

  private fun stop() = stopRecordByJs(StopRecordOptionsJSONObject().apply {
    success = callback { calls.add("success" to it[0]) }
    complete = callback { calls.add("complete" to it[0]) }
  })

  /** The callbacks' names in order, with what the last one was given. */
  private fun answer(): Pair<List<String>, Any?> {
    // Drains only what is queued now; if nothing is, last() throws and the test fails.
    val got = generateSequence { calls.poll() }.toList()
    return got.map { it.first } to got.last().second
  }

  /**
   * Uint8Array.set cuts each value to its low byte.
   */
  private fun buffer(vararg bytes: Int) = ArrayBuffer(bytes.size).also { b -> bytes.forEachIndexed { i, v -> Uint8Array(b).set(i, v) } }

  @After
  fun stopRecording() = stopRecordByJs(null)

  @Test
  fun startWithDefaults() {
    hostActivity(grant = true)
    microphone(ByteArray(0))
    start()
    val (names, result) = answer()
    assertEquals(listOf("success", "complete"), names)
    assertEquals("sampleRate=16000 channels=1 bitsPerSample=16", describe(result))
  }

  @Test
  fun framesCarryBytesDecibelAndBase64() {
    hostActivity(grant = true)
    // Two reads of 4 bytes: 16384, 16384, then -16384 with an odd last byte that is dropped.
    microphone(byteArrayOf(0x00, 0x40, 0x00, 0x40, 0x00, 0xC0.toByte(), 0x01))
    start(RecordConfig(tempFrameSize = 2))
    val first = frames.poll(10, TimeUnit.SECONDS)!!
    val second = frames.poll(10, TimeUnit.SECONDS)!!
    assertEquals(listOf(0x00, 0x40, 0x00, 0x40), first.first)
    assertEquals(-6.0206, first.second, 1e-4) // 20 log10(0.5)
    assertEquals("AEAAQA==", first.third)
    // The 0x01 never arrives in a frame, and -16384 is as loud as 16384, so the decibel matches
    // the first frame's.
    assertEquals(listOf(0x00, 0xC0), second.first)
    assertEquals(-6.0206, second.second, 1e-4)
    assertEquals("AMA=", second.third)
    assertNull(frames.poll(100, TimeUnit.MILLISECONDS))
  }

  @Test
  fun stopAfterStartAndWithNothingRecording() {
    hostActivity(grant = true)
    microphone(ByteArray(0))
    start()
    // Drops start's callbacks so answer() sees only stop's.
    calls.clear()
    stop()
    val (names, stopped) = answer()
    assertEquals(listOf("success", "complete"), names)
    assertTrue((stopped as StopRecordResult).success)
    assertTrue(stopped.duration.toDouble() >= 0)
    stop()
    assertEquals("success=false duration=0", describe(answer().second))
  }

  @Test
  fun failuresGiveTheirCodes() {
    // No microphone is set, since permission denial is expected before any recording.
    hostActivity(grant = false)
    start()
    val (names, denied) = answer()
    assertEquals(listOf("fail", "complete"), names)
    assertEquals("errCode=9010001 errSubject=wxz-record errMsg=录音权限被拒绝", describe(denied))

    hostActivity(grant = true)
    // With permission now granted, a sample rate of 0 is expected to fail at set-up with the
    // second code.
    start(RecordConfig(tempSampleRate = 0))
    assertEquals("errCode=9010002 errSubject=wxz-record errMsg=录音初始化失败", describe(answer().second))
  }

  @Test
  fun secondStartStopsTheFirst() {
    hostActivity(grant = true)
    microphone(ByteArray(0))
    start()
    val first = audioRecord!!
    start()
    // A second start is expected to release the first recorder, and a released AudioRecord reports
    // STATE_UNINITIALIZED.
    assertEquals(AudioRecord.STATE_UNINITIALIZED, first.state)
    assertNotSame(first, audioRecord)
    assertEquals(AudioRecord.RECORDSTATE_RECORDING, audioRecord!!.recordingState)
  }

  @Test
  fun weChatCallbackOpensFromTheManifest() {
    val intent = Intent().setComponent(ComponentName("garrevo.app.a", "garrevo.app.a.wxapi.WXEntryActivity"))
    // The !! fails the test when the manifest declares no such activity.
    val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
    assertEquals("garrevo.app.a.wxapi.WXEntryActivity", resolved.name)
    val activity = Robolectric.buildActivity(Class.forName(resolved.name).asSubclass(android.app.Activity::class.java), intent).create().get()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun decibelOfSilence() {
    // Empty and all-zero input both expect exactly negative infinity.
    assertEquals(Double.NEGATIVE_INFINITY, calculateDecibel(buffer()).toDouble(), 0.0)
    assertEquals(Double.NEGATIVE_INFINITY, calculateDecibel(buffer(0, 0, 0, 0)).toDouble(), 0.0)
  }

  @Test
  fun base64OfOneTwoAndThreeTrailingBytes() {
    // One, two and three trailing bytes give two, one and no padding characters.
    assertEquals("TQ==", pcmArrayBufferToBase64(buffer(0x4D)))
    assertEquals("TWE=", pcmArrayBufferToBase64(buffer(0x4D, 0x61)))
    assertEquals("TWFu", pcmArrayBufferToBase64(buffer(0x4D, 0x61, 0x6E)))
  }
}
