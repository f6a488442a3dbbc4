package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpuservice.server.backend.{Backend, BackendError, DpuContext}
import com.ralvinix.dpuservice.server.commons.Attempt._
import com.ralvinix.dpuservice.server.commons._
import com.ralvinix.dpuservice.commons.entity.BreakpointList.BreakpointWithId
import com.ralvinix.dpuservice.commons.entity.BreakpointIds.BreakpointId
import com.ralvinix.dpuservice.commons.entity.{BreakpointIds, CommonStatus, BreakpointList}
import com.ralvinix.dpuservice.commons.entity.debugger._
import com.ralvinix.asm.is.InstructionSet
import com.ralvinix.dpuservice.server.service.debug.{DebugService, DebugVariableService, DebuggerReferenceDictionary, DebugManagementService}
import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._
import scalaz.{\/-, -\/}

/**
  * Offers all logic and checks necessary for the breakpoints of a DPU
  */
object BreakpointService extends DebugService {
  /**
    * The binary value of the breakpoint instruction
    */
  val breakpointInstruction: Attempt[BinaryInstruction] = instructionBinaryValue("bkp:")

  /**
    * The binary value of the nop instruction
    */
  val nopInstruction: Attempt[BinaryInstruction] = instructionBinaryValue("nop:")

  /**
    * Retrieve the binary value of the instruction with the given signature
    * @param signature the signature of the instruction
    * @return The binary value of the instruction
    */
  private def instructionBinaryValue(signature: String): Attempt[BinaryInstruction] = {
    // Both instruction values are resolved once, when the object is initialised. An unknown
    // signature gives an error value instead of throwing.
    InstructionSet.extended.getInstructionSignedAs(signature)
      .map(instruction => BinaryInstruction(instruction.encoding.staticEncodingValue))
      .asChallenge(new StandardServiceError(s"could not set breakpoint: cannot found $signature instruction definition"))
  }

  /**
    * Sets a breakpoint on a DPU at the given address. That breakpoint can be conditional.
    * @param dpuContext the dpu's context
    * @param pc the address of the breakpoint
    * @param isEnabled whether the breakpoint should be enabled immediately
    * @param threads a sequence of which thread should be halted when the breakpoint is reached
    * @param condition an optional expression that should be evaluated before activating the breakpoint
    * @return The id of the breakpoint just set
    */
  def setBreakpointAtPc(dpuContext: DpuContext, dpuId: DpuId, pc: InstructionAddress, isEnabled: Boolean, threads: Seq[ThreadId], condition: Option[String]): Attempt[BreakpointId] = {
    // The pc and thread ids are validated before the manager is changed. Nothing is stored unless
    // every check passes.
    for {
      breakpointManager <- DebugManagementService.fetchBreakpointManager(dpuId)
      _ <- ServiceUtilities.checkPcValidity(dpuContext, pc)
      _ <- ServiceUtilities.checkThreadIds(threads, dpuContext.description.nrOfThreadsPerDpu)
      (updatedBreakpointManager, breakpointId) = breakpointManager.addBreakpointForThreads(pc, threads, isEnabled, condition)
      _ <- DebugManagementService.updateBreakpointManager(dpuId, updatedBreakpointManager)
    } yield breakpointId
  }

  /**
    * Removes references to the breakpoint with the given id for the given threads. If after this there are no other references to the breakpoint, it
    * is deleted.
    * @param dpuContext the dpu's context
    * @param breakpointId the id of the breakpoint
    * @param threads a sequence of thread ids to remove
    * @return a status depending if a breakpoint was removed
    */
  def removeBreakpoint(dpuContext: DpuContext, dpuId: DpuId, breakpointId: BreakpointId, threads: Seq[ThreadId]): Attempt[CommonStatus] = {
    for {
      breakpointManager <- DebugManagementService.fetchBreakpointManager(dpuId)
      // An invalid thread id stops the call before anything is removed or stored.
      _ <- ServiceUtilities.checkThreadIds(threads, dpuContext.description.nrOfThreadsPerDpu)
      updatedBreakpointManager = breakpointManager.removeBreakpointForThreads(breakpointId, threads)
      _ <- DebugManagementService.updateBreakpointManager(dpuId, updatedBreakpointManager)
    } yield CommonStatus.Ok
  }

