/*
 * Reports the server's protocol version as a constant, already wrapped as a successful Attempt.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpuservice.commons.entity.ProtocolVersion
import com.ralvinix.idioms.Challenges.challenge._
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt

/**
 * A single stateless instance serves every caller.
 */
case object VersionService extends Service {
  /**
   * Fixed at 1.0.0, this never fails.
   */
  def getVersion: Attempt[ProtocolVersion] = ProtocolVersion(1,0,0).asSuccess
}
