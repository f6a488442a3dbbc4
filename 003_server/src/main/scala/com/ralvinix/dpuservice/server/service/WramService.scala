/*
 * Reads and writes a DPU's WRAM through the backend chosen by the context's DPU type, converting
 * between 32-bit words and bytes. dumpMemory, write and getWramBlock take byte offsets and work on
 * whole words, while readFromMemory and writeIntoMemory take word indexes and clip requests to the
 * WRAM size. getWramBytes builds on getWramBlock, which goes through the inherited dump and
 * expects DumpIntResponse from the response function below.
 */
package com.ralvinix.dpuservice.server.service

import java.nio.{ByteBuffer, ByteOrder}

import com.ralvinix.Longword
import com.ralvinix.dpuservice.commons.entity.{CommonStatus, IllegalMemoryAccess}
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.backend.Backend.BackendAttempt
import com.ralvinix.dpuservice.server.backend.{Backend, DpuContext}
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import scalaz.{-\/, \/-}

object WramService extends MemoryService[Int] {
  import com.ralvinix.idioms.Challenges.challenge._
  /**
   * f and l are byte offsets rounded down to words, with l's word included; e.g. f=5, l=12 gives
   * firstWord 1 and 3 words, keyed by byte offsets 4, 8 and 12.
   */
  override val dumpMemory: (DpuContext, Int, Int) => BackendAttempt[Seq[(Int, Int)]] = (c, f, l) => {
    val firstWord: Int = f / 4 //from
    val nbOfWords: Int = l / 4 - firstWord + 1 //length
    val mem: Array[Int] = new Array[Int](nbOfWords)
    Backend.forType(c.dpuType).copyFromWram(c, firstWord, nbOfWords, mem) map {
      _ => mem.zipWithIndex.map(tuple => ((firstWord + tuple._2) * 4, tuple._1)).toSeq
    }
  }

  /**
   * The bound is WRAM size in bytes; offset / 4 drops the low bits, so an unaligned offset writes
   * the word containing it.
   */
  def write(dpuContext: DpuContext, offset: Int, value: Int):Attempt[CommonStatus] = {
    if(offset >= dpuContext.description.wramSizeInWords * 4)
      new StandardServiceError(IllegalMemoryAccess.message).asError
    else {
      Backend.forType(dpuContext.dpuType).copyToWram(dpuContext, offset / 4, Array[Int](value), 1) match {
        case -\/(cause) => new StandardServiceError(cause.getCause).asError
        case _ => CommonStatus.Ok.asSuccess
      }
    }
  }

  private[service] def getWramBlock(dpuContext: DpuContext, from: Int, length: Int) : Attempt[Array[Byte]] = {
    // The end passed is the offset of the last word wanted, with length rounded up to whole words;
    // e.g. from=6, length=7 gives 4 + 8 - 4 = 8, covering words at 4 and 8.
    dump(dpuContext, alignedOffset(from), Some(alignedOffset(from) + alignedOffset(length + 3) - 4)) match {
      case -\/(e) => -\/(e)
      case \/-(wramDump) => wramDump match {
        // Each dumped word becomes four little-endian bytes, in dump order.
        case DumpIntResponse(dump) => dump.flatMap(e => ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(e._2).array()).toArray.asSuccess
        case _: DumpLongResponse => new StandardServiceError("Wram dump should be int values").asError
      }
    }
  }

  /** The bytes from the one asked for on: the block of whole words holding them, less its leading bytes. */
  private[service] def getWramBytes(dpuContext: DpuContext, from: Int, length: Int): Attempt[Array[Byte]] =
    // Adding the misalignment makes the block reach the last requested byte; e.g. from=6, length=5
    // fetches words 4 and 8 (8 bytes) and drops 2, leaving bytes 6 to 11.
    getWramBlock(dpuContext, from, length + (from & 0x3)).map(_.drop(from & 0x3))

  private def alignedOffset(offset: Int) = {
    // Clears the two low bits, rounding down to a multiple of 4; e.g. 7 gives 4.
    offset & 0xfffffffc
  }

