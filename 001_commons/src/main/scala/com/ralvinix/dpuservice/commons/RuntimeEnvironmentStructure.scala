/*
 * Represents runtime environment structures (mutex states, sync counters, wait queues, heap
 * pointers, stack and mailbox ranges) as case classes. Each companion's from turns an org.json
 * JSONObject back into text and passes it to JsonUtil.fromJson, which decodes the text into the
 * typed case class. Callers must handle the declared IOException. MutexStatus and WaitQueue also
 * offer boxed Java collection views.
 */
package com.ralvinix.dpuservice.commons

import com.ralvinix.dpuservice.commons.entity.debugger
import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

import scala.collection.JavaConverters._

/**
 * Sealed, so every structure must be declared in this file and matches over it get exhaustiveness
 * checks; StackInfo and MboxInfo sit outside it.
 */
sealed trait RuntimeEnvironmentStructure

case class MutexStatus(status: Map[String, Boolean]) extends RuntimeEnvironmentStructure {
  /**
   * Boxes each Boolean, so Map("a" -> true) becomes a Java map {a=true}; asJava wraps the result
   * rather than copying it.
   */
  def toJavaMap: java.util.Map[String, java.lang.Boolean] = status.map { case (k, v) => k -> java.lang.Boolean.valueOf(v) }.asJava
}
object MutexStatus {
  @throws[java.io.IOException]
  def from(obj: JSONObject): MutexStatus = {
    // The object goes through its string form because fromJson takes text, not a JSONObject.
    JsonUtil.fromJson[MutexStatus](obj.toString)
  }
}

case class StackInfo(offset: Int, length: Int)
object StackInfo {
  @throws[java.io.IOException]
  def from(obj: JSONObject): StackInfo = {
    JsonUtil.fromJson[StackInfo](obj.toString)
  }
}

case class MboxInfo(offset: Int, length: Int)
object MboxInfo {
  @throws[java.io.IOException]
  def from(obj: JSONObject): MboxInfo = {
    JsonUtil.fromJson[MboxInfo](obj.toString)
  }
}

case class SyncStructure(waitQueueStatus: Int, initialCount: Int, currentCount: Int) extends RuntimeEnvironmentStructure
object SyncStructure {
  @throws[java.io.IOException]
  def from(obj: JSONObject): SyncStructure = {
    JsonUtil.fromJson[SyncStructure](obj.toString)
  }
}
case class WaitQueue(waitingThreads: Seq[debugger.ThreadId]) extends RuntimeEnvironmentStructure {
  /**
   * Keeps queue order and turns each ThreadId into its boxed id, so threads 3 and 7 become [3, 7].
   */
  def toJavaList: java.util.List[Integer] = waitingThreads.map(thread => Integer.valueOf(thread.id)).asJava
}
object WaitQueue {
  @throws[java.io.IOException]
  def from(obj: JSONObject): WaitQueue = {
    JsonUtil.fromJson[WaitQueue](obj.toString)
  }
}


case class HeapPointerInfo(initialHeapPointer: Int, currentHeapPointer: Int) extends RuntimeEnvironmentStructure
object HeapPointerInfo {
  @throws[java.io.IOException]
  def from(obj: JSONObject): HeapPointerInfo = {
    JsonUtil.fromJson[HeapPointerInfo](obj.toString)
  }
}
