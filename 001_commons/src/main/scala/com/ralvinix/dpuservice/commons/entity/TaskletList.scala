/*
 * Holds a sequence of tasklet ids, read from a JSON object through JsonUtil and handed out as a
 * Java list.
 */
package com.ralvinix.dpuservice.commons.entity

import java.io.IOException
import java.util

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

import scala.collection.JavaConverters._

case class TaskletList(ids: Seq[Int]) {
  /**
   * The cast holds because Scala boxes each Int as java.lang.Integer inside the list.
   */
  def toJavaList: util.List[Integer] = seqAsJavaList(ids).asInstanceOf[util.List[Integer]]
}

object TaskletList {
  @throws[IOException]
  def from(obj: JSONObject): TaskletList
  = JsonUtil.fromJson[TaskletList](obj.toString)

}
