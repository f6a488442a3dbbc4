/*
 * Runs a DPU's boot or continue in the background, steps single threads, and turns backend states
 * into run statuses. boot and continue check the shared DpuManager state and mark the DPU running.
 * They then start a Future that does the backend work and stores the final context and a
 * DpuHasFinished result, which poll later returns. Every run path first fetches and activates the
 * breakpoint manager. It then keeps running until the DPU stops on something other than a
 * breakpoint that must be silently stepped over; stepping over briefly puts back the saved
 * instruction. While a run is in progress with logging enabled, a separate thread polls the log
 * ring buffer every 10 ms and forwards new bytes to an Interpreter actor.
 */
package com.ralvinix.dpuservice.server.service

import akka.actor.{ActorRef, Props}
import com.ralvinix.Longword
import com.ralvinix.dpuservice.commons.entity._
import com.ralvinix.dpuservice.commons.entity.debugger._
import com.ralvinix.dpuservice.server.backend._
import com.ralvinix.dpuservice.server.backend.DpuState._
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.frontend.{Interpret, Interpreter}
import com.ralvinix.dpuservice.server.service.DpuGlobalState._
import com.ralvinix.dpuservice.server.service.IntermediateRunOperationResult.{IntermediateOptionRunDebugResponse, IntermediateOptionRunResponse, IntermediateRunDebugResponse, IntermediateRunResponse}
import com.ralvinix.dpuservice.server.service.debug.DebugManagementService
import com.ralvinix.dpuservice.server.{Main, commons}

import scala.annotation.tailrec
import scala.concurrent.ExecutionContext.Implicits.global
import scalaz.{-\/, \/-}
import com.ralvinix.idioms.Challenges.challenge._

/**
  * Service for running a dpu
  */
object DpuRunService extends Service {

  /**
   * Returns Ok as soon as the run has been launched; the boot outcome itself is only visible later
   * through poll.
   */
  def boot(dpuContext: DpuContext, dpuId: DpuId): Attempt[CommonStatus] = safeRunOrder(dpuContext, dpuId, RunOrder.BootOrder)

  def continue(dpuContext: DpuContext, dpuId: DpuId): Attempt[CommonStatus] = safeRunOrder(dpuContext, dpuId, RunOrder.ContinueOrder)

  /**
   * For a finished run the stored Attempt is returned as-is, so a failed run shows up here as the
   * error. The other states carry -1 for thread and pc.
   */
  def poll(dpuId: DpuId): Attempt[DpuRunStatus] = {
    DpuManager.getState(dpuId).get match {
      case DpuIsIdle =>
        DpuRunStatusIdle(lastThread = -1, lastPc = -1).asSuccess
      case DpuIsRunning =>
        DpuRunStatusRunning(lastThread = -1, lastPc = -1).asSuccess
      case DpuHasFinished(response) =>
        response
      case DpuIsFaulted =>
        DpuRunStatusBreak(lastThread = -1, lastPc = -1, nextPc = -1).asSuccess
    }
  }

  /**
   * Selects which backend operation launchRunner performs inside its Future.
   */
  sealed trait RunOrder

  object RunOrder {

    case object BootOrder extends RunOrder

    case object ContinueOrder extends RunOrder

  }

  /**
   * Any state other than DpuIsRunning (idle, finished or faulted) allows a new run. The state is
   * set to DpuIsRunning before the Future starts, so poll reports running and further calls are
   * refused until updateDpuManagerContextAccordingToResult replaces it with DpuHasFinished.
   */
  private def safeRunOrder(dpuContext: DpuContext, dpuId: DpuId, order: RunOrder): Attempt[CommonStatus] = {
    DpuManager.getState(dpuId).get match {
      case x if x == DpuIsRunning => commons.StandardServiceError(s"could not boot: DPU ${dpuId.id}: already running").asError
      case _ =>

        DpuManager.putState(dpuId, DpuIsRunning)
        launchRunner(dpuContext, dpuId, order)
        CommonStatus.Ok.asSuccess
    }
  }

