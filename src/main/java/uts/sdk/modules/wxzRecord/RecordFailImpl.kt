package uts.sdk.modules.wxzRecord

import io.dcloud.uniapp.UniError

internal open class RecordFailImpl(tempErrCode: Number) : UniError(), RecordFail {
	// 错误码
	override lateinit var errCode: Number;
	
	init {
		this.errSubject = UniErrorSubject;
		
		this.errCode = tempErrCode;
		
		// An error code missing from RecordErrors leaves errMsg as an empty string, not null.
		this.errMsg = RecordErrors.get(tempErrCode) ?: "";
	}
}
