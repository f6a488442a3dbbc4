/*
 * Holds decoded file entries and offers them to Java callers as an id-to-name map.
 */
package com.ralvinix.dpuservice.commons.entity

import java.io.IOException
import java.util

import com.ralvinix.dpuservice.commons.entity.FileList.FileInfo
import com.ralvinix.dpuservice.commons.entity.debugger.FileId
import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

import scala.collection.JavaConverters._

case class FileList(files: List[FileInfo]) {
  /**
   * Ids are boxed to Integer for Java, and duplicate ids collapse in toMap so that the last
   * entry's name wins.
   */
  def toJavaMap: util.Map[Integer, String] = mapAsJavaMap(files.map(file => Integer.valueOf(file.id.id) -> file.name).toMap)
}

object FileList {
  @throws[IOException]
  def from(obj: JSONObject): FileList = {
    JsonUtil.fromJson[FileList](obj.toString)
  }

  case class FileInfo(id: FileId, name: String)
}
