package com.ralvinix.dpuservice.server.service.debug

import com.ralvinix.asm.is.util.RegisterIndex
import com.ralvinix.debugger.api.ScopeAPI
import com.ralvinix.disasm.{DpuDisassembler, InstructionDescriptor}
import com.ralvinix.dpuservice.commons.entity.Backtrace.CallStackEntry
import com.ralvinix.dpuservice.commons.entity.debugger._
import com.ralvinix.dpuservice.commons.entity.{Backtrace, TypedVariables}
import com.ralvinix.dpuservice.server.backend.DpuContext
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.dpuservice.server.service.{IramService, RegisterService, WramService}
import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._
import com.ralvinix.idioms.{IfNot, Verification, Verify}
import scalaz.{-\/, \/, \/-}
import scala.annotation.tailrec

object DebugBacktraceService extends DebugService {

  def backtrace(dpuContext: DpuContext, dpuId: DpuId, threadId: ThreadId): Attempt[Backtrace] =
    for {
      runtime <- fetchRuntime(dpuId)
      _ <- checkIfThreadIsValidAndEnabled(threadId, dpuContext.description.nrOfThreadsPerDpu)(runtime)
      debugInfo <- DebugManagementService.fetchDebugInfo(dpuId)
      // The walk stops at the frame whose CALLR equals this address.
      stopAddress <-
        runtime.bootstrapStopAddress asChallenge new StandardServiceError("cannot find bootstrap end label")
      // Unlike later frames, inconsistent live registers fail the whole backtrace instead of
      // truncating it.
      callRegisters <- CallRegisters.fromCurrentContext(dpuContext, dpuId, threadId)
      response <- new Backtrace(
        createStackTraceFromTop(
          dpuId,
          stopAddress.getValue,
          callRegisters,
          dpuContext,
          16,
          debugInfo
        )
      ) asSuccess
    } yield response

  private def createStackTraceFromTop(
    dpuId: DpuId,
    stopAddress: Int,
    callRegisters: CallRegisters,
    context: DpuContext,
    maxLen: Int,
    debugInfo: DebugInformation
  ): List[CallStackEntry] = {
    // When the registers were captured mid-prologue, in a leaf function or on the return jump, the
    // live CALLR/stack pointer pair cannot be trusted. The first entry is still built from them as
    // they are, and the walk resumes from the frame rebuilt by toReliableLocation.
    if (isStackDirty(callRegisters, context, debugInfo)) {
      val stackTrace = List(createCallStackEntry(callRegisters, dpuId))
      createStackTrace(dpuId, stopAddress, CallRegisters.toReliableLocation(callRegisters, context), context, maxLen, stackTrace)
    } else {
      createStackTrace(dpuId, stopAddress, callRegisters, context, maxLen)
    }
  }

  /**
   * pc equal to CALLR means the frame points back to itself. Walking further would repeat the same
   * entry, so the walk stops there.
   */
  private case class CallRegisters(pc: InstructionAddress, stackPointer: Int, callR: Int) {
    def callDefinitionIsALoopback: Boolean = pc.address == callR
  }

  private object CallRegisters {

    def fromCurrentContext(dpuContext: DpuContext, dpuId: DpuId, threadId: ThreadId): Attempt[CallRegisters] =
      for {
        lastPc <- RegisterService.getPc(dpuContext, dpuId, threadId)
        callR <- RegisterService.get(dpuContext, dpuId, threadId, 23) // r23 is call-return register
        stackPointer <- RegisterService.get(dpuContext, dpuId, threadId, 22) // r22 is the stack pointer
        callRegisters <- createFrom(
          lastPc,
          stackPointer,
          callR,
          dpuContext.description.iramSizeInInstructions,
          dpuContext.description.wramSizeInWords * 4
        )
      } yield callRegisters

    def fromCallRegisters(callRegisters: CallRegisters, context: DpuContext): Attempt[CallRegisters] = {
      val previousPc = deducePreviousPcFromCallR(callRegisters.callR)
      // Frame layout assumed here: the caller's stack pointer is saved at sp-4 and its CALLR at
      // sp-8. The previous CALLR is therefore read relative to the popped pointer, not the current
      // one.
      val previousStackPointer = popStackPointer(callRegisters.stackPointer, context)
      val previousCallr = getCallRFromStack(previousStackPointer, context)

      createFrom(
        new InstructionAddress(previousPc),
        previousStackPointer,
        previousCallr,
        context.description.iramSizeInInstructions,
        context.description.wramSizeInWords * 4
      )
    }

    def toReliableLocation(callRegisters: CallRegisters, context: DpuContext): CallRegisters = {
      // The instruction just before the return address is taken as the caller's pc (CALLR 0x105
      // gives pc 0x104). CALLR is re-read from the stack at sp-8 instead of being taken from r23.
      CallRegisters(new InstructionAddress(callRegisters.callR - 1), callRegisters.stackPointer, getCallRFromStack(callRegisters.stackPointer, context))
    }

