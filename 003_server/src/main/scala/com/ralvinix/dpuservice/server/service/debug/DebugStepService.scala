/*
 * Implements source-level stepping (over, into, out) and single-instruction stepping for one DPU
 * thread by placing temporary breakpoints and resuming the DPU. Each public step first checks that
 * the thread is running or faulted, then reads debug information and the PC. It then runs an
 * action that returns a status together with the DpuContext left after the runs, and that context
 * and a state derived from the status are stored in DpuManager. Stepping first runs until the PC
 * lies inside a scope known to the debug information. It then builds an ordered list of stop
 * points (filtered branch instructions, the next source breakpoint, or the codes -2 and -1) and
 * walks it until the PC leaves the scope or the list ends. Runs that stop for any other reason
 * travel back as FastRunResponse errors that carry the DPU status.
 */
package com.ralvinix.dpuservice.server.service.debug

import com.ralvinix.asm.is.util.InstructionOption
import com.ralvinix.debugger.api._
import com.ralvinix.disasm.DpuDisassembler
import com.ralvinix.dpuservice.commons.entity._
import com.ralvinix.dpuservice.commons.entity.debugger._
import com.ralvinix.dpuservice.server.backend.DpuContext
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons._
import com.ralvinix.dpuservice.server.service.DpuGlobalState._
import com.ralvinix.dpuservice.server.service.IntermediateRunOperationResult.{IntermediateRunOperationResult, IntermediateRunResponse}
import com.ralvinix.dpuservice.server.service._
import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._

import scala.annotation.tailrec
import scala.collection.JavaConverters._
import scalaz.{-\/, \/-}

object DebugStepService extends DebugService {

  /**
   * Adds orErrorResponse to debugger API results, turning a DebuggerError into a
   * StandardServiceError built from e.get, so these results can share a for-comprehension with
   * service Attempts.
   */
  implicit private class DebuggerResultConversion[E <: DebuggerError, S](r: Challenge[E, S]) {
    def orErrorResponse: Challenge[StandardServiceError, S] = r.leftMap(e => StandardServiceError(e.get))
  }

  /**
   * Steps to the next source line. Only jumps get temporary breakpoints, so a call is not stopped
   * at and runs on until one of the stops placed in this scope.
   */
  def stepOver(dpuContext: DpuContext, dpuId: DpuId, threadId: ThreadId): Attempt[DpuRunStatus] = {
    genericStepOperation(dpuContext, dpuId, threadId, stepForwardIter(dpuContext, dpuId, threadId, _, _, stepOverFilter, addStableBreakpoint = true))
  }

  /**
   * Instruction kinds that get temporary breakpoints while stepping over; step out uses the same
   * list.
   */
  private val stepOverFilter = Seq(InstructionOption.Jump)

  /**
   * Like stepOver, but calls get breakpoints too. After the single step through a call, the PC
   * lies outside the current range, which triggers a new round inside the callee.
   */
  def stepInto(dpuContext: DpuContext, dpuId: DpuId, threadId: ThreadId): Attempt[DpuRunStatus] = {
    genericStepOperation(dpuContext, dpuId, threadId, stepForwardIter(dpuContext, dpuId, threadId, _, _, stepIntoFilter, addStableBreakpoint = true))
  }

  /**
   * Jump is listed first, and findFilteredInstructionAddressesIn tests only the first listed
   * option that an instruction declares.
   */
  private val stepIntoFilter = Seq(InstructionOption.Jump, InstructionOption.Call)

  /**
   * Steps until the PC leaves the current scope; stepOutChoice picks how.
   */
  def stepOut(dpuContext: DpuContext, dpuId: DpuId, threadId: ThreadId): Attempt[DpuRunStatus] = {
    genericStepOperation(dpuContext, dpuId, threadId, stepOutChoice(dpuContext, dpuId, threadId, _, _))
  }

  /**
   * Executes one instruction without needing debug information, and stores the resulting context
   * and state like the other steps.
   */
  def stepOnce(dpuContext: DpuContext, dpuId: DpuId, threadId: ThreadId): Attempt[DpuRunStatus] = {
    verifyThatThreadIsRunningOrInFault(dpuContext, threadId) match {
      case -\/(error) => -\/(error)
      case \/-(_) =>
        val result = stepOnceOver(dpuContext, dpuId, threadId)
        updateDpuManagerContextAccordingToResult(dpuId, result)
        result._1
    }
  }

