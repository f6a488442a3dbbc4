package com.ralvinix.dpuservice.commons.entity

import java.io.IOException
import java.util

import com.ralvinix.dpuservice.commons.entity.BreakpointList.{Breakpoint, BreakpointWithId}
import com.ralvinix.dpuservice.commons.entity.debugger.{InstructionAddress, ThreadId}
import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

import scala.collection.JavaConverters._

case class BreakpointList(breakpoints: List[BreakpointWithId]) {
  def toJavaMap: util.Map[Integer, Breakpoint] =
    breakpoints.map(each => Integer.valueOf(each.id) -> each.breakpoint).toMap.asJava
}

object BreakpointList {
  /**
   * A breakpoint at an instruction, for the given threads, stopping only when its condition (a C
   * expression, if any) holds.
   */
  case class Breakpoint(location: InstructionAddress, isEnabled: Boolean, threads: Set[ThreadId], condition: Option[String])

  case class BreakpointWithId(id: Int, breakpoint: Breakpoint)

  @throws[IOException]
  def from(obj: JSONObject): BreakpointList = JsonUtil.fromJson[BreakpointList](obj.toString)
}