  /**
   * The Future runs on the global execution context and is not returned, so DpuManager is the only
   * place where the outcome of the run becomes visible.
   */
  private def launchRunner(dpuContext: DpuContext, dpuId: DpuId, order: RunOrder): Unit = {
    concurrent.Future({
      val runResult: IntermediateRunResponse = order match {
        case RunOrder.BootOrder => internalBoot(dpuContext, dpuId)
        case RunOrder.ContinueOrder => internalContinue(dpuContext, dpuId)
      }
      updateDpuManagerContextAccordingToResult(dpuId, runResult)
    })
  }

  /**
   * The context is stored even on failure, because result._2 is the context after the last backend
   * call that did succeed or the one passed in. A failure is stored unchanged and a success is
   * wrapped in Ok, so DpuHasFinished always holds an Attempt that poll can return directly.
   */
  private def updateDpuManagerContextAccordingToResult(dpuId: DpuId, result: IntermediateRunResponse): Unit = {
    DpuManager.put(dpuId, result._2)
    result._1 match {
      case failure@(-\/(_)) => DpuManager.putState(dpuId, DpuHasFinished(failure))
      case \/-(response) => DpuManager.putState(dpuId, DpuHasFinished(com.ralvinix.idioms.Challenges.Ok(response)))
    }
  }

  /**
   * If breakpoint setup fails, nothing is booted and the incoming context is returned with the
   * failure.
   */
  private def internalBoot(dpuContext: DpuContext, dpuId: DpuId): IntermediateRunResponse = {
    val updatedBreakpointManager = setupBreakpointsToBootOrContinue(dpuContext, dpuId)
    updatedBreakpointManager match {
      case failure@(-\/(_)) => (failure, dpuContext)
      case \/-(manager) =>
        bootAndContinueUntilDpuFaultsOrStops(dpuContext, dpuId, manager)
    }
  }

  /**
   * Fetching and activating can fail and short-circuit the for-comprehension; cleanLastBreakpoints
   * is a plain assignment that cannot fail. Continue does not perform this cleaning step, so only
   * a boot drops the last-breakpoint records.
   */
  private def setupBreakpointsToBootOrContinue(dpuContext: DpuContext, dpuId: DpuId) = {
    for {
      manager <- DebugManagementService.fetchBreakpointManager(dpuId)
      afterActivationManager <- BreakpointService.activateBreakpoints(dpuContext, dpuId, manager)
      afterCleanManager = BreakpointService.cleanLastBreakpoints(afterActivationManager)
    } yield afterCleanManager
  }

  /**
   * Boots once, then lets continueOrStop decide whether the stop is final. The updated breakpoint
   * manager is saved only when the whole sequence succeeds; on failure the stored manager is left
   * as it was.
   */
  private def bootAndContinueUntilDpuFaultsOrStops(dpuContext: DpuContext, dpuId: DpuId, breakpointManager: BreakpointManager): IntermediateRunResponse = {
    val (bootResponse, newContext) = simpleBoot(dpuContext, dpuId)
    bootResponse match {
      case \/-(response) =>
        continueOrStop(newContext, response, dpuId, breakpointManager) match {
          case (finalResponse@(-\/(_)), finalContext) => (finalResponse, finalContext)
          case (\/-((runResponse, newBreakpointManager)), finalContext) =>
            DebugManagementService.updateBreakpointManager(dpuId, newBreakpointManager)
            (com.ralvinix.idioms.Challenges.Ok(runResponse), finalContext)
        }
      case failure@(-\/(_)) => (failure, newContext)
    }
  }

