/*
 * Reads the values of program variables and evaluates expressions for one thread of a DPU, using
 * debug info and the thread's registers and WRAM. The public entry points first check that the
 * thread is valid and enabled, then find a pc (given, or read from the thread) and look up the
 * variable's location in the debug info. A location is resolved into bytes: scoped locations pick
 * the entry whose pc range matches and recurse. Sequenced locations run their steps over a stack
 * of byte arrays, and the value on top at the end is the result, paired with the last WRAM address
 * read.
 */
package com.ralvinix.dpuservice.server.service.debug

import com.ralvinix.Longword
import com.ralvinix.debugger.api
import com.ralvinix.debugger.api.DebuggerError
import com.ralvinix.dpuservice.commons.entity.debugger._
import com.ralvinix.dpuservice.commons.entity.{IntValue, TypedVariables}
import com.ralvinix.dpuservice.server.backend.DpuContext
import com.ralvinix.dpuservice.server.commons.Attempt._
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.dpuservice.server.service.{RegisterService, WramService}
import com.ralvinix.expreval.Evaluator
import com.ralvinix.expreval.{EvaluatorConfiguration, EvaluatorError}
import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._

import scala.annotation.tailrec

import scalaz.{-\/, \/-}

object DebugVariableService extends DebugService {

  /**
   * Lets debugger API results join the Attempt for-comprehensions below by turning the error's
   * `get` value into a StandardServiceError.
   */
  private implicit class DebuggerResultConversion[E <: DebuggerError, S](r: Challenge[E, S]) {
    def orErrorResponse: Challenge[StandardServiceError, S] = r.leftMap(e => StandardServiceError(e.get))
  }

  /**
   * Same conversion for expression evaluator failures, except that the error's cause is what gets
   * wrapped.
   */
  private implicit class EvaluatorResultConversion[E <: EvaluatorError, S](r: Challenge[E, S]) {
    def orErrorResponse: Challenge[StandardServiceError, S] = r.leftMap(e => StandardServiceError(e.getCause))
  }

  /**
    * Get the value of a variable in the given thread
    *
    * @param dpuContext           The Dpu Context
    * @param dpuId                The Dpu Identifier
    * @param varName              The variable name
    * @param threadId             The thread Identifier of the thread
    * @param optionalPc           The pc at which to evaluate; if None, use current pc
    * @param optionalStackPointer The value of the stack pointer, used for computing variables
    *                             located on the stack; if None, use value at runtime
    * @return The value of the variable in case of Success, or an explicative error
    */
  def getVariable(dpuContext: DpuContext, dpuId: DpuId, varName: String, threadId: ThreadId,
                  optionalPc: Option[Int], optionalStackPointer: Option[Int]): Attempt[TypedValue] = {
    // Thread validation runs before any register is read, so a bad or disabled thread fails here
    // and the pc lookup is never reached.
    for {
      runtime <- fetchRuntime(dpuId)
      _ <- checkIfThreadIsValidAndEnabled(threadId, dpuContext.description.nrOfThreadsPerDpu)(runtime)
      result <- optionalPc match {
        case None => getVariableAtCurrentPc(dpuContext, dpuId, varName, threadId, optionalStackPointer)
        case Some(value) => getVariableAtPc(dpuContext, dpuId, varName, InstructionAddress(value), threadId, optionalStackPointer)
      }
    } yield result
  }

  private def getVariableAtCurrentPc(dpuContext: DpuContext, dpuId: DpuId, varName: String, threadId: ThreadId,
                                     optionalStackPointer: Option[Int]): Attempt[TypedValue] = {
    for {
      pc <- RegisterService.getPc(dpuContext, dpuId, threadId)
      response <- getVariableAtPc(dpuContext, dpuId, varName, pc, threadId, optionalStackPointer)
    } yield response
  }

  private def getVariableAtPc(dpuContext: DpuContext, dpuId: DpuId, varName: String, pc: InstructionAddress,
                              threadId: ThreadId, optionalStackPointer: Option[Int]): Attempt[TypedValue] = {
    for {
      info <- DebugManagementService.fetchDebugInfo(dpuId)
      variable <- api.VariableAPI.getVariable(info, varName, pc.address).orErrorResponse
      // The declared type's size is divided by 8 to get the byte count that is read, so a size of
      // 32 reads 4 bytes.
      valueAndAddress <- fetchValue(dpuContext, dpuId, variable.name, variable.location, variable.declaredType.size(info.types) / 8, threadId, optionalStackPointer, pc)

    } yield {
      // The address returned by fetchValue is dropped here; callers get only the raw bytes and the
      // type code.
      val (value, _) = valueAndAddress
      TypedValue(value, variable.declaredType.code)
    }
  }

