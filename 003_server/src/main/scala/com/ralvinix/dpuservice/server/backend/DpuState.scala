/*
 * Closed set of DPU execution states: stopped, running, a fault holding optional per-kind thread
 * tuples, and a single step recording its thread and program counters.
 */
package com.ralvinix.dpuservice.server.backend

sealed trait DpuState

object DpuState {
  case object DpuStoppedState extends DpuState
  case object DpuRunningState extends DpuState
  case class DpuFaultState(bkpFaultThread: Option[(Int, Int)], dmaFaultThread: Option[(Int, Int)],
                           memFaultThread: Option[(Int, Int)], systemFaultThread: Option[(Int, Int, Int)]) extends DpuState
  case class DpuStepState(thread: Int, previousPc: Int, nextPc: Int) extends DpuState
}
