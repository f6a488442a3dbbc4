/*
 * Stand-in for the maker's com.ralvinix.idioms verification idiom (not served by any registry),
 * written from its only caller, the server's DebugBacktraceService: `condition fail error` gives a
 * Verification, and `verification andThen next` is `next` if the condition held, else -\/(error).
 */
package com.ralvinix

import com.ralvinix.idioms.Challenges.Challenge
import scalaz.-\/

package object idioms {
  implicit class Verify(condition: Boolean) {
    def fail[E](error: => E): Verification[E] = new Verification(if (condition) None else Some(error))
  }

  /** A verification read as "if not, fail with E". */
  type IfNot[E] = Verification[E]
}

package idioms {
  final class Verification[E](failure: Option[E]) {
    def andThen[R](next: => Challenge[E, R]): Challenge[E, R] = failure.fold(next)(-\/(_))
  }
}
