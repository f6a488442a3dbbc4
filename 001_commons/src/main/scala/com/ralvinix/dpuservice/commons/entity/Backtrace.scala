package com.ralvinix.dpuservice.commons.entity

import java.io.IOException

import com.ralvinix.dpuservice.commons.entity.Backtrace.CallStackEntry
import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

/**
 * The frames of a thread's call stack, innermost first.
 */
case class Backtrace(callStack: List[CallStackEntry])

object Backtrace {
  /**
   * One frame: the function around pc (None outside any known function), the variables visible at
   * pc, and the call registers of the frame (pc, stack pointer r22, call-return register r23).
   */
  case class CallStackEntry(function: Option[String], variables: List[String], pc: Int, stackPointer: Int, callR: Int)

  @throws[IOException]
  def from(obj: JSONObject): Backtrace = JsonUtil.fromJson[Backtrace](obj.toString)
}
