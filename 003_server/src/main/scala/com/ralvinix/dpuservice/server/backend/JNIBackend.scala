/*
 * Drives DPUs of five target kinds through one shared device-layer instance and turns each device
 * answer into a BackendAttempt. Each operation casts the generic context to JNIContext, whose rank
 * pointer, control interface and DPU id address the device calls, and returns either that context
 * or a copy with a new dump. boot and run launch threads and then poll in runUntilStopOrFault,
 * which builds a stopped or fault DpuState from a fault snapshot; debugStep does the same for a
 * single instruction. ELF files are mapped on the device and also parsed here, and the parsed
 * image is kept by device handle so that section and symbol queries need no device call. The
 * file-based copies read or write raw little-endian bytes and go through the array copies.
 */
package com.ralvinix.dpuservice.server.backend

import java.nio.file.{Files, Paths}
import java.nio.{ByteBuffer, ByteOrder}
import java.util.concurrent.locks.ReentrantLock

import com.ralvinix.ElfSymbol
import com.ralvinix.dpujni.{DpuDescription, DpuFaultResult, DpuJNI, DpuLoaderResult, DpuPollResult}
import com.ralvinix.dpuservice.commons.entity.debugger.{Endianness, InstructionAddress, ThreadId}
import com.ralvinix.dpuservice.commons.entity.{ServiceReport, ThreadStatus}
import com.ralvinix.dpuservice.server.backend.Backend.BackendAttempt
import com.ralvinix.dpuservice.server.backend.DpuState.{DpuFaultState, DpuStepState, DpuStoppedState}
import com.ralvinix.elfloader.ElfImage
import com.ralvinix.elfloader.ElfLoaderInterface.RuntimeContext
import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._
import com.ralvinix.properties.DpuType

import scala.collection.concurrent.TrieMap

/**
 * The backends of every DPU type, each driving its DPUs through the device layer (DpuJNI). They
 * differ only by name and type: the device layer is told the target through the profile.
 */
object JNIBackend {
  /**
   * Each backend is built once, when the object is first used. All of them share jni and
   * mappedElfFiles, so an ELF handle mapped through one backend can be read through another.
   */
  val ModelsimBackend: Backend = new JNIBackend("modelsim", DpuType.model)
  val FunctionalSimulatorBackend: Backend = new JNIBackend("functional simulator", DpuType.simulator)
  val CycleAccurateSimulatorBackend: Backend = new JNIBackend("cycle accurate simulator", DpuType.cas)
  val HwBackend: Backend = new JNIBackend("hardware", DpuType.hw)
  val SpiBackend: Backend = new JNIBackend("SPI", DpuType.spi)

  /**
   * Every device call in this file goes through this single instance.
   */
  private val jni = DpuJNI.instance()

  /** The ELF files mapped by any backend, by device handle: the loader's queries read them here. */
  private val mappedElfFiles = TrieMap[Long, ElfImage]()

  /** Turns a device answer into an attempt: false, null or 0 is a failure naming the action. */
  private def checked[R](action: String)(result: R): BackendAttempt[R] = result match {
    // Any other value, such as a non-zero handle, true or a result object, is returned unchanged
    // as the success. For example, a 0 from jni.mapElfFile with no program name becomes the error
    // "device failed to map the program as an ELF file".
    case false | null | 0L => ErrorInBackend(s"device failed to $action").asError[R]
    case _ => result.asSuccess
  }

  private final class JNIBackend(val name: String, val dpuType: DpuType) extends Backend {

    /**
     * All three answer false. This backend carries out each UsingFile copy itself, reading or
     * writing the file here and calling the matching array copy.
     */
    override def forwardIramFileOperations: Boolean = false

    override def forwardMramFileOperations: Boolean = false

    override def forwardWramFileOperations: Boolean = false

    override def getBackendDescription(profile: String): BackendAttempt[DpuDescription] =
      checked("describe the backend")(jni.getBackendDescription(profile))

