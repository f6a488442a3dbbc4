package com.ralvinix.dpuservice.server.service

import java.util.concurrent.locks.{Lock, ReentrantLock}

import com.ralvinix.dpuservice.commons.entity.ProgramSymbol
import com.ralvinix.dpuservice.commons.entity.debugger.DpuId
import com.ralvinix.dpuservice.server.backend.Backend.BackendAttempt
import com.ralvinix.dpuservice.server.backend.{DpuContext, ErrorInBackend, JNIContext}
import com.ralvinix.idioms.Challenges.challenge._
import com.ralvinix.properties.{DpuServiceProperties, DpuType}

import scala.collection.mutable

/**
  * DPU Manager / thread safe: each change of a descriptor is made under the map's monitor
  */
object DpuManager {

  case class DpuDescriptor(lock: Lock,
                           connectionId: Int,
                           context: DpuContext,
                           runtime: RuntimeContext,
                           bkpManager : BreakpointManager,
                           logMessagePool: Option[LogMessagePool],
                           programSymbols: List[ProgramSymbol],
                           state : DpuGlobalState,
                           dpusDependingOnThis: Option[List[DpuContext]] = None)

  // DPU_ID |-> DPU_DESCRIPTION
  val dpus = mutable.Map[Int, DpuDescriptor]()

  /**
    * Allocate a virtual Dpu on the next available id by taking the lock on its descriptor
    *
    * @param connectionId to associate the dpu to a connection object
    * @param dpuType      of virtualDpu
    * @return the slot id booked (virtual dpu id)
    */
  def allocate(connectionId: Int, dpuType: DpuType): Option[Int] = dpus.synchronized {
    if (canAllocateADpuOfType(connectionId, dpuType)) {
      getNextAvailableId match {
        case Some(id) =>
          val lock = new ReentrantLock()
          dpus.put(id, DpuDescriptor(lock, connectionId, DpuContext.dummy, RuntimeContext.empty, BreakpointManager.freshManager(0), None, Nil, DpuGlobalState.DpuIsIdle))
          // The caller gets the id with its lock already held and must release it after putting a
          // real context, because the descriptor starts with DpuContext.dummy.
          lock.lock()
          Some(id)
        case None => None
      }
    } else
      None
  }

  /**
    * Remove a virtual Dpu from DpuManager.
    *
    * @param dpuID of the virtual dpu
    */
  def remove(dpuID: Int): Option[Unit] = dpus.synchronized {
    doOnDpuIfFound(dpuID, d => {
      dpus.remove(dpuID)
      // The entry is removed before unlocking, so a thread waiting in get finds no entry once it
      // wakes. The unlock needs the calling thread to hold the lock.
      d.lock.unlock()
    })
  }

  /**
    * Remove forcibly a virtual Dpu from DpuManager, even if lock is held
    *
    * @param dpuID of the virtual dpu
    */
  def forceRemove(dpuID: Int): Unit = dpus.synchronized {
    doOnDpuIfFound(dpuID, d => {
      dpus.remove(dpuID)
      // The unlock only releases the hold that tryLock took, so a lock another thread holds stays
      // with it.
      if (d.lock.tryLock()) d.lock.unlock()
    })
  }

  /**
   * Attach a virtual Dpu that is already allocated in the dpu manager, can fail its allocation.
   *
   * @param dpuType         of virtualDpu
   * @param connectionId    to associate the dpu to a connection object
   * @param dpuHwSliceId    the slice id of the desired Dpu
   * @param dpuHwId         the dpu id of the desired Dpu
   * @return the slot id booked (virtual dpu id)
   */
  def attach(connectionId: Int, dpuType: DpuType, dpuHwId: Int, dpuHwSliceId: Int): Option[Int] = dpus.synchronized {
    if (canAllocateADpuOfType(connectionId, dpuType)) {
      getDpuThatMatchesHw(dpuHwId, dpuHwSliceId) match {
        case Some(dpu) =>
          dpu._2.context.synchronized {
            //adds a usage to show that it is in use by one more program
            dpu._2.context match {
              // Only a JNIContext can reach here, because descriptorMatchesHw is false for every
              // other context type.
              case ctx: JNIContext =>
                ctx.refCountInUse += 1
            }
          }
          // Attach reuses the existing virtual id and does not take its lock; only the reference
          // count changes.
          Some(dpu._1)
        case None => None
      }
    } else
      None
  }

