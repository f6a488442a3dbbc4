/*
 * Stand-in for the maker's com.ralvinix.asm.is.util types (not served by any registry), written from
 * the project's callers: DebugStepService filters instructions by InstructionOption.Jump / Call, and
 * DebugBacktraceService compares a decoded db operand with RegisterIndex.D22.index. The encoding is
 * stated in com.ralvinix.asm.is.InstructionSet.
 */
package com.ralvinix.asm.is.util

sealed trait InstructionOption

object InstructionOption {
  case object Jump extends InstructionOption
  case object Call extends InstructionOption
}

final class RegisterIndex(val index: Int)

object RegisterIndex {
  /** The double register r22:r23 (stack pointer and return address). */
  val D22 = new RegisterIndex(22)
}