    /**
     * Reserves a rank and takes its first enabled DPU, or, when attaching, the DPU at the given
     * slice (control interface) and id.
     */
    override def newDpu(profile: String, dpuHwId: Option[Int], dpuHwSliceId: Option[Int], hostPid: Option[Int], isAttaching: Boolean): BackendAttempt[DpuContext] = {
      // An absent slice or DPU id is passed as -1 and an absent host pid as 0. A rank of 0 means
      // no rank was reserved.
      val rank = jni.reserveDpuRank(profile, isAttaching, dpuHwSliceId.getOrElse(-1), dpuHwId.getOrElse(-1), hostPid.getOrElse(0))
      if (rank == 0) CannotAllocateDpu().asError
      else {
        val description = jni.getTargetDescription(rank)
        val candidates = for {
          // With no slice given, every control interface is tried, otherwise only that one; the
          // DPU id works the same way. For example, with 2 interfaces of 8 DPUs and no ids, the
          // pairs run (0,0), (0,1) up to (1,7), and the first enabled pair wins.
          ci <- dpuHwSliceId.fold(0 until description.nrOfControlInterfaces: Seq[Int])(Seq(_))
          dpu <- dpuHwId.fold(0 until description.nrOfDpusPerControlInterface: Seq[Int])(Seq(_))
          if jni.isDpuEnabled(rank, ci, dpu)
        } yield (ci, dpu)
        candidates.headOption match {
          case Some((ci, dpu)) =>
            // The 1 is the use count that deleteDpu decrements. Each new context gets its own
            // lock, which polling and takeExecutionLock use.
            JNIContext(rank, ci, dpu, DpuContextDump.undefined, description, dpuType, 1, new ReentrantLock, hostPid.getOrElse(0)).asSuccess
          case None =>
            // The reserved rank is released before failing, so a failed allocation holds no rank.
            jni.releaseDpuRank(rank)
            CannotAllocateDpu().asError
        }
      }
    }

    /** The rank is released with its last user. */
    override def deleteDpu(context: DpuContext): BackendAttempt[Unit] = {
      val ctx = jniContext(context)
      // The count is decremented on this context object. With a count of 2 it drops to 1 and the
      // rank is kept. Only at 0 is the rank released, and a device failure during that release is
      // reported.
      ctx.refCountInUse -= 1
      if (ctx.refCountInUse == 0) checked("release the rank")(jni.releaseDpuRank(ctx.contextPointer)).map(_ => ())
      else ().asSuccess
    }

    override def stopDpu(context: DpuContext): BackendAttempt[DpuContext] = {
      val ctx = jniContext(context)
      for {
        // Stopping one DPU faults the whole rank. The snapshot then stores the fault context
        // pointer and the running threads in the returned dump, whose pointer resumeDpu later
        // hands to finalizeFaultProcess.
        _ <- checked("stop the rank")(jni.triggerFaultOnRank(ctx.contextPointer))
        stopped <- stopped(ctx)
      } yield stopped
    }

    override def stopRank(context: DpuContext): BackendAttempt[List[DpuContext]] = {
      val ctx = jniContext(context)
      checked("stop the rank")(jni.triggerFaultOnRank(ctx.contextPointer)).flatMap { _ =>
        import scalaz.std.list._
        import scalaz.syntax.traverse._
        // One fault is raised for the rank, then each enabled member is snapshotted in rank order.
        // A failing snapshot makes the whole result an error.
        rankMembers(ctx).traverse[BackendAttempt, DpuContext](stopped)
      }
    }

    override def resumeDpu(context: DpuContext): BackendAttempt[DpuContext] = {
      val ctx = jniContext(context)
      for {
        // This DPU's fault is finalized before the rank's fault is cleared. If finalization fails,
        // the clear is not attempted and the rank stays stopped. On success the dump returns to
        // undefined.
        _ <- checked("finalize the fault")(jni.finalizeFaultProcess(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId, ctx.dump.dumpPointer))
        _ <- checked("resume the rank")(jni.clearFaultOnRank(ctx.contextPointer))
      } yield ctx.copy(dump = DpuContextDump.undefined)
    }

    override def resumeRank(dpuContext: DpuContext, contexts: List[DpuContext]): BackendAttempt[List[DpuContext]] = {
      import scalaz.std.list._
      import scalaz.syntax.traverse._
      // Each listed context goes through resumeDpu in turn, so clearFaultOnRank is called once per
      // context.
      contexts.traverse[BackendAttempt, DpuContext](resumeDpu)
    }

