package com.ralvinix.dpuservice.server.rest

import com.ralvinix.dpuservice.commons.entity.ServiceEvent
import com.ralvinix.properties.DpuServiceProperties.serviceEventTrackerSize

import scala.collection.mutable
import scala.collection.mutable.Buffer

class MutableServiceEventHistory(val historyBuffer: mutable.Buffer[ServiceEvent], var nrItems: Int) {
  // Returns the recorded events and empties the history
  def toList: List[ServiceEvent] = {
    // Copied into a List before clearing so the returned events survive.
    val result = historyBuffer.toList
    historyBuffer.clear()
    nrItems = 0
    result
  }

  // Once the tracker size is reached, the oldest event is dropped
  def append(event: ServiceEvent): Unit = {
    historyBuffer += event
    // nrItems climbs only until it equals serviceEventTrackerSize; after that, each append is
    // paired with a removal, so the size stays fixed.
    if (nrItems != serviceEventTrackerSize)
      nrItems += 1
    else
      historyBuffer.remove(0)
  }
}

object MutableServiceEventHistory {
  def empty: MutableServiceEventHistory = new MutableServiceEventHistory(Buffer.empty, 0)
}
