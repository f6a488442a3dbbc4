package com.ralvinix.dpuservice.commons.json

import java.io.IOException

import com.fasterxml.jackson.databind.JsonMappingException

import scala.reflect.runtime.{universe => runtimeUniverse}

/**
 * Trait/class hierarchy JSON deserializer
 * @tparam SK sub-class key type
 * @tparam T parent trait/class
 */
class JsonTrait[SK, T]
(
  val factoryMap: Map[SK, String => T]
)(implicit keyManifest: Manifest[SK], traitTypeTag: runtimeUniverse.TypeTag[T]) {
  /**
   * Lazy, so a missing or duplicate key annotation only throws on the first fromJson call.
   */
  private lazy val keyName = searchForAnnotatedMethods(runtimeUniverse.typeTag[JsonTraitKey])

  /**
   * Get the right sub-class to deserialize JSON object into
   * @param json JSON text
   * @throws JsonMappingException when it cannot find out which sub-class to deserialize into
   * @throws IOException when there cannot be proper deserialization
   * @return deserialized object
   */
  @throws[JsonMappingException]
  @throws[IOException]
  def fromJson(json: String): T = {
    val mapper = JsonUtil.mapper
    // The key field's JSON is written back out and read as SK, so its form must decode to a
    // factoryMap key.
    val keyNode = mapper.readTree(json).get(keyName)
    val keyString = JsonUtil.toJson(keyNode)
    val key: SK = JsonUtil.fromJson[SK](keyString)
    // The exception is built only when the key has no factory.
    val factory = factoryMap.getOrElse(key, throw new JsonMappingException(s"could not get factory to build object from key '$keyString'"))
    // The factory gets the whole JSON text, key field included.
    factory(json)
  }

  private def searchForAnnotatedMethods(annotationT: runtimeUniverse.TypeTag[_]): String = {
    import runtimeUniverse._
    val decls = typeOf[T].decls
    // decls holds only members declared on T itself, not inherited ones.
    val annotatedMethods = decls.collect{ case m: MethodSymbol if isAnnotatedWith(m, annotationT) => m.name.toString }

    annotatedMethods match {
      case methodName :: Nil =>
        methodName
      case _ :: _ =>
        throw new Error(s"in definition of ${typeOf[T].typeSymbol}: multiple JSON trait key annotations")
      case _ =>
        throw new Error(s"in definition of ${typeOf[T].typeSymbol}: no JSON trait key annotation")
    }
  }

  private def isAnnotatedWith(m: runtimeUniverse.MethodSymbol, annotationT: runtimeUniverse.TypeTag[_]): Boolean =
    // Exact type match, so subclasses of the annotation are not found.
    m.annotations.exists(a => a.tree.tpe == annotationT.tpe)
}
object JsonTrait {
  def apply[SK, T](factoryMap: Map[SK, String => T])(implicit keyManifest: Manifest[SK], traitTypeTag: runtimeUniverse.TypeTag[T]) = new JsonTrait[SK, T](factoryMap)
}
