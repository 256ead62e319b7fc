/*
 * Carries the audio format given to StartRecordOptions.success; success defaults to false, while
 * sample rate, channels and bits per sample have no defaults and must be passed.
 */
package uts.sdk.modules.wxzRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 开始录音成功的结果
open class StartRecordResult (tempSuccess: Boolean = false, tempSampleRate: Number, tempChannels: Number, tempBitsPerSample: Number) : UTSObject() {
	@JsonNotNull
	// 是否成功
	var success: Boolean = tempSuccess

	@JsonNotNull
	// 采样率 (Hz)
	var sampleRate: Number = tempSampleRate

	@JsonNotNull
	// 声道数
	var channels: Number = tempChannels

	@JsonNotNull
	// 每个采样的位数
	var bitsPerSample: Number = tempBitsPerSample;
}
