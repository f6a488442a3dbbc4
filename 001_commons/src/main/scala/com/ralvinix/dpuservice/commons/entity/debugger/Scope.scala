/*
 * Debugger data types in which a scope nests child scopes keyed by instruction ranges, which test
 * an address with the inclusive check from Range.
 */
package com.ralvinix.dpuservice.commons.entity.debugger

case class Scope(name : Option[String], data : Seq[DataObject],
                 rangeMap : Map[InstructionRange, Scope],
                 declaration: Declaration)

class Range(first : Int, last : Int) {
  /**
   * Both bounds are inclusive; first greater than last matches nothing.
   */
  def contains(x : Int) : Boolean = first <= x && x <= last
}

/**
 * Passes the plain address numbers to Range, so contains compares Ints rather than
 * InstructionAddress values.
 */
case class InstructionRange(first : InstructionAddress, last : InstructionAddress) extends Range(first.address, last.address)

case class SourceLineInformation(files : Map[FileId, String], sourceLines : Seq[SourceLocation])