  /**
   * If the previous stop was a known breakpoint, that thread is first stepped over it. The
   * condition _ => true means a debug-step result always goes on to continueRun, while any other
   * step result (an error or end status) is returned without continuing. If no breakpoint was
   * pending, continueRun runs straight away.
   */
  private[service] def internalContinue(dpuContext: DpuContext, dpuId: DpuId): IntermediateRunResponse = {
    val maybeAfterActivationManager = for {
      manager <- DebugManagementService.fetchBreakpointManager(dpuId)
      afterActivationManager <- BreakpointService.activateBreakpoints(dpuContext, dpuId, manager)
    } yield afterActivationManager

    maybeAfterActivationManager match {
      case \/-(afterActivationManager) =>
        val intermediateStepResult = stepOnLastThreadIfItWasStoppedByABreakpoint(dpuContext, afterActivationManager)
        intermediateStepResult match {
          case (\/-((maybeStepResponse, afterStepManager)), afterStepContext) =>
            val intermediateRunResultFromStepOrNoStepAtAll = handleStepResponseOrNoResponseAtAll(
              maybeStepResponse, afterStepManager, afterStepContext, _ => true, continueRun(afterStepContext, dpuId))

            intermediateRunResultFromStepOrNoStepAtAll match {
              case (\/-((afterContinueResponse, afterContinueManager)), afterContinueContext) =>
                DebugManagementService.updateBreakpointManager(dpuId, afterContinueManager)
                (com.ralvinix.idioms.Challenges.Ok(afterContinueResponse), afterContinueContext)
              case (failure@(-\/(_)), afterContinueContext) => (failure, afterContinueContext)
            }
          case (failure@(-\/(_)), afterStepContext) => (failure, afterStepContext)
        }
      case failure@(-\/(_)) => (failure, dpuContext)
    }
  }

  /**
   * Backend failures are turned into a service error built from the cause's getCause.
   */
  private def clearFault(dpuContext: DpuContext): Attempt[DpuContext] = {
    Backend.forType(dpuContext.dpuType).clearFault(dpuContext) match {
      case -\/(cause) => commons.StandardServiceError(cause.getCause).asError
      case \/-(newContext) => newContext.asSuccess
    }
  }

  /**
   * Curried so it can be passed, partially applied, as the handler of
   * handleStepResponseOrNoResponseAtAll. Breakpoint hits come back as a DpuFaultState (see
   * handleDpuState), so the fault is cleared before the DPU is resumed.
   */
  private def continueRun(dpuContext: DpuContext, dpuId: DpuId)(manager: BreakpointManager) = {
    clearFault(dpuContext) match {
      case failure@(-\/(_)) => (failure, dpuContext)
      case \/-(afterClearFaultContext) =>
        simpleContinue(afterClearFaultContext, dpuId) match {
          case (failure@(-\/(_)), afterSimpleContinueContext) => (failure, afterSimpleContinueContext)
          case (\/-(afterContinueResponse), afterSimpleContinueContext) =>
            continueOrStop(afterSimpleContinueContext, afterContinueResponse, dpuId, manager)
        }
    }
  }

