/*
 * Wraps a DpuExecutionState; from turns a JSONObject into text and decodes it with JsonUtil,
 * declared to throw IOException.
 */
package com.ralvinix.dpuservice.commons.entity

import java.io.IOException

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

case class DpuExecutionStateId(state: DpuExecutionState) {}

object DpuExecutionStateId {
  @throws[IOException]
  def from(obj: JSONObject): DpuExecutionStateId = {
    JsonUtil.fromJson[DpuExecutionStateId](obj.toString)
  }
}
