/*
 * Returns the given messages unchanged inside an EchoResponse, always as a success.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.idioms.Challenges.challenge._

case object EchoService extends Service {
  def echo(messages: List[String]): Attempt[EchoResponse] = EchoResponse(messages).asSuccess
}