  /**
   * Decides whether a stop should be reported or silently passed. A break at a breakpoint known
   * for that thread is final. A break at an address with no enabled breakpoint is also final. A
   * break at an enabled address that is not known for the thread is stepped over, and the DPU is
   * resumed. Every recursive call is in tail position, so a long chain of silent step-overs uses
   * no stack.
   */
  @tailrec
  private def continueOrStop(dpuContext: DpuContext, previousResponse: DpuRunStatus, dpuId: DpuId, manager: BreakpointManager): IntermediateRunDebugResponse = {
    previousResponse match {
      case DpuRunStatusBreak(_, lastThread, lastPc, _) =>
        BreakpointService.getBreakpointStatusAtPcForThread(dpuContext, dpuId, InstructionAddress(lastPc), ThreadId(lastThread)) match {
          case failure@(-\/(_)) => (failure, dpuContext)
          case \/-(isKnownBreakpoint) =>
            if (isKnownBreakpoint) {
              // Recording the triggering thread and pc lets the next continue or step first step
              // this thread past the breakpoint instead of hitting it again at once.
              val afterTriggerManager = manager.copy(breakpointTriggered = Some((ThreadId(lastThread), InstructionAddress(lastPc))))
              val updatedManager = BreakpointService.updateLastBreakpoint(afterTriggerManager, ThreadId(lastThread), InstructionAddress(lastPc))
              ((previousResponse, updatedManager).asSuccess, dpuContext)
            } else {
              BreakpointService.findEnabledBreakpointsForAddress(dpuId, InstructionAddress(lastPc)) match {
                case failure@(-\/(_)) => (failure, dpuContext)
                // No enabled breakpoint at this pc, so the break is reported to the caller
                // unchanged.
                case \/-(listResponse) if listResponse.ids.isEmpty => ((previousResponse, manager).asSuccess, dpuContext)
                case \/-(_) =>
                  // A breakpoint is enabled at this address but not reported as known for this
                  // thread, so the thread is moved past it and the run resumes without surfacing
                  // the stop.
                  stepOverBreakpoint(dpuContext, ThreadId(lastThread), InstructionAddress(lastPc), manager) match {
                    case (failure@(-\/(_)), afterStepOverContext) => (failure, afterStepOverContext)
                    case (\/-(afterStepResponse), afterStepOverContext) =>
                      afterStepResponse match {
                        case _: DpuRunStatusDebugStep =>
                          clearFault(afterStepOverContext) match {
                            case failure@(-\/(_)) => (failure, afterStepOverContext)
                            case \/-(afterClearFaultContext) =>
                              simpleContinue(afterClearFaultContext, dpuId) match {
                                case (failure@(-\/(_)), afterSimpleContinueContext) => (failure, afterSimpleContinueContext)
                                case (\/-(response), afterSimpleContinueContext) =>
                                  continueOrStop(afterSimpleContinueContext, response, dpuId, manager)
                              }
                          }
                        // The step-over itself ended in something other than a debug step (an end,
                        // error or break status), so that status is returned with the manager
                        // unchanged.
                        case _ => ((afterStepResponse, manager).asSuccess, afterStepOverContext)
                      }
                  }
              }
            }
        }
      case _ => ((previousResponse, manager).asSuccess, dpuContext)
    }
  }

  /**
   * Unlike boot and continue, this runs synchronously on the caller's thread, leaves DpuManager's
   * run state alone, and hands the result and context straight back.
   */
  def stepOnThread(dpuContext: DpuContext, dpuId: DpuId, threadId: ThreadId): IntermediateRunResponse = {
    val maybeActiveBreakpointManager = for {
      manager <- DebugManagementService.fetchBreakpointManager(dpuId)
      activeBreakpointManager <- BreakpointService.activateBreakpoints(dpuContext, dpuId, manager)
    } yield activeBreakpointManager

    maybeActiveBreakpointManager match {
      case failure@(-\/(_)) => (failure, dpuContext)
      case \/-(activeBreakpointManager) =>
        stepOnLastThreadThenHandleResponse(dpuContext, dpuId, threadId, activeBreakpointManager)
    }
  }

  /**
   * The condition decides whether the step-over of a pending breakpoint already counts as the
   * requested step. Example: a breakpoint was triggered on thread 3. Stepping thread 3 gives a
   * debug step with lastThread 3, the condition is false, and that response is returned. Stepping
   * thread 5 makes the condition true, so simpleDebugStep then steps thread 5.
   */
  private def stepOnLastThreadThenHandleResponse(dpuContext: DpuContext, dpuId: DpuId, threadId: ThreadId, manager: BreakpointManager): IntermediateRunResponse = {
    val intermediateStepResult = stepOnLastThreadIfItWasStoppedByABreakpoint(dpuContext, manager)
    intermediateStepResult match {
      case (failure@(-\/(_)), nextContext) => (failure, nextContext)
      case (\/-((maybeResponse, afterStepManager)), nextContext) =>
        val finalStepResult = handleStepResponseOrNoResponseAtAll(maybeResponse, afterStepManager, nextContext, _.id != threadId.id, simpleDebugStep(nextContext, threadId))
        finalStepResult match {
          case (failure@(-\/(_)), finalContext) => (failure, finalContext)
          case (\/-((finalResponse, finalManager)), finalContext) =>
            DebugManagementService.updateBreakpointManager(dpuId, finalManager)
            (com.ralvinix.idioms.Challenges.Ok(finalResponse), finalContext)
        }
    }
  }

