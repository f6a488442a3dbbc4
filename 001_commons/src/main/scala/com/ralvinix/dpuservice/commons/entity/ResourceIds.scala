/*
 * Holds a list of string ids, parsed from a JSON object by handing its text to JsonUtil, and
 * offers them as a Java list.
 */
package com.ralvinix.dpuservice.commons.entity

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

import java.io.IOException
import java.util
import scala.collection.JavaConverters.bufferAsJavaList

object ResourceIds {

  @throws[IOException]
  def from(obj: JSONObject): ResourceIds =
    JsonUtil.fromJson[ResourceIds](obj.toString)

}

case class ResourceIds(ids: List[String]) {

  /**
   * Copies ids into a fresh Scala buffer and wraps it, so the Java list reflects that buffer and
   * not ids.
   */
  def toJavaList: util.List[String] = bufferAsJavaList(ids.toBuffer)

}
