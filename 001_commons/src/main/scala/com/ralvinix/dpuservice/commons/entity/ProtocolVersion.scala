/*
 * Carries a three-part protocol version that is parsed from JSON and printed in dotted form.
 */
package com.ralvinix.dpuservice.commons.entity

import java.io.IOException

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

case class ProtocolVersion(major: Int, minor: Int, patch: Int) {
  /**
   * Joins the parts with dots, so major 1, minor 4 and patch 0 print as 1.4.0.
   */
  override def toString(): String = s"$major.$minor.$patch"
}

object ProtocolVersion {
  @throws[IOException]
  def from(obj: JSONObject): ProtocolVersion =
    JsonUtil.fromJson[ProtocolVersion](obj.toString)
}

// vim: et:sw=2:sts=2
