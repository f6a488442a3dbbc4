package com.ralvinix.dpuservice.server

import java.net.{InetAddress, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, NoSuchFileException, Path, Paths}
import java.security.MessageDigest

import com.ralvinix.Longword
import com.ralvinix.asm.is.InstructionSet
import com.ralvinix.dpuservice.client.MemoryRange
import com.ralvinix.dpuservice.client.MemoryRange.aMemoryRange
import com.ralvinix.dpuservice.client.session.DpuRestService
import com.ralvinix.dpuservice.client.std.MemoryDump
import com.ralvinix.dpuservice.commons.entity.DpuExecutionState._
import com.ralvinix.dpuservice.commons.entity._
import com.ralvinix.properties.{DpuTargetDefinition, DpuType}
import org.json.{JSONArray, JSONObject}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.Executable

import scala.collection.JavaConverters._

/**
 * Loading and running programs, the memories and attach mode, through the client, on
 * program/program.elf (its source, linker script and build command beside it): main is 5 IRAM
 * instructions, values ({0x11223344, 0xcafebabe}) is at WRAM 0x100 and total after it, table
 * ({1, 2, 3, 4}) at MRAM 0. The server listens on every address, so that a session is local (the
 * service host is this host: MRAM goes through files) or remote (MRAM goes over HTTP) by the
 * address it connects to. Memories hold 0 after a reset.
 */
class ProgramAndMemoryJobsTest extends ServerTest {
  override protected def host = "0.0.0.0"
  private val sim = new DpuTargetDefinition(DpuType.simulator, "")
  private val elf = Paths.get(getClass.getResource("/program/program.elf").toURI)
  private val symbols = Set(ProgramSymbol("main", "IRAM", 0), ProgramSymbol("values", "WRAM", 0x100),
    ProgramSymbol("total", "WRAM", 0x108), ProgramSymbol("table", "MRAM", 0))

  private def entries(dump: MemoryDump): List[(Int, Long)] =
    try Iterator.continually(dump.next()).takeWhile(_ != null).map(d => (d.position, d.value.longValue)).toList finally dump.close()

  private def range(from: Int, to: Int): MemoryRange = aMemoryRange().startingAtPosition(from).endingAtPosition(to)

  private def state(id: Int): DpuExecutionState = service.getDpuState(id).state

  private def threads(id: Int): List[ThreadStatus] = { val s = service.getControllerStatus(id); (0 until 16).map(s.stateOfThreadNumber).toList }

  private def temp(): Path = { val path = Files.createTempFile("memory", ".bin"); path.toFile.deleteOnExit(); path }

  private def file(bytes: Array[Byte]): Path = Files.write(temp(), bytes)

  private def words(values: Int*) = values.map(Longword.fromInteger).toList

  /** The server's hash: the MD5 digest, its bytes in reversed order. */
  private def md5(bytes: Array[Byte]): String = MessageDigest.getInstance("MD5").digest(bytes).reverse.map("%02x".format(_)).mkString

  /** The hash of the debug MRAM, which no client method asks for, by a plain GET in the session holding the DPU. */
  private def debugHash(id: Int): String = {
    def get(path: String) = new String(new URL(s"http://localhost:$port/$path").openStream.readAllBytes, UTF_8)
    val sid = new JSONArray(get("admin/session/list")).asScala.collectFirst { case s: JSONObject
      if s.getJSONArray("dpus").asScala.exists { case d: JSONObject => d.getInt("dpuId") == id } => s.getInt("sid") }.get
    new JSONObject(get(s"dpu/hash/debug?sid=$sid&id=$id")).getString("hash")
  }

