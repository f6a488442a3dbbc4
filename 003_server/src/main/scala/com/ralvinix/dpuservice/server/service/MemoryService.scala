/*
 * Gives memory access for one kind of DPU memory, generic over the element type T of dumped cells.
 * Implementations supply the backend functions for dumping, reading, writing and size limits. The
 * trait turns their scalaz disjunction results into Attempt values, and on a left it always
 * reports the cause of the backend error as a StandardServiceError. File-based read and write
 * build on readMemory and writeMemory through java.nio Files.
 */
package com.ralvinix.dpuservice.server.service

import java.nio.file.{Files, Paths}
import java.security.MessageDigest

import com.ralvinix.dpuservice.server.backend.{Backend, DpuContext}
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.dpuservice.commons.entity.{CommonStatus, MemoryHash}
import com.ralvinix.idioms.Challenges.challenge._

import scala.util.{Failure, Success, Try}
import scalaz.{-\/, \/-}

trait MemoryService[T] extends Service {

  def dumpMemory: (DpuContext, Int, Int) => Backend.BackendAttempt[Seq[(Int, T)]]

  def maxMemory: DpuContext => Int

  def maxMemoryInStandardUnit: DpuContext => Int

  def response: Seq[(Int, T)] => DumpResponse

  def readFromMemory: (DpuContext, Int, Int) => Backend.BackendAttempt[Array[Byte]]

  def writeIntoMemory: (DpuContext, Int, Array[Byte]) => Backend.BackendAttempt[CommonStatus]

  def hash(dpuContext: DpuContext): Attempt[MemoryHash] =
    // Reads from offset 0 with length maxMemoryInStandardUnit + 1, so that limit is treated as the
    // last valid index, inclusive.
    readFromMemory(dpuContext, 0, maxMemoryInStandardUnit(dpuContext) + 1) match {
      case -\/(cause) => StandardServiceError(cause.getCause).asError
      // OR-ing with 0x100 forces three hex digits so substring(1, 3) keeps a leading zero: byte
      // 0x0a becomes "10a" and then "0a".
      case \/-(dump) =>
        // Two hex digits per digest byte, in reversed byte order
        MemoryHash(MessageDigest.getInstance("MD5").digest(dump)
          .map(eachByte => Integer.toHexString(eachByte & 0xff | 0x100).substring(1, 3))
          .reverse.mkString("")).asSuccess
    }

  /**
   * Both offsets are inclusive and the last one defaults to maxMemory. With a maximum of 1023,
   * (10, None) dumps 10 to 1023. A reversed or out-of-range pair such as (10, Some(5)) gives an
   * empty response rather than an error.
   */
  def dump(dpuContext: DpuContext, firstOffset: Int, lastOffsetOption: Option[Int]): Attempt[DumpResponse] = {
    val lastOffset = lastOffsetOption.getOrElse(maxMemory(dpuContext))
    if (firstOffset > maxMemory(dpuContext)
      || lastOffset > maxMemory(dpuContext)
      || lastOffset < firstOffset
      || firstOffset < 0
      || lastOffset < 0) {
      // Return an empty response
      response(Seq[(Int, T)]()).asSuccess
    } else {
      dumpMemory(dpuContext, firstOffset, lastOffset) match {
        case -\/(cause) =>
          StandardServiceError(cause.getCause).asError

        case \/-(dumpSeq) =>
          response(dumpSeq).asSuccess
      }
    }
  }

  def readMemory(dpuContext: DpuContext, offset: Int, length: Int): Attempt[Array[Byte]] =
    readFromMemory(dpuContext, offset, length) match {
      case -\/(cause) =>
        StandardServiceError(cause.getCause).asError

      case \/-(array) =>
        array.asSuccess
    }

  /**
   * flatMap lets a failed read pass through unchanged, so the file is touched only after a
   * successful read. Files.write with no options creates the file or truncates an existing one.
   * Any exception becomes one generic message, and its cause is dropped.
   */
  def readMemoryIntoFile(dpuContext: DpuContext, offset: Int, length: Int, path: String): Attempt[CommonStatus] =
    readMemory(dpuContext, offset, length).flatMap { data =>
      Try(Files.write(Paths.get(path), data)) match {
        case Failure(_) => StandardServiceError(s"cannot access file: $path").asError
        case Success(_) => CommonStatus.Ok.asSuccess
      }
    }

  def writeMemory(dpuContext: DpuContext, offset: Int, data: Array[Byte]): Attempt[CommonStatus] =
    // The status returned by the backend is ignored, so any right value is reported as Ok.
    writeIntoMemory(dpuContext, offset, data) match {
      case -\/(cause) =>
        StandardServiceError(cause.getCause).asError

      case \/-(_) =>
        CommonStatus.Ok.asSuccess
    }

  /**
   * The whole file is loaded into memory and written from the offset. Its length is not checked
   * against the memory size here.
   */
  def writeMemoryFromFile(dpuContext: DpuContext, offset: Int, path: String): Attempt[CommonStatus] = {
    Try(Files.readAllBytes(Paths.get(path))) match {
      case Failure(_) => StandardServiceError(s"cannot access file: $path").asError
      case Success(data) => writeMemory(dpuContext, offset, data)
    }
  }
}
