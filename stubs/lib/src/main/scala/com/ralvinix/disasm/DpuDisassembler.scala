/*
 * Stand-in for the maker's com.ralvinix.disasm library (not served by any registry), written from the
 * project's callers (DebugStepService, DebugBacktraceService): decode one 64-bit IRAM word into its
 * instruction (getMeta: keyword, options, jump-or-call evaluator) and its operand values (getVariables,
 * as java Longs). It decodes the stand-in encoding of com.ralvinix.asm.is.InstructionSet. A word without
 * that encoding's tag is an ordinary instruction of no interest to the debugger, decoded as keyword
 * "unknown" (so the step planner keeps scanning past it, as the device walks past it); a tagged word
 * with an opcode the set does not define is undecodable (None).
 */
package com.ralvinix.disasm

import com.ralvinix.asm.is.{Instruction, InstructionSet, Syntax}

import scala.collection.JavaConverters._

final class InstructionDescriptor(meta: Instruction, variables: Map[String, Long]) {
  def getMeta: Instruction = meta
  def getVariables: java.util.Map[String, java.lang.Long] = variables.map { case (k, v) => k -> Long.box(v) }.asJava
}

object DpuDisassembler {
  private val unknown = Instruction(Syntax("unknown"), 0, Set.empty)

  def decode(word: Long): Option[InstructionDescriptor] =
    if ((word >>> 36) != InstructionSet.Tag) Some(new InstructionDescriptor(unknown, Map.empty))
    else InstructionSet.extended.instructions.find(_.opcode == ((word >>> 32) & 0xF)).map { instruction =>
      new InstructionDescriptor(instruction,
        Map("ra" -> ((word >>> 24) & 0xFF), "db" -> ((word >>> 16) & 0xFF), "off" -> (word & 0xFFFF)))
    }
}
