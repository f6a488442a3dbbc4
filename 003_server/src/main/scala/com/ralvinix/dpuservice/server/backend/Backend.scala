/*
 * Defines the DPU backend contract and, through forType, picks one of five JNIBackend
 * implementations from a DpuType. Every operation returns a BackendAttempt, so callers get either
 * a BackendError or the result. Most operations take a DpuContext and hand back an updated one,
 * which callers should use in place of the old one on the next call. ELF handling works on an
 * ElfFile produced by openElfFile or mapElfFile, and that value is then passed to the other ELF
 * methods.
 */
package com.ralvinix.dpuservice.server.backend

import com.ralvinix.ElfSymbol
import com.ralvinix.dpujni._
import com.ralvinix.dpuservice.commons.entity.debugger.{Endianness, InstructionAddress, ThreadId}
import com.ralvinix.dpuservice.commons.entity.{ServiceReport, ThreadStatus}
import com.ralvinix.dpuservice.server.backend.Backend.BackendAttempt
import com.ralvinix.dpuservice.server.backend.JNIBackend.{CycleAccurateSimulatorBackend, FunctionalSimulatorBackend, HwBackend, ModelsimBackend, SpiBackend}
import com.ralvinix.elfloader.ElfLoaderInterface.RuntimeContext
import com.ralvinix.idioms.Challenges.Challenge
import com.ralvinix.properties.DpuType
import com.ralvinix.properties.DpuType.{cas, hw, model, simulator, spi}

object Backend {
  /**
   * One alias for every backend result, so each failure path carries a BackendError rather than an
   * exception.
   */
  type BackendAttempt[Result] = Challenge[BackendError, Result]

  /**
   * The match lists exactly the five imported DpuType values; any other value would raise a
   * MatchError at runtime, so a new DpuType needs a case added here.
   */
  def forType(dpuType: DpuType): Backend = {
    dpuType match {
      case `model` => ModelsimBackend
      case `simulator` => FunctionalSimulatorBackend
      case `cas` => CycleAccurateSimulatorBackend
      case `hw` => HwBackend
      case `spi` => SpiBackend
    }
  }
}

trait Backend {

  def name: String

  def dpuType: DpuType

  def getBackendDescription(profile: String): BackendAttempt[DpuDescription]

  /**
   * The trait itself never reads these three flags; implementations report them for callers to
   * consult.
   */
  def forwardIramFileOperations: Boolean

  def forwardMramFileOperations: Boolean

  def forwardWramFileOperations: Boolean

  /**
   * The hardware id and slice id default to None, but hostPid and isAttaching have no default, so
   * callers that skip the defaulted ids must pass those two by name.
   */
  def newDpu(profile: String, dpuHwId: Option[Int] = None, dpuHwSliceId: Option[Int] = None, hostPid: Option[Int], isAttaching: Boolean): BackendAttempt[DpuContext]

  def deleteDpu(context: DpuContext): BackendAttempt[Unit]

  def stopDpu(context: DpuContext): BackendAttempt[DpuContext]

  def stopRank(context: DpuContext): BackendAttempt[List[DpuContext]]

  def resumeDpu(context: DpuContext): BackendAttempt[DpuContext]

  /**
   * Unlike resumeDpu, this takes a separate list of contexts besides the one identifying the DPU,
   * and returns a list.
   */
  def resumeRank(dpuContext: DpuContext, contexts: List[DpuContext]): BackendAttempt[List[DpuContext]]

  def pollDpu(context: DpuContext): BackendAttempt[DpuPollResult]

  def reset(context: DpuContext, normalEndianness: Endianness, alternateEndianness: Endianness): BackendAttempt[DpuContext]

  def status(context: DpuContext): BackendAttempt[Seq[(Int, ThreadStatus)]]

  def boot(context: DpuContext): BackendAttempt[(DpuContext, DpuState)]

  def run(context: DpuContext): BackendAttempt[(DpuContext, DpuState)]

  /**
   * Positions are counted in the unit named by each parameter (words for WRAM, 64-bit instructions
   * for IRAM, bytes for MRAM), and the count limits how much of the array is copied.
   */
  def copyToWram(context: DpuContext, toWordAtIndex: Int, source: Array[Int], nbOfWords: Int): BackendAttempt[DpuContext]

  def copyFromWram(context: DpuContext, fromWordAtIndex: Int, nbOfWords: Int, destination: Array[Int]): BackendAttempt[DpuContext]

