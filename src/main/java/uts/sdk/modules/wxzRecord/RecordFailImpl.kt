package uts.sdk.modules.wxzRecord

import io.dcloud.uniapp.UniError

internal open class RecordFailImpl(tempErrCode: Number) : UniError(), RecordFail {
	init {
		this.errSubject = uniErrorSubject;
		
		this.errCode = tempErrCode;
		
		// An error code missing from recordErrors leaves errMsg as an empty string, not null.
		this.errMsg = recordErrors.get(tempErrCode) ?: "";
	}
	
	// 错误码
	override lateinit var errCode: Number;
}