  /**
   * Always evaluates at the thread's current pc; names in the expression are looked up through a
   * dictionary bound to that thread, pc and debug info.
   */
  def evaluateExpression(dpuContext: DpuContext, dpuId: DpuId, expression: String, threadId: ThreadId): Attempt[IntValue] = {
    for {
      runtime <- fetchRuntime(dpuId)
      _ <- checkIfThreadIsValidAndEnabled(threadId, dpuContext.description.nrOfThreadsPerDpu)(runtime)
      info <- DebugManagementService.fetchDebugInfo(dpuId)
      pc <- RegisterService.getPc(dpuContext, dpuId, threadId)
      dictionary = new DebuggerReferenceDictionary(dpuContext, dpuId, threadId, info, pc)
      value <- Evaluator.evaluate(expression, EvaluatorConfiguration(caseSensitive = true, Some(dictionary))).orErrorResponse
    } yield IntValue(value)
  }

  def listVariables(dpuContext: DpuContext, dpuId: DpuId, threadId: ThreadId): Attempt[TypedVariables] = {
    for {
      runtime <- fetchRuntime(dpuId)
      _ <- checkIfThreadIsValidAndEnabled(threadId, dpuContext.description.nrOfThreadsPerDpu)(runtime)
      pc <- RegisterService.getPc(dpuContext, dpuId, threadId)
      response <- listVariablesAtPc(dpuId, pc)
    } yield response
  }

  /**
   * Unlike listVariables, this does no runtime or thread check and needs only the debug info, so
   * any pc can be listed.
   */
  private[service] def listVariablesAtPc(dpuId: DpuId, pc: InstructionAddress): Attempt[TypedVariables] = {
    for {
      info <- DebugManagementService.fetchDebugInfo(dpuId)
      variables = api.VariableAPI.getVariablesInScope(info, pc.address)
    } yield {
      TypedVariables(variables.toList.map {
        case (name, infoCode) => TypedVariables.TypedVariable(name, infoCode.code)
      })
    }
  }

  private[service] def fetchValue(dpuContext: DpuContext, dpuId: DpuId, name: String, location: Location, size: Int,
                 threadId: ThreadId, optionalStackPointer: Option[Int], pc: InstructionAddress): Attempt[(Array[Byte], Option[Int])] = {
    location match {
      case simpleLocation: SimpleLocation =>
        fetchSimpleLocation(dpuContext, dpuId, simpleLocation, size, threadId, optionalStackPointer, List.empty).flatMap {
          // The stack starts empty, so the result is whatever the one location pushed; a
          // ThreadLocalStorage location on its own finds no base and ends in the "No value
          // available" error.
          case (Nil, _) => StandardServiceError("No value available").asError[(Array[Byte], Option[Int])]
          case (value :: _, address) => (value, address).asSuccess
        }
      case ScopedLocation(scopes) =>
        // The first scope whose pc range contains the pc wins, and its inner location is resolved
        // by recursing with the same name, size and stack pointer.
        scopes.find {
          case (range, _) => range.contains(pc.address)
        } match {
          case None => StandardServiceError(s"Unknown variable '$name'").asError[(Array[Byte], Option[Int])]
          case Some((_, globalLocation)) => fetchValue(dpuContext, dpuId, name, globalLocation, size, threadId, optionalStackPointer, pc)
        }
      case SequencedLocation(seq) =>
        fetchSequencedLocation(dpuContext, dpuId, seq, size, threadId, optionalStackPointer, List.empty, None)

      case NoLocationAvailable => StandardServiceError("No location available").asError[(Array[Byte], Option[Int])]
    }
  }

  /**
   * Each step gets the stack the previous step left and replaces the address with its own. A
   * Constant or Register step after an Address step therefore resets the reported address to None.
   */
  @tailrec
  private def fetchSequencedLocation(dpuContext: DpuContext, dpuId: DpuId, seq: List[SimpleLocation], size: Int,
                                     threadId: ThreadId, optionalStackPointer: Option[Int],
                                     stack: List[Array[Byte]], address: Option[Int]): Attempt[(Array[Byte], Option[Int])] = {
    seq match {
      case Nil => stack match {
        case Nil => StandardServiceError("No value available").asError[(Array[Byte], Option[Int])]
        case value :: _ => (value, address).asSuccess
      }
      case currentLocation :: locations =>
        fetchSimpleLocation(dpuContext, dpuId, currentLocation, size, threadId, optionalStackPointer, stack) match {
          // The first failing step stops the whole sequence and its error is returned unchanged.
          case error @ -\/(_) => error
          case \/-((newStack, latestAddress)) =>
            fetchSequencedLocation(dpuContext, dpuId, locations, size, threadId, optionalStackPointer,
              newStack, latestAddress)
        }
    }
  }

