/*
 * Holds named integer register values and converts between org.json objects, Java lists and a
 * Scala Seq. The factories sit on the DpuRegister companion but build DpuRegisters.
 */
package com.ralvinix.dpuservice.commons.entity

import java.util

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

import scala.collection.JavaConverters._

object DpuRegister {

  @throws[java.io.IOException]
  def from(obj: JSONObject): DpuRegisters = {
    JsonUtil.fromJson[DpuRegisters](obj.toString)
  }

  def from(list: util.List[DpuRegister]): DpuRegisters = {
    // asScala wraps the Java list without copying it, so later changes to that list show through.
    DpuRegisters(list.asScala)
  }
}

case class DpuRegister(name: String, value: Int)

case class DpuRegisters(registers: Seq[DpuRegister]) {
  def toJavaList: util.List[DpuRegister] = registers.toBuffer.asJava
}
