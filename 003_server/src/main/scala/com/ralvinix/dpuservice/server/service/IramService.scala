/*
 * Reads and writes a DPU's instruction memory (IRAM), where each instruction is held as a 64-bit
 * Long. Requested ranges are clamped to the IRAM size from the context description. The backend
 * chosen by the DPU type then copies the Longs in or out. Byte-array reads and writes convert each
 * Long to and from 8 bytes, its low 32-bit word first and then its high word. The dump path
 * instead returns each Long paired with its instruction address.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.Longword
import com.ralvinix.dpuservice.commons.entity.CommonStatus
import com.ralvinix.dpuservice.server.backend.Backend.BackendAttempt
import com.ralvinix.dpuservice.server.backend.{Backend, DpuContext}
import com.ralvinix.idioms.Challenges.challenge._

import scala.math.{max, min}
import scalaz.{-\/, \/-}

object IramService extends MemoryService[Long] {
  override val dumpMemory: (DpuContext, Int, Int) => Backend.BackendAttempt[Seq[(Int, Long)]] = (c, f, l) => {
    // The range includes both ends, so f=10 and l=12 give 3 instructions labelled 10, 11 and 12;
    // these bounds reach the backend unclamped.
    val length = l - f + 1
    val mem = new Array[Long](length)
    Backend.forType(c.dpuType)
      .copyFromIram(c, f, length, mem) map { _ =>
      mem.zipWithIndex.map{ case (value, offset) => (f+offset, value) }.toSeq
    }
  }
  /**
   * This is the index of the last instruction, not the count, so an IRAM of 4096 instructions
   * gives 4095.
   */
  override val maxMemory: DpuContext => Int = context => context.description.iramSizeInInstructions - 1
  override val maxMemoryInStandardUnit: DpuContext => Int = context => context.description.iramSizeInInstructions - 1
  override val response: Seq[(Int, Long)] => DumpResponse = DumpLongResponse

  override def readFromMemory: (DpuContext, Int, Int) => BackendAttempt[Array[Byte]] =
    (c: DpuContext, requested_first_instruction: Int, requested_nr_instructions: Int) => {
      // Clamping to 0 means a negative count gives an empty result rather than a negative array
      // size.
      val nrInstructions = max(0, requested_nr_instructions)
      val firstInstruction = max(0, requested_first_instruction)
      safelyAdjustToIramBoundary(
        nrInstructions,
        firstInstruction,
        c.description.iramSizeInInstructions) match {
        // There is nothing to copy, so the backend is never called.
        case 0 => (new Array[Byte](0)).asSuccess
        case adjusted => {
          val destination = new Array[Long](adjusted)
          Backend.forType(c.dpuType).copyFromIram(
            c,
            firstInstruction,
            adjusted,
            destination) match {
            case -\/(cause) => cause.asError[Array[Byte]]
            case \/-(_) =>
              // Each instruction becomes 8 bytes, so the result holds 8 × adjusted bytes.
              convertLongArrayToByteArray(destination).asSuccess
          }
        }
      }
  }

  override def writeIntoMemory: (DpuContext, Int, Array[Byte]) => BackendAttempt[CommonStatus] =
    (c: DpuContext, requested_first_instruction: Int, data: Array[Byte]) => {
      val firstInstruction = max(0, requested_first_instruction)
      // Integer division counts only whole instructions, so 20 bytes give 2 and the trailing 4
      // bytes are not written.
      val adjusted = safelyAdjustToIramBoundary(data.length / 8, firstInstruction,
        c.description.iramSizeInInstructions)
      if (adjusted == 0) {
        CommonStatus.Ok.asSuccess
      } else {
        val long_array = convertByteArrayToLongArray(data, adjusted)
        Backend.forType(c.dpuType).copyToIram(c, firstInstruction, long_array, adjusted) match {
          case \/-(_) => CommonStatus.Ok.asSuccess
          case -\/(cause) => cause.asError[CommonStatus]
        }
      }
    }

  // @returns 0 if first is out of range or nrInstructions is 0
  private def safelyAdjustToIramBoundary(nrInstructions: Int, first: Int, maxNrInstructions: Int): Int =
    if (first >= maxNrInstructions)
      0
    else {
      // The sum is taken as a Long so a huge count plus first cannot overflow Int; with size 4096,
      // first 4090 and count 10 this gives min(4100, 4096) - 4090 = 6.
      val maxInstruction = min(nrInstructions.toLong + first, maxNrInstructions).toInt
      max(0, maxInstruction - first)
    }

  private def convertLongArrayToByteArray(data: Array[Long]): Array[Byte] = {
    val result = new Array[Byte](8 * data.length)
    for (i <- 0 until 8 * data.length by 8) {
      val thisLong = data(i / 8)
      val ls_word = thisLong.toInt
      // Only the low 32 bits survive toInt, so the sign fill from the arithmetic shift does not
      // matter.
      val ms_word = (thisLong >> 32).toInt
      val ls_bytes = Longword.fromInteger(ls_word).getBytes
      val ms_bytes = Longword.fromInteger(ms_word).getBytes

      // In each 8-byte slot the low word fills bytes 0–3 and the high word bytes 4–7, in the order
      // getBytes returns them.
      result(i) = ls_bytes(0)
      result(i + 1) = ls_bytes(1)
      result(i + 2) = ls_bytes(2)
      result(i + 3) = ls_bytes(3)
      result(i + 4) = ms_bytes(0)
      result(i + 5) = ms_bytes(1)
      result(i + 6) = ms_bytes(2)
      result(i + 7) = ms_bytes(3)
    }
    result
  }

  private def convertByteArrayToLongArray(data: Array[Byte], nbOfInstructions: Int): Array[Long] = {
    val long_array = new Array[Long](nbOfInstructions)
    for (i <- 0 until nbOfInstructions) {
      val ls_word = bytesToLongword(data, 8 * i)
      val ms_word = bytesToLongword(data, 8 * i + 4)

      long_array(i) = forgeLongFromLsAndMsWord(ls_word, ms_word)
    }
    long_array
  }

  // Missing bytes past the end of data are padded with zeros
  private def bytesToLongword(data: Array[Byte], index: Int): Longword = {
    val paddingValue = 0.toByte
    val b0 = if (index < data.length) data(index) else paddingValue
    val b1 = if (index + 1 < data.length) data(index + 1) else paddingValue
    val b2 = if (index + 2 < data.length) data(index + 2) else paddingValue
    val b3 = if (index + 3 < data.length) data(index + 3) else paddingValue
    Longword.fromBytesInOrder(Array[Byte](b0, b1, b2, b3))
  }

  private def unsignedByte(lw: Longword, i: Int): Long = {
    // Masking with 0xFF stops a negative byte from sign-extending and setting higher bits when it
    // is OR-ed into the Long.
    lw.getByte(i) & 0xFF
  }

  // Assembles a 64-bit value from the bytes of both words, least significant byte first
  private def forgeLongFromLsAndMsWord(lsw: Longword, msw: Longword): Long =
    unsignedByte(lsw, 0) | unsignedByte(lsw, 1) << 8 | unsignedByte(lsw, 2) << 16 | unsignedByte(lsw, 3) << 24 | unsignedByte(msw, 0) << 32 | unsignedByte(msw, 1) << 40 | unsignedByte(msw, 2) << 48 | unsignedByte(msw, 3) << 56

  def dumpToByteArray(from : DumpLongResponse): Array[Byte] = {
    // Addresses are dropped, and the bytes follow the order of the dump entries.
    convertLongArrayToByteArray(from.dump.map(_._2).toArray)
  }
}