  /**
   * Only threads in RUN or ERROR state may be stepped. Any other state, or a failure to read the
   * DPU status, gives an error.
   */
  private def verifyThatThreadIsRunningOrInFault(dpuContext: DpuContext, threadId: ThreadId): Attempt[Unit] = {
    DpuManagementService.getDpuStatus(dpuContext) match {
      case -\/(error) => -\/(error)
      case \/-(status) => status.stateOfThreadNumber(threadId.id) match {
        case ThreadStatus.RUN => ().asSuccess
        case ThreadStatus.ERROR => ().asSuccess
        case _ => StandardServiceError(s"thread ${threadId.id} is not running").asError
      }
    }
  }

  /**
   * The action receives the debug information and the current PC and returns the status paired
   * with the DpuContext left after all runs. Both are stored whatever the outcome.
   */
  private def genericStepOperation(dpuContext: DpuContext,
                                   dpuId: DpuId,
                                   threadId: ThreadId,
                                   action: (DebugInformation, InstructionAddress) => IntermediateRunResponse): Attempt[DpuRunStatus] = {

    // The debug information and the PC are read only after the thread state check has passed.
    val debugInfoAndPc = for {
      _ <- verifyThatThreadIsRunningOrInFault(dpuContext, threadId)
      debugInfo <- DebugManagementService.fetchDebugInfo(dpuId)
      pc <- RegisterService.getPc(dpuContext, dpuId, threadId)
    } yield {
      (debugInfo, pc)
    }

    debugInfoAndPc match {
      case \/-((debugInfo, pc)) =>
        val result = action(debugInfo, pc)
        updateDpuManagerContextAccordingToResult(dpuId, result)
        result._1

      // On failure the unchanged input context is stored, so DpuManager still holds one, and the
      // state is derived from the error.
      case -\/(error) =>
        val failure = -\/(error)
        updateDpuManagerContextAccordingToResult(dpuId, (failure, dpuContext))
        failure
    }
  }

  /**
   * Stores the context left after the run under the DPU id, then derives the DPU state from the
   * response.
   */
  private def updateDpuManagerContextAccordingToResult(dpuId: DpuId, result: IntermediateRunResponse): Unit = {
    DpuManager.put(dpuId.id, result._2)
    updateDpuState(dpuId, result._1)
  }

  private def updateDpuState(dpuId: DpuId, response: Attempt[DpuRunStatus]): Unit = {
    response match {
      // The error channel also carries FastRunResponse, a real run status that ended stepping
      // early. It maps to idle, running or finished like a normal result; only
      // StandardServiceError marks the DPU as finished with an error.
      case -\/(errorResponse) => errorResponse match {
        case standardServiceError@StandardServiceError(_) => DpuManager.putState(dpuId.id, DpuHasFinished(Error(standardServiceError)))
        case FastRunResponse(status) => status match {
          case _: DpuRunStatusIdle => DpuManager.putState(dpuId.id, DpuIsIdle)
          case _: DpuRunStatusRunning => DpuManager.putState(dpuId.id, DpuIsRunning)
          case _: DpuRunStatusError | _: DpuRunStatusEnd | _: DpuRunStatusBreak | _: DpuRunStatusDebugStep => DpuManager.putState(dpuId.id, DpuHasFinished(Ok(status)))
        }
      }
      case \/-(runResponse) => DpuManager.putState(dpuId.id, DpuHasFinished(Ok(runResponse)))
    }
  }

  /**
   * Inside a known scope, it steps without a next-line breakpoint, so only jump stops and a final
   * free run remain, and the step ends once a single step leaves the scope range. Outside every
   * scope, it first runs into one, reads the PC again there, and then does a normal step over from
   * that PC.
   */
  private def stepOutChoice(dpuContext: DpuContext,
                            dpuId: DpuId,
                            threadId: ThreadId,
                            info: DebugInformation,
                            pc: InstructionAddress): IntermediateRunResponse = {
    ScopeAPI.fetchScopeContaining(info, pc) match {
      case \/-(_) => stepForwardIter(dpuContext, dpuId, threadId, info, pc, stepOverFilter, addStableBreakpoint = false)
      case -\/(_) =>
        val (resultOfNextFunctionSearch, nextContext) = goToNextKnownScope(dpuContext, dpuId, threadId, info, pc)
        resultOfNextFunctionSearch match {
          case -\/(error) => (-\/(error), nextContext)
          case \/-(_) => RegisterService.getPc(nextContext, dpuId, threadId) match {
            case -\/(error) => (-\/(error), nextContext)
            case \/-(nextInstructionAddress) =>
              stepForwardIter(nextContext, dpuId, threadId, info, nextInstructionAddress, stepOverFilter, addStableBreakpoint = true)
          }
        }
    }
  }

