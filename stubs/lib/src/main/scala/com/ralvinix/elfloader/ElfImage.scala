/*
 * Part of the stand-in for the maker's com.ralvinix.elfloader library (not served by any registry):
 * the ELF reading shared by the ELF-loader stand-in and the device stand-in (com.ralvinix.dpujni),
 * there for the server's backend to answer its loader's four queries from. It parses with the served
 * net.fornwall:jelf package.
 *
 * The memory convention (the same in the device stand-in). Programs are ELF files (32- or 64-bit, any
 * machine) whose allocated sections are placed by address:
 *  - address >= 0x80000000: IRAM; instruction index = (address - 0x80000000) / 8, 8 bytes per
 *    instruction, little-endian. Code symbols' values become instruction indexes the same way.
 *  - 0x08000000 <= address < 0x80000000: MRAM; byte offset = address - 0x08000000.
 *  - address < 0x08000000: WRAM; byte address = address.
 * SHT_NOBITS sections (.bss) are zero-filled.
 *
 * The runtime context comes from these symbols, their values converted by the convention above (a
 * missing symbol gives None, or no entry in a map):
 *  nrOfThreadsEnabled         the initial 32-bit value of `nr_threads_enabled` (1 when absent: the
 *                             thread a boot launches)
 *  initHeapPointerAddress     `init_heap_pointer`        heapPointerAddress         `heap_pointer`
 *  waitQueueTableAddress      `wait_queue_table`         stdoutBufferAddress        `stdout_buffer`
 *  stdoutWritePointerAddress  `stdout_write_pointer`     stackTableAddress          `stack_table`
 *  mailboxTableAddress        `mailbox_table`            systemMailboxAddress       `system_mailbox`
 *  bootstrapStopAddress       `bootstrap_stop`
 *  mutexInfo, semaphoreInfo, barrierInfo: the symbols `mutex_<id>`, `semaphore_<id>`, `barrier_<id>`,
 *  keyed by <id>.
 */
package com.ralvinix.elfloader

import java.nio.{ByteBuffer, ByteOrder}

import com.ralvinix.ElfSymbol
import com.ralvinix.elfloader.ElfLoaderInterface.RuntimeContext
import net.fornwall.jelf.{ElfFile, ElfSection, ElfSectionHeader, ElfSymbol => JelfSymbol}

final class ElfImage private (elf: ElfFile) extends ElfLoaderInterface {
  private val sections: List[ElfSection] = (1 until (elf.e_shnum & 0xFFFF)).map(elf.getSection).toList
  private val symbols: List[JelfSymbol] = Option(elf.getSymbolTableSection).fold(List.empty[JelfSymbol])(_.symbols.toList)
    .filter(s => s.getType != JelfSymbol.STT_SECTION && s.getType != JelfSymbol.STT_FILE && Option(s.getName).exists(_.nonEmpty))

  private def named(name: String) = sections.find(_.header.getName == name)
    .getOrElse(throw new NoSuchElementException(s"no section $name"))
  private def contents(section: ElfSection) =
    if (section.header.sh_type == ElfSectionHeader.SHT_NOBITS) new Array[Byte](section.header.sh_size.toInt) else section.getData
  private def allocated = sections.filter(s => (s.header.sh_flags & ElfSectionHeader.FLAG_ALLOC) != 0 && s.header.sh_size > 0)

  def getSectionList: List[String] = sections.map(_.header.getName)

  def getSection(sectionName: String): Array[Byte] = contents(named(sectionName))

  def getSymbols(sectionName: String): Map[String, ElfSymbol] = {
    val index = sections.indexOf(named(sectionName)) + 1
    symbols.filter(s => (s.st_shndx & 0xFFFF) == index).map(s => s.getName -> new ElfSymbol(s.st_value.toInt, s.st_size.toInt)).toMap
  }

  def getRuntimeContext: RuntimeContext = {
    def located(s: JelfSymbol) = new ElfSymbol(ElfImage.locate(s.st_value)._2, s.st_size.toInt)
    def symbol(name: String) = symbols.find(_.getName == name)
    def prefixed(prefix: String) =
      symbols.filter(_.getName.startsWith(prefix)).map(s => s.getName.stripPrefix(prefix) -> located(s)).toMap
    RuntimeContext(symbol("nr_threads_enabled").fold(1)(s => initialWord(s.st_value)),
      symbol("init_heap_pointer").map(located), symbol("heap_pointer").map(located),
      symbol("wait_queue_table").map(located), symbol("stdout_buffer").map(located),
      symbol("stdout_write_pointer").map(located), symbol("stack_table").map(located),
      symbol("mailbox_table").map(located), symbol("system_mailbox").map(located),
      symbol("bootstrap_stop").map(located), prefixed("mutex_"), prefixed("semaphore_"), prefixed("barrier_"))
  }

  private def initialWord(address: Long): Int = {
    val section = allocated.find(s => address >= s.header.sh_addr && address + 4 <= s.header.sh_addr + s.header.sh_size)
      .getOrElse(throw new NoSuchElementException(f"no initial value at 0x$address%x"))
    ByteBuffer.wrap(contents(section), (address - section.header.sh_addr).toInt, 4).order(ByteOrder.LITTLE_ENDIAN).getInt
  }

  /**
   * Writes every allocated section into the memories by the convention above and returns how far
   * the program reaches in each: IRAM instructions, WRAM words, MRAM bytes. Throws
   * IndexOutOfBoundsException when a section lies outside the memories.
   */
  def load(iram: Array[Long], wram: Array[Int], mram: Array[Byte]): Array[Int] = {
    val ends = Array(0, 0, 0)
    for (section <- allocated; (byte, i) <- contents(section).zipWithIndex) {
      val value = byte & 0xFFL
      ElfImage.place(section.header.sh_addr + i) match {
        case (ElfImage.Iram, offset) =>
          val (index, shift) = ((offset / 8).toInt, (offset % 8 * 8).toInt)
          iram(index) = iram(index) & ~(0xFFL << shift) | value << shift
          ends(0) = ends(0) max (index + 1)
        case (ElfImage.Wram, offset) =>
          val (index, shift) = ((offset / 4).toInt, (offset % 4 * 8).toInt)
          wram(index) = wram(index) & ~(0xFF << shift) | value.toInt << shift
          ends(1) = ends(1) max (index + 1)
        case (ElfImage.Mram, offset) =>
          mram(offset.toInt) = byte
          ends(2) = ends(2) max (offset.toInt + 1)
      }
    }
    ends
  }
}

object ElfImage {
  sealed trait Memory
  case object Iram extends Memory
  case object Wram extends Memory
  case object Mram extends Memory

  val IramBase = 0x80000000L
  val MramBase = 0x08000000L

  /** Throws net.fornwall.jelf.ElfException when the bytes are not an ELF file. */
  def parse(bytes: Array[Byte]): ElfImage = new ElfImage(ElfFile.from(bytes))

  /** The memory an address falls in, and its byte offset there. */
  def place(address: Long): (Memory, Long) =
    if (address >= IramBase) (Iram, address - IramBase) else if (address >= MramBase) (Mram, address - MramBase) else (Wram, address)

  /** The memory an address falls in, and its offset in that memory's units (IRAM: instructions; else bytes). */
  def locate(address: Long): (Memory, Int) = place(address) match {
    case (Iram, offset) => (Iram, (offset / 8).toInt)
    case (memory, offset) => (memory, offset.toInt)
  }
}
