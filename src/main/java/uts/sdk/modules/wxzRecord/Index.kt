/*
 * Records microphone PCM on Android through one global AudioRecord and passes each captured chunk
 * to a caller callback, along with its loudness in decibels and a Base64 copy. startRecord checks
 * the permission, derives channel and encoding settings, creates and starts the recorder, then
 * starts a thread that reads chunks while the volatile isRecording flag stays set. stopRecord
 * stops the recorder, clears that flag, waits briefly for the thread, releases the recorder and
 * reports the time since startTime. The module-level variables are the state these calls share, so
 * only one recording exists at a time; the ByJs functions turn JSON option objects into these
 * option types.
 */
package uts.sdk.modules.wxzRecord

import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.DataView
import io.dcloud.uts.Date
import io.dcloud.uts.Infinity
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.Uint8Array
import io.dcloud.uts._uA
import io.dcloud.uts.and
import io.dcloud.uts.charAt
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.or
import io.dcloud.uts.plus
import io.dcloud.uts.shl
import io.dcloud.uts.shr
import io.dcloud.uts.times
import io.dcloud.uts.unaryMinus
import java.nio.ByteBuffer
import java.nio.ByteOrder

// ==================== 常量定义部分 ====================
// 错误常量定义
private const val RECORD_ERROR_CODE_PERMISSION = 9010001     // 权限错误
private const val RECORD_ERROR_CODE_INIT_FAILED = 9010002     // 录音初始化失败
private const val RECORD_ERROR_CODE_START_FAILED = 9010003    // 录音启动失败
private const val RECORD_ERROR_CODE_STOP_FAILED = 9010004     // 录音停止失败
private const val RECORD_ERROR_CODE_PROCESSING = 9010005      // 录音处理错误
private const val RECORD_ERROR_CODE_PARAM = 9010006           // 参数错误

val UniErrorSubject = "wxz-record" // 错误主题
val RecordErrors: Map<Number, String> = Map(_uA(
  _uA(RECORD_ERROR_CODE_PERMISSION, "录音权限被拒绝"),
  _uA(RECORD_ERROR_CODE_INIT_FAILED, "录音初始化失败"),
  _uA(RECORD_ERROR_CODE_START_FAILED, "录音启动失败"),
  _uA(RECORD_ERROR_CODE_STOP_FAILED, "录音停止失败"),
  _uA(RECORD_ERROR_CODE_PROCESSING, "录音过程中发生错误"),
  _uA(RECORD_ERROR_CODE_PARAM, "参数错误"),
))

// 录音器实例
var audioRecord: AudioRecord? = null
/**
 * Volatile because the read thread checks this flag on every loop pass, while stopRecord sets it
 * from another thread and the read thread itself clears it after a read error.
 */
@Volatile
var isRecording: Boolean = false
// 录音线程
var recordingThread: Thread? = null
// 录音开始时间与帧大小
var startTime: Number = 0
/**
 * Set from frameSize in startRecord and reset to 0 by stopRecord; the read thread copies it once
 * when it starts.
 */
var recordFrameSize: Number = 0
// 定义一个回调函数类型，供Thread类与startRecord方法进行通信
typealias OnFrameCallback = (pcmData: ArrayBuffer, decibel: Number, pcm: String) -> Unit
// 数据回调 (函数字面量类型)
var frameCallback: OnFrameCallback? = null

// 权限检查函数
fun checkPermission(): Boolean {
  // Without a current activity, no permission check or request is possible, so recording is
  // refused.
  var activity = UTSAndroid.getUniActivity();
  if (activity == null) {
    return false;
  }

  // 检查是否已经有权限
  if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
    return true;
  } else {
    // The request runs asynchronously and its callbacks only log, so this call still returns
    // false; startRecord then reports a permission error, and the caller must start again once the
    // user grants access.
    var permissions = _uA(android.Manifest.permission.RECORD_AUDIO);
    // 没有权限,申请权限
    UTSAndroid.requestSystemPermission(
      activity,
      permissions,
      onAllow = fun(allRight: Boolean, array: UTSArray<String>) {
        if (allRight) {
          console.log("录音权限申请成功");
        } else {
          console.log("录音权限申请被拒绝");
        }
      },
      onReject = fun(allRight: Boolean, array: UTSArray<String>) {
        console.log("录音权限申请失败或被拒绝");
      }
    );
    return false;
  }
}

