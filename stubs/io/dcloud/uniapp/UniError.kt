// Stand-in for the host runtime's uni-app error types, which no registry serves.
package io.dcloud.uniapp

interface IUniError {
  var errCode: Number
  var errSubject: String
  var errMsg: String
}

open class UniError : IUniError {
  override var errCode: Number = 0
  override var errSubject: String = ""
  override var errMsg: String = ""
}
