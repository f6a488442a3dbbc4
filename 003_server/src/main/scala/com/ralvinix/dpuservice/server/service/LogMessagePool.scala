/*
 * Keeps a bounded first-in, first-out buffer of log lines for a DPU, together with a read index
 * and a gatherer that fetches raw buffer words, the buffer layout and a polling period from the
 * backend. Adding and draining lines are synchronized on the pool instance. LogMessageBufferInfo
 * turns the byte-based address, size and write pointer reported by the kernel into word indices.
 */
package com.ralvinix.dpuservice.server.service

import java.util

import scala.collection.JavaConverters._
import com.ralvinix.dpuservice.server.backend.{Backend, DpuContext}
import com.ralvinix.dpuservice.commons.entity.debugger.DpuId
import com.ralvinix.properties.DpuServiceProperties

/**
 * A copy made by withReadIndex shares the same LinkedList object, so messages added through either
 * instance are seen by both.
 */
case class LogMessagePool(messages: util.LinkedList[String], readIndex: Int,
                          gatherer: LogMessageGatherer) {

  def consume: List[String] = synchronized {
    val listMessages = messages.asScala.toList
    messages.clear()

    listMessages
  }

  def addMessage(message: String): Unit = synchronized {
    // When the list has reached the configured size, the oldest line is dropped first. With a size
    // of 3 holding a, b, c, adding d leaves b, c, d.
    if (messages.size == DpuServiceProperties.serviceLogBufferSize) {
      messages.removeFirst()
    }
    messages.addLast(message)
  }

  def withReadIndex(index: Int): LogMessagePool = this.copy(readIndex = index)
}

case class LogMessageBufferInfo(firstWordIndex: Int, numberOfWordsInBuffer: Int, writeIndex: Int) {

  override def toString(): String =
    s"message buffer @word $firstWordIndex ($numberOfWordsInBuffer words) - write @$writeIndex"

  def isWriteIndexWithinPool =
    // The write index stays in bytes while the buffer size is in words, so the bound is 4 times
    // the word count: 16 words accept 0 to 63.
    writeIndex >= 0 && writeIndex < 4 * numberOfWordsInBuffer
}

object LogMessageBufferInfo {
  def fromKernelSpecification(bufferAddress: Int, bufferSizeInBytes: Int, writePointer: Int) =
    // Integer division truncates: address 256 becomes word 64, and a 100-byte buffer becomes 25
    // words.
    LogMessageBufferInfo(bufferAddress / 4, bufferSizeInBytes / 4, writePointer)
}

object LogMessagePool {
  def empty(gatherer: LogMessageGatherer): LogMessagePool = LogMessagePool(new util.LinkedList[String](), 0, gatherer)
}

trait LogMessageGatherer {
  def getWordsFromMemory(dpuContext: DpuContext, firstWordIndex: Int, numberOfWords: Int): Backend.BackendAttempt[Seq[Int]]

  def getBufferInfoFromMemory(dpuId: DpuId, dpuContext: DpuContext): Backend.BackendAttempt[LogMessageBufferInfo]

  def getPeriod: Backend.BackendAttempt[Int]
}
