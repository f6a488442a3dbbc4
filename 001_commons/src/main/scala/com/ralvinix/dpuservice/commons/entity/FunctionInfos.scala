/*
 * Decodes a list of function descriptions from JSON and hands it to Java code.
 */
package com.ralvinix.dpuservice.commons.entity

import java.io.IOException
import java.util

import com.ralvinix.dpuservice.commons.entity.debugger.FunctionInfo
import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

import scala.collection.JavaConverters._

case class FunctionInfos(infos: List[FunctionInfo]) {
    def toJavaList: util.List[FunctionInfo] = {
        // Copies the immutable list into a buffer, then wraps that buffer as a java.util.List.
        bufferAsJavaList(infos.toBuffer)
    }
}

object FunctionInfos {
    @throws[IOException]
    def from(obj: JSONObject): FunctionInfos = {
        JsonUtil.fromJson[FunctionInfos](obj.toString)
    }

}
