package uts.sdk.modules.wxzRecord

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 停止录音的参数
 */
open class StopRecordOptionsJSONObject : UTSJSONObject() {
	// 接口调用成功的回调函数
	var success: UTSCallback? = null;
	
	// 接口调用失败的回调函数
	var fail: UTSCallback? = null;
	
	// 接口调用结束的回调函数
	var complete: UTSCallback? = null;
}
