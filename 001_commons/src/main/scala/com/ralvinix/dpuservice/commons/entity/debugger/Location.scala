/*
 * Describes where a debugger value is stored: simple locations (constant bytes, address, register,
 * register-relative address, stack offset, thread-local storage), a SequencedLocation chaining
 * several, or a ScopedLocation choosing a location per instruction range.
 */
package com.ralvinix.dpuservice.commons.entity.debugger

sealed trait Location {
  def isEmpty: Boolean

  /**
   * Evaluated once in Location's initializer, before subclass bodies run, so isEmpty must already
   * hold its value then; a def, as in ScopedLocation, meets this.
   */
  val isDefined: Boolean = !isEmpty
}

sealed trait GlobalLocation extends Location

sealed trait SimpleLocation extends GlobalLocation {
  override val isEmpty = false
}

case class SequencedLocation(seq: List[SimpleLocation]) extends GlobalLocation {
  override val isEmpty = false
}

// isEmpty is set before Location computes isDefined from it
case object NoLocationAvailable extends {
  override val isEmpty = true
} with GlobalLocation

case class ScopedLocation(ranges: Map[InstructionRange, GlobalLocation]) extends Location {
  override def isEmpty: Boolean = false
}

case class Constant(value: Array[Byte]) extends SimpleLocation

case class Address(at: Int) extends SimpleLocation

case class Register(index: Int) extends SimpleLocation

case class RegisterBasedAddress(index: Int, offset: Int) extends SimpleLocation

case class StackEntry(offset: Int) extends SimpleLocation

case object ThreadLocalStorage extends SimpleLocation
