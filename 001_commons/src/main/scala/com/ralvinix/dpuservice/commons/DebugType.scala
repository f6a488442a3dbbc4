/*
 * Converts sequences of debugger type descriptions to and from JSON with Play JSON. Each Type and
 * Declaration subtype is written as an object with a single key naming its kind, and reading
 * checks those keys to rebuild the right subtype. The public methods use typeFormat, which is
 * built from the per-subtype formats declared above it. Malformed input makes these methods throw
 * rather than return errors.
 */
package com.ralvinix.dpuservice.commons

import com.ralvinix.dpuservice.commons.entity.debugger._
import play.api.libs.functional.syntax._
import play.api.libs.json._

import scala.collection.JavaConverters._

object DebugType {

  private implicit val fileDeclarationFormat = Json.format[FileDeclaration]

  private val declarationWrites: Writes[Declaration] = {
    // NoDeclarationAvailable carries no data, so a placeholder 0 under "noDeclaration" only marks
    // the case, and declarationReads ignores its value.
    case NoDeclarationAvailable => Json.obj("noDeclaration" -> 0)
    case fileDeclaration: FileDeclaration => Json.obj("fileDeclaration" -> Json.toJson(fileDeclaration))
  }

  /**
   * Only the presence of "fileDeclaration" decides the result, so an object with neither key, such
   * as {}, also reads as NoDeclarationAvailable.
   */
  private val declarationReads: Reads[Declaration] = (
      (JsPath \ "noDeclaration").readNullable[Int] and
      (JsPath \ "fileDeclaration").readNullable[FileDeclaration]
    ) ((noDeclaration, fileDeclaration) => fileDeclaration match {
      case Some(fileDecl) => fileDecl
      case None => NoDeclarationAvailable
    })

  private implicit val declarationFormat: Format[Declaration] = Format(declarationReads, declarationWrites)

  private implicit val infoCodeFormat = Json.format[InfoCode]

  private implicit val dimensionFormat = Json.format[Dimension]

  private implicit val enumeratorFormat = Json.format[Enumerator]

  /**
   * The map keys are not written; only the enumerators go out, as a list under "map".
   */
  private val enumeratorMapWrites: Writes[Map[Int,Enumerator]] =
    (map: Map[Int,Enumerator]) => Json.obj("map" -> Json.toJson(map.values))

  /**
   * Keys are rebuilt from each enumerator's code, so enumerators with codes 1, 1 and 2 give a
   * two-entry map in which the later code-1 enumerator wins.
   */
  private val enumeratorMapReads = (JsPath \ "map").read[Seq[Enumerator]].map(seq => seq.map(e => e.code -> e).toMap)
  private implicit val enumeratorMapFormat = Format(enumeratorMapReads, enumeratorMapWrites)

  private implicit val basicTypeFormat = Json.format[BasicType]

  private implicit val typedefTypeFormat = Json.format[TypedefType]

  private implicit val modifiedTypeFormat = Json.format[ModifiedType]

  private implicit val arrayTypeFormat = Json.format[ArrayType]

  private implicit val structTypeFormat = Json.format[StructureType]

  private implicit val unionTypeFormat = Json.format[UnionType]

  private implicit val enumTypeFormat = Json.format[EnumerationType]

  private implicit val memberTypeFormat = Json.format[Member]

  private implicit val subroutineTypeFormat = Json.format[Subroutine]

  /**
   * Each case wraps the subtype's own format output under its kind key, so a BasicType becomes
   * {"basic": {...}}; typeReads reads these same keys back.
   */
  private val typeWrites = new Writes[Type] {
    def writes(t: Type): JsObject = {
      t match {
        case t: BasicType => Json.obj("basic" -> Json.toJson(t))
        case t: TypedefType => Json.obj("typedef" -> Json.toJson(t))
        case t: ModifiedType => Json.obj("modified" -> Json.toJson(t))
        case t: ArrayType => Json.obj("array" -> Json.toJson(t))
        case t: StructureType => Json.obj("struct" -> Json.toJson(t))
        case t: UnionType => Json.obj("union" -> Json.toJson(t))
        case t: EnumerationType => Json.obj("enum" -> Json.toJson(t))
        case t: Member => Json.obj("member" -> Json.toJson(t))
        case t: Subroutine => Json.obj("subroutine" -> Json.toJson(t))
      }
    }
  }

  // Each type is wrapped in an object keyed by its kind; the first key present wins
  private val typeReads: Reads[Type] = (
    (JsPath \ "basic").readNullable[BasicType] and
      (JsPath \ "typedef").readNullable[TypedefType] and
      (JsPath \ "modified").readNullable[ModifiedType] and
      (JsPath \ "array").readNullable[ArrayType] and
      (JsPath \ "struct").readNullable[StructureType] and
      (JsPath \ "union").readNullable[UnionType] and
      (JsPath \ "enum").readNullable[EnumerationType] and
      (JsPath \ "member").readNullable[Member] and
      (JsPath \ "subroutine").readNullable[Subroutine]
    ) ((basic, typedef, modified, array, struct, union, enum, member, subroutine) =>
    Seq(basic, typedef, modified, array, struct, union, enum, member, subroutine).find(_.isDefined).get.get)

  /**
   * If none of the kind keys is present, reading fails with NoSuchElementException from the final
   * get rather than with a JsError.
   */
  private implicit val typeFormat: Format[Type] = Format(typeReads, typeWrites)

  /**
   * Expects a JSON array of wrapped types; bad JSON throws from parse, and failed validation
   * throws from get on the JsResult.
   */
  def fromJsonString(jsonString: String): Seq[Type] = {
    Json.fromJson[Seq[Type]](Json.parse(jsonString)).get
  }

  /**
   * Wraps the parsed Scala sequence as a java.util.List for Java callers.
   */
  def fromJsonStringToJavaList(jsonString: String) : java.util.List[Type] = {
    seqAsJavaList(DebugType.fromJsonString(jsonString))
  }

  /**
   * Output is compact, with no whitespace.
   */
  def toJsonString(types: Seq[Type]): String = {
    Json.stringify(asJson(types))
  }

  def asJson(types: Seq[Type]): JsValue = {
    Json.toJson(types)
  }
}
