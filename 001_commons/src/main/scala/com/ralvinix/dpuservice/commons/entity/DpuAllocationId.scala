/*
 * Wraps an integer allocation id and builds one from a JSON object by rendering it to text and
 * parsing that.
 */
package com.ralvinix.dpuservice.commons.entity

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

case class DpuAllocationId(id: Int)

object DpuAllocationId {

  /**
   * The annotation makes IOException a checked exception for Java callers of from.
   */
  @throws[java.io.IOException]
  def from(obj: JSONObject): DpuAllocationId = JsonUtil.fromJson[DpuAllocationId](obj.toString)

}
