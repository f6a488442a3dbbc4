/*
 * Reports the runtime state of a DPU program: tasklets, stacks, mailboxes, mutexes, semaphores,
 * barriers, wait queues and the heap pointer. It does this by pairing symbol addresses from the
 * DPU's runtime context with words read from WRAM. Each public method first calls fetchRuntime for
 * the DPU id, then hands that context to a private helper. The helper resolves the needed symbol
 * and reads WRAM through WramService or the atomic register through AtomicService. Every step
 * yields an Attempt, so the first missing symbol or failed read stops the for-comprehension with
 * its error.
 */
package com.ralvinix.dpuservice.server.service

import java.nio.{ByteBuffer, ByteOrder}

import com.ralvinix.ElfSymbol
import com.ralvinix.dpuservice.commons.{HeapPointerInfo, MboxInfo, MutexStatus, SyncStructure, StackInfo, WaitQueue}
import com.ralvinix.dpuservice.commons.entity.{ResourceIds, TaskletList}
import com.ralvinix.dpuservice.commons.entity.debugger.{DpuId, ThreadId}
import com.ralvinix.dpuservice.server.backend.DpuContext
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.dpuservice.server.service.AtomicService.AtomicRegister
import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._

import scala.annotation.tailrec

object RuntimeEnvironmentService extends Service {

  def getTaskletList(dpuContext: DpuContext, dpuId: DpuId): Attempt[TaskletList] = for {
    runtime <- fetchRuntime(dpuId)
    // Tasklet ids run from 0 up to the enabled count, exclusive: 3 enabled threads give 0, 1, 2,
    // and zero enabled gives an empty list.
    taskletIds = 0 until runtime.nrOfThreadsEnabled
    tasklets = new TaskletList(taskletIds)
  } yield tasklets

  def getTaskletStack(dpuContext: DpuContext, dpuId: DpuId, threadId: ThreadId): Attempt[StackInfo] = for {
    runtime <- fetchRuntime(dpuId)
    // The validity check runs before any WRAM read, so a bad or disabled thread fails without
    // touching memory; its value is discarded.
    _ <- checkIfThreadIsValidAndEnabled(threadId, dpuContext.description.nrOfThreadsPerDpu)(runtime)
    stack <- getThreadStackBase(dpuContext, threadId)(runtime)
  } yield stack

  def getTaskletMailbox(dpuContext: DpuContext, dpuId: DpuId, threadId: ThreadId): Attempt[MboxInfo] = {
    case class MailboxThreadTableAddressAndNrMailboxes(tableAddress: Int, nrMailboxes: Int)

    for {
      runtime <- fetchRuntime(dpuId)
      // An id equal to nrOfThreadsPerDpu stands for the system. With 24 threads per DPU, id 24
      // selects the system mailbox, 25 is rejected, and 0 to 23 must be enabled threads.
      t <- getThreadIdOrSystem(threadId, dpuContext.description.nrOfThreadsPerDpu)(runtime)
      mailbox <-
        if (t.id == dpuContext.description.nrOfThreadsPerDpu) {
          for {
            systemMailbox <- runtime.systemMailboxAddress asChallenge StandardServiceError("unknown system mailbox")
            // The size is the symbol size divided by 4 with integer division, so a 32-byte symbol
            // gives 8.
            mbox = MboxInfo(systemMailbox.getValue, systemMailbox.getSize/4)
          } yield mbox
        } else {
          for {
            mailboxTableAddress <-
              runtime.mailboxTableAddress asChallenge StandardServiceError("cannot find mailbox table")
            // The mailbox table holds 8 bytes per thread, address first and size second. Thread 3
            // reads its address at table+24 and its size at table+28.
            mailboxAddress <- getLongwordFromWram(dpuContext, mailboxTableAddress.getValue + t.id * 8)
            mailboxSize <- getLongwordFromWram(dpuContext, mailboxTableAddress.getValue + t.id * 8 + 4)
            mbox = MboxInfo(mailboxAddress, mailboxSize)
          } yield mbox
        }
    } yield mailbox
  }

  def getMutexes(dpuContext: DpuContext, dpuId: DpuId): Attempt[MutexStatus] = for {
    runtime <- fetchRuntime(dpuId)
    mutexes <- fetchMutexes(dpuContext, dpuId)(runtime)
  } yield mutexes

  def getWaitQueue(dpuContext: DpuContext, dpuId: DpuId, lastThreadId: ThreadId): Attempt[WaitQueue] = for {
    runtime <- fetchRuntime(dpuId)
    waitQueue <- fetchWaitQueue(dpuContext, lastThreadId)(runtime)
  } yield waitQueue