    private def createFrom(
      pc: InstructionAddress,
      stackPointer: Int,
      callR: Int,
      iramSize: Int,
      wramSizeInBytes: Int
    ): Attempt[CallRegisters] =
      // Only fully in-range, aligned triples become CallRegisters. Any failed check returns an
      // error naming all three values in hex.
      registersAreConsistent(pc.address, stackPointer, callR, iramSize, wramSizeInBytes) andThen (new CallRegisters(pc, stackPointer, callR) asSuccess)

    private def registersAreConsistent(
      pc: Int,
      stackPointer: Int,
      callR: Int,
      iramSize: Int,
      wramSizeInBytes: Int
    ): Verification[StandardServiceError] =
      (isAValidIramAddress(pc, iramSize) && isAValidStackPointer(stackPointer, wramSizeInBytes) && isAValidIramAddress(callR, iramSize)) fail
        new StandardServiceError(s"inconsistent data ${summarize(pc, stackPointer, callR)}")

    private def isAValidIramAddress(v: Int, limit: Int): Boolean =
      v >= 0 && v < limit

    /**
     * Aligned and greater than 4 means at least 8, so the reads at sp-4 and sp-8 never go below
     * address 0.
     */
    private def isAValidStackPointer(v: Int, limit: Int): Boolean = isAValidWramAddress(v, limit) && v > 4

    private def isAValidWramAddress(v: Int, limit: Int): Boolean =
      // WRAM addresses are byte addresses here, which is why the limit is wramSizeInWords * 4.
      v >= 0 && v < limit && isLongwordAligned(v)

    private def isLongwordAligned(v: Int): Boolean = v % 4 == 0

    private def summarize(pc: Int, stackPointer: Int, callR: Int): String =
      s"PC=0x${pc.toHexString} STKPTR=0x${stackPointer.toHexString} CALLR=0x${callR.toHexString}"

    private def deducePreviousPcFromCallR(callR: Int) = callR - 1

    private def popStackPointer(stackPointer: Int, context: DpuContext): Int = {
      safelyGetFromStack(stackPointer - 4, context)
    }

    private def getCallRFromStack(stackPointer: Int, context: DpuContext): Int = {
      safelyGetFromStack(stackPointer - 8, context)
    }
  }

  /**
    * Retrieves an element from the WRAM without raising any exception. Prevents unwanted failures in case of stack underflow.
    *
    * Returns 0 if anything goes wrong.
    *
    * @return the value present at atAddress in the stack or 0 if anything wrong happens
    */
  private def safelyGetFromStack(atAddress: Int, context: DpuContext): Int =
    // A failed read yields 0. As a stack pointer, 0 fails isAValidStackPointer, so the next
    // createFrom fails and the walk stops there.
    WramService.dumpMemory.apply(context, atAddress, atAddress + 4) match {
      case \/-(pointer) => pointer.head._2
      case _ => 0
    }

  /**
   * Any first instruction other than `sd` with ra r22 and db d22 counts as leaf. This includes a
   * different keyword or a different register.
   */
  private def isLeafFunction(disassembled: InstructionDescriptor): Boolean = {
    ("sd" != disassembled.getMeta.syntax.keyword) ||
      disassembled.getVariables.get("ra") != 22 ||
      disassembled.getVariables.get("db") != RegisterIndex.D22.index
  }

  /**
    * All return variants use r23 as ra
    * (except the `ret` macro which is an alias for `jump r23`). The most common return instruction should be
    * `jump r23`, hence `ret` and `jump r23`.
    */
  private def isReturnInstruction(disassembled: InstructionDescriptor): Boolean = {
    ("jump" == disassembled.getMeta.syntax.keyword) &&
    disassembled.getVariables.get("ra") == 23
  }

  private def predicateInstruction(
    context: DpuContext,
    currentInstructionValue: Int,
    predicate: InstructionDescriptor => Boolean
  ): Boolean =
    // Start and end are the same address, so exactly one instruction is read. An unreadable or
    // undecodable instruction makes the predicate false.
    IramService.dumpMemory.apply(context, currentInstructionValue, currentInstructionValue) match {
      case -\/(_) =>
        false
      case \/-(iramDump) =>
        val instruction = iramDump.head._2
        DpuDisassembler.decode(instruction) match {
          case Some(disassembled) => predicate(disassembled)
          case None => false
        }
    }