    override def pollDpu(context: DpuContext): BackendAttempt[DpuPollResult] = {
      val ctx = jniContext(context)
      // A null poll result becomes an error. The poll is made without the execution lock, unlike
      // the polls in runUntilStopOrFault.
      checked("poll")(jni.pollDpu(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId))
    }

    /** The device has one byte order: the endianness settings leave it as it is. */
    override def reset(context: DpuContext, normalEndianness: Endianness, alternateEndianness: Endianness): BackendAttempt[DpuContext] = {
      // Like boot and resume, a reset leaves the returned context with no saved dump.
      val ctx = jniContext(context)
      checked("reset")(jni.resetDpu(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId)).map(_ => ctx.copy(dump = DpuContextDump.undefined))
    }

    /** Every thread is stopped, but the running ones, and those in fault are in error. */
    override def status(context: DpuContext): BackendAttempt[Seq[(Int, ThreadStatus)]] = {
      val ctx = jniContext(context)
      // An error outranks running. For example, with 3 threads, threads 0 and 2 running and a
      // memory fault on thread 2, the result is 0→255, 1→0 and 2→1.
      faultSnapshot(ctx).map { fault =>
        val running = fault.runningThreads.map(_.toInt).toSet
        // Only indexes whose fault flag is set count, and a thread at fault in two ways appears
        // once in the set.
        val inError = Set(fault.bkpFault -> fault.bkpFaultThreadIndex, fault.dmaFault -> fault.dmaFaultThreadIndex,
          fault.memFault -> fault.memFaultThreadIndex).collect { case (true, thread) => thread }
        (0 until ctx.description.nrOfThreadsPerDpu).map { thread =>
          thread -> ThreadStatus.fromIntValue(if (inError(thread)) 1 else if (running(thread)) 255 else 0)
        }
      }
    }

    override def boot(context: DpuContext): BackendAttempt[(DpuContext, DpuState)] = {
      val ctx = jniContext(context)
      // Thread 0 is launched with a last argument of false, whereas run relaunches threads with
      // true. The call then waits for the DPU to stop or fault.
      checked("boot")(jni.launchThread(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId, 0, false)).flatMap(_ => runUntilStopOrFault(ctx))
    }

    /** Resumes every thread that was running when the DPU stopped. */
    override def run(context: DpuContext): BackendAttempt[(DpuContext, DpuState)] = {
      val ctx = jniContext(context)
      for {
        fault <- faultSnapshot(ctx)
        // Threads are relaunched in the snapshot's order, e.g. 1 then 4. The chained flatMaps skip
        // the remaining launches and the polling after the first failed launch.
        _ <- fault.runningThreads.toList.foldLeft(().asSuccess[BackendError]) { (previous, thread) =>
          previous.flatMap(_ => checked("resume a thread")(jni.launchThread(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId, thread, true)).map(_ => ()))
        }
        result <- runUntilStopOrFault(ctx)
      } yield result
    }

    override def copyToWram(context: DpuContext, toWordAtIndex: Int, source: Array[Int], nbOfWords: Int): BackendAttempt[DpuContext] =
      // The device writes or fills the caller's array. The result is the unchanged context, or an
      // error when the device answers false.
      onDevice(context, "write WRAM")(ctx => jni.copyToWram(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId, toWordAtIndex, source, nbOfWords))

    override def copyFromWram(context: DpuContext, fromWordAtIndex: Int, nbOfWords: Int, destination: Array[Int]): BackendAttempt[DpuContext] =
      onDevice(context, "read WRAM")(ctx => jni.copyFromWram(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId, fromWordAtIndex, nbOfWords, destination))

    override def copyToIram(context: DpuContext, toInstructionAtIndex: Int, source: Array[Long], nbOfInstructions: Int): BackendAttempt[DpuContext] =
      onDevice(context, "write IRAM")(ctx => jni.copyToIram(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId, toInstructionAtIndex, source, nbOfInstructions))

