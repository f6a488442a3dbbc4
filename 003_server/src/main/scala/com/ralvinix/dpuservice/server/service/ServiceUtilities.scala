/*
 * Validation helpers for services that fail with a StandardServiceError: a program counter must
 * lie inside the DPU's instruction RAM, and thread ids must lie in [0, nrThreads).
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpuservice.commons.entity.InvalidThreadId
import com.ralvinix.dpuservice.commons.entity.debugger.{InstructionAddress, ThreadId}
import com.ralvinix.dpuservice.server.backend.DpuContext
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.idioms.Challenges.challenge._

object ServiceUtilities {

  /**
   * Masking clears the two low bits, so 13 becomes 12 and -3 becomes -4.
   */
  private[service] implicit class LongwordAlignment(i: Int) {
    // Rounds down to a multiple of 4
    def lwAligned = i & 0xfffffffc
  }

  private[service] def checkPcValidity(dpuContext: DpuContext, pc: InstructionAddress): Attempt[InstructionAddress] =
    // The bound counts instructions, so with 4096 instructions, 4095 passes and 4096 fails.
    if (pc.address < 0 || pc.address >= dpuContext.description.iramSizeInInstructions) {
      StandardServiceError("illegal memory access").asError
    } else {
      pc.asSuccess
    }

  private[service] def checkThreadIds(threadIds: Seq[ThreadId], nrThreads: Int): Attempt[Seq[ThreadId]] = {
    // Only the first out-of-range id is reported, and an empty sequence succeeds.
    threadIds.find(tid => tid.id < 0 || tid.id >= nrThreads) match {
      case Some(failing) => StandardServiceError(InvalidThreadId(failing.id).message).asError
      case None          => threadIds.asSuccess
    }
  }
}