  /**
   * After a successful step, the latest-breakpoint record of the stepped thread is cleaned, since
   * the thread has moved on from it.
   */
  private def simpleDebugStep(dpuContext: DpuContext, threadId: ThreadId)(manager: BreakpointManager): IntermediateRunDebugResponse = {
    Backend.forType(dpuContext.dpuType).debugStep(dpuContext, threadId) match {
      case \/-((afterStepContext, afterStepState)) =>
        (com.ralvinix.idioms.Challenges.Ok((handleDpuState(afterStepState), BreakpointService.cleanLatestBreakpoint(manager, threadId))), afterStepContext)
      case -\/(cause) => (com.ralvinix.idioms.Challenges.Error(commons.StandardServiceError(cause.getCause)), dpuContext)
    }
  }

  /**
   * The instruction put back in place comes from manager.saves, or a nop instruction when nothing
   * was saved for that address. If placing, stepping or restoring fails, the incoming context is
   * returned and the intermediate contexts are dropped.
   */
  private def stepOverBreakpoint(dpuContext: DpuContext, threadId: ThreadId, breakpointAddress: InstructionAddress, manager: BreakpointManager): IntermediateRunResponse = {
    val backend = Backend.forType(dpuContext.dpuType)

    manager.saves.get(breakpointAddress).fold[Attempt[BinaryInstruction]](BreakpointService.nopInstruction)(x => BinaryInstruction(x.value).asSuccess) match {
      case failure@(-\/(_)) => (failure, dpuContext)
      case \/-(realInstruction) =>
        BreakpointService.breakpointInstruction match {
          case failure@(-\/(_)) => (failure, dpuContext)
          case \/-(bkpInstruction) =>
            // put the original instruction back, step over it, then restore the breakpoint
            val stateAttempt = for {
              afterReplacementContext <- backend.placeInstructionAt(dpuContext, breakpointAddress.address, realInstruction.value)
              debugStepResult <- backend.debugStep(afterReplacementContext, threadId)
              (afterStepContext, afterStepState) = debugStepResult
              finalContext <- backend.placeInstructionAt(afterStepContext, breakpointAddress.address, bkpInstruction.value)
            } yield (finalContext, afterStepState)

            stateAttempt match {
              // Backend errors are wrapped as a service error built from the cause's getCause, as
              // in clearFault.
              case -\/(cause) => (com.ralvinix.idioms.Challenges.Error(commons.StandardServiceError(cause.getCause)), dpuContext)
              case \/-((context, state)) => (com.ralvinix.idioms.Challenges.Ok(handleDpuState(state)), context)
            }
        }
    }
  }

  /**
   * breakpointTriggered is cleared whether or not a step-over happened, so the same pending
   * breakpoint is never stepped over twice.
   */
  private def stepOnLastThreadIfItWasStoppedByABreakpoint(dpuContext: DpuContext, manager: BreakpointManager): IntermediateOptionRunDebugResponse = {
    val intermediateStepResult = stepOverIfBreakpointIsTriggeredDoNothingOtherwise(dpuContext, manager)
    intermediateStepResult match {
      case (failure@(-\/(_)), nextContext) => (failure, nextContext)
      case (\/-(maybeResponse), nextContext) =>
        val updatedManager = manager.copy(breakpointTriggered = None)
        (com.ralvinix.idioms.Challenges.Ok((maybeResponse, updatedManager)), nextContext)
    }
  }

  /**
   * With no pending breakpoint, Ok(None) is returned and the context is left untouched.
   */
  private def stepOverIfBreakpointIsTriggeredDoNothingOtherwise(dpuContext: DpuContext, manager: BreakpointManager): IntermediateOptionRunResponse =
    manager.breakpointTriggered match {
      case Some((threadId, threadLocation)) =>
        stepOverBreakpoint(dpuContext, threadId, threadLocation, manager) match {
          case (failure@(-\/(_)), nextContext) =>
            (failure, nextContext)
          case (\/-(response), nextContext) =>
            (com.ralvinix.idioms.Challenges.Ok(Some(response)), nextContext)
        }
      case None => (com.ralvinix.idioms.Challenges.Ok(None), dpuContext)
    }

