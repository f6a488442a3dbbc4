/*
 * Checks session and DPU bookkeeping from outside, through the client's sessions, raw GETs to
 * routes the client does not call, and system properties set for one block. The admin list is read
 * back through sessions to find which session holds which DPU. Refusals are compared either as the
 * exact status and JSON body built by failure, or through the message that refused returns.
 * Several tests also show freed DPU ids being given out again.
 */
package com.ralvinix.dpuservice.server

import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets.UTF_8

import com.ralvinix.dpuservice.client.exceptions.{CantConnectToDpuServiceException, DpuServiceException}
import com.ralvinix.dpuservice.client.session.DpuRestService
import com.ralvinix.dpuservice.commons.EventSource._
import com.ralvinix.dpuservice.commons.entity.{BackendConfiguration, ServiceReport, SessionInformation}
import com.ralvinix.properties.{DpuTargetDefinition, DpuType}
import org.json.{JSONArray, JSONObject}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/**
 * Sessions, administration, backend configuration, allocation and the service report, through the
 * project's client. Each test opens sessions of its own: the one of `service` may be killed.
 */
class SessionAndAllocationTest extends ServerTest {
  private val sim = new DpuTargetDefinition(DpuType.simulator, "")
  /** The device stand-in's description of every rank. */
  private val device = BackendConfiguration(1, 1, 2, 1 << 20, 16384, 4096, 1 << 20, 16, 256, 32, 24)

  private def connect() = DpuRestService.toConnectTo("localhost", port)

  /** A plain GET, for the routes no client method calls: the status and the body. */
  private def get(path: String): (Int, String) = {
    val connection = new URL(s"http://localhost:$port/$path").openConnection().asInstanceOf[HttpURLConnection]
    val status = connection.getResponseCode
    (status, new String((if (status < 400) connection.getInputStream else connection.getErrorStream).readAllBytes, UTF_8))
  }

  /**
   * The pair is compared as a whole string, so the server's refusal must be status 500 with a JSON
   * object holding only message.
   */
  private def failure(message: String) = (500, new JSONObject().put("message", message).toString)

  /** The sessions of the admin list: sid to the ids of its DPUs. */
  private def sessions: Map[Int, List[Int]] = new JSONArray(get("admin/session/list")._2).asScala.map {
    case s: JSONObject => s.getInt("sid") -> s.getJSONArray("dpus").asScala.map { case d: JSONObject => d.getInt("dpuId") }.toList
  }.toMap

  private def sidHolding(dpu: Int): Int = sessions.collectFirst { case (sid, dpus) if dpus.contains(dpu) => sid }.get

  private def dpusOf(sid: Int): List[Int] = SessionInformation.from(new JSONObject(get(s"dpu/list?sid=$sid")._2)).dpus

  private def refused(call: => Any): String = assertThrows(classOf[DpuServiceException], () => { call; () }).getMessage

  /**
   * The property is cleared, not restored, after the body, even when the body throws, so it never
   * carries into later tests.
   */
  private def withProperty[T](name: String, value: String)(body: => T): T = {
    System.setProperty("dpuservice." + name, value)
    try body finally System.clearProperty("dpuservice." + name)
  }

  @Test
  def aSessionListsItsDpusAndItsEndFreesThem(): Unit = {
    val a = connect()
    val (x, y) = (a.allocateDpu(sim, "", ""), a.allocateDpu(sim, "", ""))
    val sid = sidHolding(x)
    // DPUs are listed in the order they were allocated.
    assertEquals(List(x, y), dpusOf(sid))
    a.freeDpu(x)
    assertEquals(List(y), dpusOf(sid))
    a.endSession()
    assertThrows(classOf[CantConnectToDpuServiceException], () => a.freeDpu(y))
    assertFalse(sessions.contains(sid))
    // The two routes word an unknown sid differently: disconnect answers a plain not-found
    // message, while dpu/list gives a BUG message carrying the exception.
    assertEquals(failure(s"session not found: $sid"), get(s"disconnect?sid=$sid"))
    assertEquals(failure(s"BUG in dpuservice: java.lang.IllegalArgumentException: no such session '$sid'"), get(s"dpu/list?sid=$sid"))
    // both DPUs were freed: another session gets their ids back
    val b = connect()
    assertEquals(List(x, y), List(b.allocateDpu(sim, "", ""), b.allocateDpu(sim, "", "")))
    b.endSession()
  }

