/*
 * Holds a session's id, last access time and integer list, and builds one from an org.json object
 * by reparsing its text.
 */
package com.ralvinix.dpuservice.commons.entity

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

import java.io.IOException

object SessionInformation {

  @throws[IOException]
  def from(obj: JSONObject): SessionInformation =
    // The object is turned back into a JSON string because JsonUtil.fromJson takes text; the
    // IOException declared above is thrown for input it cannot parse.
    JsonUtil.fromJson[SessionInformation](obj.toString)

}

case class SessionInformation(sid: Int, lastAccessTime: Long, dpus: List[Int])
