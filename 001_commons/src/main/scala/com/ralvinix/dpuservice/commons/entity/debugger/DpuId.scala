package com.ralvinix.dpuservice.commons.entity.debugger

/**
 * Distinct wrapper types stop mixing thread and address ints. A DpuId converts to and from the
 * plain Int that the server's DPU manager numbers its DPUs with.
 */
final case class DpuId(id: Int) extends AnyVal
object DpuId {
  implicit def fromInt(id: Int): DpuId = DpuId(id)
  implicit def toInt(dpuId: DpuId): Int = dpuId.id
}
final case class ThreadId(id: Int) extends AnyVal {
  /**
   * Plain Int addition; wraps silently on overflow, no range check.
   */
  def + (intId: Int): ThreadId = ThreadId(id + intId)
}
final case class InstructionAddress(address: Int) extends AnyVal
