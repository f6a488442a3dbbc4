/*
 * Exposes HTTP routes that read, write, hash and copy memory to or from files, for one DPU chosen
 * by a session id and a DPU id. Each route takes the memory kind from the last path segment. It
 * passes that kind, with the matching DpuAction and MemoryService, to a shared private helper, and
 * an unrecognised kind gets badRequest. Each helper parses its string parameters with toInt, then
 * runs the service call inside givenThatDpuIsValidInSessionToExecute, which supplies the
 * DpuContext. Reads reply with raw bytes and the other operations with JSON, while WRAM writes and
 * the "iramd" dump take their own paths.
 */
package com.ralvinix.dpuservice.server.rest

import akka.http.scaladsl.server.Directives._
import akka.stream.Materializer
import com.ralvinix.dpuservice.commons.entity.debugger.{DpuId, InstructionAddress}
import com.ralvinix.dpuservice.server.backend.DpuContext
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.rest.DpuAction.Memory._
import com.ralvinix.dpuservice.server.rest.RestSession.givenThatDpuIsValidInSessionToExecute
import com.ralvinix.dpuservice.server.service._
import com.ralvinix.dpuservice.server.service.debug.DebugSourceService
import com.ralvinix.idioms.Challenges.Ok
import scalaz.{-\/, \/-}

object MemoryRestController extends RestApiController {

  override def routes(implicit materializer: Materializer) = {
    (path("dpu" / "memcopy" / Segment) & get) { memory =>
      parameters('sid, 'id, 'offset, 'length) {
        (sid: String, id: String, offset: String, length: String) =>
          memory match {
            case "wram" =>
              readMemory(DumpWram, WramService, sid, id, offset, length)
            case "mram" =>
              readMemory(DumpMram, MramService, sid, id, offset, length)
            case "iram" =>
              readMemory(DumpIram, IramService, sid, id, offset, length)
            case "debug" =>
              readMemory(DumpDebugMram, MramDebugService, sid, id, offset, length)
            // The iramd kind has no MemoryService of its own; it goes through the debugger dump,
            // which strips injected breakpoints.
            case "iramd" =>
              readIramAndReplaceBreakInstructions(sid, id, offset, length)
            case _ =>
              badRequest(new Exception(s"unknown memory type '$memory'"))
          }
      }
    } ~
      (path("dpu" / "memcopy" / Segment) & post) { memory =>
        parameters('sid, 'id, 'offset) {
          (sid: String, id: String, offset: String) =>
            // The whole POST body is the data written at offset; only wram is padded first, and
            // the other kinds write the body as sent.
            entity(as[Array[Byte]]) { data: Array[Byte] =>
              memory match {
                case "wram" =>
                  adjustBufferToWramConstraintsThenWrite(sid, id, offset, data)
                case "mram" =>
                  writeMemory(LoadMram, MramService, sid, id, offset, data)
                case "iram" =>
                  writeMemory(LoadIram, IramService, sid, id, offset, data)
                case "debug" =>
                  writeMemory(LoadDebugMram, MramDebugService, sid, id, offset, data)
                case _ =>
                  badRequest(new Exception(s"unknown memory type '$memory'"))
              }
            }
        }
      } ~
      (path("dpu" / "file2mem" / Segment) & get) { memory =>
        parameters('sid, 'id, 'offset, 'path) {
          (sid: String, id: String, offset: String, path: String) =>
            memory match {
              case "mram" =>
                writeMemoryFromFile(LoadMram, MramService, sid, id, offset, path)
              case "debug" =>
                writeMemoryFromFile(LoadDebugMram, MramDebugService, sid, id, offset, path)
              case _ =>
                badRequest(new Exception(s"unknown memory type '$memory'"))
            }
        }
      } ~
      (path("dpu" / "mem2file" / Segment) & get) { memory =>
        parameters('sid, 'id, 'offset, 'length, 'path) {
          (sid: String, id: String, offset: String, length: String, path: String) =>
            memory match {
              case "mram" =>
                readMemoryIntoFile(LoadMram, MramService, sid, id, offset, length, path)
              case "debug" =>
                readMemoryIntoFile(LoadDebugMram, MramDebugService, sid, id, offset, length, path)
              case _ =>
                badRequest(new Exception(s"unknown memory type '$memory'"))
            }
        }
      } ~
      (path("dpu" / "hash" / Segment) & get) { memory =>
        parameters('sid, 'id) {
          (sid: String, id: String) =>
            memory match {
              case "wram" =>
                hashMemory(HashWram, WramService, sid, id)
              case "mram" =>
                hashMemory(HashMram, MramService, sid, id)
              case "iram" =>
                hashMemory(HashIram, IramService, sid, id)
              case "debug" =>
                hashMemory(HashDebugMram, MramDebugService, sid, id)
              case _ =>
                badRequest(new Exception(s"unknown memory type '$memory'"))
            }
        }
      }
  }

  /**
   * Used by the four plain memcopy reads. The first block builds the Attempt; the second receives
   * the buffer on success and sends it back as bytes through replyWithBuffer.
   */
  private def readMemory[T](action: DpuAction,
                            service: MemoryService[T],
                            sidParam: String, dpuIdParam: String, offsetParam: String, lengthParam: String) = {
    executeStandardQuery {
      // toInt throws NumberFormatException on a non-numeric parameter, inside the block given to
      // executeStandardQuery; the same holds in every helper below.
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      val offset = offsetParam.toInt
      val length = lengthParam.toInt

      // The service is called only with the DpuContext that the session check supplies for this
      // sid, DPU id and action.
      givenThatDpuIsValidInSessionToExecute(action, sid, dpuId) { dpuContext =>
        service.readMemory(dpuContext, offset, length)
      }
    } { buffer =>
      replyWithBuffer(buffer)
    }
  }