  /**
   * The handler runs when no step happened, or when the step ended in a debug step whose thread
   * satisfies the condition. Any other step response is returned unchanged with the given manager.
   */
  private def handleStepResponseOrNoResponseAtAll(maybeResponse: Option[DpuRunStatus], manager: BreakpointManager, dpuContext: DpuContext,
                                                  condition: ThreadId => Boolean,
                                                  handler: BreakpointManager => IntermediateRunDebugResponse): IntermediateRunDebugResponse = {
    maybeResponse match {
      case Some(intermediateStepResponse) =>
        intermediateStepResponse match {
          case DpuRunStatusDebugStep(_, lastThread, _, _) if condition(ThreadId(lastThread)) =>
            handler.apply(manager)
          case _ => (com.ralvinix.idioms.Challenges.Ok((intermediateStepResponse, manager)), dpuContext)
        }
      case None => handler.apply(manager)
    }
  }

  /**
   * shouldApplyReset is true only for boot; when logging, it resets the log read index to 0 before
   * the run.
   */
  private def simpleBoot(dpuContext: DpuContext, dpuID: Int): IntermediateRunResponse =
    run(dpuContext, dpuID, context => Backend.forType(context.dpuType).boot(context), shouldApplyReset = true)

  private def simpleContinue(dpuContext: DpuContext, dpuID: Int): IntermediateRunResponse =
    run(dpuContext, dpuID, context => Backend.forType(context.dpuType).run(context), shouldApplyReset = false)

  /**
   * The logging path is taken only when DpuManager says messages should be logged for this DPU. On
   * backend failure the input context is returned together with the error.
   */
  private def run(dpuContext: DpuContext, dpuID: Int, dpuRun: DpuContext => Backend.BackendAttempt[(DpuContext, DpuState)], shouldApplyReset: Boolean): IntermediateRunResponse = {

    val result: Backend.BackendAttempt[(DpuContext, DpuState)] =
      if (DpuManager.shouldLogMessages(dpuID)) {
        dpuRunAndLog(dpuID, dpuRun, dpuContext, shouldApplyReset)
      } else {
        dpuRun(dpuContext)
      }

    result match {
      case \/-((newContext, state)) =>
        (com.ralvinix.idioms.Challenges.Ok(handleDpuState(state)), newContext)
      case -\/(cause) =>
        (com.ralvinix.idioms.Challenges.Error(commons.StandardServiceError(cause.getCause)), dpuContext)
    }
  }

  /**
   * The order of the fault cases matters. A breakpoint fault alone gives a Break status. A system
   * fault with no dma or mem fault gives an error, even when a breakpoint is set. A dma fault wins
   * over the rest, and a mem fault counts only without a dma fault. Example:
   * DpuFaultState(Some((2, 64)), Some((2, 64)), None, None) falls to the dma case and yields
   * IllegalMemoryAccess, not Break. The five cases cover every combination.
   */
  private[service] def handleDpuState(state: DpuState): DpuRunStatus = {
    state match {
      // Stopped and running states carry no thread or pc, so zeros are reported.
      case DpuStoppedState => DpuRunStatusEnd(lastThread = 0, lastPc = 0, nextPc = 0)
      case DpuRunningState => DpuRunStatusRunning(lastThread = 0, lastPc = 0)
      case DpuStepState(thread, previousPc, nextPc) => DpuRunStatusDebugStep(lastThread = thread, lastPc = previousPc, nextPc = nextPc)
      case faultState: DpuFaultState =>
        faultState match {
          case DpuFaultState(Some((bkpFaultThread, threadPc)), None, None, None) =>
            DpuRunStatusBreak(lastThread = bkpFaultThread, lastPc = threadPc, nextPc = threadPc)
          case DpuFaultState(_, None, None, Some((sysFaultThread, threadPc, errorCode))) =>
            val errorSummary = RuntimeSystemFault(errorCode)
            DpuRunStatusError(lastThread = sysFaultThread, lastPc = threadPc, nextPc = threadPc, error = errorSummary)
          case DpuFaultState(_, Some((dmaFaultThread, threadPc)), _, _) =>
            val errorSummary = IllegalMemoryAccess
            DpuRunStatusError(lastThread = dmaFaultThread, lastPc = threadPc, nextPc = threadPc, error = errorSummary)
          case DpuFaultState(_, None, Some((memFaultThread, threadPc)), _) =>
            val errorSummary = IllegalMemoryAccess
            DpuRunStatusError(lastThread = memFaultThread, lastPc = threadPc, nextPc = threadPc, error = errorSummary)
          case DpuFaultState(None, None, None, None) => DpuRunStatusDebugStep(lastThread = 0, lastPc = 0, nextPc = 0)
        }
    }
  }