  /**
   * One round of a source step: reach a known scope, compute its stop list from the new PC, and
   * walk it. The round recurses from the reported PC when a single step leaves the range or falls
   * outside the expected stop window. A finished or interrupted walk ends the step with a
   * successful status.
   */
  private def stepForwardIter(dpuContext: DpuContext,
                              dpuId: DpuId,
                              threadId: ThreadId,
                              info: DebugInformation,
                              pc: InstructionAddress,
                              filter: Seq[InstructionOption],
                              addStableBreakpoint: Boolean): IntermediateRunResponse = {

    goToNextKnownScope(dpuContext, dpuId, threadId, info, pc) match {
      case (-\/(error), nextContext) => (-\/(error), nextContext)
      case (\/-(range), nextContext) =>

        val breakpointLists = for {
          // The PC is read again because goToNextKnownScope may have run the thread.
          newPc <- RegisterService.getPc(nextContext, dpuId, threadId)
          breakpointManager <- DebugManagementService.fetchBreakpointManager(dpuId)
          // stepping mechanism does not allow taking into acount the first spot on the current line, if we have not reached it yet
          shouldTakeCurrentPcIntoAccount = !breakpointManager.latestBreakpoints(threadId.id).contains(newPc)
          breakpointList <- getPossibleBreakpoints(nextContext, dpuId, info, newPc, range, filter, addStableBreakpoint, shouldTakeCurrentPcIntoAccount)
        } yield breakpointList

        breakpointLists match {
          case -\/(error) => (-\/(error), nextContext)
          case \/-(breakpointList) =>

            // This becomes the result only when the stop list is empty.
            val defaultResponse = DpuRunStatusRunning(lastThread = -1, lastPc = -1)

            // The trigger fires when a single step lands outside the scope range, and that
            // restarts stepping from the reported PC.
            stepForward(nextContext, dpuId, threadId, info, range, breakpointList, defaultResponse, filter, (address, r) => !r.contains(address.address)) match {
              case (-\/(error), afterStepContext) => (-\/(error), afterStepContext)
              case (\/-(stepResult), afterStepContext) => chooseStepForwardContinuation(afterStepContext, stepResult, dpuId, threadId, info, filter)
            }
        }
    }
  }

  /**
   * Returns the scope range that contains pc, running the thread first if needed. Outside every
   * scope, it dumps IRAM from pc, puts breakpoints on the jumps and calls found, adds a free run
   * and walks that list. The trigger is always true, so each single step after a hit searches for
   * a scope again from the new PC.
   */
  private def goToNextKnownScope(dpuContext: DpuContext,
                                 dpuId: DpuId,
                                 threadId: ThreadId,
                                 info: DebugInformation,
                                 pc: InstructionAddress): IntermediateRunOperationResult[InstructionRange] = {
    ScopeAPI.fetchScopeContaining(info, pc) match {
      case \/-(range) => (Ok(range), dpuContext)
      case -\/(_) =>
        val possibleEntriesOrError = for {
          // The dump ends at the last IRAM slot, iramSizeInInstructions - 1, because no scope
          // bounds the search here.
          dump <- DebugSourceService.dumpIramWithoutInjectedBreakpoints(dpuContext, dpuId, pc, Some(InstructionAddress(dpuContext.description.iramSizeInInstructions - 1)))
          iram <- getIramFrom(dump)
          breakpointManager <- DebugManagementService.fetchBreakpointManager(dpuId)
        } yield {
          val instructions: List[InstructionAddress] = findFilteredInstructionAddressesIn(iram, stepIntoFilter)
          // stepping mechanism does not allow taking into acount the first spot on the current line, if we have not reached it yet
          val shouldTakeCurrentPcIntoAccount = !breakpointManager.latestBreakpoints(threadId.id).contains(pc)
          // When the thread was just stopped by a breakpoint at pc, -2 is put first to step off
          // that spot, and pc is dropped if it is the first branch found.
          mergeAndSimplifyBreakpointPossibilities(None, instructions, currentPc = pc, includingCurrentPc = shouldTakeCurrentPcIntoAccount, tryToStepOverFirst = !shouldTakeCurrentPcIntoAccount)
        }

        possibleEntriesOrError match {
          case -\/(error) => (-\/(error), dpuContext)
          case \/-(possibleEntries) =>

            // Used only with the always-true trigger, so its bounds are never read.
            val dummyRange = InstructionRange(InstructionAddress(0), InstructionAddress(-1))
            val defaultRunResponse = DpuRunStatusRunning(lastThread = -1, lastPc = -1)

            stepForward(dpuContext, dpuId, threadId, info, dummyRange, possibleEntries, defaultRunResponse, stepIntoFilter, (_, _) => true) match {
              case (-\/(error), nextContext) => (-\/(error), nextContext)
              case (\/-(stepResult), nextContext) => processStepResult(nextContext, stepResult, dpuId, threadId, info)
            }
        }
    }
  }

