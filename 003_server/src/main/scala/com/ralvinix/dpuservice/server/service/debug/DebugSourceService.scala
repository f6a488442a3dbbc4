/*
 * Answers source-level debugging queries for one DPU by fetching its debug information through
 * DebugManagementService.fetchDebugInfo and reshaping it into response entities. Each method
 * chains Attempt values, so the first failure, such as missing debug info, becomes the result and
 * later steps are skipped. Address and source-location lookups go through BreakpointAPI and
 * ScopeAPI, and an absent result becomes a service error. The IRAM dump reads memory through
 * IramService and then overwrites each address where the breakpoint manager saved an instruction,
 * so callers see the loaded program rather than the injected breakpoints.
 */
package com.ralvinix.dpuservice.server.service.debug

import com.ralvinix.debugger.api.{BreakpointAPI, DebuggerError, ScopeAPI}
import com.ralvinix.dpuservice.commons.entity.FileList.FileInfo
import com.ralvinix.dpuservice.commons.entity._
import com.ralvinix.dpuservice.commons.entity.debugger._
import com.ralvinix.dpuservice.server.backend.DpuContext
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.dpuservice.server.service._
import com.ralvinix.idioms.Challenges.{Challenge, OptionToChallenge}
import com.ralvinix.idioms.Challenges.challenge.ToChallengeOps

object DebugSourceService extends DebugService {

  def getDefinedTypes(dpuId: DpuId): Attempt[TypesForDebugResponse] = {
    DebugManagementService.fetchDebugInfo(dpuId)
      .map { info =>
        TypesForDebugResponse(
          info.types.values.toSeq
        )
      }
  }

  def getDefinedFiles(dpuId: DpuId): Attempt[FileList] = {
    DebugManagementService.fetchDebugInfo(dpuId)
      .map { info =>
        FileList(
          info.sourceLineInformation.files.map {
            case (id, name) => FileInfo(id, name)
          }.toList
        )
      }
  }

  def getDefinedFunctions(dpuId: DpuId): Attempt[FunctionInfos] = {
    DebugManagementService.fetchDebugInfo(dpuId)
      .map { info =>
        val functions = ScopeAPI.fetchFunctions(info)
        FunctionInfos(
          functions
        )
      }
  }

  def findAddressForSourceLocation(dpuId: DpuId, fileId: FileId, lineNumber: LineNumber, columnNumber: ColumnNumber)
  : Attempt[InstructionAddress] = {
    DebugManagementService.fetchDebugInfo(dpuId)
      .flatMap { info =>
        val pc = BreakpointAPI.findPcForSourceLocation(info, fileId, lineNumber, columnNumber)

        // An empty lookup becomes an error response rather than a default address.
        pc.asChallenge(StandardServiceError("No instruction address associated to this source location"))
          .map { address =>
            InstructionAddress(address.address)
          }
      }
  }

  def findSourceLocationForAddress(dpuId: DpuId, instructionAddress: InstructionAddress): Attempt[SourceLocation] = {
    DebugManagementService.fetchDebugInfo(dpuId)
      .flatMap { info =>
        // Check that we are in a function (?)
        ScopeAPI.fetchScopeContaining(
          info,
          instructionAddress
        ).orErrorResponse
          .map { _ =>
            BreakpointAPI.findSourceLocationForPc(
              info,
              instructionAddress
            ).getOrElse(SourceLocation.default.copy(FileId.undefined))
          }
      }
  }

  def dumpIramWithoutInjectedBreakpoints(
                                                 dpuContext: DpuContext,
                                                 dpuId: DpuId,
                                                 rangeStart: InstructionAddress,
                                                 rangeEnd: Option[InstructionAddress]
                                               ): Attempt[DumpLongResponse] = {
    for {
      dump <- IramService.dump(dpuContext, rangeStart.address, rangeEnd.map(_.address))
      iram <- getIramFrom(dump)
      // Fetched after the dump, so a failing dump or an int-valued dump ends the chain before the
      // breakpoint manager is consulted.
      breakpointManager <- DebugManagementService.fetchBreakpointManager(dpuId)
    } yield DumpLongResponse(restoreInstructions(iram, breakpointManager.saves))
  }

  private def getIramFrom(dump: DumpResponse): Attempt[Seq[(Int, Long)]] = dump match {
    case DumpIntResponse(_) => StandardServiceError("Iram dump should be long values").asError
    case DumpLongResponse(iram) => iram.asSuccess
  }

  // Puts back the original instructions where breakpoints were injected
  private def restoreInstructions(iram: Seq[(Int, Long)], savedInstructions: Map[InstructionAddress, BinaryInstruction])
  : Seq[(Int, Long)] = {
    // The order and length of the dump are kept and only values change. For example, if saves maps
    // address 16 to an instruction whose value is 42, the entry (16, 7) becomes (16, 42), while
    // entries at unsaved addresses pass through unchanged.
    iram.map { instruction =>
      savedInstructions.get(InstructionAddress(instruction._1)) match {
        case Some(savedInstruction) =>
          (instruction._1, savedInstruction.value)
        case None =>
          instruction
      }
    }
  }

  /**
   * Lets debugger results chain with service results by rewriting the error side into a
   * StandardServiceError built from the error's get value, leaving success untouched.
   */
  private implicit class DebuggerResultConversion[E <: DebuggerError, S](r: Challenge[E, S]) {
    def orErrorResponse: Challenge[StandardServiceError, S] = r.leftMap(e => StandardServiceError(e.get))
  }
}