  private def fetchSimpleLocation(dpuContext: DpuContext, dpuId: DpuId, location: SimpleLocation, size: Int,
                                  threadId: ThreadId, optionalStackPointer: Option[Int],
                                  stack: List[Array[Byte]]): Attempt[(List[Array[Byte]], Option[Int])] = {
    location match {
      // Constants carry their bytes in the debug info, so nothing is read and no address is
      // reported.
      case Constant(value) => (value +: stack, None).asSuccess
      case Address(at) => for {
        c <- WramService.getWramBytes(dpuContext, at, size)
      } yield (c +: stack, Some(at))
      case Register(index) => for {
        c <- fetchRegisterValue(dpuContext, dpuId, index, threadId)
      } yield (c +: stack, None)
      case RegisterBasedAddress(index, offset) => for {
        registerValue <- RegisterService.get(dpuContext, dpuId, threadId, index)
        // For example, a register holding 0x100 with offset 8 reads `size` bytes of WRAM at 0x108,
        // and 0x108 is reported as the address.
        at = registerValue + offset
        result <- WramService.getWramBytes(dpuContext, at, size).map(c => (c +: stack, Some(at)))
      } yield result
      case StackEntry(offset) => for {
        // `value` is the (bytes, address) pair from the stack read; only the bytes are pushed.
        value <- fetchValueFromStackAtOffset(dpuContext, dpuId, offset, threadId, size, optionalStackPointer) // need to read stack
      } yield (value._1 +: stack, Some(value._2))
      // Pops the top entry as a base address and pushes the value for this thread in its place.
      // For example, with base 0x200, thread 3 and size 4, it reads 4 bytes at 0x20C.
      case ThreadLocalStorage => stack match {
        case Nil => StandardServiceError("No value available").asError[(List[Array[Byte]], Option[Int])]
        case base :: tail =>
          // The base bytes are turned into an integer in the byte order Longword.fromBytesInOrder
          // uses, so they must hold a full longword.
          val baseAddress = Longword.fromBytesInOrder(base).toInteger
          for {
            c <- WramService.getWramBytes(dpuContext, baseAddress + threadId.id * size, size)
          } yield (c +: tail, Some(baseAddress + threadId.id * size))
      }
    }
  }

  private def fetchRegisterValue(dpuContext: DpuContext, dpuId: DpuId, index: Int, threadId: ThreadId): Attempt[Array[Byte]] = {
    // The register is converted to its Longword bytes whatever the variable's size, so a value
    // read from a register has the longword's width, not `size` bytes.
    RegisterService.get(dpuContext, dpuId, threadId, index).map(reg => Longword.fromInteger(reg).getBytes)
  }

  private def fetchValueFromStackAtOffset(dpuContext: DpuContext, dpuId: DpuId, offset: Int, threadId: ThreadId, size: Int, optionalStackPointer: Option[Int]): Attempt[(Array[Byte], Int)] = {
    // A stack pointer supplied by the caller takes precedence over the thread's live one, which
    // lets a variable be read against another stack frame.
    optionalStackPointer match {
      case None => fetchValueFromCurrentStackAtOffset(dpuContext, dpuId, offset, size, threadId)
      case Some(pointer) => fetchValueFromStackPointerAndOffset(dpuContext, pointer, offset, size)
    }
  }

  private def fetchValueFromCurrentStackAtOffset(dpuContext: DpuContext, dpuId: DpuId, offset: Int, size: Int, threadId: ThreadId): Attempt[(Array[Byte], Int)] = {
    for {
      // register 22 holds the thread's stack pointer
      sp <- RegisterService.get(dpuContext, dpuId, threadId, 22)
      value <- fetchValueFromStackPointerAndOffset(dpuContext, sp, offset, size)
    } yield value
  }

  private def fetchValueFromStackPointerAndOffset(dpuContext: DpuContext, stackPointer: Int, offset: Int, size: Int): Attempt[(Array[Byte], Int)] = {
    for {
      // The address is stack pointer plus signed offset; for example, sp 0x400 with offset -8
      // reads at 0x3F8 and reports that address.
      v <- WramService.getWramBytes(dpuContext, stackPointer + offset, size)
    } yield (v, stackPointer + offset)
  }

  /**
   * Returns true when there is no condition. It also returns true when evaluation fails, since
   * `forall` on a left (error) result is true. Otherwise the result is the truth of the evaluated
   * integer.
   */
  private[service] def isConditionTrue(condition: Option[String], dictionary: DebuggerReferenceDictionary): Boolean = {
    condition.forall {
      Evaluator.evaluate(_, EvaluatorConfiguration(caseSensitive = true, Some(dictionary)))
        .forall(toStrictBoolean)
    }
  }

  /**
   * C-style truth: any nonzero value, including negatives such as -1, counts as true; only 0 is
   * false.
   */
  private def toStrictBoolean(value: Int): Boolean = value != 0

}