  /**
   * Finished or interrupted runs come back as FastRunResponse errors, so no range is produced and
   * the status reaches updateDpuState. A triggered step searches for a scope again from the
   * reported PC.
   */
  private def processStepResult(dpuContext: DpuContext,
                                result: StepResult,
                                dpuId: DpuId,
                                threadId: ThreadId,
                                info: DebugInformation): IntermediateRunOperationResult[InstructionRange] = {
    result match {
      case Finished(response) => (Error(FastRunResponse(response)), dpuContext)
      case Interrupted(response) => (Error(FastRunResponse(response)), dpuContext)
      case Triggered(atPc) => goToNextKnownScope(dpuContext, dpuId, threadId, info, atPc)
    }
  }

  /**
   * IRAM must be dumped as (offset, 64-bit word) pairs; an Int dump is rejected.
   */
  private def getIramFrom(dump: DumpResponse): Attempt[Seq[(Int, Long)]] = {
    dump match {
      case DumpIntResponse(_) => StandardServiceError("Iram dump should be long values").asError
      case DumpLongResponse(iram) => iram.asSuccess
    }
  }

  /**
   * Builds the stop list for the range that starts at pc. fetchFileContaining only checks that pc
   * belongs to a known source file, and fails otherwise. With addStableBreakpoint, the next
   * possible source breakpoint in the range ends the list.
   */
  private def getPossibleBreakpoints(dpuContext: DpuContext,
                                     dpuId: DpuId,
                                     info: DebugInformation,
                                     pc: InstructionAddress,
                                     range: InstructionRange,
                                     filter: Seq[InstructionOption],
                                     addStableBreakpoint: Boolean,
                                     includingCurrentPc: Boolean): Attempt[List[InstructionAddress]] = {
    for {
      _ <- ScopeAPI.fetchFileContaining(info, pc).orErrorResponse
      possibleBreakpoint = if (addStableBreakpoint) BreakpointAPI.fetchNextPossibleBreakpoint(info, pc, range, includingCurrentPc) else None
      dump <- DebugSourceService.dumpIramWithoutInjectedBreakpoints(dpuContext, dpuId, pc, Some(range.last))
      breakpointPossibilities <- getIramFrom(dump).map { iram =>
        val branchInstructions: List[InstructionAddress] = findFilteredInstructionAddressesIn(iram, filter)
        // stepping mechanism does not allow taking into acount the first spot on the current line, if we have not reached it yet
        val tryToStepFirst = (!includingCurrentPc) && branchInstructions.headOption.contains(pc)
        mergeAndSimplifyBreakpointPossibilities(possibleBreakpoint, branchInstructions, currentPc = pc, includingCurrentPc = includingCurrentPc, tryToStepOverFirst = tryToStepFirst)
      }
    } yield {
      breakpointPossibilities
    }
  }

