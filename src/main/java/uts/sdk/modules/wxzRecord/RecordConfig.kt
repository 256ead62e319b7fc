/*
 * Holds the optional audio input settings passed as StartRecordOptions.config; each field is null
 * whenever its constructor argument is left out.
 */
package uts.sdk.modules.wxzRecord

import io.dcloud.uts.UTSObject

open class RecordConfig (tempSampleRate: Number? = null, tempChannels: Number? = null, tempBitsPerSample: Number? = null, tempFrameSize: Number? = null) : UTSObject() {
	// 采样率 (Hz)
	var sampleRate: Number? = tempSampleRate

	// 声道数
	var channels: Number? = tempChannels

	// 每个采样的位数
	var bitsPerSample: Number? = tempBitsPerSample

	// 每次回调的帧大小
	var frameSize: Number? = tempFrameSize;
}