  def getSemaphore(dpuContext: DpuContext, dpuId: DpuId, name: String): Attempt[SyncStructure] = for {
    runtime <- fetchRuntime(dpuId)
    semaphore <- fetchSemaphore(dpuContext, name)(runtime)
  } yield semaphore

  def getSemaphoreIds(dpuId: DpuId): Attempt[ResourceIds] = getSyncStructureIds(dpuId, _.semaphoreInfo)

  def getBarrierIds(dpuId: DpuId): Attempt[ResourceIds] = getSyncStructureIds(dpuId, _.barrierInfo)

  /**
   * The ids are the map's keys, so duplicates cannot occur and an empty map gives an empty list.
   */
  def getSyncStructureIds(dpuId: DpuId, getStructs: RuntimeContext => Map[String, ElfSymbol]): Attempt[ResourceIds] =
    for {
      runtime <- fetchRuntime(dpuId)
      ids = getStructs(runtime).keys.toList
    } yield ResourceIds(ids)

  def getBarrier(dpuContext: DpuContext, dpuId: DpuId, name: String): Attempt[SyncStructure] = for {
    runtime <- fetchRuntime(dpuId)
    barrier <- fetchBarrier(dpuContext, name)(runtime)
  } yield barrier

  def getHeapPointer(dpuContext: DpuContext, dpuId: DpuId): Attempt[HeapPointerInfo] = for {
    runtime <- fetchRuntime(dpuId)
    heapPointer <- fetchHeapPointer(dpuContext)(runtime)
  } yield heapPointer

  private def getThreadStackBase(dpuContext: DpuContext, threadId: ThreadId)(runtime: RuntimeContext)
  : Attempt[StackInfo] = {
    for {
      stackTableAddress <- runtime.stackTableAddress asChallenge StandardServiceError("cannot find stack table")
      // The stack table uses the opposite order to the mailbox table: size at +0 and address at
      // +4. Thread 2 reads its size at table+16 and its address at table+20.
      stackAddress <- getLongwordFromWram(dpuContext, stackTableAddress.getValue + threadId.id * 8 + 4)
      stackSize <- getLongwordFromWram(dpuContext, stackTableAddress.getValue + threadId.id * 8)
    } yield StackInfo(stackAddress, stackSize)
  }