    override def copyFromIram(context: DpuContext, fromInstructionAtIndex: Int, nbOfInstructions: Int, destination: Array[Long]): BackendAttempt[DpuContext] =
      onDevice(context, "read IRAM")(ctx => jni.copyFromIram(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId, fromInstructionAtIndex, nbOfInstructions, destination))

    override def copyToMramNumber(context: DpuContext, toByteAtIndex: Int, source: Array[Byte], nbOfBytes: Int, mramNumber: Int): BackendAttempt[DpuContext] =
      onDevice(context, "write MRAM")(ctx => jni.copyToMramNumber(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId, toByteAtIndex, source, nbOfBytes, mramNumber))

    override def copyFromMramNumber(context: DpuContext, fromByteAtIndex: Int, nbOfBytes: Int, destination: Array[Byte], mramNumber: Int): BackendAttempt[DpuContext] =
      onDevice(context, "read MRAM")(ctx => jni.copyFromMramNumber(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId, fromByteAtIndex, nbOfBytes, destination, mramNumber))

    // The file variants hold the memory's contents as raw little-endian bytes.

    override def copyToWramUsingFile(context: DpuContext, toWordAtIndex: Int, source: String, nbOfWords: Int): BackendAttempt[DpuContext] =
      // The buffer is little-endian, and so is its int view. At most min(nbOfWords, remaining / 4)
      // words are read. For example, a 10-byte file with nbOfWords 4 fills words 0 and 1, drops
      // the last 2 bytes, and still writes all 4 words, the last two being 0.
      fromFile(source).flatMap { buffer =>
        val words = new Array[Int](nbOfWords)
        buffer.asIntBuffer.get(words, 0, nbOfWords min buffer.remaining / 4)
        copyToWram(context, toWordAtIndex, words, nbOfWords)
      }

    override def copyFromWramUsingFile(context: DpuContext, fromWordAtIndex: Int, nbOfWords: Int, destination: String): BackendAttempt[DpuContext] = {
      val words = new Array[Int](nbOfWords)
      // The file is written only after the read succeeds, as exactly 4 * nbOfWords bytes,
      // replacing any existing file.
      copyFromWram(context, fromWordAtIndex, nbOfWords, words).flatMap(c => toFile(destination, 4 * nbOfWords)(_.asIntBuffer.put(words)).map(_ => c))
    }

    override def copyToIramUsingFile(context: DpuContext, toInstructionAtIndex: Int, source: String, nbOfInstructions: Int): BackendAttempt[DpuContext] =
      fromFile(source).flatMap { buffer =>
        val instructions = new Array[Long](nbOfInstructions)
        // The same as the WRAM case with 8-byte instructions: a short file leaves the remaining
        // instructions 0.
        buffer.asLongBuffer.get(instructions, 0, nbOfInstructions min buffer.remaining / 8)
        copyToIram(context, toInstructionAtIndex, instructions, nbOfInstructions)
      }

    override def copyFromIramUsingFile(context: DpuContext, fromInstructionAtIndex: Int, nbOfInstructions: Int, destination: String): BackendAttempt[DpuContext] = {
      val instructions = new Array[Long](nbOfInstructions)
      copyFromIram(context, fromInstructionAtIndex, nbOfInstructions, instructions).flatMap(c => toFile(destination, 8 * nbOfInstructions)(_.asLongBuffer.put(instructions)).map(_ => c))
    }

    override def copyToMramNumberUsingFile(context: DpuContext, toByteAtIndex: Int, source: String, nbOfBytes: Int, mramNumber: Int): BackendAttempt[DpuContext] =
      fromFile(source).flatMap { buffer =>
        val bytes = new Array[Byte](nbOfBytes)
        // Bytes are copied one for one; a short file leaves the rest 0, and extra file bytes are
        // ignored.
        buffer.get(bytes, 0, nbOfBytes min buffer.remaining)
        copyToMramNumber(context, toByteAtIndex, bytes, nbOfBytes, mramNumber)
      }

