/*
 * A DPU context has to expose its type and description.
 */
package com.ralvinix.dpuservice.server.backend

import java.util.concurrent.locks.ReentrantLock

import com.ralvinix.dpujni.DpuDescription
import com.ralvinix.properties.DpuType

object DpuContext {
  /**
   * Builds a placeholder JNIContext with a zero pointer and ids, simulator type, empty
   * description, refCountInUse 1 and a new lock.
   */
  def dummy: DpuContext = {
    JNIContext(
      contextPointer = 0L,
      controlInterfaceId = 0,
      dpuId = 0,
      dump = DpuContextDump.undefined,
      description = DpuDescription.empty(),
      dpuType = DpuType.simulator,
      refCountInUse = 1,
      executionLock = new ReentrantLock
    )
  }

}

trait DpuContext {

  def dpuType: DpuType

  def description: DpuDescription

}