  /**
    * Tells if the stack is dirty, ie: the current CALLR and Stack Pointer can't be trusted to be consistent by pairs.
    *
    * True if:
    * the current instruction is located between the `move r23, r22, FUNCTION_STACK_SIZE_IMM` instruction
    * and the first `sd r22, ra, ofs, db` instruction.
    * ie: between the first & second instruction in the function code.
    *
    * False if:
    * PC is invalid
    *
    * Algorithm: a call is dirty if ( prologue OR leaf OR return)
    *
    * `prologue`:
    *   the current pc is before after_prologue and less than 2 instructions after the function start,
    *   the current pc is not before the beginning of the function
    *
    * `leaf`:
    *   the first instruction of the function is not an `sd` with ra r22 and base register d22
    *
    * `return`:
    *   the current instruction is the return instruction, and the CALLR, pushed at the beginning of the current function
    * has *not* been popped back yet
    *   the current instruction is `jump r23`. The return value (CALLR) hasn't been consumed yet. The previous
    * pair (CALLR/STKPTR) cannot be trusted
    *
    * @return true if the stack is dirty
    */
  private def isStackDirty(
    registers: CallRegisters,
    context: DpuContext,
    debugInfo: DebugInformation
  ): Boolean = {
    val currentInstruction = registers.pc
    val currentInstructionValue = currentInstruction.address

    def executingLeafFunction = predicateInstruction(context, _: Int, isLeafFunction)
    def executingReturnInstruction = predicateInstruction(context, _: Int, isReturnInstruction)

    ScopeAPI.findFunctionForAddress(debugInfo, currentInstruction)
    match {
      case -\/(_) => // pc is invalid: either r23 is corrupted, or this function has been called outside of the context
        false
      case \/-(FunctionInfo(_, _, startPrologue, _, afterPrologue)) =>
        // Means there is no stacking (no local variables, no CALLR spilling, ...)
        // or we could be at the beginning of the function.
        if ((currentInstructionValue < afterPrologue) && (currentInstructionValue >= startPrologue) && (currentInstructionValue - startPrologue < 2) && (currentInstructionValue - startPrologue >= 0)) {
          true
        }
        else {
          // The leaf test inspects the function's first instruction, while the return test
          // inspects the instruction at the current pc.
          executingLeafFunction(startPrologue) || executingReturnInstruction(currentInstructionValue)
        }

    }
  }

  @tailrec
  private def createStackTrace(
    dpuId: DpuId,
    stopAddress: Int,
    callRegisters: CallRegisters,
    context: DpuContext,
    maxLen: Int,
    underConstruction: List[CallStackEntry] = List()
  ): List[CallStackEntry] = {
    val thisEntry = createCallStackEntry(callRegisters, dpuId)
    val newCallStack = underConstruction :+ thisEntry
    // maxLen counts down from 16 and is checked after appending, so up to 17 entries come from
    // here. A dirty start adds one more, for 18 in all.
    if (maxLen == 0 // TODO : how do we handle max-len?
        || callRegisters.callR == stopAddress // TODO prove that checking call-r only works : do we need sp R22 & co?
        || callRegisters.callDefinitionIsALoopback) {
      newCallStack
    }
    else {
      CallRegisters.fromCallRegisters(callRegisters, context) match {
        // An inconsistent previous frame ends the walk, and the entries gathered so far are kept.
        case -\/(_) => newCallStack
        case \/-(r) => createStackTrace(dpuId, stopAddress, r, context, maxLen - 1, newCallStack)
      }
    }

  }

  private def createCallStackEntry(callRegisters: CallRegisters, dpuId: DpuId): CallStackEntry =
    CallStackEntry(
      theFunctionSurroundingPc(callRegisters.pc, dpuId),
      theListOfVariableNamesAtPc(callRegisters.pc, dpuId),
      callRegisters.pc.address,
      callRegisters.stackPointer,
      callRegisters.callR
    )

  private def theFunctionSurroundingPc(pc: InstructionAddress, dpuId: DpuId): Option[String] =
    getInformationForFunctionAtPc(pc, dpuId) match {
      // A pc outside any known function still produces an entry, just without a name.
      case -\/(_) => None
      case \/-(FunctionInfo(functionName, _, _, _, _)) => Some(functionName)
    }

  private def theListOfVariableNamesAtPc(pc: InstructionAddress, dpuId: DpuId): List[String] = {
    DebugVariableService.listVariablesAtPc(dpuId, pc) match {
      // Variable lookup errors are dropped, giving an empty name list.
      case -\/(error) => List()
      case \/-(TypedVariables(variables)) => variables.map(_.name)
    }
  }

  private def getInformationForFunctionAtPc(pc: InstructionAddress, dpuId: DpuId): Object \/ FunctionInfo = {
    for {
      // Debug information is fetched again for every entry built.
      debugInfo <- DebugManagementService.fetchDebugInfo(dpuId)
      functionInfo <- ScopeAPI.findFunctionForAddress(debugInfo, pc)
    } yield functionInfo
  }

}
