/*
 * MramService reads, writes and dumps a DPU's MRAM through the backend chosen by the context's DPU
 * type, clamping every request to the device's MRAM size. Reads and writes widen the range to
 * 8-byte aligned bounds. Reads fetch the aligned range and slice out the requested bytes. Writes
 * first read back the partial words at each end, so bytes outside the request keep their values,
 * then write the whole aligned buffer. Dumps read a 4-byte aligned range and pair each word's
 * address with its Int value.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpuservice.server.backend.Backend
import com.ralvinix.dpuservice.commons.entity.CommonStatus
import com.ralvinix.dpuservice.commons.entity.CommonStatus.Ok
import com.ralvinix.dpuservice.server.backend.{BackendError, DpuContext}
import com.ralvinix.idioms.Challenges.challenge._
import com.ralvinix.buffers.MramConverters

import scalaz.{-\/, \/-}

object MramService extends MemoryService[Int] {

  /**
   * Counts how many bytes of [offset, offset+length) fall below limit, summing as Long so a large
   * length cannot overflow; e.g. offset 10, length 20, limit 24 gives 14.
   */
  private def safelyAdjustToMramBoundary(offset: Int, length: Int, limit: Int): Int = {
    if (offset >= limit) {
      0
    } else {
      val maxAddress = math.min(limit, offset.toLong + length).toInt
      math.max(0, maxAddress - offset)
    }
  }

  override def readFromMemory: (DpuContext, Int, Int) => Backend.BackendAttempt[Array[Byte]] =
    (c, requestedOffset, requestedLength) => {
      val offset: Int = math.max(0, requestedOffset)
      val length: Int = math.max(0, requestedLength)
      val available = safelyAdjustToMramBoundary(offset, length, c.description.mramSizeInBytes)

      available match {
        case 0 =>
          new Array[Byte](0).asSuccess
        case _ =>
          // MRAM transfers work on 8-byte aligned ranges
          val adjustedOffset = offset & ~7
          // For offset 13 with 6 available bytes: adjustedOffset 8, offsetDiff 5, adjustedLength
          // (6+5+7)&~7 = 16, so bytes 8..23 are fetched.
          val offsetDiff = offset - adjustedOffset
          val adjustedLength = (available + offsetDiff + 7) & ~7
          val destination = new Array[Byte](adjustedLength)

          Backend.forType(c.dpuType).copyFromMramNumber(c, adjustedOffset, adjustedLength, destination, 0)
          match {
            case -\/(cause) => cause.asError[Array[Byte]]
            // Since available never exceeds length, the slice is exactly the available bytes,
            // starting offsetDiff into the aligned buffer.
            case \/-(_) => destination.slice(offsetDiff, offsetDiff + Math.min(length, available)).asSuccess
          }
      }
    }

  override def writeIntoMemory: (DpuContext, Int, Array[Byte]) => Backend.BackendAttempt[CommonStatus] =
    (c, requestedOffset, bytes) => {
      val offset: Int = math.max(0, requestedOffset)
      val length: Int = bytes.length
      val available = safelyAdjustToMramBoundary(offset, length, c.description.mramSizeInBytes)

      available match {
        case 0 =>
          Ok.asSuccess
        case _ =>
          // MRAM transfers work on 8-byte aligned ranges: the bytes around the data are read back to be preserved
          val adjustedOffset = offset & ~7
          val offsetDiff = offset - adjustedOffset
          val adjustedLength = (available + offsetDiff + 7) & ~7

          {
            // Equality holds only when offsetDiff is 0 and available is a multiple of 8, so no
            // surrounding bytes need preserving.
            if (adjustedLength != available) {
              val buffer = new Array[Byte](adjustedLength)

              Array.copy(bytes, 0, buffer, offsetDiff, available)

              val prefixResult = {
                if (offsetDiff != 0) {
                  val prefix = new Array[Byte](8)
                  Backend.forType(c.dpuType).copyFromMramNumber(c, adjustedOffset, 8, prefix, 0) match {
                    case -\/(cause) => cause.asError[CommonStatus]
                    case \/-(_) => Array.copy(prefix, 0, buffer, 0, offsetDiff); Ok.asSuccess
                  }
                } else {
                  Ok.asSuccess[BackendError]
                }
              }

              val suffixResult = prefixResult match {
                case -\/(cause) => cause.asError[CommonStatus]
                case \/-(_) =>
                  // The word holding the end of the data is read back when the data stops
                  // mid-word. For offset 13 with 6 available bytes, the end is 11, endOffset 8, so
                  // the word at MRAM 16 is read and its bytes 3..7 fill buffer 11..15.
                  if ((available + offsetDiff) % 8 != 0) {
                    val endOffset = (available + offsetDiff) & ~7
                    val suffix = new Array[Byte](8)
                    Backend.forType(c.dpuType).copyFromMramNumber(c, adjustedOffset + endOffset, 8, suffix, 0) match {
                      case -\/(cause) => cause.asError[CommonStatus]
                      case \/-(_) => Array.copy(suffix, (available + offsetDiff) - endOffset, buffer, available + offsetDiff, adjustedLength - (available + offsetDiff)); Ok.asSuccess
                    }
                  } else {
                    Ok.asSuccess[BackendError]
                  }
              }

              // The buffer is written only when both read-backs succeeded; the first backend error
              // short-circuits to the outer match.
              suffixResult.map(_ => buffer)
            } else {
              bytes.asSuccess[BackendError]
            }
          } match {
            case -\/(cause) => cause.asError[CommonStatus]
            case \/-(dest) =>
              Backend.forType(c.dpuType).copyToMramNumber(c, adjustedOffset, dest, adjustedLength, 0)
              match {
                case \/-(_) => Ok.asSuccess
                case -\/(cause) => cause.asError[CommonStatus]
              }
          }
      }
    }

  override val dumpMemory: (DpuContext, Int, Int) => Backend.BackendAttempt[Seq[(Int, Int)]] = (c, f, l) => {
    val start = math.max(0, f)
    val last = math.min(l, c.description.mramSizeInBytes - 1)

    if (last < start) {
      Seq.empty[(Int, Int)].asSuccess[BackendError]
    } else {
      // For f 5 and l 10: first 4, length ((10+4)&~3)-4 = 8, giving words at addresses 4 and 8; l
      // is capped at the last MRAM byte.
      val first = start & ~3
      val length = ((last + 4) & ~3) - first

      val mem = new Array[Byte](length)
      Backend.forType(c.dpuType).copyFromMramNumber(c, first, length, mem, 0)
        .map { _ =>
          val array: Array[Int] = MramConverters.bytesToInts(mem)
          array
            .zipWithIndex
            .map(p => (first + (p._2 * 4), p._1))
            .toSeq
        }
    }
  }

  override val response: Seq[(Int, Int)] => DumpResponse =
    DumpIntResponse

  /**
   * The last valid byte address, not the size; the standard-unit variant returns the same value.
   */
  override val maxMemory: DpuContext => Int =
    (_: DpuContext).description.mramSizeInBytes - 1

  override val maxMemoryInStandardUnit: DpuContext => Int =
    (_: DpuContext).description.mramSizeInBytes - 1
}
