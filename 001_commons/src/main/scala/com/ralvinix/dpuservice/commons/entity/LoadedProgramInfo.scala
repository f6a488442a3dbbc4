/*
 * Models whether a program was loaded and its IRAM, WRAM and MRAM usage, built from a JSON object
 * through its text form.
 */
package com.ralvinix.dpuservice.commons.entity

import java.io.IOException

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

case class LoadedProgramInfo(wasLoaded: Boolean, iramUsage: Int, wramUsageInBytes: Int, mramUsageInBytes: Int) {

}

object LoadedProgramInfo {
  @throws[IOException]
  def from(obj: JSONObject): LoadedProgramInfo =
    JsonUtil.fromJson[LoadedProgramInfo](obj.toString)
}
