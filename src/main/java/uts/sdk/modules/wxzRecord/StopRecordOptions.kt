package uts.sdk.modules.wxzRecord

import io.dcloud.uts.UTSObject

// 停止录音的参数
open class StopRecordOptions (tempSuccess: ((res: StopRecordResult) -> Unit)? = null, tempFail: ((error: RecordFail) -> Unit)? = null, tempComplete: ((res: Any?) -> Unit)? = null) : UTSObject() {
	// 接口调用成功的回调函数
	var success: ((res: StopRecordResult) -> Unit)? = tempSuccess

	// 接口调用失败的回调函数
	var fail: ((error: RecordFail) -> Unit)? = tempFail

	// 接口调用结束的回调函数
	var complete: ((res: Any?) -> Unit)? = tempComplete;
}