    override def copyFromMramNumberUsingFile(context: DpuContext, fromByteAtIndex: Int, nbOfBytes: Int, destination: String, mramNumber: Int): BackendAttempt[DpuContext] = {
      val bytes = new Array[Byte](nbOfBytes)
      // The destination receives exactly nbOfBytes bytes once the MRAM read has succeeded.
      copyFromMramNumber(context, fromByteAtIndex, nbOfBytes, bytes, mramNumber).flatMap(c => toFile(destination, nbOfBytes)(_.put(bytes)).map(_ => c))
    }

    /** PC, ZF and CF (1 or 0), then R0 to Rn, as the device holds them now. */
    override def fetchRegisters(context: DpuContext, threadId: Int): BackendAttempt[(Seq[(String, Int)], DpuContext)] = {
      // Each call takes a fresh dump from the device instead of using ctx.dump, and the context
      // comes back unchanged. A thread outside 0 until the number of pcs gives an error, e.g. "no
      // thread #16" when the dump has 16 pcs.
      val ctx = jniContext(context)
      checked("dump the DPU context")(jni.dumpDpuContext(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId)).flatMap { dump =>
        if (threadId < 0 || threadId >= dump.pcs.length) ErrorInBackend(s"no thread #$threadId").asError
        else {
          val registers = Seq("PC" -> dump.pcs(threadId).toInt, "ZF" -> (if (dump.zeroFlags(threadId)) 1 else 0),
            "CF" -> (if (dump.carryFlags(threadId)) 1 else 0)) ++
            dump.workRegisters(threadId).zipWithIndex.map { case (value, index) => s"R$index" -> value }
          (registers, context).asSuccess
        }
      }
    }

    override def fetchPc(context: DpuContext, threadId: ThreadId): BackendAttempt[(InstructionAddress, DpuContext)] =
      // This relies on PC being the first register in fetchRegisters' sequence.
      fetchRegisters(context, threadId.id).map { case (registers, c) => (InstructionAddress(registers.head._2), c) }

    override def getAtomicRegister(context: DpuContext): BackendAttempt[(Array[Boolean], DpuContext)] = {
      val ctx = jniContext(context)
      // The atomic bits come from a fresh dump and are not stored in the context.
      checked("dump the DPU context")(jni.dumpDpuContext(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId)).map(dump => (dump.atomicBits, context))
    }

    override def clearFault(context: DpuContext): BackendAttempt[DpuContext] =
      onDevice(context, "clear the fault")(ctx => jni.clearFault(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId))

    override def triggerFaultOnRank(context: DpuContext): BackendAttempt[DpuContext] =
      onDevice(context, "stop the rank")(ctx => jni.triggerFaultOnRank(ctx.contextPointer))

    override def initializeFaultProcess(context: DpuContext): BackendAttempt[DpuFaultResult] =
      // A fault snapshot serves both as the start of fault processing and, elsewhere, as a read of
      // the current state.
      faultSnapshot(jniContext(context))

    override def finalizeFaultProcess(context: DpuContext, faultContext: DpuFaultResult): BackendAttempt[DpuContext] =
      onDevice(context, "finalize the fault")(ctx => jni.finalizeFaultProcess(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId, faultContext.faultContextPointer))

    override def clearFaultOnRank(context: DpuContext): BackendAttempt[DpuContext] =
      onDevice(context, "resume the rank")(ctx => jni.clearFaultOnRank(ctx.contextPointer))

    /** One instruction of the thread; the DPU ends in the step's state, or in the fault it raised. */
    override def debugStep(context: DpuContext, threadId: ThreadId): BackendAttempt[(DpuContext, DpuState)] = {
      // The PC is read before the step and the fault state after it. For example, thread 0 at 2
      // stepping to 3 gives DpuStepState(0, 2, 3). Any set fault flag turns the step into a fault
      // state.
      val ctx = jniContext(context)
      for {
        before <- fetchPc(ctx, threadId)
        _ <- checked("step")(jni.stepThread(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId, threadId.id))
        fault <- faultSnapshot(ctx)
      } yield
        if (fault.bkpFault || fault.dmaFault || fault.memFault) faulted(ctx, fault)
        else (ctx.copy(dump = faultDump(fault)), DpuStepState(threadId.id, before._1.address, fault.pcs(threadId.id)))
    }

