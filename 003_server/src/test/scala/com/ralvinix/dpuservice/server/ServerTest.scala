package com.ralvinix.dpuservice.server

import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS

import com.ralvinix.dpuservice.client.exceptions.DpuServiceException
import com.ralvinix.dpuservice.client.session.DpuRestService
import com.ralvinix.dpuservice.commons.entity.{DpuRunStatus, DpuRunStatusRunning}
import com.ralvinix.dpuservice.server.Main.DoNothingProcedure
import org.junit.jupiter.api.Assertions.{assertThrows, assertTrue}
import org.junit.jupiter.api.{AfterAll, BeforeAll, TestInstance}

/**
 * Starts the server in this JVM on a free port, as a program embedding it does, and connects the
 * project's REST client to it. Main's actor system lives once per JVM, so the build runs each test
 * class in a JVM of its own.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class ServerTest {
  val port: Int = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
  var serverRun: Thread = _
  var service: DpuRestService = _
  /** The address the server listens on. */
  protected def host: String = "localhost"

  @BeforeAll
  def startServer(): Unit = {
    val started = new CountDownLatch(1)
    serverRun = new Thread(() => Main.startOrSilentlyFail(Array("--host", host, "--http-port", port.toString),
      () => started.countDown(), DoNothingProcedure))
    serverRun.start()
    assertTrue(started.await(60, SECONDS), "the server did not start")
    service = DpuRestService.toConnectTo("localhost", port)
  }

  /** Polls the DPU until its run is no longer running: the status it ends with. */
  protected def finished(id: Int): DpuRunStatus = {
    var status = service.poll(id)
    while (status.isInstanceOf[DpuRunStatusRunning]) { Thread.sleep(5); status = service.poll(id) }
    status
  }

  /** The call is refused by the service with a message that holds the expected text. */
  protected def failure(expected: String, call: => Any): Unit = {
    val e = assertThrows(classOf[DpuServiceException], () => { call; () })
    assertTrue(e.getMessage.contains(expected), e.getMessage)
  }

  @AfterAll
  def stopServer(): Unit = if (serverRun.isAlive) {
    service.shutdownService("tests done")
    serverRun.join(30000)
  }
}
