/*
 * Serves debug reads and writes of a DPU's MRAM, which the backend reaches in aligned 8-byte words
 * on MRAM number 1. Each request is first clamped to non-negative offsets and to the description's
 * dbgMramSizeInBytes by safelyAdjustToMramBoundary, then widened to word boundaries. Reads fetch
 * the widened range and slice the requested bytes back out. Writes first read back the partial
 * words at either end, so neighbouring bytes keep their MRAM contents, then write the whole
 * widened range. dumpMemory builds on readFromMemory and pairs each 4-byte Int with its address
 * for DumpIntResponse.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.buffers.MramConverters
import com.ralvinix.dpuservice.commons.entity.CommonStatus
import com.ralvinix.dpuservice.server.backend.Backend.BackendAttempt
import com.ralvinix.dpuservice.server.backend.{Backend, DpuContext}
import com.ralvinix.idioms.Challenges.challenge._
import scalaz.{-\/, \/-}

object MramDebugService extends MemoryService[Int] {
  override val dumpMemory
      : (DpuContext, Int, Int) => BackendAttempt[Seq[(Int, Int)]] =
    (c, f, l) =>
      // l is inclusive, as maxMemory, its default, is the highest byte address. When l < f the
      // read is empty.
      readFromMemory(c, f, l - f + 1)
        .map(byteArray => byteArrayToIntSeq(byteArray, f))
  /**
   * Example: firstIndex 16 with three converted Ints gives the addresses 16, 20 and 24.
   */
  private def byteArrayToIntSeq(bytes: Array[Byte],
                                firstIndex: Int): Seq[(Int, Int)] = {
    val intArray = MramConverters.bytesToInts(bytes)
    // Pairs each converted Int with its byte address, which starts at firstIndex and grows by four
    // per Int.
    intArray.foldLeft((firstIndex, List.empty[(Int, Int)]))(
      (acc, eachInt) => (acc._1 + 4, acc._2 :+ (acc._1, eachInt)))._2
  }
  /**
   * Both maxima are the last valid byte address, so they use the same formula; a 1024-byte MRAM
   * gives 1023.
   */
  override val maxMemory: DpuContext => Int = context =>
    context.description.dbgMramSizeInBytes - 1
  override val maxMemoryInStandardUnit: (DpuContext) => Int = context =>
    context.description.dbgMramSizeInBytes - 1
  override val response: Seq[(Int, Int)] => DumpResponse = DumpIntResponse

  override def readFromMemory
    : (DpuContext, Int, Int) => BackendAttempt[Array[Byte]] =
    (c, requestedOffset, requestedLength) => {
      // Negative offsets and lengths are clamped to zero before the bound check, so the address
      // arithmetic below never starts from a negative value.
      val offset = Math.max(0, requestedOffset)
      val length = Math.max(0, requestedLength)
      safelyAdjustToMramBoundary(offset,
                                 length,
                                 c.description.dbgMramSizeInBytes) match {
        // A range that begins at or past the end of MRAM, or has zero length, yields an empty
        // array without calling the backend.
        case 0 => new Array[Byte](0).asSuccess
        case available => {
          // MRAM is accessed by aligned 8-byte words: widen the range, then cut out the requested bytes
          val adjustedOffset = offset & 0xfffffff8
          // Example: offset 13 with 10 available bytes gives adjustedOffset 8 and offsetDiff 5,
          // and adjustedLength (10 + 5 + 7) rounded down to a multiple of 8, which is 16.
          val offsetDiff = offset - adjustedOffset
          val adjustedLength = (available + offsetDiff + 7) & 0xfffffff8
          val destination = new Array[Byte](adjustedLength)

          Backend
            .forType(c.dpuType)
            .copyFromMramNumber(c,
                                adjustedOffset,
                                adjustedLength,
                                destination,
                                mramNumber = 1) match {
            case -\/(cause) => cause.asError[Array[Byte]]
            case \/-(_) =>
              // Continuing the example, bytes 5 to 14 of the 16 fetched are returned. available
              // never exceeds length, so the min always picks available.
              destination
                .slice(offsetDiff, offsetDiff + Math.min(length, available))
                .asSuccess
          }
        }
      }
    }

  override def writeIntoMemory
    : (DpuContext, Int, Array[Byte]) => BackendAttempt[CommonStatus] =
    (c, requestedOffset, data) => {
      // Bytes of data that would fall past the MRAM limit are dropped, because only the first
      // available bytes are copied or written.
      val offset = Math.max(0, requestedOffset)
      safelyAdjustToMramBoundary(offset,
                                 data.length,
                                 c.description.dbgMramSizeInBytes) match {
        case 0 => CommonStatus.Ok.asSuccess
        case available =>
          // MRAM is written by aligned 8-byte words: the bytes around the data are read back first
          val adjustedOffset = offset & 0xfffffff8
          val offsetDiff = offset - adjustedOffset
          val adjustedLength = (available + offsetDiff + 7) & 0xfffffff8
          val destination: BackendAttempt[Array[Byte]] =
            // When the offset is aligned and available is a multiple of 8, no padding is needed
            // and data is written directly.
            if (adjustedLength != available) {
              val buffer = new Array[Byte](adjustedLength)
              Array.copy(data, 0, buffer, offsetDiff, available)
              val prefixResult: BackendAttempt[CommonStatus] =
                // The first word is read back only when the data starts inside it; its leading
                // offsetDiff bytes fill the buffer's head.
                if (offsetDiff != 0) {
                  val prefix = new Array[Byte](8)
                  Backend
                    .forType(c.dpuType)
                    .copyFromMramNumber(c,
                                        adjustedOffset,
                                        8,
                                        prefix,
                                        mramNumber = 1) match {
                    case -\/(cause) => cause.asError[CommonStatus]
                    case \/-(_) =>
                      Array.copy(prefix, 0, buffer, 0, offsetDiff)
                      CommonStatus.Ok.asSuccess
                  }
                } else {
                  CommonStatus.Ok.asSuccess
                }
              val suffixResult: BackendAttempt[CommonStatus] =
                prefixResult match {
                  case -\/(cause) => cause.asError[CommonStatus]
                  case \/-(_) =>
                    // Example: offset 13 and 6 bytes end at relative byte 11, so endOffset is 8,
                    // the word at address 16 is read, and its bytes 3 to 7 fill buffer positions
                    // 11 to 15. For a range inside one word, endOffset is 0 and the same word is
                    // read a second time.
                    if ((available + offsetDiff) % 8 != 0) {
                      val endOffset = (available + offsetDiff) & 0xfffffff8
                      val suffix = new Array[Byte](8)
                      Backend
                        .forType(c.dpuType)
                        .copyFromMramNumber(c,
                                            adjustedOffset + endOffset,
                                            8,
                                            suffix,
                                            mramNumber = 1) match {
                        case -\/(cause) => cause.asError[CommonStatus]
                        case \/-(_) =>
                          Array.copy(suffix,
                                     available + offsetDiff - endOffset,
                                     buffer,
                                     available + offsetDiff,
                                     adjustedLength - (available + offsetDiff))
                          CommonStatus.Ok.asSuccess
                      }
                    } else {
                      CommonStatus.Ok.asSuccess
                    }
                }
              // A failed prefix read passes through suffixResult, so any read failure stops the
              // write before copyToMramNumber.
              suffixResult.map(_ => buffer)
            } else {
              data.asSuccess
            }
          destination match {
            case -\/(cause) => cause.asError[CommonStatus]
            case \/-(dest) =>
              Backend
                .forType(c.dpuType)
                .copyToMramNumber(c,
                                  adjustedOffset,
                                  dest,
                                  adjustedLength,
                                  mramNumber = 1) match {
                case -\/(cause) => cause.asError[CommonStatus]
                case \/-(_)     => CommonStatus.Ok.asSuccess
              }
          }
      }
    }

  /**
   * Returns how many bytes from offset fit below limit, or 0 if offset is already at or past it.
   */
  private def safelyAdjustToMramBoundary(offset: Int,
                                         length: Int,
                                         limit: Int): Int =
    if (offset >= limit) {
      0
    } else {
      // The sum is taken as a Long so that a large length cannot overflow Int; offset 1020, length
      // 10 and limit 1024 give 4.
      val maxAddress = Math.min(limit, offset.toLong + length).toInt
      Math.max(0, maxAddress - offset)
    }

}