    override def fetchAndClearNotifyInterrupt(context: DpuContext): BackendAttempt[Boolean] = {
      val ctx = jniContext(context)
      // The value is not passed through checked, so false here is a valid "no interrupt" answer,
      // not an error.
      jni.fetchAndClearNotifyInterrupt(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId).asSuccess
    }

    /** The device keeps no events of its own. */
    override def report(context: DpuContext): BackendAttempt[ServiceReport] = ServiceReport.empty.asSuccess

    override def openElfFile(path: String): BackendAttempt[ElfFile] =
      // A read failure becomes an error naming the path. The bytes are then mapped with no program
      // name.
      scala.util.Try(Files.readAllBytes(Paths.get(path))).fold(e => ErrorInBackend(s"cannot read $path: ${e.getMessage}").asError, mapElfFile(_, None))

    override def mapElfFile(file: Array[Byte], programName: Option[String]): BackendAttempt[ElfFile] =
      // The device handle is the key under which the parsed image is stored, and the returned
      // ElfFile carries it as its fileId.
      checked(s"map ${programName.getOrElse("the program")} as an ELF file")(jni.mapElfFile(file)).flatMap { handle =>
        scala.util.Try(ElfImage.parse(file)).fold(e => ErrorInBackend(e.getMessage).asError, { image =>
          mappedElfFiles.put(handle, image)
          new ElfFile(handle).asSuccess
        })
      }

    override def closeElfFile(file: ElfFile): Unit = {
      // The parsed image is dropped before the device handle is closed.
      mappedElfFiles.remove(file.fileId)
      jni.closeElfFile(file.fileId)
    }

    override def loadElfProgramIntoMemories(context: DpuContext, file: ElfFile, mcountAddress: Short, retMcountAddress: Short,
                                            threadProfilingAddress: Int): BackendAttempt[DpuLoaderResult] = {
      val ctx = jniContext(context)
      checked("load the program")(jni.loadElfProgram(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId, file.fileId,
        mcountAddress, retMcountAddress, threadProfilingAddress))
    }

    /**
     * These queries read only the local map. A handle that was never mapped, or has been closed,
     * makes the map lookup throw NoSuchElementException.
     */
    override def loadElfSection(file: ElfFile, name: String): Array[Byte] = mappedElfFiles(file.fileId).getSection(name)

    override def loadElfSymbols(file: ElfFile, name: String): Map[String, ElfSymbol] = mappedElfFiles(file.fileId).getSymbols(name)

    override def getElfSections(file: ElfFile): List[String] = mappedElfFiles(file.fileId).getSectionList

    override def getRuntimeContext(file: ElfFile): RuntimeContext = mappedElfFiles(file.fileId).getRuntimeContext

    /**
     * ReentrantLock is reentrant and owned by a thread: release must come from the thread that
     * took it, or unlock throws IllegalMonitorStateException.
     */
    override def takeExecutionLock(context: DpuContext): Unit = jniContext(context).executionLock.lock()

    override def releaseExecutionLock(context: DpuContext): Unit = jniContext(context).executionLock.unlock()

    /**
     * A context of any other class throws ClassCastException here.
     */
    private def jniContext(context: DpuContext): JNIContext = context.asInstanceOf[JNIContext]

    private def onDevice(context: DpuContext, action: String)(call: JNIContext => Boolean): BackendAttempt[DpuContext] = {
      val ctx = jniContext(context)
      // The context passed in is returned as is; the call's Boolean result only decides success or
      // failure.
      checked(action)(call(ctx)).map(_ => context)
    }

    private def faultSnapshot(ctx: JNIContext): BackendAttempt[DpuFaultResult] =
      // A null result from the device becomes an error.
      checked("read the fault state")(jni.initializeFaultProcess(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId))

    private def faultDump(fault: DpuFaultResult): DpuContextDump =
      // A fault's thread index is kept only when its flag is set. For example, dmaFault false with
      // index 5 gives None.
      DpuContextDump.faulting(fault.faultContextPointer, fault.pcs, fault.runningThreads,
        Some(fault.bkpFaultThreadIndex).filter(_ => fault.bkpFault), Some(fault.dmaFaultThreadIndex).filter(_ => fault.dmaFault),
        Some(fault.memFaultThreadIndex).filter(_ => fault.memFault))

