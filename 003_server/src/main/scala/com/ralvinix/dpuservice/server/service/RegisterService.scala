/*
 * Reads a DPU thread's registers or program counter through the backend picked by the context's
 * DPU type, after checking the thread index against the context's threads-per-DPU count. Each
 * successful backend fetch returns a new context, which is stored in DpuManager under the DPU id
 * before the value is returned. Backend failures become StandardServiceError values carrying the
 * failure's cause, and an out-of-range thread becomes an error with the InvalidThreadId message.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpuservice.commons.entity.debugger.{DpuId, InstructionAddress, ThreadId}
import com.ralvinix.dpuservice.commons.entity.{DpuRegister, DpuRegisters, InvalidThreadId}
import com.ralvinix.dpuservice.server.backend.{Backend, DpuContext}
import com.ralvinix.dpuservice.server.commons.{Attempt, StandardServiceError}
import com.ralvinix.idioms.Challenges.challenge._
import com.ralvinix.idioms.Challenges.OptionToChallenge
import scalaz.{-\/, \/-}

import Attempt.Attempt

object RegisterService extends Service {
  /**
   * Returns every backend register as a DpuRegister, in backend order. With 16 threads per DPU,
   * threadID 16 fails before the backend is called.
   */
  def print(dpuContext: DpuContext, dpuID: Int, threadID: Int): Attempt[DpuRegisters] = {

    //Same as getRegisterAtIndex but manually inlined, in order to return the whole DpuRegisters instead of a single value
    if (threadID < 0 || threadID >= dpuContext.description.nrOfThreadsPerDpu) return StandardServiceError(new InvalidThreadId(threadID).message).asError

    Backend forType dpuContext.dpuType fetchRegisters(dpuContext, threadID) match {
      case -\/(cause) => StandardServiceError(cause.getCause).asError

      case \/-((registers, newContext)) =>
        // The updated context is stored only on backend success; on failure the manager keeps its
        // previous context.
        DpuManager.put(dpuID, newContext)

        val mapped = registers.map { case (name, value) => DpuRegister(name, value) }
        DpuRegisters(mapped).asSuccess

    }
  }

  def getPc(dpuContext: DpuContext, dpuId: DpuId, threadId: ThreadId): Attempt[InstructionAddress] =
    givenThatThreadIdIsValid (threadId, dpuContext.description.nrOfThreadsPerDpu) {
      Backend forType dpuContext.dpuType fetchPc(dpuContext, threadId) match {
        case -\/(cause) => StandardServiceError(cause.getCause).asError

        case \/-((address, newContext)) =>
          DpuManager.put(dpuId, newContext)
          address.asSuccess
      }
  }

  def get(dpuContext: DpuContext, dpuId: DpuId, threadId: ThreadId, index: Int): Attempt[Int] =
    givenThatThreadIdIsValid (threadId, dpuContext.description.nrOfThreadsPerDpu) {
      getRegisterAtIndex(index, dpuId, threadId, dpuContext)
    }

  private def getRegisterAtIndex(index: Int, dpuId: DpuId, threadId: ThreadId, context: DpuContext): Attempt[Int] = {
    Backend forType context.dpuType fetchRegisters(context, threadId.id) match {
      case -\/(cause) => StandardServiceError(cause.getCause).asError

      case \/-(registersAndContext) =>
        DpuManager.put(dpuId, registersAndContext._2)
        // Index 3 looks up the name "r3". An index with no such register yields "unknown register
        // r3", but only after the new context has already been stored.
        extractRegisterCalled(s"r$index", registersAndContext._1) asChallenge StandardServiceError(s"unknown register r$index")

    }
  }

  /**
   * whenOk is by-name, so the backend fetch runs only when 0 <= id < limit. With a limit of 0,
   * every thread id fails.
   */
  private def givenThatThreadIdIsValid[R](threadId: ThreadId, limit: Int)(
    whenOk: => Attempt[R]
  ): Attempt[R] =
    if (threadId.id < 0 || threadId.id >= limit) {
      StandardServiceError(new InvalidThreadId(threadId.id).message).asError
    } else {
      whenOk
    }

  /**
   * Only lowercased backend names are compared, so index 3 matches "R3" or "r3". If no name
   * matches, the result is None.
   */
  private def extractRegisterCalled(regname: String, registers: Seq[(String, Int)]): Option[Int] =
    (registers filter { case (name, _) => name.toLowerCase == regname }).headOption.map(_._2)
}
