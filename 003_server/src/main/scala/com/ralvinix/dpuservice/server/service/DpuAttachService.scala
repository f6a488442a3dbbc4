/*
 * Attaches DPUs and drives their stop, resume and poll operations by calling the backend chosen by
 * the context's DPU type. Stop and resume calls turn a backend failure into a StandardServiceError
 * built from the failure's inner cause. On success they store the context in DpuManager and set
 * its global state: faulted after a stop and running after a resume. Polling only maps the
 * backend's flags to a run status and records nothing.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpuservice.commons.entity.{CommonStatus, DpuRunStatus, DpuRunStatusBreak, DpuRunStatusIdle, DpuRunStatusRunning}
import com.ralvinix.dpuservice.server.backend.{Backend, DpuContext}
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.dpuservice.server.service.DpuGlobalState.{DpuIsFaulted, DpuIsRunning}
import com.ralvinix.idioms.Challenges.challenge._
import com.ralvinix.properties.DpuType
import scalaz.{-\/, \/-}

case object DpuAttachService extends Service {
    /**
     * Returns the id from DpuManager.attach when the manager already tracks this hardware DPU and
     * slice. Otherwise the id comes from allocateDpu, with the hardware ids and host pid passed as
     * Some.
     */
    def attachDpu(dpuType: DpuType, profile: String, connectionId: Int, dpuHwId: Int, dpuHwSliceId: Int, hostPid: Int): Attempt[Int] = {
        DpuManager.attach(connectionId, dpuType, dpuHwId, dpuHwSliceId) match {
            case Some(dpuId) =>
                println(s"DPU of type $dpuType/$profile attached - id = $dpuId (slice_id: $dpuHwSliceId, dpu_id: $dpuHwId)")
                dpuId.asSuccess
            case None =>
                // Not known to the manager yet: allocate it in attaching mode
                DpuAllocationService.allocateDpu(dpuType, profile, connectionId, Some(dpuHwId), Some(dpuHwSliceId), Some(hostPid), isAttaching = true)
        }
    }

    def stopDpu(dpuContext: DpuContext, dpuId: Int): Attempt[CommonStatus] = {
        Backend.forType(dpuContext.dpuType).stopDpu(dpuContext) match {
            case -\/(cause) => new StandardServiceError(cause.getCause).asError
            case \/-(_) =>
                // The backend's success value is dropped, so the caller's own context is what gets
                // stored.
                DpuManager.put(dpuId, dpuContext)
                DpuManager.putState(dpuId, DpuIsFaulted)
                CommonStatus.Ok.asSuccess
        }
    }

    def stopRank(dpuContext: DpuContext, dpuId: Int): Attempt[CommonStatus] = {
        Backend.forType(dpuContext.dpuType).stopRank(dpuContext) match {
            case -\/(cause) => new StandardServiceError(cause.getCause).asError
            case \/-(newContexts) =>
                // Stores the given context together with the contexts the backend returned for the
                // rank.
                DpuManager.put(dpuId, dpuContext, newContexts)
                DpuManager.putState(dpuId, DpuIsFaulted)
                CommonStatus.Ok.asSuccess
        }
    }

    def resumeDpu(dpuContext: DpuContext, dpuId: Int): Attempt[CommonStatus] = {
        Backend.forType(dpuContext.dpuType).resumeDpu(dpuContext) match {
            case -\/(cause) => new StandardServiceError(cause.getCause).asError
            case \/-(newContext) =>
                // Unlike stopDpu, the context returned by the backend replaces the caller's.
                DpuManager.put(dpuId, newContext)
                DpuManager.putState(dpuId, DpuIsRunning)
                CommonStatus.Ok.asSuccess
        }
    }

    def resumeRank(dpuContext: DpuContext, dpuId: Int): Attempt[CommonStatus] = {
        // Needs dpuId to be present in DpuManager.dpus with dpusDependingOnThis defined, as both
        // are read without a fallback.
        Backend.forType(dpuContext.dpuType).resumeRank(dpuContext, DpuManager.dpus(dpuId).dpusDependingOnThis.get) match {
            case -\/(cause) => new StandardServiceError(cause.getCause).asError
            case \/-(newContexts) =>
                DpuManager.put(dpuId, dpuContext, newContexts)
                DpuManager.putState(dpuId, DpuIsRunning)
                CommonStatus.Ok.asSuccess
        }
    }

    def pollDpu(dpuContext: DpuContext): Attempt[DpuRunStatus] = {
        Backend.forType(dpuContext.dpuType).pollDpu(dpuContext) match {
            case -\/(cause) => new StandardServiceError(cause.getCause).asError
            case \/-(dpuPollResult) =>
                // Fault is tested before running, so a result with both flags set becomes a break.
                // The thread and PC fields are always -1 here.
                if (dpuPollResult.isInFault)
                    DpuRunStatusBreak(lastThread = -1, lastPc = -1, nextPc = -1).asSuccess
                else if (dpuPollResult.isRunning)
                    DpuRunStatusRunning(lastThread = -1, lastPc = -1).asSuccess
                else
                    DpuRunStatusIdle(lastThread = -1, lastPc = -1).asSuccess
        }
    }
}