  /**
   * A finished or interrupted walk becomes the step's result. A trigger starts another round from
   * the reported PC, this time with a next-line breakpoint.
   */
  private def chooseStepForwardContinuation(dpuContext: DpuContext,
                                            result: StepResult,
                                            dpuId: DpuId,
                                            threadId: ThreadId,
                                            info: DebugInformation,
                                            filter: Seq[InstructionOption]): IntermediateRunResponse = {
    result match {
      case Finished(response) => (Ok(response), dpuContext)
      case Interrupted(response) => (Ok(response), dpuContext)
      case Triggered(pc) => stepForwardIter(dpuContext, dpuId, threadId, info, pc, filter, addStableBreakpoint = true)
    }
  }

  /**
   * Walks the stop locations in order. An empty list finishes with the given response: the default
   * status on the first call, the latest single-step status after that.
   */
  private def stepForward(dpuContext: DpuContext,
                          dpuId: DpuId,
                          threadId: ThreadId,
                          info: DebugInformation,
                          range: InstructionRange,
                          breakpointLocations: List[InstructionAddress],
                          response: DpuRunStatus,
                          filter: Seq[InstructionOption],
                          triggerCondition: (InstructionAddress, InstructionRange) => Boolean): IntermediateRunOperationResult[StepResult] = {
    breakpointLocations match {
      case Nil => (Ok(Finished(response)), dpuContext)
      case nextBreakpoint :: otherBreakpointLocations =>
        processRemainingLocations(dpuContext, dpuId, threadId, info, range, nextBreakpoint, otherBreakpointLocations, filter, triggerCondition)
    }
  }

  /**
   * Pairs each IRAM offset with its decoded instruction, stopping at the first word that fails to
   * decode, since zip truncates to the shorter list. An instruction is kept when its
   * jumpOrCallInstanceEvaluator, given the instruction's own argument values, reports the first
   * filter option the instruction declares.
   */
  private def findFilteredInstructionAddressesIn(iram: Seq[(Int, Long)], filter: Seq[InstructionOption]) = {
    iram.map(_._1)
      .zip(iram.map(i => DpuDisassembler.decode(i._2)).takeWhile(_.isDefined).map(e => (e.get.getMeta, e.get.getVariables)))
      .filter { case (_, (instruction, args)) =>
        filter.find(instruction.options.contains(_)) match {
          // The arguments are cast to Long to build the map the evaluator takes.
          case Some(InstructionOption.Call) => instruction.jumpOrCallInstanceEvaluator().evaluate(args.asScala.map(e => (e._1, e._2.asInstanceOf[Long])).toMap).contains(InstructionOption.Call)
          case Some(InstructionOption.Jump) => instruction.jumpOrCallInstanceEvaluator().evaluate(args.asScala.map(e => (e._1, e._2.asInstanceOf[Long])).toMap).contains(InstructionOption.Jump)
          case _ => false
        }
      }.map { case (offset, _) => InstructionAddress(offset) }.toList
  }

  /**
   * Example: branches 10, 14, 30 with a source breakpoint at 20 give 10, 14, 20, or -2, 10, 14, 20
   * with tryToStepOverFirst. With no breakpoint, current PC 10 and includingCurrentPc false, they
   * give 14, 30, -1. Both cases end in a breakpoint address or -1, so the list is never empty.
   */
  private def mergeAndSimplifyBreakpointPossibilities(possibleBreakpoint: Option[SourceLocation],
                                                      branchInstructions: List[InstructionAddress],
                                                      currentPc: InstructionAddress,
                                                      includingCurrentPc: Boolean,
                                                      tryToStepOverFirst: Boolean) = {

    val breaks: List[InstructionAddress] = possibleBreakpoint match {
      case Some(breakpoint) =>
        // Branches at or past the source breakpoint are dropped, because the thread stops at the
        // breakpoint first.
        branchInstructions.takeWhile(_.address < breakpoint.address.address) :+ breakpoint.address
      case None =>
        val filteredBranchInstructions = if (includingCurrentPc) branchInstructions else branchInstructions match {
          case Nil => Nil
          case pc :: tail if pc == currentPc => tail
          case _ => branchInstructions
        }
        // -1 lets the thread run freely once the last branch has been passed.
        filteredBranchInstructions :+ InstructionAddress(-1)
    }

    if (tryToStepOverFirst) InstructionAddress(-2) :: breaks else breaks
  }