    /** A breakpoint (id 0), a runtime system fault (any other id, its code), a DMA or memory fault. */
    private def faulted(ctx: JNIContext, fault: DpuFaultResult): (DpuContext, DpuState) = {
      // For example, a runtime fault with id 3 on thread 1 at pc 7 leaves the breakpoint slot None
      // and fills the last slot with (1, 7, 3).
      def at(isSet: Boolean, thread: Int) = if (isSet) Some((thread, fault.pcs(thread).toInt)) else None
      (ctx.copy(dump = faultDump(fault)), DpuFaultState(
        at(fault.bkpFault && fault.bkpFaultId == 0, fault.bkpFaultThreadIndex),
        at(fault.dmaFault, fault.dmaFaultThreadIndex),
        at(fault.memFault, fault.memFaultThreadIndex),
        at(fault.bkpFault && fault.bkpFaultId != 0, fault.bkpFaultThreadIndex).map { case (t, pc) => (t, pc, fault.bkpFaultId) }))
    }

    private def stopped(ctx: JNIContext): BackendAttempt[DpuContext] =
      // The dump keeps the snapshot's fault context pointer and running threads.
      faultSnapshot(ctx).map(fault => ctx.copy(dump = DpuContextDump.stopped_threads(fault.faultContextPointer, fault.runningThreads)))

    /** The enabled DPUs of the context's rank, this context standing for its own DPU. */
    private def rankMembers(ctx: JNIContext): List[JNIContext] =
      (for {
        // The members are found in the same order as newDpu's search. The other members are copies
        // of this context and share its rank pointer, description and lock object.
        ci <- 0 until ctx.description.nrOfControlInterfaces
        dpu <- 0 until ctx.description.nrOfDpusPerControlInterface
        if jni.isDpuEnabled(ctx.contextPointer, ci, dpu)
      } yield if (ci == ctx.controlInterfaceId && dpu == ctx.dpuId) ctx else ctx.copy(controlInterfaceId = ci, dpuId = dpu)).toList

    /**
     * Polls until the DPU has stopped or is in fault, holding the execution lock only while polling
     * so that the log reader can take turns with the run.
     */
    @scala.annotation.tailrec
    private def runUntilStopOrFault(ctx: JNIContext): BackendAttempt[(DpuContext, DpuState)] = {
      // The lock covers only the poll, and finally releases it even if the poll throws. Between
      // polls another thread can take it.
      ctx.executionLock.lock()
      // A null poll or an internal error ends with an error. A fault builds the fault state from a
      // new snapshot. Not running means stopped. Otherwise the method sleeps 1 ms and polls again.
      // Being tail-recursive, it loops without growing the stack, and nothing limits the number of
      // polls.
      val poll = try jni.pollDpu(ctx.contextPointer, ctx.controlInterfaceId, ctx.dpuId) finally ctx.executionLock.unlock()
      if (poll == null || poll.internalError) ErrorInBackend("device failed to poll").asError
      else if (poll.isInFault) faultSnapshot(ctx).map(faulted(ctx, _))
      else if (!poll.isRunning) (ctx.copy(dump = DpuContextDump.stopped), DpuStoppedState: DpuState).asSuccess
      else {
        Thread.sleep(1)
        runUntilStopOrFault(ctx)
      }
    }

    private def fromFile(path: String): BackendAttempt[ByteBuffer] =
      // The whole file is read into memory, and its views are little-endian.
      scala.util.Try(ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN))
        .fold(e => ErrorInBackend(s"cannot read $path: ${e.getMessage}").asError, _.asSuccess)

    private def toFile(path: String, size: Int)(fill: ByteBuffer => Any): BackendAttempt[Unit] =
      scala.util.Try {
        // The buffer is exactly size bytes and fill writes from position 0. A fill that exceeds it
        // throws, and Try turns that into an error. Files.write creates the file or truncates an
        // existing one.
        val buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        fill(buffer)
        Files.write(Paths.get(path), buffer.array)
      }.fold(e => ErrorInBackend(s"cannot write $path: ${e.getMessage}").asError, _ => ().asSuccess)
  }
}
