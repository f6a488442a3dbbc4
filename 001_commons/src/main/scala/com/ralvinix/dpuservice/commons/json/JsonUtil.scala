/*
 * Wraps one shared Jackson mapper with Scala module support, used by every serializing and
 * Manifest-typed deserializing helper here.
 */
package com.ralvinix.dpuservice.commons.json

import com.fasterxml.jackson.databind.{DeserializationFeature, ObjectMapper}
import com.fasterxml.jackson.module.scala.experimental.ScalaObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

/**
 * Wrapper for Jackson mapper
 */
object JsonUtil {
  val mapper = new ObjectMapper with ScalaObjectMapper
  mapper.registerModule(DefaultScalaModule)
  // Unknown JSON properties are skipped instead of failing the read.
  mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
  /**
   * Symbol keys become plain names, so Map('id -> 1) writes {"id":1}.
   */
  def toJson(value: Map[Symbol, Any]): String = {
    toJson(value map { case (k,v) => k.name -> v})
  }
  def toJson(value: Any): String = {
    mapper.writeValueAsString(value)
  }
  def fromJson[T](json: String)(implicit m : Manifest[T]): T = {
    mapper.readValue[T](json)
  }
}
