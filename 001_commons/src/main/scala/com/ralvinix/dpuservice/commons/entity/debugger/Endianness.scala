/*
 * Byte order, convertible to and from an integer code.
 */
package com.ralvinix.dpuservice.commons.entity.debugger

sealed trait Endianness

object Endianness {
  /**
   * Only 0 maps to BigEndian; any other value, such as 2, gives LittleEndian.
   */
  def fromInt(int: Int): Endianness = int match {
    case 0 => BigEndian
    case _ => LittleEndian
  }

  def toInt(endianness: Endianness): Int = endianness match {
    case BigEndian => 0
    case LittleEndian => 1
  }
}

case object LittleEndian extends Endianness

case object BigEndian extends Endianness
