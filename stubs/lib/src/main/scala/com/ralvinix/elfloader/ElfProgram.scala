/*
 * Stand-in for the maker's com.ralvinix.elfloader library (not served by any registry), written from
 * the project's callers (the server's backend ElfLoader and FileService): ElfProgramBuilder builds an
 * ElfProgram through an ElfLoaderInterface alone. Symbols are sorted into text (IRAM instruction
 * indexes), data (WRAM byte addresses) and mram (MRAM byte offsets) by the memory convention of
 * ElfImage.scala; the debug blocks are the raw .debug* sections by name; the runtime context is the
 * loader's.
 */
package com.ralvinix.elfloader

import com.ralvinix.elfloader.ElfLoaderInterface.RuntimeContext

final class ElfProgram(programSymbols: ElfProgram.Symbols, programDebug: ElfProgram.Entity.Debug,
                       val runtimeContext: RuntimeContext) {
  def symbols(): ElfProgram.Symbols = programSymbols
  def debug(): ElfProgram.Entity.Debug = programDebug
}

object ElfProgram {
  sealed trait Symbol { def value: Int }

  object Symbol {
    final case class Text(value: Int) extends Symbol
    final case class Data(value: Int) extends Symbol
    final case class Mram(value: Int) extends Symbol
  }

  final class Symbols(all: Map[String, Symbol]) {
    def text(): Map[String, Symbol] = all.filter(_._2.isInstanceOf[Symbol.Text])
    def data(): Map[String, Symbol] = all.filter(_._2.isInstanceOf[Symbol.Data])
    def mram(): Map[String, Symbol] = all.filter(_._2.isInstanceOf[Symbol.Mram])
  }

  object Entity {
    final class Block(bytes: Array[Byte]) { def data(): Array[Byte] = bytes }
    final class Debug(debugBlocks: Map[String, Block]) { def blocks(): Map[String, Block] = debugBlocks }
  }
}

final class ElfProgramBuilder private (loader: ElfLoaderInterface) {
  def createProgram(): ElfProgram = {
    val (debugSections, otherSections) = loader.getSectionList.partition(_.startsWith(".debug"))
    val symbols = otherSections.flatMap(loader.getSymbols(_)).map { case (name, symbol) =>
      name -> (ElfImage.locate(symbol.getValue & 0xFFFFFFFFL) match {
        case (ElfImage.Iram, index) => ElfProgram.Symbol.Text(index)
        case (ElfImage.Wram, address) => ElfProgram.Symbol.Data(address)
        case (ElfImage.Mram, offset) => ElfProgram.Symbol.Mram(offset)
      })
    }.toMap
    val debug = debugSections.map(name => name -> new ElfProgram.Entity.Block(loader.getSection(name))).toMap
    new ElfProgram(new ElfProgram.Symbols(symbols), new ElfProgram.Entity.Debug(debug), loader.getRuntimeContext)
  }
}

object ElfProgramBuilder {
  def usingLoader(loader: ElfLoaderInterface): ElfProgramBuilder = new ElfProgramBuilder(loader)
}
