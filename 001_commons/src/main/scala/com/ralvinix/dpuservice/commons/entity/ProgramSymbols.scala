/*
 * Holds a program's symbols, each with a name, zone and value, parsed from JSON text.
 */
package com.ralvinix.dpuservice.commons.entity

import java.io.IOException
import java.util

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

import scala.collection.JavaConverters._
case class ProgramSymbol(name: String, zone: String, value: Int)
case class ProgramSymbols(symbols: Seq[ProgramSymbol]) {
  /**
   * Copies symbols into a fresh buffer, so changes made through the returned Java list leave
   * symbols untouched.
   */
  def toJavaList: util.List[ProgramSymbol] = symbols.toBuffer.asJava
}

object ProgramSymbols {
  @throws[IOException]
  def from(obj: JSONObject): ProgramSymbols =
    JsonUtil.fromJson[ProgramSymbols](obj.toString)
}