  /**
   * Highest valid byte offset; the next line gives the highest word index.
   */
  override val maxMemory: DpuContext => Int = context => context.description.wramSizeInWords * 4 - 1
  override val maxMemoryInStandardUnit: DpuContext => Int = _.description.wramSizeInWords - 1

  override val response: Seq[(Int, Int)] => DumpResponse = DumpIntResponse

  private def safelyAdjustNrWordsInWramBoundary(nrWords: Int, fromIndex: Int, maxWordLimit: Int): Int = {
    // Summing in Long keeps a huge nrWords from overflowing; e.g. nrWords=10, fromIndex=1020,
    // limit 1024 gives 4.
    val lastWord = Math.min(fromIndex.toLong + nrWords, maxWordLimit).toInt
    lastWord - fromIndex
  }

  /**
   * Offset and length are in words; negatives clamp to 0, and the result holds 4 bytes per word
   * copied.
   */
  override def readFromMemory: (DpuContext, Int, Int) => BackendAttempt[Array[Byte]] = (c, requestedOffset, requestedLength) => {
    val sizeInWords: Int = c.description.wramSizeInWords
    val firstWordIndex: Int = Math.max(0, requestedOffset)
    val numberOfWords : Int = Math.max(0, requestedLength)
    // Outside WRAM boundary read are ignored
    if(firstWordIndex >= sizeInWords) new Array[Byte](0).asSuccess
    else {
      val n = safelyAdjustNrWordsInWramBoundary(numberOfWords, firstWordIndex, sizeInWords)
      if (n <= 0) new Array[Byte](0).asSuccess
      else {
        val destination = new Array[Int](n)
        Backend.forType(c.dpuType).copyFromWram(c, firstWordIndex, n, destination) match {
          case -\/(cause) => cause.asError
          case _ => convertIntArrayToByteArray(destination).asSuccess
        }
      }
    }
  }

  override def writeIntoMemory: (DpuContext, Int, Array[Byte]) => BackendAttempt[CommonStatus] = (c, requestedOffset, data) => {
    val firstWordIndex = Math.max(0, requestedOffset)
    val sizeInWords = c.description.wramSizeInWords
    // Outside WRAM boundary writes are ignored
    if(firstWordIndex >= sizeInWords) CommonStatus.Ok.asSuccess
    else {
      // Integer division ignores a trailing partial word of 1 to 3 bytes.
      val numberOfWords = data.length / 4
      val n = safelyAdjustNrWordsInWramBoundary(numberOfWords, firstWordIndex, sizeInWords)
      if (n <= 0) CommonStatus.Ok.asSuccess
      else {
        val intArray: Array[Int] = convertByteArrayToIntArray(data, n)
        Backend.forType(c.dpuType).copyToWram(c, firstWordIndex, intArray, n) match {
          case -\/(cause) => cause.asError
          case _ => CommonStatus.Ok.asSuccess
        }
      }
    }
  }

  private def convertByteArrayToIntArray(data: Array[Byte], nbOfWords: Int) = {
    val intArray = new Array[Int](nbOfWords)

    for (i <- 0 until nbOfWords) {
      // Word i takes bytes 4i to 4i+3.
      val word = bytesToLongword(data, 4 * i)
      intArray(i) = word.toInteger
    }

    intArray
  }

  private def bytesToLongword(data: Array[Byte], index: Int) = {
    val paddingValue = 0.toByte
    // Positions past the end of data read as zero.
    val b0 = if(index < data.length) data(index) else paddingValue
    val b1 = if(index + 1 < data.length) data(index + 1) else paddingValue
    val b2 = if(index + 2 < data.length) data(index + 2) else paddingValue
    val b3 = if(index + 3 < data.length) data(index + 3) else paddingValue
    Longword.fromBytesInOrder(Array[Byte](b0, b1, b2, b3))
  }

  private def convertIntArrayToByteArray(data: Array[Int]) = {
    val result = new Array[Byte](4 * data.length)
    for (i <- 0 until data.length * 4 by 4) {
      // Writes each word's bytes in the order getBytes returns them, four per word.
      val bytes = Longword.fromInteger(data(i / 4)).getBytes
      result(i) = bytes(0)
      result(i + 1) = bytes(1)
      result(i + 2) = bytes(2)
      result(i + 3) = bytes(3)
    }
    result
  }

}