// 声道配置转换函数（单声道以外均按立体声处理）
fun getChannelConfig(channels: Number, bitsPerSample: Number): Number {
  // Any count other than exactly 1, including 0, selects stereo.
  val isStereo = channels != 1;

  // Every branch returns the same mapping, so the bit depth does not change the result; only
  // isStereo matters.
  when (bitsPerSample) {
    8 -> {
      return if (isStereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO;
    }

    16 -> {
      return if (isStereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO;
    }

    24, 32 -> {
      return if (isStereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO;
    }

    else -> return if (isStereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO;
  }
}

// 获取音频编码格式
fun getEncoding(bitsPerSample: Number): Number {
  // Unknown widths fall back to 16-bit, which matches the 2-byte default in calculateDecibel.
  when (bitsPerSample) {
    8 -> return AudioFormat.ENCODING_PCM_8BIT;
    16 -> return AudioFormat.ENCODING_PCM_16BIT;
    24 -> return AudioFormat.ENCODING_PCM_24BIT_PACKED;
    32 -> return AudioFormat.ENCODING_PCM_32BIT;
    else -> return AudioFormat.ENCODING_PCM_16BIT;
  }
}

/**
 * 计算音频数据的分贝值
 * @param arrayBuffer 输入的音频数据ArrayBuffer
 * @param bitsPerSample 每个采样点的位数（8、24、32，其余按16位）
 * @return 计算得到的分贝值
 */
fun calculateDecibel(arrayBuffer: ArrayBuffer, bitsPerSample: Number = 16): Number {
  try {
    // 创建DataView实例，用于读取ArrayBuffer数据
    val view = DataView(arrayBuffer);
    // 获取ArrayBuffer的总字节长度
    val byteLength = arrayBuffer.byteLength;

    // 计算采样点数量（8位占1字节，pcm16le占2字节，24位占3字节，32位占4字节）
    val bytesPerSample: Number = when (bitsPerSample) {
      8 -> 1;
      24 -> 3;
      32 -> 4;
      else -> 2;
    };
    // 只计整数个采样点，末尾不足一个采样点的字节不读
    val sampleCount = (byteLength / bytesPerSample).toInt();
    // 如果采样点数量为0，返回负无穷分贝值
    if (sampleCount == 0) return -Infinity;

    // 初始化平方和变量，用于后续计算RMS
    var sumSquares: Number = 0.0;

    // 遍历所有采样点计算平方和
    var i: Number = 0;
    // Samples are little-endian and read at the configured width (8-bit is unsigned around 128).
    // Each is scaled to -1.0..1.0, so full scale gives RMS near 1.0 and about 0 dB; a constant
    // 16-bit value of 16384 gives RMS 0.5 and about -6.02 dB.
    while (i + bytesPerSample <= byteLength) {
      // 小端序读取 - 将整数归一化到浮点数范围(-1.0 到 1.0)
      val sample: Number = when (bitsPerSample) {
        // 8-bit PCM is unsigned, so byte 0 maps to -1.0, 128 to 0.0 and 255 to about 0.992.
        8 -> (view.getUint8(i) - 128) / 128.0;
        // The three little-endian bytes are placed in the top 24 bits of an int, so the arithmetic
        // shift right by 8 carries the sign of the highest byte, for example bytes 00 00 80 give
        // -8388608, which is -1.0.
        24 -> (((view.getUint8(i + 2) shl 24) or (view.getUint8(i + 1) shl 16) or (view.getUint8(i) shl 8)) shr 8) / 8388608.0;
        32 -> view.getInt32(i, true) / 2147483648.0;
        else -> (view.getInt16(i, true) / 32768.0);
      };
      // Divided later by sampleCount, which counts the same whole samples this loop reads.
      sumSquares += sample * sample;
      i += bytesPerSample;
    }

    // 计算均方根(RMS)值
    val rms: Number = Math.sqrt(sumSquares / sampleCount);
    // 如果RMS小于等于0，返回负无穷分贝值
    if (rms <= 0) return -Infinity;

    // 计算并返回分贝值（20 * log10(RMS)）
    return 20.0 * Math.log10(rms);

  } catch (e: Throwable) {
    console.error("计算分贝值失败:", e);
    // A failure reads as silence (-Infinity), so the recording thread keeps delivering frames.
    return -Infinity;
  }
}

/**
 * Copies the first byteLength bytes from position 0 with relative gets, leaving position at
 * byteLength; the caller sets the limit to the same count so the copy fits. Masking with 0xFF
 * turns Java's signed bytes into 0..255.
 */
fun byteBufferToHeapArrayBuffer(bb: ByteBuffer, byteLength: Int): ArrayBuffer {
  val out = ArrayBuffer(byteLength);
  val u8 = Uint8Array(out);
  // 从直接缓冲区读取并写入到堆内 Uint8Array
  bb.position(0);
  var i: Number = 0;
  while (i < byteLength) {
    u8.set(i, bb.get().toInt() and 0xFF); // 按字节写入
    i++;
  }
  return out;
}

/**
 * PCM ArrayBuffer 转 Base64 字符串
 * @param ab - 输入的 ArrayBuffer
 * @returns Base64 编码的字符串
 */
fun pcmArrayBufferToBase64(ab: ArrayBuffer): String {
  // Standard padded Base64: each loop pass takes up to three bytes and emits four characters; for
  // example, the single byte 0xFF gives index 63 then 48, so "/w==".
  val view = DataView(ab);
  val bytes = ab.byteLength;
  var base64 = "";
  val table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  var i: Number = 0;
  while (i < bytes) {
    val a = view.getUint8(i) and 0xFF;//第一个字节，无符号的八位整数，范围为0～255
    i++;
    // -1 marks a missing byte, because real byte values are always 0..255.
    var b: Number = -1;//第二个字节
    var c: Number = -1;//第三个字节

    if (i < bytes) {
      b = view.getUint8(i) and 0xFF;
      i++;
    }
    if (i < bytes) {
      c = view.getUint8(i) and 0xFF;
      i++;
    }

    base64 += table.charAt(a shr 2);//将a字节的byte位右移2位，得到的数字作为table数组的索引，获取对应的值

    if (b < 0) {
      base64 += table.charAt((a and 0x03) shl 4) + "==";//当表二字节没有值得时候，用0填充值
      continue;
    }
    base64 += table.charAt(((a and 0x03) shl 4) or (b shr 4));//表一二字节左右拼接，以6位为边界获得table数组的索引

    if (c < 0) {
      base64 += table.charAt((b and 0x0F) shl 2) + "=";//当表三没有值得时候，用0填充值
      continue;
    }
    //表二三左右拼接，以6位为边界获得table数组的索引
    base64 += table.charAt(((b and 0x0F) shl 2) or (c shr 6)) + table.charAt(c and 0x3F);
  }
  return base64;
}
// ==================== 核心录音函数 ====================

/**
 * 开始录音
 */
fun startRecord(options: StartRecordOptions) {

  // Every failure path calls fail and then complete with the same error object; success calls
  // success and then complete.
  try {
    // 检查权限
    if (!checkPermission()) {
      val error = RecordFailImpl(
        RECORD_ERROR_CODE_PERMISSION,
      );
      options.fail?.invoke(error);
      options.complete?.invoke(error);
      return;
    }

    // 如果已经在录音，先停止
    if (audioRecord != null) {
      // Only one recorder is kept in the globals, so a previous one, still active or ended by a
      // read error, is stopped and released before a new one is created.
      stopRecord(StopRecordOptions());
    }

    // 获取录音配置
    val config = options.config;
    // Defaults are 16000 Hz, mono, 16-bit and 640 as frameSize; each read is frameSize*2 bytes, so
    // 640 gives 1280 bytes, which is 40 ms at 16 kHz mono 16-bit.
    val sampleRate = config?.sampleRate ?: 16000;
    val channels = config?.channels ?: 1;
    val bitsPerSample = config?.bitsPerSample ?: 16;
    val frameSize = config?.frameSize ?: 640;

    // 转换音频格式
    val channelConfig = getChannelConfig(channels, bitsPerSample);
    val encoding = getEncoding(bitsPerSample);

    // 计算最小缓冲区大小
    val bufferSize = AudioRecord.getMinBufferSize(
      sampleRate.toInt(),
      channelConfig.toInt(),
      encoding.toInt()
    );
    // 检查缓冲区大小是否有效
    if (bufferSize == AudioRecord.ERROR ||
      bufferSize == AudioRecord.ERROR_BAD_VALUE
    ) {

      val error = RecordFailImpl(
        RECORD_ERROR_CODE_INIT_FAILED,
      );
      options.fail?.invoke(error);
      options.complete?.invoke(error);
      return;
    }

    // 创建AudioRecord实例
    val actualBufferSize = Math.max(bufferSize, frameSize * 2).toInt();
    val record = AudioRecord(
      MediaRecorder.AudioSource.MIC,
      sampleRate.toInt(),
      channelConfig.toInt(),
      encoding.toInt(),
      actualBufferSize
    );

    // 检查是否创建成功
    if (record.getState() != AudioRecord.STATE_INITIALIZED) {
      val error = RecordFailImpl(
        RECORD_ERROR_CODE_INIT_FAILED,
      );
      options.fail?.invoke(error);
      options.complete?.invoke(error);
      // A failed instance is released and not stored, so a later stopRecord sees null and reports
      // success as false.
      record.release();
      audioRecord = null;
      return;
    }
    // Stored only after initialization succeeds, so stopRecord never releases a recorder that
    // failed to initialize.
    audioRecord = record;

    // 设置录音回调
    frameCallback = options.onFrame;

    // 开始录音
    isRecording = true;
    // 设置开始时间戳
    startTime = Date.now();
    // The start time is taken just before recording begins, and stopRecord measures the duration
    // from it.
    record.startRecording();
    // 设置静态变量
    recordFrameSize = frameSize.toInt();
    // 启动录音线程
    val frameByteSize: Int = (recordFrameSize * 2).toInt();
    //创建录音执行的线程
    class RecordRunnable(
      size: Int,
      var callback: OnFrameCallback?
    ) : Runnable {

      lateinit var buffer: ByteBuffer

      init {
        // A direct buffer, since AudioRecord.read with a ByteBuffer writes into a direct buffer.
        buffer = ByteBuffer.allocateDirect(size);
        // 确保字节序和平台一致（通常 Android 设备为小端）
        buffer.order(ByteOrder.LITTLE_ENDIAN);
      }

      override fun run() {
        // Taking the globals into locals at thread start ties this thread to the recorder it was
        // created for, even if a later start replaces the globals.
        val audioRecord = audioRecord;
        val recordFrameSizeCopy = recordFrameSize;
        val frameCallbackCopy = callback;
        if (audioRecord == null) return;

        while (isRecording) {
          // 使用try - catch防止此线程中出现问题
          try {
            // 读取音频数据
            buffer.clear()
            // This blocking read may return fewer bytes than asked for; only bytesRead is used
            // afterwards.
            val bytesRead = audioRecord.read(
              buffer,
              (recordFrameSizeCopy * 2).toInt()
            );

            // 如果读取到数据
            if (bytesRead > 0) {
              // 检查回调是否存在
              // 若为null则只录音不返回解析数据
              if (frameCallbackCopy != null) {
                // 如果要确保完全按照样本对齐，可以根据实际使用的样本字节数计算
                // 对于16位PCM，每个样本是2字节，所以实际样本字节数应该是2的倍数
                try {
                  var actualSamplesInBytes = bytesRead;
                  // An odd count is cut to even so no half 16-bit sample is passed on.
                  if (bytesRead % 2 != 0) {
                    console.log("警告：读取的字节数不是偶数，丢弃最后一个字节");
                    actualSamplesInBytes -= 1;
                  }
                  // 重置 position 并设置 limit 为读取的字节数
                  buffer.position(0);
                  buffer.limit(actualSamplesInBytes);
                  val pcmData = byteBufferToHeapArrayBuffer(buffer, actualSamplesInBytes);
                  // Uses the bitsPerSample captured from startRecord, so the decibel width matches
                  // the configured encoding.
                  val decibel = calculateDecibel(pcmData, bitsPerSample);
                  // Clearing resets the limit that was narrowed above, so the next read can fill
                  // the whole buffer again.
                  buffer.clear();
                  // 回调
                  frameCallbackCopy(pcmData, decibel, pcmArrayBufferToBase64(pcmData));

                } catch (e: Throwable) {
                  // A failure while processing one chunk skips only that chunk; the loop goes on
                  // recording.
                  console.log("处理数据异常====>", e);
                  buffer.clear();
                }
              } else {
                console.log("回调为null，跳过处理");
              }
            } else if (bytesRead < 0) {
              // 处理错误码
              if (isRecording) {
                // A negative read is an AudioRecord error code; the loop ends and fail is reported
                // once, but audioRecord stays set until the next stopRecord or startRecord
                // releases it.
                isRecording = false;
                options.fail?.invoke(RecordFailImpl(RECORD_ERROR_CODE_PROCESSING));
              }
              break;
            }
          } catch (e: Throwable) {
            // Any other exception in the read ends the loop the same way.
            if (isRecording) {
              isRecording = false;
              options.fail?.invoke(RecordFailImpl(RECORD_ERROR_CODE_PROCESSING));
            }
            break;
          }
        }
      }
    }

    // The thread uses options.onFrame directly, not the global frameCallback.
    recordingThread = Thread(RecordRunnable(frameByteSize, options.onFrame));
    recordingThread!!.start()

    // 成功回调
    val result = StartRecordResult(
      true,
      sampleRate,
      channels,
      bitsPerSample
    );
    // Success is reported as soon as the thread starts, so a later read error arrives through fail
    // after complete has already run.
    options.success?.invoke(result);
    options.complete?.invoke(result);

  } catch (e: Throwable) {
    // Any exception during setup, such as from the AudioRecord constructor, is reported as a start
    // failure.
    val error = RecordFailImpl(
      RECORD_ERROR_CODE_START_FAILED,
    );
    options.fail?.invoke(error);
    options.complete?.invoke(error);
  }
}

/**
 * 停止录音
 */

val stopRecord: (StopRecordOptions?) -> Unit = fun(options: StopRecordOptions?) {
  try {
    val recorder = audioRecord;
    // With no recorder, stopping counts as a success call that carries false and 0, not as a fail.
    if (recorder == null) {
      val result = StopRecordResult(
        false,
        0
      );
      options?.success?.invoke(result);
      options?.complete?.invoke(result);
      return;
    }

    // 先停止 AudioRecord（在 null 之前！）
    try {
      // The recorder is stopped before the flag is cleared; when it is not in the recording state,
      // the thread is left to finish its current read.
      if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
        // 停止录音
        recorder.stop();
        console.log("AudioRecord.stop() 已调用");
      }
      //否则直接等待线程中读取完数据后停止
    } catch (e: Throwable) {
      console.log("停止录音异常====>", e);
    }

    // 设置标志位
    isRecording = false;
    // 等待线程结束
    recordingThread?.let { thread ->
      try {
        // Waits at most 1000 ms; if the thread is still running after that, release below goes
        // ahead anyway.
        thread.join(1000);
      } catch (e: Throwable) {
      }
      recordingThread = null;
    }

    // 释放资源
    try {
      // Release runs after the join, so in the normal case the thread is no longer reading from
      // this recorder.
      recorder.release();
      console.log("AudioRecord.release() 已调用");
    } catch (e: Throwable) {
      console.log("释放资源异常====>", e);
    }
    // 最后才置 null
    audioRecord = null;

    // 清理其他资源
    recordFrameSize = 0;

    // 返回结果
    val result = StopRecordResult(
      true,
      Date.now() - startTime
    );
    // The reported duration is Date.now() minus startTime, the time since startRecord began
    // recording.
    options?.success?.invoke(result);
    options?.complete?.invoke(result);
  } catch (e: Throwable) {
    val error = RecordFailImpl(
      RECORD_ERROR_CODE_STOP_FAILED,
    );
    options?.fail?.invoke(error);
    options?.complete?.invoke(error);
  }
}

/**
 * 接收index.uts中传递过来的信息;使用高阶函数实现js中传递的变量中携带的function
 * 接受js中传递的变量后再传给原生安卓端
 */
fun startRecordByJs(options: StartRecordOptionsJSONObject) {
  // Each JSON callback is wrapped so it runs only if present, which makes every option callback in
  // the native options safe to invoke.
  val myoptions = StartRecordOptions(
    tempConfig = options.config,
    tempOnFrame = { pcmData: ArrayBuffer, decibel: Number, pcm: String ->
      options.onFrame?.invoke(pcmData, decibel, pcm);
    },
    tempSuccess = { result: StartRecordResult ->
      options.success?.invoke(result);
    },
    tempFail = { error: RecordFail ->
      options.fail?.invoke(error);
    },
    tempComplete = { result: Any? ->
      options.complete?.invoke(result);
    },
  )
  startRecord(myoptions);
}

/**
 * Null options pass through as null, so stopRecord still stops but calls no callbacks.
 */
fun stopRecordByJs(options: StopRecordOptionsJSONObject?) {
  stopRecord(
    if (options != null) {
      StopRecordOptions(
        tempSuccess = { result: StopRecordResult ->
          options.success?.invoke(result);
        },
        tempFail = { error: RecordFail ->
          options.fail?.invoke(error);
        },
        tempComplete = { o: Any? ->
          options.complete?.invoke(o);
        },
      )
    } else {
      null
    }
  )
}
