/*
 * Option-like source location: NoDeclarationAvailable is empty and throws NoSuchElementException
 * from get, while FileDeclaration holds an integer file and line and returns itself.
 */
package com.ralvinix.dpuservice.commons.entity.debugger

import java.util.NoSuchElementException

sealed trait Declaration {
  def isEmpty: Boolean

  def toOption: Option[FileDeclaration]

  def get: FileDeclaration

  /**
   * The default is by-name, so it is evaluated only for NoDeclarationAvailable.
   */
  def getOrElse[B >: Declaration](default: => B): B =
    if (isEmpty) default else this.get
}

case object NoDeclarationAvailable extends Declaration {
  override val isEmpty = true

  override def get: FileDeclaration = throw new NoSuchElementException("NoDeclarationAvailable")

  override def toOption: Option[FileDeclaration] = None
}

case class FileDeclaration(file: Int, line: Int) extends Declaration {
  override val isEmpty = false

  override def get = this

  override def toOption = Some(this)
}