  /**
    * Remove all breakpoint on the given threads. This will completely remove all breakpoints for those threads.
    * @param dpuContext the dpu's context
    * @param threads a sequence of thread ids
    * @return a status depending if all breakpoints were removed
    */
  def removeAllBreakpoints(dpuContext: DpuContext, dpuId: DpuId, threads: Seq[ThreadId]): Attempt[CommonStatus] = {
    for {
      breakpointManager <- DebugManagementService.fetchBreakpointManager(dpuId)
      _ <- ServiceUtilities.checkThreadIds(threads, dpuContext.description.nrOfThreadsPerDpu)
      updatedBreakpointManager = breakpointManager.removeAllBreakpointsForThreads(threads)
      _ <- DebugManagementService.updateBreakpointManager(dpuId,updatedBreakpointManager)
    } yield CommonStatus.Ok
  }

  /**
    * Enable or disable a breakpoint.
    * @param breakpointId the id of the breakpoint to enable or disable
    * @param shouldBeEnabled the state to set for this breakpoint
    * @return a Status indicating if the state was set
    */
  def setBreakpointState(dpuId: DpuId, breakpointId: BreakpointId, shouldBeEnabled: Boolean): Attempt[CommonStatus] = {
    for {
      manager <- DebugManagementService.fetchBreakpointManager(dpuId)
      // The breakpoint id is not validated here. The manager decides what an unknown id does.
      updatedManager = manager.setBreakpointState(breakpointId, shouldBeEnabled)
      _ <- DebugManagementService.updateBreakpointManager(dpuId, updatedManager)
    } yield CommonStatus.Ok
  }

  /**
    * Try to find the breakpoints at the given address. This method lists all breakpoints on that address.
    * @param address the breakpoint's address
    * @return a sequence of breakpoint ids that are set at the given address
    */
  def findBreakpointsForAddress(dpuId: DpuId, address: InstructionAddress): Attempt[BreakpointIds] = {
    for {
      breakpointManager <- DebugManagementService.fetchBreakpointManager(dpuId)
      breakpoints = breakpointManager.listBreakpointsForAddress(address)
      // Only the ids are returned, in the map's iteration order.
      response = BreakpointIds(breakpoints.keys.toList)
    } yield response
  }

  /**
    * Find the enabled breakpoints at the given address.
    * @param address the breakpoint's address
    * @return  a sequence of enabled breakpoint ids that are set at the given address
    */
  def findEnabledBreakpointsForAddress(dpuId: DpuId, address: InstructionAddress): Attempt[BreakpointIds] = {
    for {
      breakpointManager <- DebugManagementService.fetchBreakpointManager(dpuId)
      breakpoints = breakpointManager.getEnabledBreakpointsAt(address)
      response = BreakpointIds(breakpoints.keys.toList)
    } yield response
  }

  /**
    * List breakpoints and possibly filter them depending on the threads they halt.
    * @param threads a sequence of thread ids on which the breakpoints must apply
    * @return a list of breakpoints
    */
  def listBreakpoints(dpuId: DpuId, threads: Seq[ThreadId]): Attempt[BreakpointList] = {
    for {
      breakpointManager <- DebugManagementService.fetchBreakpointManager(dpuId)
      breakpoints = breakpointManager.listBreakpointsForThreads(threads)
      // Each key is unwrapped to its raw id for the response entity.
      response = BreakpointList(breakpoints.toList.map({case (k, v) => BreakpointWithId(k.id, v)}))
    } yield response
  }

  /**
    * Checks whether a breakpoint set at the given address for the given thread should trigger, evaluating its condition if it has one.
    * @param dpuContext the dpu's context
    * @param pc the breakpoint's address
    * @param threadId the index of the thread to check
    * @return true if a breakpoint is set for the thread at that address and its condition, if any, holds, false otherwise
    */
  def getBreakpointStatusAtPcForThread(dpuContext: DpuContext, dpuId: DpuId, pc: InstructionAddress, threadId: ThreadId): Attempt[Boolean] = {
    for {
      breakpointManager <- DebugManagementService.fetchBreakpointManager(dpuId)
      _ <- ServiceUtilities.checkPcValidity(dpuContext, pc)
      // The condition is evaluated, and debug info fetched, only when this thread blocks at pc.
      // Otherwise the result is false without any further work.
      isSet = breakpointManager.getThreadsBlockingAt(pc).contains(threadId)
      shouldTrigger <- if (!isSet) false.asSuccess
      else {
        // The condition is looked up by address only, so all threads blocking at pc share it.
        breakpointManager.getActiveConditionAt(pc) match {
          case None => true.asSuccess
          case Some(expression) => for {
            debugInfo <- DebugManagementService.fetchDebugInfo(dpuId)
            dictionary = new DebuggerReferenceDictionary(dpuContext, dpuId, threadId, debugInfo, pc)
            trigger = DebugVariableService.isConditionTrue(Some(expression), dictionary)
          } yield trigger
        }
      }
    } yield shouldTrigger
  }

