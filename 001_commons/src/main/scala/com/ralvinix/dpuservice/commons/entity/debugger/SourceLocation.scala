package com.ralvinix.dpuservice.commons.entity.debugger

/** Source location information
  * This is mostly ported from DWARF format
  * Doumentation is a partial copy of LLVM doc.
  * @param fileId          Identifies the source file.
  * @param lineNumber      Current source line.
  * @param columnNumber    Column within a line: 1-indexed character offset from the start of the line of
  *                        source
  * @param address         Instruction in a sequence.
  *                        A monotonically increasing value corresponding to the index of the instruction. This is
  *                        different from the instruction "address" in DWARF when the instruction has different
  *                        lengths (for example, on x86 or on Thumb-mode ARM). On machines where all instructions
  *                        have the same lenth, this value will be the index of the instruction calculated by
  *                        (address - first_instruction_address) / instruction_length. On variable-length
  *                        instruction machines, it will just be the instruction's index (when counting from the
  *                        first instruction of the sequence = 0).
  * @param isBasicBlock    Beginning of basic block
  * @param isEndSequence   End of a sequence of target machine instructions (exclusive)
  * @param isPrologueEnd   Where to place breakpoint for the function
  * @param isEpilogueBegin Where to place breakpoint for the function
  * @param isStatement     Whether this is a recommended breakpoint for this line
  * @param isa             Instruction architecture; intended to be massively different like x86 vs. ARM
  * @param discriminator   Distinguish multiple blocks all originating from the same source line:
  *                        all blocks associated with the same source line are given the same unique "discriminator"
  *                        value.
  */
case class SourceLocation(fileId: FileId,
                          lineNumber: LineNumber,
                          columnNumber: ColumnNumber,
                          address: InstructionAddress,
                          isBasicBlock: Boolean,
                          isEndSequence: Boolean,
                          isPrologueEnd: Boolean,
                          isEpilogueBegin: Boolean,
                          isStatement: Boolean,
                          isa: Int,
                          discriminator: Int) {
  /**
   * Only the statement flag decides this; prologue-end, epilogue-begin and basic-block flags have
   * no effect, so a default location still counts as a breakpoint location.
   */
  def isBreakpointLocation: Boolean = isStatement
}

object SourceLocation {
  /**
   * Builds a fresh value on each call. The address -1 lies below every instruction index, which
   * counts from 0, so the default never matches a real instruction. Column 0 falls outside the
   * 1-indexed column range and so names no column. Arguments are passed by name, so their order
   * here need not follow the constructor.
   */
  def default: SourceLocation = {
    // Defaults come from DWARF line table
    SourceLocation(fileId = FileId.first,
                   lineNumber = LineNumber(1),
                   columnNumber = ColumnNumber(0),
                   isStatement = true,
                   isBasicBlock = false,
                   isEndSequence = false,
                   isPrologueEnd = false,
                   isEpilogueBegin = false,
                   isa = 0,
                   discriminator = 0,
                   // Special values
                   address = InstructionAddress(-1)
    )
  }
}
