/*
 * Holds a status message; from turns a JSONObject back into text and decodes it with JsonUtil.
 */
package com.ralvinix.dpuservice.commons.entity

import java.io.IOException

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

case class CommonStatus(message: String) {}

object CommonStatus {
  @throws[IOException]
  def from(obj: JSONObject): CommonStatus = {
    JsonUtil.fromJson[CommonStatus](obj.toString)
  }

  /**
   * Shared status whose message is "ok".
   */
  val Ok = CommonStatus("ok")
}
