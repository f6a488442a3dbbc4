/*
 * Wraps an Int size as a value class, typed apart from plain Int.
 */
package com.ralvinix.dpuservice.commons.entity.debugger

final case class Dimension(size: Int) extends AnyVal
