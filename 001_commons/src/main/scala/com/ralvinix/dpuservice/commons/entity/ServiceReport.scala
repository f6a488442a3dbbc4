/*
 * Models a report as an ordered history of events, each with a timestamp, a source and a Long
 * value. Reports are parsed from JSON through JsonUtil, joined with ++, and handed to Java as
 * lists.
 */
package com.ralvinix.dpuservice.commons.entity

import com.ralvinix.dpuservice.commons.EventSource
import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

import java.io.IOException
import java.util
import java.util.Date
import scala.collection.JavaConverters.bufferAsJavaList

object ServiceReport {

  /**
   * A neutral start for ++: appending it on either side leaves a history unchanged.
   */
  val empty: ServiceReport = new ServiceReport(List.empty)

  @throws[IOException]
  def from(obj: JSONObject): ServiceReport =
    JsonUtil.fromJson[ServiceReport](obj.toString)

  def toJavaList(report: ServiceReport): util.List[ServiceEvent] =
    bufferAsJavaList(report.history.toBuffer)
}

case class ServiceEvent(timestamp: Date,
                        event: EventSource,
                        data: Long)

case class ServiceReport(history: List[ServiceEvent]) {

  def ++ (andThen: ServiceReport): ServiceReport = {
    // Keeps order, with this report's events first: histories [a] and [b, c] give [a, b, c].
    this.copy(history = history ++ andThen.history)
  }

}
