/*
 * Forwards reset, status and notify-interrupt requests to the backend chosen by the context's DPU
 * type, and turns each backend disjunction into an Attempt. A left result becomes a
 * StandardServiceError built from the failure's inner cause, and a right result is wrapped in the
 * matching response entity. Only a successful reset writes the shared per-DPU entries in
 * DpuManager.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpuservice.commons.entity.debugger.Endianness
import com.ralvinix.dpuservice.commons.entity.{CommonStatus, DpuStatus, NotifyResponse}
import com.ralvinix.dpuservice.server.backend.{Backend, DpuContext}
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.idioms.Challenges.challenge._
import scalaz.{-\/, \/-}
import DpuGlobalState._

object DpuManagementService extends Service {

  def resetDpu(dpuContext: DpuContext, dpuId: Int, normalEndianness: Endianness, alternateEndianness: Endianness): Attempt[CommonStatus] = {
    Backend.forType(dpuContext.dpuType)
      .reset(dpuContext, normalEndianness, alternateEndianness) match {
      case -\/(cause)      => StandardServiceError(cause.getCause).asError
      case \/-(newContext) =>
        // The context returned by the backend is stored under dpuId, and runtime, breakpoints and
        // state are then rebuilt empty. Breakpoint slots are sized from the new description's
        // nrOfThreadsPerDpu.
        DpuManager.put(dpuId, newContext)
        DpuManager.putRuntime(dpuId, RuntimeContext.empty)
        DpuManager.putBreakpointManager(dpuId, BreakpointManager.freshManager(newContext.description.nrOfThreadsPerDpu))
        DpuManager.putState(dpuId, DpuIsIdle)
        CommonStatus.Ok.asSuccess
    }
  }

  def getDpuStatus(dpuContext: DpuContext): Attempt[DpuStatus] = {
    Backend.forType(dpuContext.dpuType)
      .status(dpuContext) match {
      case -\/(cause)  => StandardServiceError(cause.getCause).asError
      case \/-(status) => DpuStatus(status).asSuccess
      }
    }

  def fetchAndClearNotify(dpuContext: DpuContext): Attempt[NotifyResponse] = {
    Backend.forType(dpuContext.dpuType)
      .fetchAndClearNotifyInterrupt(dpuContext) match {
      case -\/(cause)       => StandardServiceError(cause.getCause).asError
      case \/-(isTriggered) => NotifyResponse(isTriggered).asSuccess
    }
  }
}
