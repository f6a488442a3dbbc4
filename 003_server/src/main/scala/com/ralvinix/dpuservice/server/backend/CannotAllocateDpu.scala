/*
 * A parameterless backend error whose getCause returns a fixed message saying a DPU could not be
 * allocated.
 */
package com.ralvinix.dpuservice.server.backend

case class CannotAllocateDpu() extends BackendError {
  override def getCause: String = {
    "could not allocate DPU"
  }
}
