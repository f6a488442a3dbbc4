/*
 * Defines an integer attachment id and decodes it from a JSONObject by way of its JSON text.
 */
package com.ralvinix.dpuservice.commons.entity

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

case class DpuAttachmentId(id: Int)

object DpuAttachmentId {
  @throws[java.io.IOException]
  def from(obj: JSONObject): DpuAttachmentId = JsonUtil.fromJson[DpuAttachmentId](obj.toString)

}
