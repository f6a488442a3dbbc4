/*
 * Models per-thread states, decoded from JSON or built from an array indexed by thread number.
 */
package com.ralvinix.dpuservice.commons.entity

import java.io.IOException

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

case class DpuStatus(status: Seq[(Int, ThreadStatus)]) {
  /**
   * Looks up by position in the sequence, not by the stored Int key; the two agree for array-built
   * instances.
   */
  def stateOfThreadNumber(threadNumber: Int): ThreadStatus = status(threadNumber)._2
}

object DpuStatus {
  @throws[IOException]
  def from(obj: JSONObject): DpuStatus = {
    JsonUtil.fromJson[DpuStatus](obj.toString)
  }

  def from(array: Array[ThreadStatus]): DpuStatus = {
    new DpuStatus(array.toSeq.zipWithIndex.map(_.swap))
  }
}