  def updateLastBreakpoint(breakpointManager: BreakpointManager, threadId: ThreadId, pc: InstructionAddress): BreakpointManager = {
    // The thread id is used directly as a Vector index. Vector.updated throws if it is not below
    // latestBreakpoints.length.
    val updatedLatest = breakpointManager.latestBreakpoints.updated(threadId.id, Some(pc))
    breakpointManager.copy(latestBreakpoints = updatedLatest)
  }

  def cleanLatestBreakpoint(breakpointManager: BreakpointManager, threadId: ThreadId): BreakpointManager = {
    val updatedLatest = breakpointManager.latestBreakpoints.updated(threadId.id, None)
    breakpointManager.copy(latestBreakpoints = updatedLatest)
  }

  def cleanLastBreakpoints(breakpointManager: BreakpointManager): BreakpointManager = {
    // Keeps one slot per thread, the same length as before, with every slot cleared.
    val clearedLatest = Vector.fill(breakpointManager.latestBreakpoints.length)(None)
    breakpointManager.copy(latestBreakpoints = clearedLatest)
  }

  /**
    * Sets or clears breakpoints on a DPU following the state of the BreakpointManager.
    * @param breakpointManager the breakpoint manager holding the pending breakpoint updates
    * @return the new BreakpointManager for this DPU
    */
  def activateBreakpoints(dpuContext: DpuContext, dpuId: DpuId, breakpointManager: BreakpointManager): Attempt[BreakpointManager] = {
    val backend = Backend.forType(dpuContext.dpuType)

    // If the breakpoint encoding could not be resolved, no update is applied and that error is
    // returned.
    breakpointInstruction match {
      case -\/(e) => -\/(e)
      case \/-(bkp) =>

        // Applies each pending update in order, threading the DPU context and the
        // saved-instruction map through the fold. Once one step fails, the remaining updates just
        // pass the error along, so neither the new context nor the new manager is kept.
        val result = breakpointManager.updates.foldLeft((dpuContext, breakpointManager.saves).asSuccess[BackendError])(
          {
            case (-\/(e), _) => -\/(e)
            case (\/-((currentContext, savedInstructions)), (breakpoint, state)) =>
              // Enabling reads the original instruction before overwriting it with the breakpoint
              // encoding, so it can be restored later. Swapping these steps would save the
              // breakpoint instruction itself.
              if (state) {
                // One-element buffer that copyFromIram fills with the single instruction at the
                // breakpoint address.
                val instructionAsArray: Array[Long] = Array.ofDim(1)
                for {
                  intermediateContext <- backend.copyFromIram(currentContext, breakpoint.address, 1, instructionAsArray)
                  realInstruction = instructionAsArray.head
                  updatedContext <- backend.placeInstructionAt(intermediateContext, breakpoint.address, bkp.value)
                } yield (updatedContext, savedInstructions + (breakpoint -> BinaryInstruction(realInstruction)))
              }
              else {
                // Disabling expects an earlier enable to have stored this breakpoint's original
                // instruction. Map.apply throws if no entry exists.
                val realInstruction = savedInstructions(breakpoint).value
                for {
                  c <- backend.placeInstructionAt(currentContext, breakpoint.address, realInstruction)
                } yield (c, savedInstructions - breakpoint)
              }
          })

        result match {
          case -\/(cause) => StandardServiceError(cause.getCause).asError
          case \/-((newContext, newSavedInstructions)) =>

            // The updated context is stored only after every update has succeeded.
            DpuManager.put(dpuId, newContext)

            // A recorded trigger is kept only while some enabled breakpoint remains at its pc.
            // Otherwise it is dropped.
            val updatedBreakpointTrigger = breakpointManager.breakpointTriggered.flatMap({
              case (_, pc) => if (breakpointManager.getEnabledBreakpointsAt(pc).nonEmpty) breakpointManager.breakpointTriggered else None
            })
            // Pending updates are cleared because they have all been applied. The saves now match
            // what is in IRAM.
            val updated = breakpointManager.copy(
              updates = Map(),
              saves = newSavedInstructions,
              breakpointTriggered = updatedBreakpointTrigger
            )

            updated.asSuccess
        }
    }

  }

}
