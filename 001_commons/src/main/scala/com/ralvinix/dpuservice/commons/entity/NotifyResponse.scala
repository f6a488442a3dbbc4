/*
 * Wraps a single notified flag from a response and parses it from JSON by passing the object's
 * text to JsonUtil.
 */
package com.ralvinix.dpuservice.commons.entity

import java.io.IOException

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

case class NotifyResponse(notified: Boolean) {
}

object NotifyResponse {
  @throws[IOException]
  def from(obj: JSONObject): NotifyResponse =
    JsonUtil.fromJson[NotifyResponse](obj.toString)
}
