/*
 * Bridges a file mapped in the backend to the generic ELF loader interface by forwarding each
 * section, symbol and runtime-context request to the backend along with the file handle. The
 * companion maps a byte buffer into a backend file and builds an ElfProgram from it. It then reads
 * the profiling symbol addresses, optionally loads the program into the DPU context's memories,
 * and closes the file. Each step chains through the result's map and flatMap, so a failed mapping
 * skips the rest.
 */
package com.ralvinix.dpuservice.server.backend

import com.ralvinix.elfloader.{ElfLoaderInterface, ElfProgram, ElfProgramBuilder}
import com.ralvinix.elfloader.ElfLoaderInterface.RuntimeContext
import com.ralvinix.ElfSymbol
import com.ralvinix.idioms.Challenges.Ok

class ElfLoader(backend: Backend, dpuContext: DpuContext, file: ElfFile) extends ElfLoaderInterface {

  override def getSectionList: List[String] = {
    backend.getElfSections(file)
  }

  override def getSection(sectionName: String): Array[Byte] = {
    backend.loadElfSection(file, sectionName)
  }

  override def getSymbols(sectionName: String): Map[String, ElfSymbol] = {
    backend.loadElfSymbols(file, sectionName)
  }

  override def getRuntimeContext: RuntimeContext = {
    backend.getRuntimeContext(file)
  }

  def close(): Unit = {
    backend.closeElfFile(file)
  }

  /**
   * Returns the backend's load result; loadFileForBackend wraps its success value in Some so it
   * matches the skipped case.
   */
  def loadProgram(mcountAddress: Short, retMcountAddress: Short, threadProfilingAddress: Int) = {
    backend.loadElfProgramIntoMemories(dpuContext, file, mcountAddress, retMcountAddress, threadProfilingAddress)
  }
}

object ElfLoader {
  class ElfLoaderBuilder(backend: Backend) {
    /**
     * Each ElfLoader built here shares the builder's backend and the given context with the file
     * the backend mapped.
     */
    def map(buffer: Array[Byte], dpuContext: DpuContext, programName: Option[String]) = {
      backend.mapElfFile(buffer, programName).map(new ElfLoader(backend, dpuContext, _))
    }
  }
  def usingBackend(backend: Backend): ElfLoaderBuilder = new ElfLoaderBuilder(backend)
  def loadFileForBackend(backend: Backend, dpuContext: DpuContext, buffer: Array[Byte], loadMemories: Boolean,
                         programName: Option[String]) = {

    ElfLoader.usingBackend(backend).map(buffer, dpuContext, programName).map { loader =>
      val program = ElfProgramBuilder.usingLoader(loader).createProgram()
      val (mcountAddress, retMcountAddress, threadProfilingAddress) = fetchProfilingSymbols(program)

      (loader, program, (mcountAddress, retMcountAddress, threadProfilingAddress))
    }.flatMap { case (loader, program, (mcountAddress, retMcountAddress, threadProfilingAddress)) =>
      // With loadMemories false, the program is still built and the profiling symbols read, but no
      // memory is written and the result holds None.
      val loaded = if (loadMemories) {
        loader.loadProgram(mcountAddress, retMcountAddress, threadProfilingAddress).map(Option.apply)
      } else {
        Ok(None)
      }
      // Closed only after the program is built and memories are loaded or skipped, also when the
      // load failed.
      loader.close()
      loaded.map(result => (program, result))
    }
  }

  // Missing profiling symbols resolve to address 0
  private def fetchProfilingSymbols(program: ElfProgram) = {
    // The Int-to-Short conversion keeps only the low 16 bits, so a value of 0x10004 becomes 4.
    val mcountAddress = program.symbols.text.get("mcount").fold(0)(_.value).toShort
    val retMcountAddress = program.symbols.text.get("ret_mcount").fold(0)(_.value).toShort
    val threadProfilingAddress = program.symbols.text.get("thread_profiling").fold(0)(_.value)

    (mcountAddress, retMcountAddress, threadProfilingAddress)
  }
}