  /**
    * Get the virtual Dpu related to the dpuID
    *
    * @param dpuID of the virtual dpu
    * @return the context of the virtual Dpu
    */
  def get(dpuID: Int): Option[DpuContext] = {
    doOnDpuIfFound(dpuID, d => {
      // Blocks until the lock is free and returns with it held, so every successful get must be
      // paired with a release.
      d.lock.lock()
      // Re-read the map after the lock is taken, since the entry may have been removed or replaced
      // while this thread waited; the lock stays held even when this returns None.
      dpus.get(dpuID).map(_.context)
    }) flatten
  }

  /**
    * Returns true if the dpu lock is handled by another thread.
    *
    * @param dpuID of the virtual dpu
    * @return true if locked
    */
  def isLocked(dpuID: Int): Boolean = dpus.get(dpuID) match {
    // A ReentrantLock's tryLock also succeeds for the thread that already holds it, so the owner
    // sees false here.
    case Some(dpu) if dpu.lock.tryLock() =>
      dpu.lock.unlock()
      false
    case Some(_) => true
    case None => false
  }

  /**
    * Store the updated context of a virtual Dpu
    *
    * should be called only closely after a get
    *
    * @param dpuID   of the virtual dpu
    * @param context the updated context of the virtual dpu to be stored
    * @return None if the virtual dpu is not found
    */
  def put(dpuID: Int, context: DpuContext): Option[Unit] = dpus.synchronized { doOnDpuIfFound(dpuID, { d =>
    dpus.put(dpuID, d.copy(context = context))
  }) }

  def put(dpuID: Int, dpuContext: DpuContext, contexts: List[DpuContext]): Option[Unit] = dpus.synchronized { doOnDpuIfFound(dpuID, { d =>
    // A context other than JNIContext gets -1 ids, which no JNIContext in contexts is expected to
    // match.
    val dpuHwSliceId = dpuContext match {
      case j: JNIContext => j.controlInterfaceId
      case _ => -1
    }
    val dpuHwId = dpuContext match {
      case j: JNIContext => j.dpuId
      case _ => -1
    }
    // Every element of contexts must be a JNIContext, and one must match the ids, or find or get
    // throws.
    val realContext = contexts.find {
        case j: JNIContext => j.controlInterfaceId == dpuHwSliceId && j.dpuId == dpuHwId
      }
    dpus.put(dpuID, d.copy(context = realContext.get, dpusDependingOnThis = Some(contexts)))
  }) }

  def putState(dpuID: Int, state: DpuGlobalState): Option[Unit] = dpus.synchronized { doOnDpuIfFound(dpuID, { d =>
    dpus.put(dpuID, d.copy(state = state))
  }) }

  /**
   * The descriptor is ignored and the map is read again; flatten turns the nested Option into one.
   */
  def getState(dpuID: Int): Option[DpuGlobalState] = doWhateverOnDpuIfFound(dpuID, {
    dpus.get(dpuID) map (_.state)
  }) flatten

  def putRuntime(dpuID: Int, runtime: RuntimeContext): Option[Unit] = dpus.synchronized { doOnDpuIfFound(dpuID, { d =>
    dpus.put(dpuID, d.copy(runtime = runtime))
  }) }

  def getRuntime(dpuID: Int): Option[RuntimeContext] = doWhateverOnDpuIfFound (dpuID, {
    dpus.get(dpuID) map (_.runtime)
  }) flatten

  def putBreakpointManager(dpuID: Int, breakpointManager: BreakpointManager): Option[Unit] = dpus.synchronized { doOnDpuIfFound(dpuID, { d =>
    dpus.put(dpuID, d.copy(bkpManager = breakpointManager))
  }) }