  @Test
  def aLoadedProgramRunsToItsEndAndLeavesEveryThreadStopped(): Unit = {
    val id = service.allocateDpu(sim, "", "")
    assertEquals(LoadedProgramInfo(wasLoaded = true, 5, 0x10c, 16), service.loadProgram(id, elf))
    assertEquals(symbols, service.getProgramSymbols(id).symbols.toSet)
    assertEquals(words(0x11223344, 0xcafebabe, 0), service.getLongwordsFromWram(id, 0x100 / 4, 3).asScala.toList)
    assertEquals(List((0, 1L), (4, 2L), (8, 3L), (12, 4L)), entries(service.dumpMram(id, range(0, 15))))
    service.boot(id)
    assertEquals(DpuRunStatusEnd(lastThread = 0, lastPc = 0, nextPc = 0), finished(id))
    assertEquals(Idle, state(id))
    assertEquals(List.fill(16)(ThreadStatus.STOP), threads(id))
    // thread 0 walked the 5 instructions of main
    val registers = service.getThreadRegistersAndFlags(id, 0)
    assertEquals((5, 0, 0), (registers.getPc.toInteger, registers.getZeroFlag.toInteger, registers.getCarryFlag.toInteger))
    assertEquals(words(Seq.fill(24)(0): _*), registers.getWorkRegisters.toList)
    assertFalse(service.fetchAndClearNotifyInterrupt(id))
    // not a program, not a DPU
    failure("could not parse binary", service.loadProgram(id, file("not a program".getBytes(UTF_8))))
    failure("invalid DPU id", service.boot(99))
  }

  @Test
  def aTbitProgramStopsAtItsBreakpointUntilAResetMakesTheDpuIdle(): Unit = {
    val id = service.allocateDpu(sim, "", "")
    val program = List("nop:", "notify:", "bkp:", "stop:").map(InstructionSet.extended.getInstructionSignedAs(_).get.encoding.staticEncodingValue)
    val tbit = Files.write(temp(), program.map(w => "%48s".format(w.toBinaryString).replace(' ', '0')).asJava)
    service.loadIramWithTbit48(id, tbit)
    assertEquals(program.zipWithIndex.map(_.swap), entries(service.dumpIram(id, range(0, 3))))
    service.boot(id)
    assertEquals(DpuRunStatusBreak(lastThread = 0, lastPc = 2, nextPc = 2), finished(id))
    // the notify word on the way raised the interrupt, and fetching it cleared it
    assertEquals((true, false), (service.fetchAndClearNotifyInterrupt(id), service.fetchAndClearNotifyInterrupt(id)))
    assertEquals(FaultedProgram, state(id))
    assertEquals(ThreadStatus.ERROR :: List.fill(15)(ThreadStatus.STOP), threads(id))
    assertEquals(2, service.getThreadRegistersAndFlags(id, 0).getPc.toInteger)
    failure("action 'LoadProgram' not allowed: DPU is faulted", service.loadProgram(id, elf))
    service.reset(id)
    assertEquals(Idle, state(id))
    assertEquals(DpuRunStatusIdle(lastThread = -1, lastPc = -1), service.poll(id))
    assertEquals(List((2, 0L)), entries(service.dumpIram(id, range(2, 2))))
  }

  @Test
  def eachMemoryLoadsAFileAndGrabsAndHashesItsWholeContent(): Unit = {
    val id = service.allocateDpu(sim, "", "")
    val (old, data) = (file(Array.fill[Byte](24)(0x11)), file((1 to 13).map(_.toByte).toArray))
    // IRAM takes whole instructions only; the others keep the rest of the last word the data reaches
    for ((load, grab, hash, written) <- List[(Path => Any, () => Path, () => String, Int)](
      (service.loadIram(id, _), () => service.grabIram(id, temp()), () => service.hashIram(id), 8),
      (service.loadWram(id, _), () => service.grabWram(id, temp()), () => service.hashWram(id), 13),
      (service.loadMram(id, _), () => service.grabMram(id, temp()), () => service.hashMram(id), 13),
      (service.loadMramDebug(id, _), () => service.grabMramDebug(id, temp()), () => debugHash(id), 13))) {
      load(old)
      load(data)
      val grabbed = Files.readAllBytes(grab())
      assertEquals((1 to written).map(_.toByte) ++ Seq.fill(16 - written)(0x11.toByte), grabbed.take(16).toSeq)
      assertEquals(md5(grabbed), hash())
    }
    // writeWram and getLongwordsFromWram count in words
    service.writeWram(id, 5, 0xcafe)
    assertEquals(words(0x1111110d, 0x11111111, 0xcafe, 0), service.getLongwordsFromWram(id, 3, 4).asScala.toList)
  }

