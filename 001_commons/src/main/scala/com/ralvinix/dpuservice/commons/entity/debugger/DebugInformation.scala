/*
 * Answers debugger queries about which variables, declaration and named scope apply at an
 * instruction address. Scopes form a tree: each Scope's rangeMap holds the child ranges, and every
 * lookup walks down from the top-level map, at each level taking the first range that contains the
 * address. The walk stops when no child matches and returns what it has gathered by then.
 * findDataInScope then merges enumerators, globals and the visible locals by name.
 */
package com.ralvinix.dpuservice.commons.entity.debugger

import com.ralvinix.Longword

import scala.annotation.tailrec

case class DebugInformation(scopes: Map[InstructionRange, Scope], globalVariables: Seq[Variable],
                           types: Map[InfoCode, Type], sourceLineInformation: SourceLineInformation) {

  def findDataInScope(instruction : InstructionAddress) : List[DataObject] = {
    // Keys by name, so when one list holds two objects with the same name, only the later one is
    // kept.
    val mapping = (l : Seq[DataObject]) => l.map(v => (v.name, v)).toMap

    val enums = mapping(getEnumerations(types.values.toList).flatMap(fakeVariableForEnumerators))
    val globals = mapping(globalVariables)
    val locals = mapping(findLocalDataInScope(instruction))

    // later maps win on name clashes: locals over globals over enumerators
    (enums ++ globals ++ locals).values.toList
  }

  private def getEnumerations(types : List[Type]) : List[EnumerationType] = {
    types.collect { case e : EnumerationType => e }
  }

  private def fakeVariableForEnumerators(enumeration : EnumerationType) : List[GlobalVariable] = {
    enumeration.enumerators.values.map(e => {
      // Each enumerator becomes a global variable of the enumeration's type whose constant value
      // is its code stored as little-endian Longword bytes, so it can be looked up like a
      // variable.
      GlobalVariable(e.name, enumeration.declaration, Constant(Longword.fromInteger(e.code).getBytes), enumeration, LittleEndian, isExternal = false)
    }).toList
  }

  def findLocalDataInScope(instruction : InstructionAddress) : Seq[DataObject] = {
    // The Set merges equal objects found at several depths; the order of the returned Seq is not
    // defined.
    findLocalDataInScopeRec(instruction, scopes, Set()).toSeq
  }

  /** Returns the most precise scope matching the address
   *
   * @param instructionAddress the instruction address
   * @return the most restrictive instruction range corresponding to the given instruction address
   *         or None if no scope match
   */
  def findMostAccurateScopeFor(instructionAddress: InstructionAddress): Option[InstructionRange] = {
    findMostAccurateScopeForRec(instructionAddress, scopes, None)
  }

  def findMostAccurateDeclarationFor(instructionAddress : InstructionAddress) : Declaration = {
    // Returns NoDeclarationAvailable when no scope contains the address.
    findMostAccurateDeclarationForRec(instructionAddress, scopes, NoDeclarationAvailable)
  }

  @tailrec
  private def findMostAccurateDeclarationForRec(instruction : InstructionAddress, map: Map[InstructionRange, Scope],
                                                declaration: Declaration) : Declaration = {
    map.find { case (scopeRange, _) => scopeRange.contains(instruction.address) } match {
      case Some((_, scope)) =>
        // A scope with no declaration of its own keeps the one from its nearest enclosing scope.
        findMostAccurateDeclarationForRec(instruction, scope.rangeMap, scope.declaration.getOrElse(declaration))
      case None =>
        declaration
    }
  }

  @tailrec
  private def findMostAccurateScopeForRec(instruction : InstructionAddress, map: Map[InstructionRange, Scope],
                                          currentRange : Option[InstructionRange]) : Option[InstructionRange] = {
    // If ranges at the same level overlap, the one chosen depends on the map's iteration order.
    map.find { case (scopeRange, _) => scopeRange.contains(instruction.address) } match {
      case Some((range, scope)) =>
        findMostAccurateScopeForRec(instruction, scope.rangeMap, Some(range))
      case None =>
        currentRange
    }
  }

  @tailrec
  private def findLocalDataInScopeRec(instruction : InstructionAddress, map: Map[InstructionRange, Scope],
                                      currentData: Set[DataObject]): Set[DataObject] = {
    map.find{ case (scopeRange, _) => scopeRange.contains(instruction.address)} match{
      case Some((range, s)) =>
        // Data from every enclosing scope is added, not just the innermost, and each filter uses
        // its own range's first address.
        findLocalDataInScopeRec(instruction, s.rangeMap, currentData ++ filterScopeData(s.data, range.first, instruction))
      case None =>
        currentData
    }
  }

  // Local variables only become visible once their scope offset has been reached
  private def filterScopeData(data : Seq[DataObject], start : InstructionAddress, instruction : InstructionAddress) : Seq[DataObject] = {
    data.filter{
      // For example, with a range starting at 100 and a scopeOffset of 8, the variable shows from
      // address 108 on; non-local data is always kept.
      case LocalVariable(_,_,_,_,_,_,scopeOffset) => start.address + scopeOffset <= instruction.address
      case _ => true
    }
  }

  def findEnglobingNamedScopeFor(instructionAddress: InstructionAddress) : Option[(InstructionRange, Scope, String)] = {
    findEnglobingNamedScopeForRec(instructionAddress, scopes, None)
  }

  @tailrec
  private def findEnglobingNamedScopeForRec(instruction : InstructionAddress, map: Map[InstructionRange, Scope],
                                            currentData : Option[(InstructionRange, Scope, String)])
  : Option[(InstructionRange, Scope, String)] = {

    map.find { case (scopeRange, _) => scopeRange.contains(instruction.address) } match {
      // An unnamed matching scope ends the walk, so named scopes nested below it are never
      // reached.
      case Some((range, scope @ Scope(Some(name), _,_,_))) =>
        // The range and scope become the innermost named one, but the name stays that of the
        // outermost named scope found.
        findEnglobingNamedScopeForRec(instruction, scope.rangeMap, Some((range, scope, currentData.fold(name) { case (_, _, n) => n })))
      case _ =>
        currentData
    }
  }
}
