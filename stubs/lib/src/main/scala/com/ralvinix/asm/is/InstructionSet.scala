/*
 * Stand-in for the maker's com.ralvinix.asm.is library (not served by any registry), written from the
 * project's callers: BreakpointService asks the instruction set for the "bkp:" and "nop:" instructions
 * and writes their encoding.staticEncodingValue into IRAM; the disassembler stand-in
 * (com.ralvinix.disasm) and the device stand-in (com.ralvinix.dpujni) take their encodings from here.
 *
 * The stand-in encoding, the one definition shared by the instruction set, the disassembler and the
 * device. An instruction is 48 bits (as in tbit48 files), held in the low bits of a 64-bit IRAM word:
 *   bits 63..48  0
 *   bits 47..36  tag 0xB7D (with the zero bits above, 8 bytes of ordinary x86 code rarely look like this)
 *   bits 35..32  opcode: 1 nop, 2 bkp (breakpoint), 3 stop (ends the thread), 4 jump, 5 call, 6 sd,
 *                7 notify (raises the DPU's notify interrupt)
 *   bits 31..24  ra: a work register number (0xFF: none, reads as 0)
 *   bits 23..16  db: a double-register number (d22 = r22:r23 is 22)
 *   bits 15..0   off: an immediate (instruction index for jump and call, byte offset for sd)
 * jump ra, off: pc := r[ra] + off ("jump r23" returns); call ra, off: r[ra] := pc + 1, pc := off;
 * sd ra, db, off: stores d[db] at WRAM byte r[ra] + off. The signatures below have no operands, so
 * staticEncodingValue is the word with every operand field at 0.
 */
package com.ralvinix.asm.is

import com.ralvinix.asm.is.util.InstructionOption

final case class Syntax(keyword: String)

final case class Encoding(staticEncodingValue: Long)

/** Decides whether one instance of the instruction, given its operand values, jumps or calls. */
final class InstanceEvaluator(options: Set[InstructionOption]) {
  // Every jump and call of this encoding is unconditional: the instance does what the instruction does.
  def evaluate(operands: Map[String, Long]): Set[InstructionOption] = options
}

final case class Instruction(syntax: Syntax, opcode: Int, options: Set[InstructionOption]) {
  val encoding: Encoding = Encoding(InstructionSet.Tag << 36 | opcode.toLong << 32)
  def signature: String = syntax.keyword + ":"
  def jumpOrCallInstanceEvaluator(): InstanceEvaluator = new InstanceEvaluator(options)
}

final class InstructionSet(val instructions: Seq[Instruction]) {
  def getInstructionSignedAs(signature: String): Option[Instruction] = instructions.find(_.signature == signature)
}

object InstructionSet {
  val Tag: Long = 0xB7DL

  private def instruction(keyword: String, opcode: Int, options: InstructionOption*) =
    Instruction(Syntax(keyword), opcode, options.toSet)

  val extended: InstructionSet = new InstructionSet(Seq(
    instruction("nop", 1), instruction("bkp", 2), instruction("stop", 3),
    instruction("jump", 4, InstructionOption.Jump), instruction("call", 5, InstructionOption.Call), instruction("sd", 6),
    instruction("notify", 7)))
}
