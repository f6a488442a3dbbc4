/*
 * Serves as the name and address lookup behind an expression evaluator, answering its queries from
 * one DPU's debug information at a given thread and instruction. Variable names are resolved by
 * VariableAPI and then read through DebugVariableService, raw addresses are read from WRAM, and
 * field names are searched in struct or union members, with members of unnamed nested structs or
 * unions lifted up. Debug types are translated into evaluator types by toExpressionType. Every
 * failure reaches the caller as a DictionaryError on the left side of the result.
 */
package com.ralvinix.dpuservice.server.service.debug

import com.ralvinix.Longword
import com.ralvinix.debugger.api.VariableAPI
import com.ralvinix.dpuservice.commons.entity.debugger.{ArrayType, BasicType, DebugInformation, DpuId, EnumerationType, InfoCode, InstructionAddress, Member, ModifiedType, StructOrUnionType, ThreadId, Type, TypedefType}
import com.ralvinix.dpuservice.server.backend.DpuContext
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.dpuservice.server.service.WramService
import com.ralvinix.expreval.data.ReferenceDictionary.DictionaryResult
import com.ralvinix.expreval.data.{Block, DictionaryError, ExpressionType, FieldInfo, Pointer, Reference, ReferenceDictionary, Scalar}
import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._

import scalaz.{-\/, \/-}

/**
 * currentInstruction decides which variables are in scope, threadId and dpuId choose whose storage
 * is read, and context supplies every type looked up by code.
 */
