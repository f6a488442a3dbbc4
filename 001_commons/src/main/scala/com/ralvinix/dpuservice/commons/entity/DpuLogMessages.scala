/*
 * Holds a list of log message strings, parsed from an org.json object by turning it back into text
 * for JsonUtil.
 */
package com.ralvinix.dpuservice.commons.entity

import java.util

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

import scala.collection.JavaConverters.bufferAsJavaListConverter

object DpuLogMessages {
  @throws[java.io.IOException]
  def from(obj: JSONObject): DpuLogMessages = {
    JsonUtil.fromJson[DpuLogMessages](obj.toString)
  }
}

case class DpuLogMessages(messages: List[String]) {
  /**
   * toBuffer copies the messages, and asJava wraps that copy as a Java list.
   */
  def toJavaList: util.List[String] = messages.toBuffer.asJava
}
