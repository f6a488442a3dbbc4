/*
 * Holds an integer session id, parsed from a JSON object's text through JsonUtil.
 */
package com.ralvinix.dpuservice.commons.entity

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

import java.io.IOException

object SessionId {

  @throws[IOException]
  def from(obj: JSONObject): SessionId =
    JsonUtil.fromJson[SessionId](obj.toString)

}

case class SessionId(sid: Int)
