/*
 * Stand-in for the maker's com.ralvinix.elfloader library (not served by any registry), written from
 * the project's callers: the server's backend ElfLoader overrides these four members, and its
 * service RuntimeContext copies every field of ElfLoaderInterface.RuntimeContext. The memory
 * convention and the runtime symbol names are stated at the top of ElfImage.scala.
 */
package com.ralvinix.elfloader

import com.ralvinix.ElfSymbol

trait ElfLoaderInterface {
  def getSectionList: List[String]
  def getSection(sectionName: String): Array[Byte]
  /** The symbols defined in that section, valued by their raw ELF address (low 32 bits); sizes in bytes. */
  def getSymbols(sectionName: String): Map[String, ElfSymbol]
  def getRuntimeContext: ElfLoaderInterface.RuntimeContext
}

object ElfLoaderInterface {
  /** Addresses already in their memory's units (WRAM bytes, MRAM bytes, IRAM instruction indexes). */
  final case class RuntimeContext(
      nrOfThreadsEnabled: Int,
      initHeapPointerAddress: Option[ElfSymbol],
      heapPointerAddress: Option[ElfSymbol],
      waitQueueTableAddress: Option[ElfSymbol],
      stdoutBufferAddress: Option[ElfSymbol],
      stdoutWritePointerAddress: Option[ElfSymbol],
      stackTableAddress: Option[ElfSymbol],
      mailboxTableAddress: Option[ElfSymbol],
      systemMailboxAddress: Option[ElfSymbol],
      bootstrapStopAddress: Option[ElfSymbol],
      mutexInfo: Map[String, ElfSymbol],
      semaphoreInfo: Map[String, ElfSymbol],
      barrierInfo: Map[String, ElfSymbol])
}
