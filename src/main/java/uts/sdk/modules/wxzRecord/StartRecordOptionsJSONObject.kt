package uts.sdk.modules.wxzRecord

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 开始录音的参数
 */
open class StartRecordOptionsJSONObject : UTSJSONObject() {
	// 音频输入配置
	var config: RecordConfig? = null;
	
	// 音频帧回调
	var onFrame: UTSCallback? = null;
	
	// 开始录音成功的回调函数
	var success: UTSCallback? = null;
	
	// 开始录音失败的回调函数
	var fail: UTSCallback? = null;
	
	// 开始录音完成的回调函数
	var complete: UTSCallback? = null;
}
