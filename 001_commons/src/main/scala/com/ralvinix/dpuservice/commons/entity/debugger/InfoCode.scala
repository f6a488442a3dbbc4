/*
 * Wraps an Int code in its own value class.
 */
package com.ralvinix.dpuservice.commons.entity.debugger

final case class InfoCode(code: Int) extends AnyVal
