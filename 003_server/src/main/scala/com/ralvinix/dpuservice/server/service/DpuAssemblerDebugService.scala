/*
 * Sets or clears a breakpoint at one instruction address of one DPU, for every thread of that DPU.
 * The pc is first checked against the DPU's IRAM size. Setting goes through
 * BreakpointService.setBreakpointAtPc, while clearing looks up every breakpoint at the address and
 * removes each one. Both paths reduce a success to CommonStatus.Ok.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpuservice.commons.entity.debugger.{DpuId, InstructionAddress, ThreadId}
import com.ralvinix.dpuservice.commons.entity.{BreakpointIds, CommonStatus, IllegalMemoryAccess}
import com.ralvinix.dpuservice.commons.entity.BreakpointIds.BreakpointId
import com.ralvinix.dpuservice.server.backend.DpuContext
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.dpuservice.server.commons.Attempt._
import com.ralvinix.idioms.Challenges._
import scalaz.syntax.traverse._

import scalaz.std.list._

object DpuAssemblerDebugService extends Service {

  def manageBreakpoint(
    dpuContext: DpuContext,
    dpuID: Int,
    pc: Int,
    shouldBeSet: Boolean
  ): Attempt[CommonStatus] = {

    // Only the upper bound is checked: with an IRAM of 4096 instructions, pc 4095 passes and pc
    // 4096 gives the IllegalMemoryAccess error.
    if (pc >= dpuContext.description.iramSizeInInstructions) {
      StandardServiceError(IllegalMemoryAccess.message).asError[CommonStatus]
    } else {
      val dpuId: DpuId = DpuId(dpuID)
      // Thread ids run from 0 to nrOfThreadsPerDpu - 1, for example 0 to 3 for four threads.
      val allThreads: IndexedSeq[ThreadId] = (0 until dpuContext.description.nrOfThreadsPerDpu).map(new ThreadId(_))
      val address: InstructionAddress = InstructionAddress(pc)

      if (shouldBeSet) {
        BreakpointService.setBreakpointAtPc(dpuContext,
          dpuId,
          address,
          isEnabled = true,
          allThreads,
          None)
          .map((_: BreakpointId) => CommonStatus.Ok): Attempt[CommonStatus]
      } else {
        BreakpointService.findBreakpointsForAddress(dpuId, address).flatMap((ids: BreakpointIds) => {
          ids.ids
            .traverse((breakpointId: BreakpointId) => {
              BreakpointService.removeBreakpoint(dpuContext, dpuId, breakpointId, allThreads)
            })
            .map((_: List[CommonStatus]) => CommonStatus.Ok)
        })
      }
    }
  }
}