  /**
   * Unlike readMemory, the Attempt goes to executeStandardQueryToJson, so no separate reply
   * function is given.
   */
  private def writeMemory[T](action: DpuAction,
                             service: MemoryService[T],
                             sidParam: String, dpuIdParam: String, offsetParam: String,
                             data: Array[Byte]) = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      val offset = offsetParam.toInt

      givenThatDpuIsValidInSessionToExecute(action, sid, dpuId) { dpuContext =>
        service.writeMemory(dpuContext, offset, data)
      }
    }
  }

  /**
   * Routed only for mram and debug; the service writes the file at path, not this controller.
   */
  private def readMemoryIntoFile[T](action: DpuAction,
                                    service: MemoryService[T],
                                    sidParam: String, dpuIdParam: String,
                                    offsetParam: String, lengthParam: String, path: String) = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      val offset = offsetParam.toInt
      val length = lengthParam.toInt

      givenThatDpuIsValidInSessionToExecute(action, sid, dpuId) {
        dpuContext => {
          service.readMemoryIntoFile(dpuContext, offset, length, path)
        }
      }
    }
  }

  private def writeMemoryFromFile[T](action: DpuAction,
                                     service: MemoryService[T],
                                     sidParam: String, dpuIdParam: String, offsetParam: String, path: String) = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      val offset = offsetParam.toInt

      givenThatDpuIsValidInSessionToExecute(action, sid, dpuId) {
        dpuContext => {
          service.writeMemoryFromFile(dpuContext, offset, path)
        }
      }
    }
  }

  /**
    * round buffer up to a multiple of 4 cause of wram constraints when writing
    */
  private def adjustBufferToWramConstraintsThenWrite(sidParam: String, dpuIdParam: String, offsetParam: String, bytes: Array[Byte]) = {
    // The action is fixed to LoadWram, because only the WRAM POST route calls this.
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      val offset = offsetParam.toInt

      givenThatDpuIsValidInSessionToExecute(LoadWram, sid, dpuId) {
        dpuContext => {
          // A body length that divides by 4 is written unchanged, so an 8-byte body goes straight
          // to writeMemory.
          val buffer = if (bytes.length % 4 == 0) {
            Ok(bytes)
          } else {
            // Counts 4-byte words, rounding up: a 5-byte body gives (5 + 3) / 4 = 2, and that
            // value is passed as the read length.
            val adjustedBufferLength = (bytes.length + 3) / 4
            // The current WRAM contents at offset are read first, so bytes past the request body
            // come from memory rather than zeros; a failed read is returned unchanged.
            WramService.readMemory(dpuContext, offset, adjustedBufferLength) match {
              case errorResponse@(-\/(_)) =>
                errorResponse
              case \/-(wramBuffer) =>
                // Overlays the request bytes from index 0 of the buffer that was read, and leaves
                // the rest of that buffer as read.
                Array.copy(bytes, 0, wramBuffer, 0, bytes.length)
                Ok(wramBuffer)
            }
          }

          // An error from the read skips the write and becomes the response; otherwise the
          // prepared buffer is written at the original offset.
          buffer match {
            case errorResponse@(-\/(_)) =>
              errorResponse
            case \/-(b) =>
              WramService.writeMemory(dpuContext, offset, b)
          }
        }
      }
    }
  }

  /**
   * Used by all four hash routes; returns the service's hash as JSON.
   */
  private def hashMemory[T](action: DpuAction,
                            service: MemoryService[T],
                            sidParam: String, dpuIdParam: String) = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt

      givenThatDpuIsValidInSessionToExecute(action, sid, dpuId) { dpuContext =>
        service.hash(dpuContext)
      }
    }
  }

  /**
   * Serves the iramd kind: it reads IRAM through the debugger, so breakpoints the debugger
   * injected are absent from the returned bytes.
   */
  private def readIramAndReplaceBreakInstructions(sidParam: String, dpuIdParam: String, offsetParam: String, lengthParam: String) = {
    executeStandardQuery {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      val offset = offsetParam.toInt
      // The end is inclusive and computed as a Long, so offset plus length cannot overflow Int:
      // offset 10 with length 4 gives end 13, and length 0 gives end 9, one before offset.
      val end = offset.toLong + lengthParam.toInt - 1

      givenThatDpuIsValidInSessionToExecute(DumpDebugIram, sid, dpuId) {
        dpuContext => {
          // The end is clamped to IramService.maxMemory before toInt, so a request running past
          // IRAM stops there; for example, end 5000 against a maximum of 4095 becomes 4095.
          dumpIramAndReplaceBreakInstructions(dpuContext, DpuId(dpuId), InstructionAddress(offset), InstructionAddress(math.min(end, IramService.maxMemory(dpuContext)).toInt))
        }
      }
    } { buffer =>
      replyWithBuffer(buffer)
    }
  }

  /**
   * Returns the failure from the debugger dump if it fails; otherwise converts the instruction
   * dump to bytes with IramService.dumpToByteArray.
   */
  private def dumpIramAndReplaceBreakInstructions(dpuContext: DpuContext, dpuId: DpuId, offset: InstructionAddress, end: InstructionAddress): Attempt[Array[Byte]] = {
    for {
      iramDump <- DebugSourceService.dumpIramWithoutInjectedBreakpoints(dpuContext, dpuId, offset, Some(end))
    } yield IramService.dumpToByteArray(iramDump)
  }
}