  def copyToIram(context: DpuContext, toInstructionAtIndex: Int, source: Array[Long], nbOfInstructions: Int): BackendAttempt[DpuContext]

  def copyFromIram(context: DpuContext, fromInstructionAtIndex: Int, nbOfInstructions: Int, destination: Array[Long]): BackendAttempt[DpuContext]

  def copyToMramNumber(context: DpuContext, toByteAtIndex: Int, source: Array[Byte], nbOfBytes: Int, mramNumber: Int): BackendAttempt[DpuContext]

  def copyFromMramNumber(context: DpuContext, fromByteAtIndex: Int, nbOfBytes: Int, destination: Array[Byte], mramNumber: Int): BackendAttempt[DpuContext]

  /**
   * File variants take a path string where the array variants take an in-memory buffer.
   */
  def copyToWramUsingFile(context: DpuContext, toWordAtIndex: Int, source: String, nbOfWords: Int): BackendAttempt[DpuContext]

  def copyFromWramUsingFile(context: DpuContext, fromWordAtIndex: Int, nbOfWords: Int, destination: String): BackendAttempt[DpuContext]

  def copyToIramUsingFile(context: DpuContext, toInstructionAtIndex: Int, source: String, nbOfInstructions: Int): BackendAttempt[DpuContext]

  def copyFromIramUsingFile(context: DpuContext, fromInstructionAtIndex: Int, nbOfInstructions: Int, destination: String): BackendAttempt[DpuContext]

  def copyToMramNumberUsingFile(context: DpuContext, toByteAtIndex: Int, source: String, nbOfBytes: Int, mramNumber: Int): BackendAttempt[DpuContext]

  def copyFromMramNumberUsingFile(context: DpuContext, fromByteAtIndex: Int, nbOfBytes: Int, destination: String, mramNumber: Int): BackendAttempt[DpuContext]

  def fetchRegisters(context: DpuContext, threadId: Int): BackendAttempt[(Seq[(String, Int)], DpuContext)]

  def fetchPc(context: DpuContext, threadId: ThreadId): BackendAttempt[(InstructionAddress, DpuContext)]

  def getAtomicRegister(context: DpuContext): BackendAttempt[(Array[Boolean], DpuContext)]

  def clearFault(context: DpuContext): BackendAttempt[DpuContext]

  def triggerFaultOnRank(context: DpuContext): BackendAttempt[DpuContext]

  def initializeFaultProcess(context: DpuContext): BackendAttempt[DpuFaultResult]

  /**
   * Takes the DpuFaultResult that initializeFaultProcess returns, so the two are called as a pair.
   */
  def finalizeFaultProcess(context: DpuContext, faultContext: DpuFaultResult): BackendAttempt[DpuContext]

  def clearFaultOnRank(context: DpuContext): BackendAttempt[DpuContext]

  def debugStep(context: DpuContext, threadId: ThreadId): BackendAttempt[(DpuContext, DpuState)]

  def fetchAndClearNotifyInterrupt(context: DpuContext): BackendAttempt[Boolean]

  def report(context: DpuContext): BackendAttempt[ServiceReport]

  /**
   * Writes a single instruction through copyToIram with a one-element array and a count of 1.
   * Because copyToIram indexes instructions, pc is an instruction index, not a byte address: pc =
   * 10 overwrites instruction 10 only.
   */
  def placeInstructionAt(context: DpuContext, pc: Int, instruction: Long): BackendAttempt[DpuContext] = {
    copyToIram(context, pc, Array(instruction), 1)
  }

  def openElfFile(path: String): BackendAttempt[ElfFile]

  def mapElfFile(file: Array[Byte], programName: Option[String]): BackendAttempt[ElfFile]

  def closeElfFile(file: ElfFile): Unit

  def loadElfProgramIntoMemories(context: DpuContext, file: ElfFile, mcountAddress: Short, retMcountAddress: Short,
                                 threadProfilingAddress: Int): BackendAttempt[DpuLoaderResult]

  def loadElfSection(file: ElfFile, name: String): Array[Byte]

  def loadElfSymbols(file: ElfFile, name: String): Map[String, ElfSymbol]

  def getElfSections(file: ElfFile): List[String]

  def getRuntimeContext(file: ElfFile): RuntimeContext

  /**
   * Procedure syntax with no body, so both lock methods are abstract and return Unit; callers take
   * the lock and release it later with releaseExecutionLock.
   */
  def takeExecutionLock(context: DpuContext)

  def releaseExecutionLock(context: DpuContext)

}
