/*
 * Fixes Challenge's first type parameter to ServiceFastResponse, so service code can write the
 * shorter Attempt[A].
 */
package com.ralvinix.dpuservice.server.commons

import com.ralvinix.idioms.Challenges.Challenge

object Attempt {
  type Attempt[A] = Challenge[ServiceFastResponse, A]
}
