/*
 * Failure values carried by BackendAttempt; each case turns its fields into a readable reason
 * through getCause.
 */
package com.ralvinix.dpuservice.server.backend

trait BackendError {
  def getCause: String
}

case class NoSuchBackendInformation(informationId: Long) extends BackendError {
  override def getCause: String = s"could not get information number $informationId for this backend"
}

case class NotAvailableInBackend(action: String, backend: String) extends BackendError {
  override def getCause: String = s"$action is not available on $backend"
}

/**
 * The constructor field itself implements getCause, so the message is given verbatim.
 */
case class ErrorInBackend(getCause: String) extends BackendError
