/*
 * Models a DPU's state as tracked by the server and maps each case to the shared
 * DpuExecutionState. Three fixed states cover idle, running and faulted, while DpuHasFinished
 * carries a run outcome and derives its state from it.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpuservice.commons.entity._
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import scalaz.{-\/, \/-}

sealed trait DpuGlobalState {
  def toDpuExecutionState: DpuExecutionState
}

object DpuGlobalState {

  case object DpuIsIdle extends DpuGlobalState {
    override def toDpuExecutionState: DpuExecutionState = DpuExecutionState.Idle
  }

  case object DpuIsRunning extends DpuGlobalState {
    override def toDpuExecutionState: DpuExecutionState = DpuExecutionState.RunningProgram
  }

  case object DpuIsFaulted extends DpuGlobalState {
    override def toDpuExecutionState: DpuExecutionState = DpuExecutionState.FaultedProgram
  }

  case class DpuHasFinished(response: Attempt[DpuRunStatus]) extends DpuGlobalState {
    /**
     * A failed outcome gives Undefined. End counts as Idle, while Error, Break and DebugStep all
     * count as faulted, so DpuHasFinished wrapping a successful DpuRunStatusEnd reports Idle.
     */
    override def toDpuExecutionState: DpuExecutionState = response match {
      case -\/(_) => DpuExecutionState.Undefined
      case \/-(status) => status match {
        case _:DpuRunStatusIdle => DpuExecutionState.Idle
        case _:DpuRunStatusRunning => DpuExecutionState.RunningProgram
        case _:DpuRunStatusError => DpuExecutionState.FaultedProgram
        case _:DpuRunStatusEnd => DpuExecutionState.Idle
        case _:DpuRunStatusBreak => DpuExecutionState.FaultedProgram
        case _:DpuRunStatusDebugStep => DpuExecutionState.FaultedProgram
      }
    }
  }
}