  def getBreakpointManager(dpuID: Int): Option[BreakpointManager] =  doWhateverOnDpuIfFound (dpuID, {
    dpus.get(dpuID) map (_.bkpManager)
  }) flatten

  def putProgramSymbols(dpuID: Int, symbols: List[ProgramSymbol]): Option[Unit] = dpus.synchronized { doOnDpuIfFound(dpuID, { d =>
    dpus.put(dpuID, d.copy(programSymbols = symbols))
  }) }

  def getProgramSymbols(dpuID: Int): Option[List[ProgramSymbol]] = doWhateverOnDpuIfFound (dpuID, {
    dpus.get(dpuID) map (_.programSymbols) }
  ) flatten

  /**
    * Return a Dpu to DpuManager. (do not forget to put the dpu context before)
    *
    * @param dpuID of the virtual dpu
    * @return None if the virtual dpu is not found
    */
  def release(dpuID: Int): Option[Unit] = doOnDpuIfFound(dpuID, d => {
    // The calling thread must hold this lock, taken through allocate or get.
    d.lock.unlock()
    })

  def getDpuIdsOwnedBy(connectionId: Int): Seq[DpuId] = dpus.synchronized {
    // Built while holding the map's monitor, so the result is one consistent snapshot of the ids.
    dpus.filter({ case (_, d) => d.connectionId == connectionId})
                      .keys
                      .map(k => DpuId(k)).toSeq
  }

  def initializeMessageQueue(dpuID: Int, gatherer: LogMessageGatherer): Option[Unit] = doOnDpuIfFound(dpuID, descriptor => {
    // Reentrant, so a caller that already holds the lock from get can call this.
    descriptor.lock.lock()
    dpus.synchronized { dpus.get(dpuID) foreach (d =>
      d.logMessagePool.fold[Unit] { dpus.put(dpuID, d.copy(logMessagePool = Some(LogMessagePool.empty(gatherer)))) } (_ => ())
      ) }
    descriptor.lock.unlock()
  })

  def finalizeMessageQueue(dpuID: Int): Option[Unit] = doOnDpuIfFound(dpuID, descriptor => {
    descriptor.lock.lock()
    dpus.synchronized { dpus.get(dpuID) foreach { d =>
      d.logMessagePool foreach { _ =>
        dpus.put(dpuID, d.copy(logMessagePool = None))
      }
    } }
    descriptor.lock.unlock()
  })

  def shouldLogMessages(dpuID: Int) = dpus.get(dpuID).exists(_.logMessagePool.isDefined)

  def getLogMemoryInfo(dpuId: DpuId): BackendAttempt[LogMessageBufferInfo] = dpus.get(dpuId) match {
    case None =>
      ErrorInBackend("inconsistent request to get log memory").asError[LogMessageBufferInfo] // shouldn't be possible
    case Some(descriptor) =>
      descriptor.logMessagePool match {
        case None =>
          ErrorInBackend("inconsistent request to get log memory").asError[LogMessageBufferInfo] // shouldn't be possible
        case Some(messagePool) =>
          messagePool.gatherer.getBufferInfoFromMemory(dpuId, descriptor.context)
      }
  }

  def getLogMemory(dpuID: Int, firstWordIndex: Int, numberOfWords: Int): BackendAttempt[Seq[Int]] = {
    def doLoadMemory(descriptor: DpuDescriptor): BackendAttempt[Seq[Int]] = {
      descriptor.logMessagePool match {
        case None =>
          ErrorInBackend("inconsistent request to get log memory").asError[Seq[Int]] // shouldn't be possible
        case Some(messagePool) =>
          messagePool.gatherer.getWordsFromMemory(descriptor.context, firstWordIndex, numberOfWords)
      }
    }

    dpus.get(dpuID) match {
      case None =>
        ErrorInBackend("inconsistent request to get log memory").asError[Seq[Int]] // shouldn't be possible
      case Some(descriptor) =>
        doLoadMemory(descriptor)
    }
  }

