/*
 * Pairs a raw byte array with an InfoCode tagging its type.
 */
package com.ralvinix.dpuservice.commons.entity.debugger

case class TypedValue
(
  value: Array[Byte],
  typed: InfoCode
)
