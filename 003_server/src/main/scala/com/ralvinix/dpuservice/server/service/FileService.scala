/*
 * Parses a DPU program binary through ElfLoader, builds a context from the parsed program and the
 * optional loader result, and then registers the DPU context, runtime context, symbols and a new
 * breakpoint manager with DpuManager under the DPU id. After that it replaces the debug sections
 * that DebugManagementService holds for that id. load writes the program's memories and attach
 * does not, and both go through loadContent. getProgramSymbols reads back the symbols stored
 * during loading.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpujni.DpuLoaderResult
import com.ralvinix.dpuservice.commons.entity.{LoadedProgramInfo, ProgramSymbol, ProgramSymbols, Types}
import com.ralvinix.dpuservice.server.backend.{Backend, DpuContext, ElfLoader}
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.dpuservice.server.service.debug.DebugManagementService
import com.ralvinix.elfloader.ElfProgram
import com.ralvinix.idioms.Challenges.challenge._

/**
  * provides a layer of business logic atop raw dpu resource management
  */
object FileService extends Service {

  /**
   * Holds everything derived from one parsed program so loadContent can register it in a single
   * step; the three sizes are zero when the loader produced no result.
   */
  private class LoadedProgramContext(val dpuContext: DpuContext,
                                     val runtimeContext: RuntimeContext,
                                     val wasLoaded: Boolean,
                                     val iramSizeInInstructions: Int,
                                     val wramSizeInBytes: Int,
                                     val mramSizeInBytes: Int,
                                     val debugSections: ElfProgram.Entity.Debug,
                                     val programSymbols: List[ProgramSymbol])

  /**
   * Gives an empty symbol list, not an error, when no symbols are recorded for dpuID.
   */
  def getProgramSymbols(dpuID: Int): Attempt[ProgramSymbols] = {
    DpuManager.getProgramSymbols(dpuID) match {
      case None => ProgramSymbols(Seq()).asSuccess
      case Some(symbols) =>
        ProgramSymbols(symbols.map(s => convertLinkerProgramSymbolToEntity(s))).asSuccess
    }
  }

  private def convertLinkerProgramSymbolToEntity(s: ProgramSymbol) = {
    ProgramSymbol(s.name, s.zone, s.value)
  }

  def load(dpuContext: DpuContext, dpuId: Int, programContent: Vector[Byte], programName: Option[String]):
    Attempt[LoadedProgramInfo] = {
    loadContent(dpuId, programContent, dpuContext, loadMemories = true, programName)
  }

  def attach(dpuContext: DpuContext, dpuId: Int, programContent: Vector[Byte], programName: Option[String]):
    Attempt[LoadedProgramInfo] = {
    loadContent(dpuId, programContent, dpuContext, loadMemories = false, programName)
  }

  /**
   * The DpuManager registrations run inside map, so they happen only after parsing succeeds, and
   * they are already in place before the debug sections are recorded. A loader failure becomes a
   * StandardServiceError whose message carries the exception's cause.
   */
  private def loadContent(dpuId: Int, programContent: Vector[Byte], context: DpuContext, loadMemories: Boolean, programName: Option[String]):
      Attempt[LoadedProgramInfo] = {
    for {
      loaded <- ElfLoader.loadFileForBackend(Backend forType context.dpuType, context, programContent.toArray, loadMemories, programName)
        .leftMap(e => StandardServiceError(s"could not parse binary: ${e.getCause}"))
        .map { case (program, loadResult) => getProgramContext(program, context, loadResult) }
        .map(loadedProgramContext => {
          DpuManager.put(dpuId, loadedProgramContext.dpuContext)
          DpuManager.putRuntime(dpuId, loadedProgramContext.runtimeContext)
          DpuManager.putProgramSymbols(dpuId, loadedProgramContext.programSymbols)
          // The breakpoint manager is sized by the number of threads per DPU, and each load
          // installs a new one for the id.
          DpuManager.putBreakpointManager(dpuId, BreakpointManager.freshManager(loadedProgramContext.dpuContext.description.nrOfThreadsPerDpu))
          loadedProgramContext
        })
      _ <- recordDebugSectionsIfPresent(dpuId, loaded.debugSections)
    } yield LoadedProgramInfo(loaded.wasLoaded, loaded.iramSizeInInstructions, loaded.wramSizeInBytes, loaded.mramSizeInBytes)
  }

  /**
   * Removes any debug information already held for the DPU before adding the new set, so sections
   * from an earlier program do not stay mixed in; each block's bytes are copied into a Vector
   * keyed by section name.
   */
  private def recordDebugSectionsIfPresent(dpuId: Int, debug: ElfProgram.Entity.Debug): Attempt[Types] = {
    DebugManagementService.cleanDebugInformation(dpuId)
    val flatSectionMap: List[(String, Vector[Byte])] = debug.blocks()
      .map { case (name, block) => (name, block.data().toVector) }
      .toList
    DebugManagementService.addDebugInformation(dpuId, flatSectionMap)
  }

  private def getProgramContext(program: ElfProgram, context: DpuContext, loaderResult: Option[DpuLoaderResult]):
      LoadedProgramContext = {
    val runtime = RuntimeContext forProgram program
    val symbols = mapProgramSymbols(program)
    loaderResult match {
      // No loader result means nothing was written to the DPU, so the load is marked as not done
      // and all sizes are zero.
      case None => new LoadedProgramContext(context, runtime, wasLoaded = false, 0, 0, 0, program.debug(), symbols)
      // The loader counts WRAM in words, so the count is multiplied by 4 to give bytes; for
      // example, 256 words gives 1024 bytes.
      case Some(result) => new LoadedProgramContext(context, runtime, wasLoaded = true, result.nrOfInstructions, result.nrOfWramWords * 4, result.nrOfMramBytes, program.debug(), symbols)
    }
  }

  private def mapProgramSymbols(program: ElfProgram): List[ProgramSymbol] = {
    (program.symbols().text() ++ program.symbols().data() ++ program.symbols().mram())
      .map { case (symbolName, symbolValue) => mapElfSymbolToProgramSymbol(symbolName, symbolValue) }
      .toList
  }

  /**
   * Tags each symbol with the memory zone of its kind: text symbols go to IRAM, data symbols to
   * WRAM and MRAM symbols to MRAM.
   */
  private def mapElfSymbolToProgramSymbol(name: String, value: ElfProgram.Symbol): ProgramSymbol = value match {
    case ElfProgram.Symbol.Text(v) => ProgramSymbol(name, "IRAM", v)
    case ElfProgram.Symbol.Data(v) => ProgramSymbol(name, "WRAM", v)
    case ElfProgram.Symbol.Mram(v) => ProgramSymbol(name, "MRAM", v)
  }
}