  // -2 means "step once first", -1 means "run without breakpoint"
  private def processBreakpointCommand(dpuContext: DpuContext,
                                       breakpointLocation: InstructionAddress,
                                       threadId: ThreadId): DpuId => (IntermediateRunResponse, Boolean) = (breakpointLocation: @unchecked) match {
    // Step once and free run place no breakpoint, so both report false for wasSet.
    case InstructionAddress(-2) => dpuId => (stepOnceOver(dpuContext, dpuId, threadId), false)
    case InstructionAddress(-1) => runWithoutBreakpoint(dpuContext)
    case _ => addTemporaryBreakpointAndRun(dpuContext, breakpointLocation, threadId)
  }

  /**
   * Executes one stop command. A break goes on to processBreakpointResponse, and a single-step
   * status becomes a trigger at its next PC. Any other status counts as an interruption, and
   * errors pass through unchanged because flatMap leaves a left value as it is.
   */
  private def processRemainingLocations(dpuContext: DpuContext,
                                        dpuId: DpuId,
                                        threadId: ThreadId,
                                        info: DebugInformation,
                                        range: InstructionRange,
                                        nextBreakpoint: InstructionAddress,
                                        otherBreakpointLocations: List[InstructionAddress],
                                        filter: Seq[InstructionOption],
                                        triggerCondition: (InstructionAddress, InstructionRange) => Boolean): IntermediateRunOperationResult[StepResult] = {
    val (attempt, wasSet) = processBreakpointCommand(dpuContext, nextBreakpoint, threadId)(dpuId)
    attempt match {
      case (\/-(breakResponse: DpuRunStatusBreak), nextContext) =>
        processBreakpointResponse(nextContext, breakResponse, dpuId, threadId, info, range, nextBreakpoint, otherBreakpointLocations, filter, wasSet, triggerCondition)
      case (\/-(status: DpuRunStatusDebugStep), nextContext) =>
        (Ok(Triggered(InstructionAddress(status.nextPc))), nextContext)
      case (unrelatedResponse, nextContext) =>
        (unrelatedResponse flatMap (unrelatedResponse => Ok(Interrupted(unrelatedResponse))), nextContext)
    }
  }

  private def processBreakpointResponse(dpuContext: DpuContext,
                                        breakpointResponse: DpuRunStatusBreak,
                                        dpuId: DpuId,
                                        threadId: ThreadId,
                                        info: DebugInformation,
                                        range: InstructionRange,
                                        currentBreakpoint: InstructionAddress,
                                        otherBreakpointLocations: List[InstructionAddress],
                                        filter: Seq[InstructionOption],
                                        wasSet: Boolean,
                                        triggerCondition: (InstructionAddress, InstructionRange) => Boolean): IntermediateRunOperationResult[StepResult] = {
    // The walk is interrupted if the break came from another thread or stopped away from the
    // expected location. It is also interrupted if that location already held a breakpoint for
    // this thread.
    if (breakpointResponse.lastThread != threadId.id || breakpointResponse.lastPc != currentBreakpoint.address || wasSet) {
      (Ok(Interrupted(breakpointResponse)), dpuContext)
    } else {
      if (otherBreakpointLocations.isEmpty) {
        (Ok(Finished(breakpointResponse)), dpuContext)
      } else {
        // One instruction is executed to move the thread off this breakpoint before the next stop
        // is used.
        stepOnceOver(dpuContext, dpuId, threadId) match {
          case (\/-(step: DpuRunStatusDebugStep), afterStepContext) =>
            val newPc = step.nextPc
            if (step.lastThread != threadId.id) {
              (Ok(Interrupted(step)), afterStepContext)
            } else {
              // Triggers if the caller's condition holds or the new PC leaves the window between
              // the current and next stops. Example: current 14, next 20: a step to 8 or 24
              // triggers, a step to 16 goes on. If the next stop is -1, any PC above -1 triggers.
              if (triggerCondition(InstructionAddress(newPc), range) || otherBreakpointLocations.headOption.exists { nextBkp => (currentBreakpoint.address > newPc) || (nextBkp.address < newPc) }) {
                (Ok(Triggered(InstructionAddress(newPc))), afterStepContext)
              } else {
                stepForward(afterStepContext, dpuId, threadId, info, range, otherBreakpointLocations, step, filter, triggerCondition)
              }
            }
          case (unrelatedResponse, afterStepContext) =>
            (unrelatedResponse flatMap (unrelatedResponse => Ok(Interrupted(unrelatedResponse))), afterStepContext)
        }
      }
    }
  }

