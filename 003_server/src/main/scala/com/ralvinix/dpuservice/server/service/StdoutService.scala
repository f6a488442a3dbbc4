/*
 * Exposes start, stop and fetch operations for a DPU's stdout log messages by delegating to
 * per-DPU message queues in DpuManager. Starting a queue registers a private gatherer that
 * DpuManager can call to read the DPU's stdout buffer. The gatherer reads the buffer's write
 * pointer from WRAM and the buffer's contents from MRAM. The MRAM read is done under the backend
 * execution lock while a fault is raised on the rank. Each public method turns an empty result
 * from DpuManager into an invalid-id error.
 */
package com.ralvinix.dpuservice.server.service

import java.nio.{ByteBuffer, ByteOrder}

import com.ralvinix.dpuservice.commons.entity.debugger.DpuId
import com.ralvinix.dpuservice.commons.entity.{CommonStatus, DpuLogMessages}
import com.ralvinix.dpuservice.server.backend.Backend.BackendAttempt
import com.ralvinix.dpuservice.server.backend.{Backend, DpuContext, ErrorInBackend}
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.idioms.Challenges.challenge._
import com.ralvinix.idioms.Challenges.OptionToChallenge
import scalaz.{-\/, \/-}

/**
  * Implementation of StdoutService which expose logging API
  */
object StdoutService extends Service {

  private object stdoutGatherer extends LogMessageGatherer {

    /**
     * Returns the numberOfWords words copied from MRAM.
     */
    override def getWordsFromMemory(dpuContext: DpuContext, firstWordIndex: Int, numberOfWords: Int): BackendAttempt[Seq[Int]] = {
      val backend = Backend.forType(dpuContext.dpuType)
      // Four bytes per word, so 3 words need a 12-byte buffer; the MRAM offset and length passed
      // below are also in bytes, so word index 5 becomes byte offset 20.
      val buffer = new Array[Byte](4 * numberOfWords)
      // Released after the comprehension, so an error result does not leave the lock held.
      backend.takeExecutionLock(dpuContext)
      // Once triggered, the fault is cleared, and a started fault process finalized, whether the
      // MRAM copy between them worked or not; an error of the copy is returned after.
      val result = for {
        _ <- backend.triggerFaultOnRank(dpuContext)
        // Bound with = rather than <-, so a failed initialization does not stop the fault from
        // being cleared; the copy runs only if initialization succeeded.
        faultProcess = backend.initializeFaultProcess(dpuContext)
        copy = faultProcess.flatMap(_ => backend.copyFromMramNumber(dpuContext, 4 * firstWordIndex, 4 * numberOfWords, buffer, 0))
        _ <- backend.clearFaultOnRank(dpuContext)
        faultContext <- faultProcess
        _ <- backend.finalizeFaultProcess(dpuContext, faultContext)
        _ <- copy
        // Decoding happens only after the copy succeeded, so stale buffer contents are never
        // returned.
        words = convertByteArrayToIntSeq(buffer)
      } yield (words)
      backend.releaseExecutionLock(dpuContext)
      result
    }

    /**
     * Reads little-endian 32-bit words, so bytes 01 00 00 00 give 1; the word count is the byte
     * length divided by 4.
     */
    private def convertByteArrayToIntSeq(bytes: Array[Byte]) : Seq[Int] = {
      val byteBuffer = ByteBuffer
        .wrap(bytes)
        .order(ByteOrder.LITTLE_ENDIAN);
      val intBuffer = byteBuffer.asIntBuffer()
      val array = new Array[Int](bytes.length/4)
      intBuffer.get(array)
      array.toSeq
    }

    private def getWritePointer(dpuContext: DpuContext, writePointerAddress: Int, bufferAddress: com.ralvinix.ElfSymbol): BackendAttempt[Int] = {
      // Single-element arrays are reused by every retry of rec and overwritten on each read.
      val firstRead = new Array[Int](1)
      val secondRead = new Array[Int](1)
      // Reads the write pointer twice, retrying until both reads agree and point inside the buffer
      def rec: BackendAttempt[Int] = {
        // The WRAM copy takes a word index, so the byte address is divided by 4.
        Backend.forType(dpuContext.dpuType).copyFromWram(dpuContext, writePointerAddress / 4, 1, firstRead) match {
          case error @ -\/(_) => error
          case \/-(_) =>
            Backend.forType(dpuContext.dpuType).copyFromWram(dpuContext, writePointerAddress / 4, 1, secondRead) match {
              case error @ -\/(_) => error
              case \/-(_) =>
                // The accepted range is half-open, so for a buffer at 256 with size 64, values 256
                // through 319 are accepted and 320 triggers a retry.
                if (firstRead(0) == secondRead(0) && firstRead(0) >= bufferAddress.getValue && firstRead(0) < bufferAddress.getValue + bufferAddress.getSize) firstRead(0).asSuccess else rec
            }
        }
      }
      rec
    }

    override def getBufferInfoFromMemory(dpuId: DpuId, dpuContext: DpuContext): BackendAttempt[LogMessageBufferInfo] = {
      for {
        // Each missing Option becomes an ErrorInBackend, and the first one missing ends the
        // comprehension.
        runtime <- DpuManager.getRuntime(dpuId).asChallenge(new ErrorInBackend("cannot find runtime context"))
        stdoutBufferAddress <- runtime.stdoutBufferAddress.asChallenge(new ErrorInBackend("cannot find stdout buffer address"))
        stdoutWritePointerAddress <- runtime.stdoutWritePointerAddress.asChallenge(new ErrorInBackend("cannot find stdout write pointer"))
        // The raw pointer value is passed on as the write index, together with the buffer's
        // address and size.
        writeIndex <- getWritePointer(dpuContext, stdoutWritePointerAddress.getValue, stdoutBufferAddress)
      } yield (LogMessageBufferInfo.fromKernelSpecification(stdoutBufferAddress.getValue, stdoutBufferAddress.getSize, writeIndex))
    }

    override def getPeriod: BackendAttempt[Int] = {
      // Returns a constant that does not depend on the DPU.
      100000.asSuccess
    }
  }

  def startLog(dpuContext: DpuContext, dpuId: DpuId): Attempt[CommonStatus] = {
    // None means DpuManager does not know this DPU id.
    DpuManager.initializeMessageQueue(dpuId, stdoutGatherer) match {
      case Some(_) => CommonStatus.Ok.asSuccess
      case None => new StandardServiceError(s"could not start logging messages: DPU $dpuId: invalid id").asError
    }
  }

  def stopLog(dpuContext: DpuContext, dpuId: DpuId): Attempt[CommonStatus] = {
    DpuManager.finalizeMessageQueue(dpuId) match {
      case Some(_) => CommonStatus.Ok.asSuccess
      case None => new StandardServiceError(s"could not stop logging messages: DPU $dpuId: invalid id").asError
    }
  }

  def getMessages(dpuContext: DpuContext, dpuId: DpuId): Attempt[DpuLogMessages] = {
    // Messages are taken through consumeMessages, and an unknown id gives an error instead of an
    // empty list.
    DpuManager.consumeMessages(dpuId) match {
      case Some(messages) => DpuLogMessages(messages).asSuccess
      case None => new StandardServiceError(s"could not get log messages: DPU $dpuId: invalid id").asError
    }
  }
}