  @Test
  def mramGoesThroughFilesInALocalSessionAndOverHttpInARemoteOne(): Unit = {
    val here = InetAddress.getLocalHost.getHostAddress
    for ((address, remote) <- List(here -> false, (if (here == "127.0.0.1") "127.0.0.2" else "127.0.0.1") -> true)) {
      val session = DpuRestService.toConnectTo(address, port)
      assertEquals(remote, session.isRemoteSession)
      val id = session.allocateDpu(sim, "", "")
      session.loadMram(id, file(Array[Byte](1, 2, 3, 4)))
      session.loadMramDebug(id, file(Array[Byte](5, 6)))
      assertEquals(Seq[Byte](1, 2, 3, 4, 0), Files.readAllBytes(session.grabMram(id, temp())).take(5).toSeq)
      assertEquals(Seq[Byte](5, 6, 0), Files.readAllBytes(session.grabMramDebug(id, temp())).take(3).toSeq)
      // the service writes the file of a local session, the client the one of a remote session
      val nowhere = Paths.get("/nowhere/mram")
      if (remote) assertThrows(classOf[NoSuchFileException], new Executable { def execute(): Unit = session.grabMram(id, nowhere) })
      else failure("cannot access file: /nowhere/mram", session.grabMram(id, nowhere))
      session.endSession()
    }
  }

  @Test
  def aRangeIsEmptyPastTheEndOfAMemoryAndCutAtItsEnd(): Unit = {
    val id = service.allocateDpu(sim, "", "")
    // each memory, its size in the units of its ranges, the units of an entry, and the address of a unit
    for ((name, dump, size, step, scale) <- List[(String, MemoryRange => MemoryDump, Int, Int, Int)](
      ("IRAM", service.dumpIram(id, _), 4096, 1, 1),
      ("IRAM without breakpoints", service.dumpIramWithoutInjectedBreakpointInstructions(id, _), 4096, 1, 1),
      ("WRAM", service.dumpWram(id, _), 16384, 1, 4),
      ("MRAM", service.dumpMram(id, _), 1 << 20, 4, 1),
      ("debug MRAM", service.dumpMramDebug(id, _), 1 << 20, 4, 1))) {
      def addresses(range: MemoryRange) = entries(dump(range)).map(_._1)
      val lastTwo = List(size - 2 * step, size - step).map(_ * scale)
      assertEquals(Nil, addresses(range(size, size + 7)), name)
      assertEquals(lastTwo, addresses(range(size - 2 * step, size + 7)), name)
      assertEquals(lastTwo, addresses(aMemoryRange().startingAtPosition(size - 2 * step)), name)
    }
  }

  @Test
  def anAttachedDpuTakesTheProgramSymbolsAndStopsAndResumesWithItsRank(): Unit = {
    val id = service.attachDpu(sim, "1", "0", "4242")
    // the DPU the service knows keeps its id
    assertEquals(id, service.attachDpu(sim, "1", "0", "4242"))
    assertEquals(LoadedProgramInfo(wasLoaded = false, 0, 0, 0), service.attachProgram(id, elf))
    assertEquals(symbols, service.getProgramSymbols(id).symbols.toSet)
    assertEquals(words(0, 0), service.getLongwordsFromWram(id, 0x100 / 4, 2).asScala.toList)
    service.attachStop(id)
    assertEquals(FaultedProgram, state(id))
    assertEquals(DpuRunStatusBreak(lastThread = -1, lastPc = -1, nextPc = -1), service.attachPoll(id))
    service.attachResume(id)
    assertEquals(DpuRunStatusIdle(lastThread = -1, lastPc = -1), service.attachPoll(id))
    assertEquals(RunningProgram, state(id))
    failure("action 'AttachProgram' not allowed: DPU is running", service.attachProgram(id, elf))
  }
}
