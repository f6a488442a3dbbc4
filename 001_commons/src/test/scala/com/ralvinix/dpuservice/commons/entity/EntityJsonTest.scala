/*
 * Checks that the entity types come back equal after a JSON round trip through the server's writer
 * and the client's reader. Each value is written with JsonUtil, wrapped as an org.json object and
 * read with the type's own from method. The Java views (asJavaList, toJavaMap) are compared
 * against Java collections built here.
 */
package com.ralvinix.dpuservice.commons.entity

import com.ralvinix.dpuservice.commons.entity.Backtrace.CallStackEntry
import com.ralvinix.dpuservice.commons.entity.BreakpointIds.BreakpointId
import com.ralvinix.dpuservice.commons.entity.BreakpointList.{Breakpoint, BreakpointWithId}
import com.ralvinix.dpuservice.commons.entity.debugger.{InstructionAddress, ThreadId}
import com.ralvinix.dpuservice.commons.json.JsonUtil
import com.ralvinix.dpuservice.commons.{MutexStatus, WaitQueue}
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/**
 * The JSON a server reply carries, read back the way the Java client reads it.
 */
class EntityJsonTest {

  /**
   * Writes the value with JsonUtil and parses the text into a JSONObject, the input the from
   * methods expect; they turn it back into text, so every check crosses both JSON libraries.
   */
  private def asSent(value: Any): JSONObject = new JSONObject(JsonUtil.toJson(value))

  @Test
  def entitiesReadBackWhatTheServerWrites(): Unit = {
    val configuration = BackendConfiguration(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11)
    assertEquals(configuration, BackendConfiguration.from(asSent(configuration)))

    val backtrace = Backtrace(List(CallStackEntry(Some("main"), List("i"), 4, 256, 2), CallStackEntry(None, Nil, 2, 0, 1)))
    assertEquals(backtrace, Backtrace.from(asSent(backtrace)))

    // The second id is built with +, so asJavaList must yield 3 and 7 in list order.
    val ids = BreakpointIds(List(BreakpointId(3), BreakpointId(1) + 6))
    assertEquals(List[Integer](3, 7).asJava, BreakpointIds.from(asSent(ids)).asJavaList)
    assertEquals(BreakpointId(7), BreakpointIds.breakpointIdFrom(asSent(BreakpointId(7))))

    val breakpoint = Breakpoint(InstructionAddress(5), isEnabled = false, Set(ThreadId(2)), Some("i == 3"))
    val javaMap = BreakpointList.from(asSent(BreakpointList(List(BreakpointWithId(4, breakpoint))))).toJavaMap
    assertEquals(Map[Integer, Breakpoint](Integer.valueOf(4) -> breakpoint).asJava, javaMap)
  }

  @Test
  def eachRunStatusIsReadBackByItsKey(): Unit = {
    val statuses = List(
      DpuRunStatusIdle(lastThread = 1, lastPc = 2),
      DpuRunStatusRunning(lastThread = 1, lastPc = 2),
      DpuRunStatusError(lastThread = 1, lastPc = 2, nextPc = 3, error = null),
      DpuRunStatusEnd(lastThread = 1, lastPc = 2, nextPc = 3),
      DpuRunStatusBreak(lastThread = 1, lastPc = 2, nextPc = 3),
      DpuRunStatusDebugStep(lastThread = 1, lastPc = 2, nextPc = 3))
    // All six subclasses go through the one shared reader, including an error status whose error
    // field is null, and each must come back as the same subclass with equal fields.
    statuses.foreach(status => assertEquals(status, DpuRunStatusFactory.asJsonTrait.fromJson(JsonUtil.toJson(status))))
  }

  @Test
  def javaCollectionsHoldJavaValues(): Unit = {
    val waiting = WaitQueue.from(asSent(WaitQueue(Seq(ThreadId(3), ThreadId(5))))).toJavaList
    // These typed reads make the JVM cast the element, so the test throws ClassCastException if
    // the Java list or map holds anything but Integer or Boolean values.
    val first: Integer = waiting.get(0)
    assertEquals(List[Integer](3, 5).asJava, waiting)
    assertEquals(3, first.intValue)

    val mutexes = MutexStatus.from(asSent(MutexStatus(Map("lock" -> true)))).toJavaMap
    val taken: java.lang.Boolean = mutexes.get("lock")
    assertTrue(taken)
  }
}
