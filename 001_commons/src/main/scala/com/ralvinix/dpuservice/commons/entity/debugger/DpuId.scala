package com.ralvinix.dpuservice.commons.entity.debugger

/**
 * Distinct wrapper types stop mixing DPU, thread and address ints.
 */
final case class DpuId(id: Int) extends AnyVal
final case class ThreadId(id: Int) extends AnyVal {
  /**
   * Plain Int addition; wraps silently on overflow, no range check.
   */
  def + (intId: Int): ThreadId = ThreadId(id + intId)
}
final case class InstructionAddress(address: Int) extends AnyVal