  private def getLongwordFromWram(dpuContext: DpuContext, address: Int): Attempt[Int] = for {
    wram <- WramService.getWramBlock(dpuContext, address, 4)
    // Decodes the 4 bytes as a little-endian Int, so the bytes 10 00 00 00 (hex) give 16.
    longword = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).put(wram).getInt(0)
  } yield longword

  private def getThreadIdOrSystem(threadId: ThreadId, systemId: Int)(runtime: RuntimeContext): Attempt[ThreadId] = {
    // Ids above the system id are rejected outright, the system id passes with no runtime check,
    // and lower ids go through the enabled-thread check.
    if (threadId.id > systemId) StandardServiceError("Invalid thread id").asError
    else if (threadId.id == systemId) threadId.asSuccess
    else checkIfThreadIsValidAndEnabled(threadId, systemId)(runtime)
  }

  private def fetchMutexes(dpuContext: DpuContext, dpuId: DpuId)(runtime: RuntimeContext): Attempt[MutexStatus] = {
    for {
     atomicRegister <- fetchAtomicRegister(dpuContext, dpuId)
     mutexInfo = runtime.mutexInfo
     // Each mutex name maps to the status the atomic register reports for that mutex symbol's
     // value.
     mutexStatus = mutexInfo.mapValues(symbol => atomicRegister.statusFor(symbol.getValue))
    } yield MutexStatus(mutexStatus)
  }

  private def fetchAtomicRegister(dpuContext: DpuContext, dpuId: DpuId): Attempt[AtomicRegister] =
    AtomicService.getRegister(dpuContext, dpuId)

  private def fetchSemaphore(dpuContext: DpuContext, name: String)(runtime: RuntimeContext): Attempt[SyncStructure] =
    fetchSyncStructure(dpuContext, _.semaphoreInfo, name)(runtime)

  private def fetchBarrier(dpuContext: DpuContext, name: String)(runtime: RuntimeContext): Attempt[SyncStructure] =
    fetchSyncStructure(dpuContext, _.barrierInfo, name)(runtime)

  private def fetchSyncStructure(dpuContext: DpuContext,
                                 info: RuntimeContext => Map[String, ElfSymbol],
                                 name: String)
                                (runtime: RuntimeContext)
  : Attempt[SyncStructure] = {
    for {
      symbol <- info(runtime).get(name) asChallenge StandardServiceError(s"cannot find '$name'")
      // For example, the longword 0x00030502 decodes to wait-queue hint 2, initial count 5 and
      // current count 3. The top byte is ignored.
      structInfo <- getLongwordFromWram(dpuContext, symbol.getValue)
      // one byte per field, packed in the low three bytes of the longword
      (waitQueueHint, initialCount, currentCount) =
        (structInfo & 0xff, (structInfo >> 8) & 0xff, (structInfo >> 16) & 0xff)
    } yield SyncStructure(waitQueueHint, initialCount, currentCount)
  }

  private def fetchWaitQueue(dpuContext: DpuContext, lastThreadId: ThreadId)(runtime: RuntimeContext)
  : Attempt[WaitQueue] = {
    // 255 is let through as the "no thread" marker even though it is above the thread range. It
    // leads to an empty result rather than an error. A negative id is invalid.
    if(lastThreadId.id < 0 || (lastThreadId.id >= dpuContext.description.nrOfThreadsPerDpu && lastThreadId.id != 255)) {
      StandardServiceError("Invalid thread id").asError
    } else {
      for {
        // A missing table symbol yields an empty array here, which turns into the "there is no
        // wait queue" error.
        waitQueues <- fetchAllWaitQueues(dpuContext)(runtime)
        waitingThreads <-
          if(waitQueues.isEmpty) StandardServiceError("there is no wait queue").asError
          else retrieveWaitingThreads(waitQueues, lastThreadId.id, dpuContext.description.nrOfThreadsPerDpu)
      } yield WaitQueue(waitingThreads)
    }
  }

  private def fetchAllWaitQueues(dpuContext: DpuContext)(runtime: RuntimeContext): Attempt[Array[Byte]] =
    runtime.waitQueueTableAddress match {
      case Some(symbol) =>
        val address = symbol.getValue
        // An aligned table is read directly, with one byte per thread.
        if((address % 4) == 0) {
          WramService.getWramBlock(dpuContext, address, dpuContext.description.nrOfThreadsPerDpu)
        } else {
          // unaligned table: read the leading extra bytes too, then drop them
          for {
            // With 16 threads at address 0x102, the offset is 2, so 18 bytes are read and bytes 2
            // to 17 are kept.
            wram <- WramService.getWramBlock(dpuContext, address,
              dpuContext.description.nrOfThreadsPerDpu + (address & 0x3))
          } yield wram.slice(address & 0x3, (address & 0x3) + dpuContext.description.nrOfThreadsPerDpu)
        }
      case None => Array.emptyByteArray.asSuccess
    }

  /**
   * The table is a circular list: each byte holds the next thread id. The given entry is the tail,
   * and its byte is the head. For example, the table [1, 2, 0] with entry 0 yields 1, 2, 0.
   */
  private def retrieveWaitingThreads(waitQueues: Array[Byte], entry: Int, nrThreads: Int): Attempt[Seq[ThreadId]] = {
    // 255 marks an empty queue
    if((entry & 0xff) != 255 && (waitQueues(entry) & 0xff) != 255) {
      // The head is a signed Byte widened to Int, so stored values from 128 to 254 arrive negative
      // and are rejected as invalid ids.
      retrieveWaitingThreadsRec(waitQueues, waitQueues(entry), entry, Seq(), nrThreads)
    } else {
      Seq().asSuccess
    }
  }

  private def isAnInvalidThreadByteRepresentingAThread(value: Int, limit: Int): Boolean =
    // Rejecting ids outside 0 until limit also keeps the next lookup inside the table's bounds.
    value < 0 || value >= limit

  @tailrec
  private def retrieveWaitingThreadsRec(waitQueues: Array[Byte],
                                        entry: Int,
                                        last: Int,
                                        currentThreads: Seq[ThreadId],
                                        nrThreads: Int)
  : Attempt[Seq[ThreadId]] = {
    if(isAnInvalidThreadByteRepresentingAThread(entry, nrThreads))
      StandardServiceError("Invalid thread id in wait queue").asError
    else if(entry == last)
      (currentThreads :+ ThreadId(entry)).asSuccess
    else
      retrieveWaitingThreadsRec(waitQueues, waitQueues(entry), last, currentThreads :+ ThreadId(entry), nrThreads)
  }

  private def fetchHeapPointer(dpuContext: DpuContext)(runtime: RuntimeContext): Attempt[HeapPointerInfo] = for {
    resetHeapPointer <-
      runtime.initHeapPointerAddress asChallenge StandardServiceError("cannot find initial heap pointer symbol")
    currentHeapPointerAddress <-
      runtime.heapPointerAddress asChallenge StandardServiceError("cannot find heap pointer symbol")
    // The reset value is the initial symbol's own value, while the current heap pointer is read
    // from WRAM at the heap pointer symbol's address.
    currentHeapPointer <- getLongwordFromWram(dpuContext, currentHeapPointerAddress.getValue)
    heapPointerInfo = HeapPointerInfo(resetHeapPointer.getValue, currentHeapPointer)
  } yield heapPointerInfo

}
