package com.ralvinix.dpuservice.server

import java.nio.file.Paths
import java.util.Arrays.asList

import com.ralvinix.asm.is.InstructionSet
import com.ralvinix.dpujni.DpuJNI
import com.ralvinix.dpuservice.client.MemoryRange
import com.ralvinix.dpuservice.commons.entity.BreakpointList.Breakpoint
import com.ralvinix.dpuservice.commons.entity.debugger._
import com.ralvinix.dpuservice.commons.entity._
import com.ralvinix.dpuservice.server.backend.JNIContext
import com.ralvinix.dpuservice.server.service.DpuManager
import com.ralvinix.properties.{DpuTargetDefinition, DpuType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/**
 * Breakpoints, stepping and source-level debugging through the client, on debug/debug.elf (its
 * source, linker script and build command beside it). IRAM instructions (8 bytes of x86 code each):
 * add 0-5 (line 8 at 0, 9 at 1, 10 at 2, 10 and 11 at 4, 12 at 5), main 6-11 (15 at 6, 16 and 17 at
 * 7, the call of add at 9, 18 and 19 at 10), bootstrap_stop 12. WRAM: counter (7) at 0x100, origin
 * ({3, 4}) at 0x108, table ({10, 20}) at 0x110, ptable (&table) at 0x118, pptable (&ptable) at 0x120,
 * the chars letter ('Q'), first ('F') and second ('S') at 0x128, 0x129 and 0x12a. add's local sum is
 * 20 bytes below the stack pointer r22, as its a and b are 36 and 40.
 */
class DebugJobsTest extends ServerTest {
  private val elf = Paths.get(getClass.getResource("/debug/debug.elf").toURI)
  private val t0 = asList(Integer.valueOf(0))

  private def loaded(): Int = {
    val id = service.allocateDpu(new DpuTargetDefinition(DpuType.simulator, ""), "", "")
    service.loadProgram(id, elf)
    id
  }

  private def booted(id: Int): DpuRunStatus = { service.boot(id); finished(id) }

  private def continued(id: Int): DpuRunStatus = { service.cont(id); finished(id) }

  private def iram(id: Int, at: Int, withoutBreakpoints: Boolean): Long = {
    val range = MemoryRange.aMemoryRange().startingAtPosition(at).endingAtPosition(at)
    (if (withoutBreakpoints) service.dumpIramWithoutInjectedBreakpointInstructions(id, range) else service.dumpIram(id, range))
      .next().value().longValue()
  }

  private def int(value: TypedValue): Int = java.nio.ByteBuffer.wrap(value.value).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt

  /** Sets a register of thread 0, as the program would (the device stand-in runs none). */
  private def setRegister(id: Int, register: Int, value: Int): Unit = {
    val context = DpuManager.dpus(id).context.asInstanceOf[JNIContext]
    DpuJNI.instance().setRegister(context.contextPointer, context.controlInterfaceId, context.dpuId, 0, register, value)
  }

  /** Boots to a breakpoint in add (line 10), its thread's stack pointer r22 at 0x1000 and sum = 12. */
  private def stoppedInAdd(): Int = {
    val id = loaded()
    service.setBreakpointAt(id, 2, true, t0, null)
    assertEquals(DpuRunStatusBreak(lastThread = 0, lastPc = 2, nextPc = 2), booted(id))
    setRegister(id, 22, 0x1000)
    service.writeWram(id, (0x1000 - 20) / 4, 12)
    id
  }

  @Test
  def anAssemblerBreakpointStopsTheBootAndContinueRunsOnToTheEnd(): Unit = {
    val id = loaded()
    val own = iram(id, 3, withoutBreakpoints = false)
    service.setBreakpoint(id, 3, true)
    assertEquals(DpuRunStatusBreak(lastThread = 0, lastPc = 3, nextPc = 3), booted(id))
    // a boot starts afresh, from the breakpoint's fault too
    assertEquals(DpuRunStatusBreak(lastThread = 0, lastPc = 3, nextPc = 3), booted(id))
    assertEquals(InstructionSet.extended.getInstructionSignedAs("bkp:").get.encoding.staticEncodingValue, iram(id, 3, withoutBreakpoints = false))
    assertEquals(own, iram(id, 3, withoutBreakpoints = true))
    assertEquals(DpuRunStatusEnd(lastThread = 0, lastPc = 0, nextPc = 0), continued(id))
    // false removes every breakpoint at the address, and the next run passes it
    service.setBreakpoint(id, 3, false)
    assertEquals(DpuRunStatusEnd(lastThread = 0, lastPc = 0, nextPc = 0), booted(id))
    assertEquals(own, iram(id, 3, withoutBreakpoints = false))
  }

  @Test
  def sourceBreakpointsStopWhenEnabledAndTheirConditionHolds(): Unit = {
    val id = loaded()
    val passed = service.setBreakpointAt(id, 2, true, t0, "counter == 8")
    val stopping = service.setBreakpointAt(id, 4, true, t0, "counter == 7 && origin.y == 4")
    assertEquals(Map(passed -> Breakpoint(InstructionAddress(2), isEnabled = true, Set(ThreadId(0)), Some("counter == 8")),
      stopping -> Breakpoint(InstructionAddress(4), isEnabled = true, Set(ThreadId(0)), Some("counter == 7 && origin.y == 4"))),
      service.listBreakpoints(id, t0).asScala.map { case (k, v) => (k.intValue, v) }.toMap)
    assertTrue(service.listBreakpoints(id, asList(Integer.valueOf(1))).isEmpty)
    assertEquals(List(stopping), service.getBreakpointsAt(id, 4).asScala.map(_.intValue).toList)
    assertEquals(DpuRunStatusBreak(lastThread = 0, lastPc = 4, nextPc = 4), booted(id))
    service.manageBreakpointState(id, stopping, false)
    assertFalse(service.listBreakpoints(id, t0).get(stopping).isEnabled)
    assertEquals(DpuRunStatusEnd(lastThread = 0, lastPc = 0, nextPc = 0), continued(id))
    service.removeBreakpoint(id, passed, t0)
    assertEquals(Set(stopping), service.listBreakpoints(id, t0).keySet.asScala.map(_.intValue).toSet)
    // enabled again then removed with the rest: the next boot runs through
    service.manageBreakpointState(id, stopping, true)
    service.removeAllBreakpoints(id, t0)
    assertTrue(service.listBreakpoints(id, t0).isEmpty && service.getBreakpointsAt(id, 4).isEmpty)
    assertEquals(DpuRunStatusEnd(lastThread = 0, lastPc = 0, nextPc = 0), booted(id))
    // disabling one of two like breakpoints leaves the other one stopping
    service.setBreakpointAt(id, 4, true, t0, null)
    service.manageBreakpointState(id, service.setBreakpointAt(id, 4, true, t0, null), false)
    assertEquals(DpuRunStatusBreak(lastThread = 0, lastPc = 4, nextPc = 4), booted(id))
  }

  @Test
  def theDebugInformationOfTheProgramUntilItIsCleaned(): Unit = {
    val id = loaded()
    val types = service.getDefinedTypesFor(id).asScala.toList
    assertTrue(types.exists { case BasicType(_, "int", _, 32) => true case _ => false }, types.toString)
    assertTrue(types.exists { case s: StructureType => s.name == "point" && s.size == 64 && s.members.size == 2 case _ => false }, types.toString)
    assertEquals(List(("add", 0, 5), ("main", 6, 11), ("bootstrap_stop", 12, 12)),
      service.getFunctionsFrom(id).asScala.map(f => (f.name, f.startingPc, f.endingPc)).toList)
    val files = service.getFileMapping(id).asScala
    assertEquals(1, files.size)
    assertTrue(files(0).endsWith("debug.c"), files.toString)
    assertEquals(7, service.getInstructionAddressForSourceLocation(id, 0, 17, 0))
    val location = service.getSourceLocationForInstructionAddress(id, 9)
    assertEquals((FileId(0), 17), (location.fileId, location.lineNumber.nb))
    failure("No instruction address associated", service.getInstructionAddressForSourceLocation(id, 0, 3, 0))
    service.cleanDebugInfoFor(id)
    failure("No Debug Information available", service.getFunctionsFrom(id))
    failure("No Debug Information available", service.setBreakpointAt(id, 2, true, t0, null))
    failure("No Debug Information available", service.getVariableDebug(id, "counter", 0))
  }

  @Test
  def variablesExpressionsAndTheBacktraceAtABreakpoint(): Unit = {
    val id = stoppedInAdd()
    assertEquals(7, int(service.getVariableDebug(id, "counter", 0)))
    assertEquals(12, int(service.getVariableDebug(id, "sum", 0)))
    assertEquals(Set("counter", "origin", "table", "ptable", "pptable", "letter", "first", "second", "a", "b", "sum"),
      service.getVariableListDebug(id, 0).asScala.map(_.name).toSet)
    assertEquals(4 * 12 - 7, service.evaluateExpression(id, "origin.y * sum - counter", 0))
    // a pointer to a pointer keeps both levels
    assertEquals((10, 20), (service.evaluateExpression(id, "**pptable", 0), service.evaluateExpression(id, "(*pptable)[1]", 0)))
    // a value at an address that is not a multiple of 4 starts at its own byte
    assertEquals(('F', 'S', 'F'.toInt), (service.getVariableDebug(id, "first", 0).value(0).toChar,
      service.getVariableDebug(id, "second", 0).value(0).toChar, service.evaluateExpression(id, "first", 0)))
    // a structure's member with its top bit set is formatted with its high bytes
    service.writeWram(id, 0x10c / 4, -1)
    val types = service.getDefinedTypesFor(id).asScala.map(t => (t.code, t)).toMap
    val point = types.values.collectFirst { case s: StructureType if s.name == "point" => s }.get
    assertEquals("{int x = 0x00000003; int y = 0xffffffff}", point.format(service.getVariableDebug(id, "origin", 0).value, types))
    failure("Unknown variable 'local'", service.getVariableDebug(id, "local", 0))
    failure("Unknown variable 'nothing'", service.evaluateExpression(id, "nothing + 1", 0))
    // add, called from main (return to instruction 10), is a leaf (its first instruction is no sd of
    // d22): the walk goes on from the return address, with main's own return address read at sp-8,
    // bootstrap_stop, where it ends
    setRegister(id, 23, 10)
    service.writeWram(id, (0x1000 - 8) / 4, 12)
    assertEquals(List((Some("add"), 2, 0x1000, 10), (Some("main"), 9, 0x1000, 12)),
      service.backtrace(id, 0).callStack.map(e => (e.function, e.pc, e.stackPointer, e.callR)))
  }

  @Test
  def stepsFromABreakpointEndWithTheStatusTheyReach(): Unit = {
    val id = stoppedInAdd()
    failure("thread 1 is not running", service.stepOnce(id, 1))
    assertEquals(DpuRunStatusDebugStep(lastThread = 0, lastPc = 2, nextPc = 3), service.stepOnce(id, 0))
    // over and into stop at the next line's first instruction (no call is taken: the device runs no x86 code)
    assertEquals(DpuRunStatusBreak(lastThread = 0, lastPc = 4, nextPc = 4), service.stepOver(id, 0))
    assertEquals(DpuRunStatusBreak(lastThread = 0, lastPc = 5, nextPc = 5), service.stepInto(id, 0))
    assertEquals(DpuRunStatusEnd(lastThread = 0, lastPc = 0, nextPc = 0), service.stepOut(id, 0))
    failure("action 'StepOut' not allowed", service.stepOut(id, 0))
  }
}
