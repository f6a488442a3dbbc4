/*
 * Defines a sealed set of error cases, each pairing a numeric key from the companion constants
 * with a message, plus an implicit conversion that flattens any case into a code-and-message
 * summary.
 */
package com.ralvinix.dpuservice.commons.entity

sealed trait DpuErrorStatus {
  def message: String
  def key: Int
}

case object IllegalMemoryAccess extends DpuErrorStatus {
  override def message = "illegal memory access"
  override def key: Int = DpuErrorStatus.ILLEGAL_MEMORY_ACCESS
}
case class InvalidThreadId(threadId: Int) extends DpuErrorStatus {
  override def message = s"invalid thread index $threadId"
  override def key: Int = DpuErrorStatus.INVALID_THREAD_ID
}
case class RuntimeSystemFault(errorCode: Int) extends DpuErrorStatus {
  override def message = s"runtime system fault #$errorCode"
  override def key: Int = DpuErrorStatus.RUNTIME_SYSTEM_FAULT
}

object DpuErrorStatus {
  /**
   * Keys must stay distinct across cases, since a summary keeps only the code to tell them apart.
   */
  val ILLEGAL_MEMORY_ACCESS = 0
  val INVALID_THREAD_ID = 4
  val RUNTIME_SYSTEM_FAULT = 6
}
case class DpuErrorStatusSummary(
    code: Int,
    message: String
)

object DpuErrorStatusSummary {
  /**
   * For example, InvalidThreadId(3) becomes code 4 with message "invalid thread index 3".
   */
  implicit def DpuErrorStatusToSummary(
      source: DpuErrorStatus
  ): DpuErrorStatusSummary =
    DpuErrorStatusSummary(source.key, source.message)
}
