/*
 * Keeps parsed debug information per DPU in a shared map and serves lookups for it and for
 * DpuManager's breakpoint managers. Every access to the map in this object locks the map itself.
 * Failures come back as StandardServiceError inside Attempt rather than being thrown.
 */
package com.ralvinix.dpuservice.server.service.debug

import com.ralvinix.debugger.api.{DebugInfoAPI, DebuggerError}
import com.ralvinix.dpuservice.commons.entity.Types
import com.ralvinix.dpuservice.commons.entity.debugger.{DebugInformation, DpuId}
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.dpuservice.server.service.{BreakpointManager, DpuManager}
import com.ralvinix.idioms.Challenges.Challenge
import com.ralvinix.idioms.Challenges.challenge._

import scala.collection.mutable

object DebugManagementService extends DebugService {
  /**
   * Filled by addDebugInformation and emptied per DPU by cleanDebugInformation.
   */
  val infos: mutable.Map[DpuId, DebugInformation] = mutable.Map()

  /**
   * Turns a failed debugger result into a StandardServiceError built from the debugger error's
   * get, and leaves a success value unchanged.
   */
  implicit private class DebuggerResultConversion[E <: DebuggerError, S](r: Challenge[E, S]) {
    def orErrorResponse: Challenge[StandardServiceError, S] = r.leftMap(e => StandardServiceError(e.get))
  }

  private[server] def cleanDebugInformation(dpuId: DpuId): Unit = {
    removeDebugInfo(dpuId)
  }

  private[server] def addDebugInformation(dpuId: DpuId, debugSections: List[(String, Vector[Byte])]): Attempt[Types] = {
    for {
      debugInfo <- DebugInfoAPI.getFrom(debugSections).orErrorResponse
      // Runs only if parsing succeeded, since the for-comprehension stops at the first error; a
      // later call for the same DPU replaces the stored entry.
      _ = storeDebugInfo(dpuId, debugInfo)
      // Only the values of the types map are returned; its keys are dropped.
      response = Types(debugInfo.types.values.toList)
    } yield response
  }

  // Accessors

  def fetchDebugInfo(dpuId: DpuId): Attempt[DebugInformation] = {
    infos.synchronized {
      infos.get(dpuId) match {
        case Some(info) => info.asSuccess
        case None => StandardServiceError("No Debug Information available").asError
      }
    }
  }

  def fetchBreakpointManager(dpuId: DpuId): Attempt[BreakpointManager] = {
    DpuManager.getBreakpointManager(dpuId) match {
      case Some(manager) => manager.asSuccess
      case None => StandardServiceError("No Breakpoint Manager available").asError
    }
  }

  def updateBreakpointManager(dpuId: DpuId, breakpointManager: BreakpointManager): Attempt[Unit] = {
    // Success depends only on DpuManager returning Some.
    DpuManager.putBreakpointManager(dpuId, breakpointManager) match {
      case Some(_) => ().asSuccess
      case None => StandardServiceError("No Breakpoint Manager available").asError
    }
  }

  // Storage

  private def storeDebugInfo(dpuId: DpuId, debugInfo: DebugInformation): Unit = {
    infos.synchronized {
      infos.put(dpuId, debugInfo)
    }
  }

  private def removeDebugInfo(dpuId: DpuId): Unit = {
    infos.synchronized {
      infos.remove(dpuId)
    }
  }
}
