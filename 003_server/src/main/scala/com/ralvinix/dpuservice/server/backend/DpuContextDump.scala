/*
 * Builds snapshots of a DPU context, made of a state tag, a dump pointer, arrays and three
 * optional fault thread slots. The factories cover the undefined, stopped and faulting cases,
 * leaving unset arrays empty and fault slots None.
 */
package com.ralvinix.dpuservice.server.backend

object DpuContextDump {
  sealed trait State
  object State {
    case object Undefined extends State
    case object StoppedInit extends State
    case object StoppedCached extends State
    case object FaultInit extends State
    case object FaultCached extends State
  }

  /**
   * This is a val, so all callers share one instance; the other factories are defs and build a new
   * value on each call.
   */
  val undefined: DpuContextDump = DpuContextDump(
    State.Undefined,
    0,
    Array.empty,
    Array.empty,
    Array.empty,
    Array.empty,
    Array.empty,
    Array.empty,
    None,
    None,
    None
  )

  def stopped: DpuContextDump = DpuContextDump(
    State.StoppedInit,
    0,
    Array.empty,
    Array.empty,
    Array.empty,
    Array.empty,
    Array.empty,
    Array.empty,
    None,
    None,
    None
  )

  /**
   * Sets only the pointer and the running-thread bytes, and keeps the StoppedInit state used by
   * stopped.
   */
  def stopped_threads(dumpPointer: Long, runningThreads: Array[Byte]): DpuContextDump = DpuContextDump(
    State.StoppedInit,
    dumpPointer,
    Array.empty,
    Array.empty,
    Array.empty,
    Array.empty,
    Array.empty,
    runningThreads,
    None,
    None,
    None
  )

  /**
   * Only pcs is filled among the arrays, so registers, flags and atomic bits stay empty.
   */
  def faulting(pointer: Long,
               pcs: Array[Short],
               runningThreads: Array[Byte],
               bkpFaultThread: Option[Int],
               dmaFaultThread: Option[Int],
               memFaultThread: Option[Int]): DpuContextDump = DpuContextDump(
    DpuContextDump.State.FaultInit,
    pointer,
    Array.empty,
    Array.empty,
    pcs,
    Array.empty,
    Array.empty,
    runningThreads,
    bkpFaultThread,
    dmaFaultThread,
    memFaultThread
  )
}

/**
 * Case-class equality compares Array fields by reference, so dumps with equal contents in distinct
 * arrays are unequal.
 */
case class DpuContextDump(
  state: DpuContextDump.State,
  dumpPointer: Long,
  atomicBits: Array[Boolean],
  workRegisters: Array[Array[Int]],
  pcs: Array[Short],
  zeroFlags: Array[Boolean],
  carryFlags: Array[Boolean],
  runningThreads: Array[Byte],
  bkpFaultThread: Option[Int],
  dmaFaultThread: Option[Int],
  memFaultThread: Option[Int],
)
