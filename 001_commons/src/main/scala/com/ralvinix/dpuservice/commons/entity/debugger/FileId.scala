/*
 * Value-class wrappers that give file ids, line numbers and column numbers distinct types.
 */
package com.ralvinix.dpuservice.commons.entity.debugger

final case class FileId(id: Int) extends AnyVal

object FileId {
  val firstFileId: Int = 0
  val first: FileId = FileId(firstFileId)
  /**
   * One below firstFileId, so its id is -1.
   */
  val undefined: FileId = FileId(firstFileId - 1)
}

final case class LineNumber(nb: Int) extends AnyVal
final case class ColumnNumber(nb: Int) extends AnyVal
