/*
 * Wraps a list of debugger types and registers a JSON parser for each concrete kind of Type.
 * asJsonTrait pairs every string key in TypeKey with a function that reads JSON text into the
 * matching subclass, returned as a Type. toJavaList exposes the list to Java callers.
 */
package com.ralvinix.dpuservice.commons.entity

import com.ralvinix.dpuservice.commons.entity.debugger._
import com.ralvinix.dpuservice.commons.json.{JsonTrait, JsonUtil}

import scala.collection.JavaConverters

case class Types(types: List[Type]) {
  /**
   * Copies the list into a new mutable buffer and wraps that buffer as a java.util.List, so writes
   * through the Java view never reach the immutable types list.
   */
  def toJavaList: java.util.List[Type] = JavaConverters.bufferAsJavaList(types.toBuffer)
}

object Types {
  /**
   * String keys used in asJsonTrait; each key is paired with exactly one parser.
   */
  object TypeKey {
    val BASIC = "basic"
    val TYPEDEF = "typedef"
    val MODIFIED = "modified"
    val ARRAY = "array"
    val STRUCTURE = "structure"
    val UNION = "union"
    val ENUM = "enum"
    val MEMBER = "member"
    val SUBROUTINE = "subroutine"
  }

  // Maps each type key to the parser of the matching concrete type's JSON
  def asJsonTrait: JsonTrait[String, Type] = JsonTrait[String, Type](Map(
    TypeKey.BASIC -> ((json: String) => JsonUtil.fromJson[BasicType](json)),
    TypeKey.TYPEDEF -> ((json: String) => JsonUtil.fromJson[TypedefType](json)),
    TypeKey.MODIFIED -> ((json: String) => JsonUtil.fromJson[ModifiedType](json)),
    TypeKey.ARRAY -> ((json: String) => JsonUtil.fromJson[ArrayType](json)),
    TypeKey.STRUCTURE -> ((json: String) => JsonUtil.fromJson[StructureType](json)),
    TypeKey.UNION -> ((json: String) => JsonUtil.fromJson[UnionType](json)),
    TypeKey.ENUM -> ((json: String) => JsonUtil.fromJson[EnumerationType](json)),
    TypeKey.MEMBER -> ((json: String) => JsonUtil.fromJson[Member](json)),
    TypeKey.SUBROUTINE -> ((json: String) => JsonUtil.fromJson[Subroutine](json))
  ))
}