  @Test
  def theClientKeepsItsSessionAliveWhileABareOneExpires(): Unit = {
    val kept = connect()
    val keptSid = sidHolding(kept.allocateDpu(sim, "", ""))
    val opened = SessionInformation.from(new JSONObject(get(s"dpu/list?sid=$keptSid")._2)).lastAccessTime
    // The one-second limit is set only around this connect and wait. The loop polls every 200 ms,
    // for up to ten seconds, until the session leaves the admin list.
    val bareSid = withProperty("restSessionMaxTimeInSeconds", "1") {
      val sid = new JSONObject(get("connect")._2).getInt("sid")
      val expiry = System.currentTimeMillis + 10000
      while (sessions.contains(sid) && System.currentTimeMillis < expiry) Thread.sleep(200)
      sid
    }
    assertFalse(sessions.contains(bareSid), "a session with no keep-alive did not expire")
    // the client's keep-alive comes every ten seconds and ticks the session
    val deadline = System.currentTimeMillis + 15000
    def lastAccess = SessionInformation.from(new JSONObject(get(s"dpu/list?sid=$keptSid")._2)).lastAccessTime
    // This polls for up to 15 seconds, longer than one keep-alive period, until lastAccessTime
    // moves past its value at allocation.
    while (lastAccess == opened && System.currentTimeMillis < deadline) Thread.sleep(500)
    assertTrue(lastAccess > opened, "no keep-alive reached the session")
    // A keepalive for an expired sid still answers ok.
    assertEquals((200, """{"message":"ok"}"""), get(s"keepalive?sid=$bareSid"))
    kept.endSession()
  }

  @Test
  def adminKillsOneSessionOrAllAndFreesTheirDpus(): Unit = {
    val (a, b) = (connect(), connect())
    val (x, y) = (a.allocateDpu(sim, "", ""), b.allocateDpu(sim, "", ""))
    val sid = sidHolding(x)
    assertEquals((200, """{"message":"ok"}"""), get(s"admin/session/kill?sid=$sid"))
    assertEquals(None, sessions.get(sid))
    // Killing a session frees its DPUs, so its client's next call on one is refused as an invalid
    // id, while the other session is left untouched.
    assertTrue(refused(a.getTargetBackendConfiguration(x)).startsWith("invalid DPU id: "))
    assertEquals(device, b.getTargetBackendConfiguration(y))
    assertEquals(failure(s"session not found: $sid"), get(s"admin/session/kill?sid=$sid"))
    a.endSession()
    assertEquals((200, """{"message":"ok"}"""), get("admin/session/killall"))
    assertEquals((200, "[]"), get("admin/session/list"))
    // killall also ended b's session, yet b's call still reaches the service and is refused
    // because of the DPU.
    assertTrue(refused(b.freeDpu(y)).startsWith("invalid DPU id: "))
    // every DPU was freed: the next one allocated takes the first id
    val c = connect()
    assertEquals(0, c.allocateDpu(sim, "", ""))
    c.endSession()
  }

  @Test
  def adminAnswersPingVerboseEchoAndVersion(): Unit = {
    for (route <- List("ping", "admin/verbose/on", "admin/verbose/off"))
      assertEquals((200, """{"message":"ok"}"""), get(route), route)
    // the replies to empty messages are dropped
    assertEquals(List("one", "two\nlines"), service.echo("one", "", "two\nlines").asScala.toList)
    withProperty("protocolVersionMajor", "0") {
      // With the major protocol version property at 0, the compliance check throws an Error rather
      // than an exception.
      assertThrows(classOf[Error], () => service.assertThatServerIsCompliant())
    }
  }

  @Test
  def backendConfigurationOfATypeAndOfAnAllocatedDpu(): Unit = {
    assertEquals(device, service.getBackendConfiguration(DpuType.simulator, ""))
    // The same description comes back for the simulator and for hw with an option.
    assertEquals(device, service.getBackendConfiguration(DpuType.hw, "profile"))
    // An unknown type reaches the server as an IllegalArgumentException and is reported as a BUG
    // message with status 500.
    assertEquals(failure("BUG in dpuservice: java.lang.IllegalArgumentException: unknown target type 'gpu'"), get("config?type=gpu&opt=''"))
    val a = connect()
    val dpu = a.allocateDpu(new DpuTargetDefinition(DpuType.cas, "profile"), "", "")
    assertEquals(device, a.getTargetBackendConfiguration(dpu))
    a.freeDpu(dpu)
    assertTrue(refused(a.getTargetBackendConfiguration(dpu)).startsWith("invalid DPU id: "))
    a.endSession()
  }

