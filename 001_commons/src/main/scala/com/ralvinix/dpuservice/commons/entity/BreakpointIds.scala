/*
 * Models the breakpoint ids a server reply carries, read back from JSON and handed to Java callers
 * as a list of boxed integers.
 */
package com.ralvinix.dpuservice.commons.entity

import java.io.IOException
import java.util

import com.ralvinix.dpuservice.commons.entity.BreakpointIds.BreakpointId
import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

import scala.collection.JavaConverters._

case class BreakpointIds(ids: List[BreakpointId]) {
  def asJavaList: util.List[Integer] = ids.map(breakpointId => Integer.valueOf(breakpointId.id)).asJava
}

object BreakpointIds {
  final case class BreakpointId(id: Int) extends AnyVal {
    /**
     * Shifts an id by an offset, e.g. BreakpointId(1) + 6 is BreakpointId(7); nothing checks for
     * overflow.
     */
    def + (intId: Int): BreakpointId = BreakpointId(id + intId)
  }

  @throws[IOException]
  def from(obj: JSONObject): BreakpointIds = JsonUtil.fromJson[BreakpointIds](obj.toString)

  @throws[IOException]
  def breakpointIdFrom(obj: JSONObject): BreakpointId = JsonUtil.fromJson[BreakpointId](obj.toString)
}
