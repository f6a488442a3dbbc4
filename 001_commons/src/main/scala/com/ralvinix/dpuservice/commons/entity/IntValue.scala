/*
 * Carries a single Int, read by turning a JSON object back into text and decoding it.
 */
package com.ralvinix.dpuservice.commons.entity

import java.io.IOException

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

case class IntValue(value: Int)

object IntValue {
  @throws[IOException]
  def from(obj: JSONObject): IntValue = {
    JsonUtil.fromJson[IntValue](obj.toString)
  }
}
