/*
 * Stand-in for the maker's com.ralvinix.idioms library (not served by any registry), written from
 * the project's callers (the server's services and controllers): Challenge is scalaz's \/ itself,
 * since callers match -\/ and \/- on it and call leftMap, bimap and traverse. asSuccess / asError
 * work on any value through `Challenges._`, `Challenges.challenge._`, `challenge.ToChallengeOps`
 * and both wildcards together: the fallback conversion is inherited by both objects, so importing
 * both makes its name ambiguous and only challenge.ToChallengeOps (which outranks it) remains.
 */
package com.ralvinix.idioms

import scala.language.implicitConversions
import scalaz.{-\/, \/, \/-}

object Challenges extends LowPriorityChallengeOps {
  type Challenge[E, R] = E \/ R

  def Ok[E, R](result: R): Challenge[E, R] = \/-(result)

  def Error[E, R](error: E): Challenge[E, R] = -\/(error)

  implicit class OptionToChallenge[A](option: Option[A]) {
    /** The option's value as a success, or `error` if it is empty. */
    def asChallenge[E](error: => E): Challenge[E, A] = option.fold[Challenge[E, A]](-\/(error))(\/-(_))
  }

  object challenge extends LowPriorityChallengeOps {
    implicit def ToChallengeOps[A](value: A): ChallengeOps[A] = new ChallengeOps(value)
  }
}

trait LowPriorityChallengeOps {
  implicit def anyToChallengeOps[A](value: A): ChallengeOps[A] = new ChallengeOps(value)
}

final class ChallengeOps[A](val value: A) extends AnyVal {
  def asSuccess[E]: Challenges.Challenge[E, A] = \/-(value)

  def asError[R]: Challenges.Challenge[A, R] = -\/(value)
}
