/*
 * Holds the runtime addresses and thread count read from a loaded ELF program. Each single address
 * is optional, and mutexes, semaphores and barriers are kept in maps keyed by name. empty gives a
 * context with no threads and no addresses, while forProgram copies each field from the program's
 * own runtime context.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.{ElfSymbol => Address}
import com.ralvinix.elfloader.ElfProgram

/**
 * Address is ElfSymbol under an import alias. A field left at None carries no address for that
 * role.
 */
case class RuntimeContext(
    nrOfThreadsEnabled: Int,
    initHeapPointerAddress: Option[Address],
    heapPointerAddress: Option[Address],
    waitQueueTableAddress: Option[Address],
    stdoutBufferAddress: Option[Address],
    stdoutWritePointerAddress: Option[Address],
    stackTableAddress: Option[Address],
    mailboxTableAddress: Option[Address],
    systemMailboxAddress: Option[Address],
    bootstrapStopAddress: Option[Address],
    mutexInfo: Map[String, Address],
    semaphoreInfo: Map[String, Address],
    barrierInfo: Map[String, Address]
)

object RuntimeContext {
  /**
   * With zero enabled threads, checkIfThreadIsValidAndEnabled in Service rejects every thread id,
   * because any id that passes its range check is at least 0.
   */
  def empty = new RuntimeContext(
    nrOfThreadsEnabled = 0,
    initHeapPointerAddress = None,
    heapPointerAddress = None,
    waitQueueTableAddress = None,
    stdoutBufferAddress = None,
    stdoutWritePointerAddress = None,
    stackTableAddress = None,
    mailboxTableAddress = None,
    systemMailboxAddress = None,
    bootstrapStopAddress = None,
    mutexInfo = Map.empty,
    semaphoreInfo = Map.empty,
    barrierInfo = Map.empty
  )

  def forProgram(program: ElfProgram): RuntimeContext = {
    // Fields are copied one by one into this package's type, so a field added to this case class
    // must also be copied here.
    val context = program.runtimeContext
    RuntimeContext(
      nrOfThreadsEnabled = context.nrOfThreadsEnabled,
      initHeapPointerAddress = context.initHeapPointerAddress,
      heapPointerAddress = context.heapPointerAddress,
      waitQueueTableAddress = context.waitQueueTableAddress,
      stdoutBufferAddress = context.stdoutBufferAddress,
      stdoutWritePointerAddress = context.stdoutWritePointerAddress,
      stackTableAddress = context.stackTableAddress,
      mailboxTableAddress = context.mailboxTableAddress,
      systemMailboxAddress = context.systemMailboxAddress,
      bootstrapStopAddress = context.bootstrapStopAddress,
      mutexInfo = context.mutexInfo,
      semaphoreInfo = context.semaphoreInfo,
      barrierInfo = context.barrierInfo
    )
  }
}