  /**
   * Without log memory info the run goes ahead with no logging. Otherwise the stored read index (0
   * if absent) seeds a new Interpreter actor, created for this run alone.
   */
  private def dpuRunAndLog(dpuID: Int,
                           dpuRun: DpuContext => Backend.BackendAttempt[(DpuContext, DpuState)],
                           dpuContext: DpuContext,
                           shouldApplyReset: Boolean) = {
    if (shouldApplyReset) {
      DpuManager.setLogReadIndex(dpuID, 0)
    }

    DpuManager.getLogMemoryInfo(dpuID) match {
      case -\/(_) => dpuRun(dpuContext)
      case \/-(_) =>
        val readIndex = DpuManager.getLogReadIndex(dpuID).getOrElse(0)
        val system = Main.system
        val interpreter = system.actorOf(Props(new Interpreter(readIndex)))

        logUntilCompletionAndReturnValuePipelined(dpuRun, dpuContext, DpuId(dpuID), interpreter)
    }
  }

  /**
   * The logger thread starts before dpuRun, so the log is drained while the DPU runs. After dpuRun
   * returns, either outcome sends the stop order, which makes the logger do one final pass, and
   * the result is returned unchanged. Only an IllegalThreadStateException is turned into a backend
   * error.
   */
  private def logUntilCompletionAndReturnValuePipelined(dpuRun: DpuContext => Backend.BackendAttempt[(DpuContext, DpuState)],
                                                        context: DpuContext,
                                                        dpuId: DpuId,
                                                        interpreter: ActorRef): Backend.BackendAttempt[(DpuContext, DpuState)] = {
    try {
      val loggerThread = LoggerThread(dpuId, interpreter)
      new Thread(loggerThread).start()

      val result: Backend.BackendAttempt[(DpuContext, DpuState)] = dpuRun(context)
      result match {
        case failure@(-\/(_)) =>
          loggerThread.sendStopOrder()
          failure
        case success @ \/-(_) =>
          loggerThread.sendStopOrder()
          success
      }
    } catch {
      case illegalThreadState: IllegalThreadStateException => com.ralvinix.idioms.Challenges.Error[BackendError, (DpuContext, DpuState)](ErrorInBackend(illegalThreadState.getMessage))
    }
  }

  /**
   * asyncStop is shared between the thread that calls dpuRun and the logger thread; both reads and
   * writes go through synchronized on this instance.
   */
  private case class LoggerThread(dpuId: DpuId, interpreter: ActorRef, var asyncStop: Boolean = false) extends Runnable {

    override def run(): Unit = {
      logAndSleepUntilStopOrderIsReceived(DpuManager.getLogReadIndex(dpuId.id).getOrElse(0))
    }

    /**
     * Each pass reads the stop flag. The pass that sees it still logs once with shouldTerminate
     * true before the loop ends. Passes are 10 ms apart.
     */
    @tailrec
    private def logAndSleepUntilStopOrderIsReceived(lastWriteIndex: Int): Unit = {
      val (nextWriteIndex, shouldContinue) = logAndCheckWhetherToContinue(lastWriteIndex)

      if (shouldContinue) {
        Thread.sleep(10)
        logAndSleepUntilStopOrderIsReceived(nextWriteIndex)
      }
    }

    /**
     * Because the lock is held during doLogging, sendStopOrder waits for a pass already in
     * progress to finish.
     */
    private def logAndCheckWhetherToContinue(lastWriteIndex: Int): (Int, Boolean) = {
      synchronized {
        val shouldTerminate = asyncStop

        (doLogging(dpuId, shouldTerminate, lastWriteIndex, interpreter), !shouldTerminate)
      }
    }

    def sendStopOrder(): Unit =
      synchronized {
        asyncStop = true
      }
  }