case class DebuggerReferenceDictionary(dpuContext: DpuContext,
                                       dpuId: DpuId,
                                       threadId: ThreadId,
                                       context: DebugInformation,
                                       currentInstruction: InstructionAddress)
    extends ReferenceDictionary {

  /**
   * Any lookup failure from VariableAPI is turned into a DictionaryError, and a variable that is
   * found is read and wrapped by createReferenceFrom.
   */
  override def getReference(reference: String): DictionaryResult[Reference] =

    VariableAPI.getVariable(context, reference, currentInstruction.address) match {
      case -\/(err)       => new DictionaryError(err.get).asError[Reference]
      case \/-(variable) => createReferenceFrom(variable)
    }

  /**
   * Reads size bytes starting at address, and a StandardServiceError keeps only its cause as the
   * dictionary message.
   */
  override def getValueAtAddress(address: Int, size: Int): DictionaryResult[Array[Byte]] =
    WramService
      .getWramBytes(dpuContext, address, size)
      .leftMap {
        case err: StandardServiceError => new DictionaryError(err.cause)
        case _ => ???
      }

  /**
   * Fails when the code is absent from context.types or names a non-struct type; otherwise the
   * first flattened member with a matching name wins.
   */
  override def getFieldValue(structureId: Int, fieldName: String): DictionaryResult[FieldInfo] =
    context.types
      .get(new InfoCode(structureId))
      .asChallenge(new DictionaryError(s"Cannot found structure#$structureId"))
      .flatMap {
        case structureType: StructOrUnionType =>
          getMembersAndMembersOfAnonymousFieldsOfStruct(structureType, context.types, 0, 0)
            .find(_.name == fieldName)
            .asChallenge(new DictionaryError(s"Cannot find field '$fieldName' in structure#$structureId"))
            .map(createFieldInfoFrom)
        case _ => new DictionaryError(s"Type#$structureId is not a structure").asError
      }

  /**
   * Flattens the members in order, replacing each unnamed struct or union member by its own
   * members, and shifts their location and bit offset by the unnamed member's position. Example:
   * an unnamed member at location 4 holding field x at location 2 yields x at location 6 when
   * called with location 0.
   */
  private def getMembersAndMembersOfAnonymousFieldsOfStruct(structOrUnion: StructOrUnionType,
                                                            types: Map[InfoCode, Type],
                                                            location: Int,
                                                            offsetInBits: Int): Seq[Member] = {
    @scala.annotation.tailrec
    def rec(members: List[(Member, Int, Int)],
            result: List[Member]): Seq[Member] =
      members match {
        case Nil => result
        case (member, memberLocation, memberOffsetInBits) :: tail =>
          val optionalStruct = asAnonymousStructOrUnion(member, types)
          optionalStruct match {
            case None =>
              rec(
                tail,
                result :+ member.copy(
                  location = member.location + memberLocation,
                  offsetInBits = member.offsetInBits + memberOffsetInBits
                )
              )
            case Some(anonymousStruct) =>
              val membersWithLocations = anonymousStruct
                .getMembers(types)
                .toList
                .map(m => (m, member.location + memberLocation, member.offsetInBits + memberOffsetInBits))
              // Lifted members go after everything still pending, so a named member of the outer
              // struct is listed, and found, before a member of the same name inside an unnamed
              // one.
              rec(tail ++ membersWithLocations, result)
          }
      }

    rec(structOrUnion.getMembers(types).toList.map(m => (m, location, offsetInBits)), List())
  }

  /**
   * Only an unnamed member whose type is a struct or union is expanded; an unnamed member of any
   * other type stays an ordinary member. Map.apply throws if memberType is not in types.
   */
  private def asAnonymousStructOrUnion(member: Member, types: Map[InfoCode, Type]) = {
    if (member.name.isEmpty) {
      types(member.memberType) match {
        case structureType: StructOrUnionType => Some(structureType)
        case _                                => None
      }
    } else None
  }

  /**
   * The byte count passed to fetchValue is the type size in bits divided by 8, so a 32-bit int
   * reads 4 bytes.
   */
  private def createReferenceFrom(variable: com.ralvinix.dpuservice.commons.entity.debugger.DataObject)
  : DictionaryResult[Reference] = {

    if (variable.declaredType.isInstanceOf[ArrayType]) {
      for {
        valueAndAddress <- DebugVariableService
          .fetchValue(
            dpuContext,
            dpuId,
            variable.name,
            variable.location,
            variable.declaredType.size(context.types) / java.lang.Byte.SIZE,
            threadId,
            None,
            currentInstruction
          )
          .leftMap {
            case err: StandardServiceError => new DictionaryError(err.cause)
            case x                         => new DictionaryError(s"Unexpected error: $x")
          }
        ref <- valueAndAddress match {
          case (_, Some(address)) =>
            // For an array the reference's value is its address as Longword bytes, with no address
            // of its own, which matches toExpressionType giving arrays a Pointer type. Without an
            // address the lookup fails.
            new Reference(Longword.fromInteger(address).getBytes, toExpressionType(variable.declaredType, identity), None)
              .asSuccess[DictionaryError]
          case (_, _) =>
            new DictionaryError(s"unknown address for variable ${variable.name}").asError[Reference]
        }
      } yield ref
    } else {
      for {
        valueAndAddress <- DebugVariableService
          .fetchValue(
            dpuContext,
            dpuId,
            variable.name,
            variable.location,
            variable.declaredType.size(context.types) / java.lang.Byte.SIZE,
            threadId,
            None,
            currentInstruction
          )
          .leftMap {
            case err: StandardServiceError => new DictionaryError(err.cause)
            case x                         => new DictionaryError(s"Unexpected error: $x")
          }
      } yield
        valueAndAddress match {
          case (value, address) =>
            // Non-array values keep the fetched bytes together with whatever address was returned,
            // even none.
            new Reference(value, toExpressionType(variable.declaredType, identity), address)
        }
    }
  }

  /**
   * For a bit-field the added amount is the type's bit size minus offsetInBits minus the field
   * width: location 4, 32-bit type, offsetInBits 3, width 5 gives 32 + 24 = 56.
   */
  private def createFieldInfoFrom(member: Member): FieldInfo =
    FieldInfo(
      expressionType = toExpressionType(context.types(member.memberType), identity),
      // offset in bits, adjusted for bit-fields
      offset = member.location * java.lang.Byte.SIZE
        + member.specificSizeInBits.fold(0)(size => context.types(member.memberType).size(context.types) - member.offsetInBits - size),
      size = member.size(context.types)
    )

  /**
   * builder collects the Pointer wrappers met so far and is applied once to the final base type,
   * which keeps the recursion tail-recursive; typedefs and modifiers without a pointer suffix are
   * simply passed through.
   */
  @scala.annotation.tailrec
  private def toExpressionType(knownType: Type, builder: ExpressionType => ExpressionType): ExpressionType =
    knownType match {
      case x: BasicType => builder(new Scalar(x.size))
      case x: TypedefType =>
        toExpressionType(context.types(x.referencedType), builder)
      // This guard comes before the pointer case, so a modified type whose referenced code is -1
      // becomes a 32-bit scalar without a lookup in context.types.
      case x: ModifiedType if (x.referencedType.code == -1) => builder(new Scalar(32))
      case x: ModifiedType if (x.suffix.startsWith("*")) =>
        // The pointee is resolved first, and its result is then wrapped by Pointer and by the current
        // builder, so int** stays a pointer to a pointer.
        toExpressionType(context.types(x.referencedType), t => builder(Pointer(t)))
      case x: ModifiedType =>
        toExpressionType(context.types(x.referencedType), builder)
      // Arrays are typed as pointers to their element type, the same as a pointer modifier.
      case x: ArrayType => toExpressionType(context.types(x.elementType), t => builder(Pointer(t)))
      // The type's code is kept in the Block as the integer that getFieldValue turns back into an
      // InfoCode to find the structure.
      case x: StructOrUnionType => builder(new Block(x.size, Some(x.code.code)))
      case x: EnumerationType => builder(new Scalar(x.size))
      case _ => ???
    }
}
