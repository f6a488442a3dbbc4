/*
 * Stand-in for the maker's com.ralvinix.debugger.api library (not served by any registry), written
 * from the project's callers (003_server's service/debug): DebugInfoAPI.getFrom builds the
 * project's DebugInformation from the .debug_* sections (see DwarfReader for the conventions);
 * ScopeAPI, BreakpointAPI and VariableAPI are lookups over it, with addresses as instruction
 * indexes. Results are scalaz disjunctions with a DebuggerError on the left.
 *
 * FunctionInfo: startingPc and endingPc are the function's first and last (inclusive) instruction
 * index; afterProloguePc is the first line row marked prologue_end in the function, otherwise its
 * first row after startingPc (gcc's second line row), otherwise startingPc; file is the path of the
 * function's declaration file.
 */
package com.ralvinix.debugger.api

import com.ralvinix.dpuservice.commons.entity.debugger._
import scalaz.\/
import scalaz.syntax.std.option._

case class DebuggerError(get: String)

object DebugInfoAPI {
  /** Reads (section name, bytes) pairs; without debug sections the DebugInformation is empty. */
  def getFrom(sections: Seq[(String, Seq[Byte])]): DebuggerError \/ DebugInformation =
    \/.fromTryCatchNonFatal(DwarfReader.read(sections))
      .leftMap(e => DebuggerError(s"Cannot read the debug information: ${e.getMessage}"))
}

object ScopeAPI {
  def fetchFunctions(info: DebugInformation): List[FunctionInfo] =
    info.scopes.toList.collect { case (range, scope @ Scope(Some(name), _, _, _)) => functionInfo(info, range, scope, name) }
      .sortBy(_.startingPc)

  /** The range of the function containing pc: the range stepping stays in. */
  def fetchScopeContaining(info: DebugInformation, pc: InstructionAddress): DebuggerError \/ InstructionRange =
    info.findEnglobingNamedScopeFor(pc).map(_._1).toRightDisjunction(DebuggerError(s"No function contains instruction ${pc.address}"))

  def fetchFileContaining(info: DebugInformation, pc: InstructionAddress): DebuggerError \/ FileId =
    BreakpointAPI.findSourceLocationForPc(info, pc).map(_.fileId)
      .toRightDisjunction(DebuggerError(s"No source file contains instruction ${pc.address}"))

  def findFunctionForAddress(info: DebugInformation, pc: InstructionAddress): DebuggerError \/ FunctionInfo =
    info.findEnglobingNamedScopeFor(pc).map { case (range, scope, name) => functionInfo(info, range, scope, name) }
      .toRightDisjunction(DebuggerError(s"No function contains instruction ${pc.address}"))

  private def functionInfo(info: DebugInformation, range: InstructionRange, scope: Scope, name: String): FunctionInfo = {
    val rows = info.sourceLineInformation.sourceLines.filter(l => !l.isEndSequence && range.contains(l.address.address))
    val afterPrologue = rows.find(_.isPrologueEnd)
      .orElse(rows.filter(_.address.address > range.first.address).sortBy(_.address.address).headOption)
      .fold(range.first.address)(_.address.address)
    val file = scope.declaration.toOption.flatMap(d => info.sourceLineInformation.files.get(FileId(d.file))).getOrElse("")
    FunctionInfo(name, file, range.first.address, range.last.address, afterPrologue)
  }
}

object BreakpointAPI {
  private def statements(info: DebugInformation) =
    info.sourceLineInformation.sourceLines.filter(l => l.isBreakpointLocation && !l.isEndSequence)

  /** The first instruction of the line (of the column if one of its rows has it; column 0: any). */
  def findPcForSourceLocation(info: DebugInformation, file: FileId, line: LineNumber, column: ColumnNumber): Option[InstructionAddress] = {
    val onLine = statements(info).filter(l => l.fileId == file && l.lineNumber == line)
    val atColumn = onLine.filter(_.columnNumber == column)
    (if (atColumn.isEmpty) onLine else atColumn).map(_.address).sortBy(_.address).headOption
  }

  /** The line row whose instructions cover pc. */
  def findSourceLocationForPc(info: DebugInformation, pc: InstructionAddress): Option[SourceLocation] = {
    val rows = info.sourceLineInformation.sourceLines
    rows.zip(rows.drop(1)).collectFirst {
      case (row, next) if !row.isEndSequence && row.address.address <= pc.address && pc.address < next.address.address => row
    }
  }

  /** The next statement row in range after pc, or at pc when includingCurrentPc. */
  def fetchNextPossibleBreakpoint(info: DebugInformation, pc: InstructionAddress, range: InstructionRange,
                                  includingCurrentPc: Boolean): Option[SourceLocation] =
    statements(info)
      .filter(l => range.contains(l.address.address) && (l.address.address > pc.address || includingCurrentPc && l.address == pc))
      .sortBy(_.address.address).headOption
}

object VariableAPI {
  /** The data object named so as seen from pc: locals over globals over enumerators. */
  def getVariable(info: DebugInformation, name: String, pc: Int): DebuggerError \/ DataObject =
    info.findDataInScope(InstructionAddress(pc)).find(_.name == name).toRightDisjunction(DebuggerError(s"Unknown variable '$name'"))

  /** Globals and the locals visible from pc (locals hiding globals), name to declared type. */
  def getVariablesInScope(info: DebugInformation, pc: Int): Map[String, Type] =
    (info.globalVariables ++ info.findLocalDataInScope(InstructionAddress(pc))).map(d => d.name -> d.declaredType).toMap
}
