/*
 * Stand-in for the maker's com.ralvinix.expreval library (not served by any registry), written
 * from the project's callers (003_server's DebuggerReferenceDictionary): the data the expression
 * evaluator exchanges with the dictionary that resolves identifiers, memory and struct fields.
 * Values are little-endian bytes; sizes and field offsets are in bits (offsets LSB-first from the
 * start of the structure value).
 */
package com.ralvinix.expreval.data

import scalaz.\/

trait ExpressionType
/** An integer, enum or void* value. */
case class Scalar(sizeInBits: Int) extends ExpressionType
/** A struct or union; structureId is the key for ReferenceDictionary.getFieldValue. */
case class Block(sizeInBits: Int, structureId: Option[Int]) extends ExpressionType
/** A pointer, or an array standing for the address of its first element. */
case class Pointer(pointee: ExpressionType) extends ExpressionType

/** A resolved identifier: its value bytes, its type and its WRAM address if it has one. */
class Reference(val value: Array[Byte], val expressionType: ExpressionType, val address: Option[Int])

case class FieldInfo(expressionType: ExpressionType, offset: Int, size: Int)

case class DictionaryError(message: String)

trait ReferenceDictionary {
  def getReference(reference: String): ReferenceDictionary.DictionaryResult[Reference]
  /** At least size bytes of memory from address on. */
  def getValueAtAddress(address: Int, size: Int): ReferenceDictionary.DictionaryResult[Array[Byte]]
  def getFieldValue(structureId: Int, fieldName: String): ReferenceDictionary.DictionaryResult[FieldInfo]
}

object ReferenceDictionary {
  type DictionaryResult[T] = DictionaryError \/ T
}