  /**
   * Indexes are byte offsets, but log memory is read in 4-byte words; the return value becomes
   * lastWriteIndex for the next pass. Example for the forward case: latest 5 and write 14 read 3
   * words from word 1, i.e. bytes 4 to 15. The slice keeps bytes from offset 1 up to 12 - (16 -
   * 14) = 10, giving exactly the 9 new bytes 5 to 13.
   */
  private def doLogging(dpuId: DpuId, shouldTerminate: Boolean,
                        latestWriteIndex: Int, interpreter: ActorRef): Int = {
    DpuManager.getLogMemoryInfo(dpuId) match {
      case -\/(_) =>
        latestWriteIndex
      case \/-(freshInfo) =>

        if (freshInfo.isWriteIndexWithinPool && !freshInfo.writeIndex.equals(latestWriteIndex)) {
          if (freshInfo.writeIndex > latestWriteIndex) {
            DpuManager.getLogMemory(dpuId, latestWriteIndex / 4, (freshInfo.writeIndex + 3) / 4 - (latestWriteIndex / 4)) match {
              case -\/(_) => ()
              case \/-(dumpBuffer) =>
                val buffer: Array[Byte] = dumpBuffer.flatMap(intEntry => Longword.fromInteger(intEntry).getBytes).toArray
                val sliced = buffer.slice(latestWriteIndex % 4, buffer.length - (((freshInfo.writeIndex + 3) & ~3) - freshInfo.writeIndex))
                // The message also carries the buffer size in bytes and whether this is the final
                // pass, so the Interpreter knows when logging is over.
                interpreter ! Interpret(sliced, freshInfo.numberOfWordsInBuffer * 4, dpuId, shouldTerminate)
            }
          } else {
            // the write index wrapped around: read up to the end of the buffer, then from its start
            (for {
              // The first read goes from the word of the last index to the end of the buffer. The
              // second goes from the first word up to the word holding the new write index.
              // Trailing bytes past the write index are trimmed as in the forward case.
              firstPart <- DpuManager.getLogMemory(dpuId, latestWriteIndex / 4, freshInfo.numberOfWordsInBuffer - (latestWriteIndex / 4) + freshInfo.firstWordIndex)
              secondPart <- DpuManager.getLogMemory(dpuId, freshInfo.firstWordIndex, (freshInfo.writeIndex + 3) / 4 - freshInfo.firstWordIndex)
            } yield (firstPart, secondPart)) match {
              case -\/(_) => ()
              case \/-(value) =>
                val firstBuffer: Array[Byte] = value._1.flatMap(intEntry => Longword.fromInteger(intEntry).getBytes).toArray
                val secondBuffer: Array[Byte] = value._2.flatMap(intEntry => Longword.fromInteger(intEntry).getBytes).toArray
                val buffer = firstBuffer.drop(latestWriteIndex % 4) ++ secondBuffer.take(secondBuffer.length - (((freshInfo.writeIndex + 3) & ~3) - freshInfo.writeIndex))
                interpreter ! Interpret(buffer, freshInfo.numberOfWordsInBuffer * 4, dpuId, shouldTerminate)
            }
          }
        }
        // The fresh write index is returned whenever the info could be read, including when
        // nothing changed or the memory read failed.
        freshInfo.writeIndex
    }
  }
}
