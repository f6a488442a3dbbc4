/*
 * Turns org.json objects into debugger entity types by rendering each one to a JSON string and
 * letting JsonUtil.fromJson decode that text into the requested class.
 */
package com.ralvinix.dpuservice.commons.entity

import com.ralvinix.dpuservice.commons.entity.debugger._
import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

object DebugStructures {

  @throws[java.io.IOException]
  def instructionAddressFrom(obj: JSONObject): InstructionAddress = JsonUtil.fromJson[InstructionAddress](obj.toString)

  @throws[java.io.IOException]
  def sourceLocationFrom(obj: JSONObject): SourceLocation = JsonUtil.fromJson[SourceLocation](obj.toString)

  @throws[java.io.IOException]
  def typedValueFrom(obj: JSONObject): TypedValue = JsonUtil.fromJson[TypedValue](obj.toString)

}
