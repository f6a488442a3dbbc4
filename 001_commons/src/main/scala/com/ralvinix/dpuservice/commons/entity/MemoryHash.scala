/*
 * Wraps a hash string, decoded from a JSONObject by passing its text form to JsonUtil.
 */
package com.ralvinix.dpuservice.commons.entity

import java.io.IOException

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

case class MemoryHash(hash: String) {}

object MemoryHash {
  @throws[IOException]
  def from(obj: JSONObject): MemoryHash = {
    JsonUtil.fromJson[MemoryHash](obj.toString)
  }
}
