/*
 * Models the named data a debugger can inspect: global and local variables share the Variable
 * subtype and its external flag, while parameters extend DataObject directly with their own two
 * flags.
 */
package com.ralvinix.dpuservice.commons.entity.debugger

/**
 * Being sealed, every implementation is declared in this file, so a match over DataObject can be
 * exhaustive.
 */
sealed trait DataObject {
  def name: String
  def declaration: Declaration
  def location: Location
  def declaredType: Type
  def endianness: Endianness
}

/**
 * Parameter does not extend this, so a match on Variable never catches parameters.
 */
sealed trait Variable extends DataObject {
  def isExternal: Boolean
}

case class GlobalVariable(name: String,
                          declaration: Declaration,
                          location: Location,
                          declaredType: Type,
                          endianness: Endianness,
                          isExternal: Boolean) extends Variable

/**
 * Carries the same fields as GlobalVariable plus scopeOffset, an Int that only locals have.
 */
case class LocalVariable(name: String,
                         declaration: Declaration,
                         location: Location,
                         declaredType: Type,
                         endianness: Endianness,
                         isExternal: Boolean,
                         scopeOffset: Int) extends Variable

case class Parameter(name: String,
                     declaration: Declaration,
                     location: Location,
                     declaredType: Type,
                     endianness: Endianness,
                     isVariable: Boolean,
                     isOptional: Boolean) extends DataObject
