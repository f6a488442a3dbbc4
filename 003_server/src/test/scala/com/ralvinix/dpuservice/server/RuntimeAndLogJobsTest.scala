/*
 * Checks what the service reads from a loaded runtime program: tasklets, stacks, mailboxes, wait
 * queues, semaphores, barriers, mutexes, the heap pointer and the stdout log. Each test allocates
 * a simulator DPU and loads rte.elf through loaded. The log tests also boot it through booted,
 * which waits on finished, and collect messages through logged. Refusals are checked with failure,
 * which matches part of the message.
 */
package com.ralvinix.dpuservice.server

import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import java.util.Arrays.asList

import com.ralvinix.dpuservice.client.std.SyncStructureCommand
import com.ralvinix.dpuservice.commons._
import com.ralvinix.properties.{DpuTargetDefinition, DpuType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/**
 * The runtime's structures and the DPU's stdout log through the client, on rte/rte.elf (its source,
 * linker script and build command beside it): 4 tasklets of the device's 16 threads (16 is the
 * system), the tables and the stdout buffer as that source states them.
 */
class RuntimeAndLogJobsTest extends ServerTest {
  private val elf = Paths.get(getClass.getResource("/rte/rte.elf").toURI)

  /**
   * The program is loaded without booting, so the structure tests read the tables as the program
   * image sets them.
   */
  private def loaded(): Int = {
    val id = service.allocateDpu(new DpuTargetDefinition(DpuType.simulator, ""), "", "")
    service.loadProgram(id, elf)
    id
  }

  /**
   * start is boot by default; passing service.cont resumes a run stopped at a breakpoint instead.
   * Either way the call returns only once the run has left the running state.
   */
  private def booted(id: Int, start: Int => Unit = service.boot): Unit = { start(id); finished(id) }

  private def ints(values: Int*) = asList(values.map(Integer.valueOf): _*)

  /** The stdout messages logged until there are count of them, or ten seconds have passed. */
  private def logged(id: Int, count: Int): List[String] = {
    var messages = List.empty[String]
    val deadline = System.currentTimeMillis + 10000
    while (messages.size < count && System.currentTimeMillis < deadline) {
      // Each call gives only the messages not handed out before, as the later empty reads show, so
      // they are appended rather than replacing the list.
      messages ++= service.getStdoutLogcatMessages(id).asScala
      Thread.sleep(10)
    }
    messages
  }

  @Test
  def theTaskletsAreTheEnabledThreads(): Unit =
    assertEquals(ints(0, 1, 2, 3), service.getTaskletList(loaded()))

  @Test
  def aTaskletsStackAndMailboxComeFromTheirTablesAndTheSystemMailboxFromItsSymbol(): Unit = {
    val id = loaded()
    assertEquals(StackInfo(0xa00, 0x100), service.getStackInfo(id, 1))
    assertEquals(MboxInfo(0x520, 6), service.getMailbox(id, 2))
    assertEquals(MboxInfo(0x400, 8), service.getMailbox(id, 16))
    // Threads 4 to 15 exist but hold no tasklet, so they fail differently from 16, which is past
    // the threads. For mailboxes, 16 is the system one and 17 is the first invalid number.
    failure("thread #4 is not defined", service.getStackInfo(id, 4))
    failure("Invalid thread id", service.getStackInfo(id, 16))
    failure("thread #5 is not defined", service.getMailbox(id, 5))
    failure("Invalid thread id", service.getMailbox(id, 17))
  }

  @Test
  def aWaitQueueIsWalkedFromTheSuccessorOfItsLastThread(): Unit = {
    val id = loaded()
    assertEquals(ints(0, 2, 3), service.getWaitQueue(id, 3))
    assertEquals(ints(), service.getWaitQueue(id, 1))
    // 255 is accepted and answers an empty queue, while 16 is refused.
    assertEquals(ints(), service.getWaitQueue(id, 255))
    failure("Invalid thread id", service.getWaitQueue(id, 16))
  }

  @Test
  def eachSemaphoreAndBarrierIsReadByItsName(): Unit = {
    val id = loaded()
    val semaphores = Map("items" -> SyncStructure(1, 4, 2), "slots" -> SyncStructure(255, 4, 0))
    assertEquals(semaphores.keySet, service.getSemaphoreIds(id).asScala.toSet)
    for ((name, expected) <- semaphores)
      assertEquals(expected, service.getSyncStructure(id, name, SyncStructureCommand.semaphore))
    assertEquals(List("all"), service.getBarrierIds(id).asScala.toList)
    assertEquals(SyncStructure(255, 4, 1), service.getSyncStructure(id, "all", SyncStructureCommand.barrier))
    failure("cannot find 'nothing'", service.getSyncStructure(id, "nothing", SyncStructureCommand.semaphore))
  }

  @Test
  def theMutexesAndTheHeapPointer(): Unit = {
    val id = loaded()
    assertEquals(Map("list" -> false, "log" -> false), service.getMutexes(id).asScala.toMap.mapValues(_.booleanValue))
    assertEquals(HeapPointerInfo(0x1000, 0x1040), service.getHeapPointer(id))
  }

  @Test
  def aRunLogsTheStdoutMessagesOnceUntilTheLogStops(): Unit = {
    val id = loaded()
    service.setBreakpoint(id, 1, true)
    service.startStdoutLogcat(id)
    booted(id)
    assertEquals(List("-42,4294967295,beef,-5000000000", "pi= 3.14", "n7ff1.5"), logged(id, 3))
    booted(id, service.cont) // from the breakpoint on, the log resumes where it was read up to
    Thread.sleep(200)
    assertTrue(service.getStdoutLogcatMessages(id).isEmpty)
    service.stopStdoutLogcat(id)
    // Once the log is stopped, a whole new run adds no message.
    booted(id)
    Thread.sleep(200)
    assertTrue(service.getStdoutLogcatMessages(id).isEmpty)

    // A raw GET is used so that a log source other than stdout can be named; the server refuses it
    // with status 500 and the reason in the error body.
    val refused = new URL(s"http://localhost:$port/dpu/log/get?sid=0&id=$id&source=stderr").openConnection()
      .asInstanceOf[HttpURLConnection]
    assertEquals(500, refused.getResponseCode)
    assertTrue(new String(refused.getErrorStream.readAllBytes, UTF_8).contains("unknown log source 'stderr'"))
  }

  @Test
  def aLogThatEndsInsideASpecifierEndsItsMessageThere(): Unit = {
    val id = loaded()
    // the three messages (81 bytes), then a fourth cut after "%5", its write pointer moved to it
    val messages = Files.readAllBytes(service.grabMram(id)).take(81) ++ "%5".getBytes(UTF_8)
    service.loadMram(id, Files.write(Files.createTempFile("stdout", ".bin"), messages))
    // The symbol's value is a byte address and writeWram counts in words, hence the division by 4.
    // 83 is the 81 bytes kept plus the two of "%5".
    service.writeWram(id, service.getProgramSymbols(id).symbols.find(_.name == "stdout_write_pointer").get.value / 4, 83)
    service.startStdoutLogcat(id)
    booted(id)
    // The cut "%5" still yields a message: a 0 padded with spaces to a width of 5.
    assertEquals(List("-42,4294967295,beef,-5000000000", "pi= 3.14", "n7ff1.5", "    0"), logged(id, 4))
  }
}