  def getLogPeriod(dpuID: Int): BackendAttempt[Int] = {
    def doFetchPeriod(descriptor: DpuDescriptor): BackendAttempt[Int] = {
      descriptor.logMessagePool match {
        case None =>
          ErrorInBackend("inconsistent request to get log period").asError[Int] // shouldn't be possible
        case Some(messagePool) =>
          messagePool.gatherer.getPeriod
      }
    }

    dpus.get(dpuID) match {
      case None =>
        ErrorInBackend("inconsistent request to get log memory").asError[Int] // shouldn't be possible
      case Some(descriptor) =>
        doFetchPeriod(descriptor)
    }
  }

  def consumeMessages(dpuID: Int): Option[List[String]] = {
    def fetchMessages(descriptor: DpuDescriptor): List[String] = {
      // An unknown dpu gives None, while a known dpu without a pool gives Some(Nil).
      descriptor.logMessagePool map (_.consume) getOrElse List()
    }

    doOnDpuIfFound(dpuID, descriptor => {
      fetchMessages(descriptor)
    })
  }

  def produceMessage(dpuID: Int, message: String) {
    for {
      // Messages for a dpu without a pool are dropped without notice.
      messagePool <- dpus.get(dpuID) flatMap (_.logMessagePool)
    } messagePool.addMessage(message)
  }

  def getLogReadIndex(dpuID: Int): Option[Int] = {
    dpus.get(dpuID) flatMap { descriptor =>
      descriptor.logMessagePool match {
        case None => None
        case Some(pool) => Some(pool.readIndex)
      }
    }
  }

  def setLogReadIndex(dpuID: Int, readIndex: Int): Unit = dpus.synchronized {
    dpus.get(dpuID) foreach { descriptor =>
      val newDescriptor = descriptor.logMessagePool match {
        case None => descriptor
        case Some(pool) => descriptor.copy(logMessagePool = Some(pool.withReadIndex(readIndex)))
      }
      dpus.put(dpuID, newDescriptor)
    }
  }

  private def doOnDpuIfFound[T](dpuID: Int, action: DpuDescriptor => T): Option[T] = {
    dpus.get(dpuID).map(action)
  }

  private def doWhateverOnDpuIfFound[T](dpuId: Int, action: => T): Option[T] = {
    dpus.get(dpuId).map({ _ =>
      action
    })
  }

  // smallest id not used yet
  private def getNextAvailableId: Option[Int] =
    // Returns the smallest free id. For example, keys {0, 1, 3} give 2. The stream is endless and
    // the map is finite, so an id is always found.
    Stream.from(0).find(id => !dpus.keys.toSeq.contains(id))

  private def descriptorMatchesHw(desc: DpuDescriptor, dpuHwId: Int, dpuHwSliceId: Int): Boolean = {
    desc.context match {
      case ctx: JNIContext => ctx.controlInterfaceId == dpuHwSliceId && ctx.dpuId == dpuHwId
      case _ => false
    }
  }

  private def getDpuThatMatchesHw(dpuHwId: Int, dpuHwSliceId: Int): Option[(Int, DpuDescriptor)] = {
    dpus.find(dpu => descriptorMatchesHw(dpu._2, dpuHwId, dpuHwSliceId))
  }

  private def nbOfSimulatorsFor(connectionId: Int): Int = {
    dpus.count({ case (_, descriptor) =>
      // cas and simulator share one quota; a descriptor is counted by the type of the context it
      // holds at the moment.
      descriptor.connectionId == connectionId && (descriptor.context.dpuType == DpuType.simulator || descriptor.context.dpuType == DpuType.cas)
    })
  }

  private def canAllocateADpuOfType(connectionId: Int, dpuType: DpuType): Boolean = {
    dpuType match {
      case DpuType.cas | DpuType.simulator =>
        // The limit applies per connection. With a maximum of 2 and two simulators already held,
        // the next request is refused; other types are never limited.
        nbOfSimulatorsFor(connectionId) < DpuServiceProperties.maxNumberOfSimulatorPerClient
      case _ => true
    }
  }
}