  /**
   * Resumes the DPU with no extra breakpoint and passes the resulting status on as it is.
   */
  private def runWithoutBreakpoint(dpuContext: DpuContext): DpuId => (IntermediateRunResponse, Boolean) = dpuId => {
    (DpuRunService.internalContinue(dpuContext, dpuId), false)
  }

  /**
   * Records whether the thread already had a breakpoint at the location, then sets an enabled one
   * limited to this thread. It runs to that breakpoint and removes it by id afterwards, whatever
   * the response.
   */
  private def addTemporaryBreakpointAndRun(dpuContext: DpuContext,
                                           breakpointLocation: InstructionAddress,
                                           threadId: ThreadId): DpuId => (IntermediateRunOperationResult[DpuRunStatusBreak], Boolean) = dpuId => {
    BreakpointService.getBreakpointStatusAtPcForThread(dpuContext, dpuId, breakpointLocation, threadId) match {
      case -\/(error) => ((-\/(error), dpuContext), false)
      case \/-(wasSet) =>
        BreakpointService.setBreakpointAtPc(dpuContext, dpuId, breakpointLocation, isEnabled = true, Seq(threadId), None) match {
          case -\/(error) => ((-\/(error), dpuContext), false)
          case \/-(breakpointId) =>

            val response = reachBreakpoint(dpuContext, breakpointLocation, dpuId, threadId, wasSet)

            BreakpointService.removeBreakpoint(dpuContext, dpuId, breakpointId, Seq(threadId))

            (response, wasSet)
        }
    }
  }

  /**
   * Continues the DPU until the thread stops at breakpointLocation. A break elsewhere, or any
   * status other than a break, ends the search as a FastRunResponse. When another thread stops at
   * the location, the DPU resumes only if that thread has no breakpoint of its own there;
   * otherwise its stop is reported.
   */
  @tailrec
  private def reachBreakpoint(dpuContext: DpuContext,
                              breakpointLocation: InstructionAddress,
                              dpuId: DpuId,
                              threadId: ThreadId,
                              wasSet: Boolean): IntermediateRunOperationResult[DpuRunStatusBreak] = {

    RegisterService.getPc(dpuContext, dpuId, threadId) match {
      case -\/(error) => (-\/(error), dpuContext)
      case \/-(_) =>
        DpuRunService.internalContinue(dpuContext, dpuId) match {
          case (-\/(error), nextContext) => (-\/(error), nextContext)
          case (\/-(runResponse), afterContinueContext) =>
            runResponse match {
              case drsb@DpuRunStatusBreak(_, _, pc, _) if pc != breakpointLocation.address =>
                (Error(FastRunResponse(drsb)), afterContinueContext)

              case drsb@DpuRunStatusBreak(_, drsbThreadId, _, _) if drsbThreadId == threadId.id =>
                // The location already held a breakpoint for this thread, so the stop is reported
                // as that breakpoint's hit.
                if (wasSet) {
                  (Error(FastRunResponse(drsb)), afterContinueContext)
                } else {
                  (Ok(drsb), afterContinueContext)
                }

              case drsb@DpuRunStatusBreak(_, drsbThreadId, pc, _) =>
                BreakpointService.getBreakpointStatusAtPcForThread(afterContinueContext, dpuId, InstructionAddress(pc), ThreadId(drsbThreadId)) match {
                  case -\/(error) => (-\/(error), afterContinueContext)
                  case \/-(true) => (Error(FastRunResponse(drsb)), afterContinueContext)
                  case \/-(false) => reachBreakpoint(afterContinueContext, breakpointLocation, dpuId, threadId, wasSet)
                }

              case _ => (Error(FastRunResponse(runResponse)), afterContinueContext)

            }
        }
    }
  }

  /**
   * Executes one instruction on the thread through DpuRunService; the response includes the
   * context after the step.
   */
  private def stepOnceOver(dpuContext: DpuContext, dpuId: DpuId, threadId: ThreadId): IntermediateRunResponse = {
    DpuRunService.stepOnThread(dpuContext, dpuId, threadId)
  }
}
