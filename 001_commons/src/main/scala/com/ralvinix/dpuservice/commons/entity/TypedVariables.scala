/*
 * Holds a list of named variables, each tagged with an InfoCode, built from a JSONObject and
 * handed to Java callers as a mutable list.
 */
package com.ralvinix.dpuservice.commons.entity

import java.io.IOException
import java.util

import com.ralvinix.dpuservice.commons.entity.TypedVariables.TypedVariable
import com.ralvinix.dpuservice.commons.entity.debugger.InfoCode
import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

import scala.collection.JavaConverters._

object TypedVariables{

  case class TypedVariable(name: String, typeCode: InfoCode)

  @throws[IOException]
  def from(obj: JSONObject): TypedVariables
  = JsonUtil.fromJson[TypedVariables](obj.toString)
}

case class TypedVariables(variables: List[TypedVariable]) {
  /**
   * toBuffer copies the list, so edits through the returned Java list never change variables.
   */
  def toJavaList: util.List[TypedVariable] = bufferAsJavaList(variables.toBuffer)
}
