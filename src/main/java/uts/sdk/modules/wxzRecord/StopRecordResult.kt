/*
 * Given to StopRecordOptions.success; success defaults to false, while duration has no default.
 */
package uts.sdk.modules.wxzRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 停止录音成功的结果
open class StopRecordResult (tempSuccess: Boolean = false, tempDuration: Number) : UTSObject() {
	@JsonNotNull
	// 是否成功
	var success: Boolean = tempSuccess

	@JsonNotNull
	// 录音时长
	var duration: Number = tempDuration;
}
