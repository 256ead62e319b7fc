package uts.sdk.modules.wxzRecord

import io.dcloud.uniapp.IUniError

/**
 * 录音失败时的错误信息
 */
interface RecordFail : IUniError {
	// 错误码
	override var errCode: Number
}