  @Test
  def everyDpuTypeAllocatesAndFreesAndOnlyItsSessionMayUseIt(): Unit = {
    val (a, b) = (connect(), connect())
    for (dpuType <- DpuType.values) {
      val dpu = a.allocateDpu(new DpuTargetDefinition(dpuType, ""), "", "")
      assertEquals(device, a.getTargetBackendConfiguration(dpu), dpuType.toString)
      val message = refused(b.freeDpu(dpu))
      // The refusal names the DPU id after the last colon, and b cannot free a DPU held by a's
      // session.
      assertTrue(message.startsWith("invalid DPU id: ") && message.endsWith(s":$dpu"), message)
      a.freeDpu(dpu)
      assertFalse(sessions.values.flatten.toList.contains(dpu), dpuType.toString)
    }
    // the hardware ids, when both are given, are numbers
    a.freeDpu(a.allocateDpu(new DpuTargetDefinition(DpuType.hw, ""), "1", "0"))
    // "job" is not a number, so the hw allocation fails with NumberFormatException in its message.
    assertTrue(refused(a.allocateDpu(new DpuTargetDefinition(DpuType.hw, ""), "job", "0")).contains("NumberFormatException"))
    assertTrue(refused(a.freeDpu(99)).endsWith(":99"))
    a.endSession()
    b.endSession()
  }

  @Test
  def theSimulatorQuotaIsPerSessionAndSharedWithTheCycleAccurateSimulator(): Unit = withProperty("maxNumberOfSimulatorPerClient", "2") {
    val (a, b) = (connect(), connect())
    val first = a.allocateDpu(sim, "", "")
    a.allocateDpu(new DpuTargetDefinition(DpuType.cas, ""), "", "")
    for (target <- List(sim, new DpuTargetDefinition(DpuType.cas, "")))
      assertEquals("could not allocate DPU: limit of available DPUs exceeded for this client", refused(a.allocateDpu(target, "", "")))
    a.allocateDpu(new DpuTargetDefinition(DpuType.hw, ""), "", "")
    b.allocateDpu(sim, "", "")
    a.freeDpu(first)
    a.allocateDpu(sim, "", "")
    a.endSession()
    b.endSession()
  }

  @Test
  def theServiceReportGivesEachDpuTheEventsOfItsActionsOnce(): Unit = {
    val (start, a) = (System.currentTimeMillis, connect())
    val (dpu, other) = (a.allocateDpu(sim, "", ""), a.allocateDpu(sim, "", ""))
    a.getTargetBackendConfiguration(dpu)
    a.reset(dpu)
    a.getDpuState(dpu)
    a.reset(other)
    def events(report: ServiceReport) = report.history.map(_.event)
    val report = a.doServiceReport(dpu)
    // The report holds only this DPU's events, in the order of the calls; the reset of other is
    // kept apart.
    assertEquals(List(GetBackendConfiguration, DpuReset, DpuStatus), events(report))
    assertTrue(report.history.forall(e => e.data > 0 && e.timestamp.getTime >= start && e.timestamp.getTime <= System.currentTimeMillis))
    // Events are handed out once, so a second report straight after is empty.
    assertEquals(Nil, events(a.doServiceReport(dpu)))
    assertEquals(List(DpuReset), events(a.doServiceReport(other)))
    // the tracker keeps the latest events only
    withProperty("serviceEventTrackerSize", "2") {
      a.reset(dpu)
      a.getDpuState(dpu)
      a.getTargetBackendConfiguration(dpu)
      assertEquals(List(DpuStatus, GetBackendConfiguration), events(a.doServiceReport(dpu)))
    }
    // A report for an unknown id is refused, with the id after the last colon.
    assertTrue(refused(a.doServiceReport(99)).endsWith(":99"))
    a.endSession()
  }
}
