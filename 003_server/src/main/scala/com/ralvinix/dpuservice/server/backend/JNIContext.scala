/*
 * Bundles one native context pointer with its interface and DPU ids, dump, description, type, a
 * mutable in-use count and an execution lock.
 */
package com.ralvinix.dpuservice.server.backend

import java.util.concurrent.locks.Lock

import com.ralvinix.dpujni.DpuDescription
import com.ralvinix.properties.DpuType

/**
 * refCountInUse is a var, so a copy() keeps its own count while still sharing the same Lock
 * object; attachingHostPid defaults to 0.
 */
case class JNIContext(contextPointer:Long, controlInterfaceId:Int, dpuId:Int, dump:DpuContextDump,
                      override val description:DpuDescription,
                      override val dpuType:DpuType,
                      var refCountInUse:Int, executionLock:Lock, attachingHostPid:Int = 0) extends DpuContext
