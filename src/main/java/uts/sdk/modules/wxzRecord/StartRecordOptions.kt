package uts.sdk.modules.wxzRecord

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSObject

// 开始录音的参数
open class StartRecordOptions (tempConfig: RecordConfig? = null, tempOnFrame: ((pcmData: ArrayBuffer, decibel: Number, pcm: String) -> Unit)? = null, tempSuccess: ((data: StartRecordResult) -> Unit)? = null, tempFail: ((error: RecordFail) -> Unit)? = null, tempComplete: ((res: Any?) -> Unit)? = null) : UTSObject() {
	// 音频输入配置
	var config: RecordConfig? = tempConfig

	// 音频帧回调
	var onFrame: ((pcmData: ArrayBuffer, decibel: Number, pcm: String) -> Unit)? = tempOnFrame

	// 开始录音成功的回调函数
	var success: ((data: StartRecordResult) -> Unit)? = tempSuccess

	// 开始录音失败的回调函数
	var fail: ((error: RecordFail) -> Unit)? = tempFail

	// 开始录音完成的回调函数
	var complete: ((res: Any?) -> Unit)? = tempComplete;
}
