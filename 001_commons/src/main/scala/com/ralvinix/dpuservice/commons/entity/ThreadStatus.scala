/*
 * Models a thread's status as four fixed values that Jackson writes and reads as their names.
 */
package com.ralvinix.dpuservice.commons.entity

import com.fasterxml.jackson.annotation.{JsonCreator, JsonValue}

sealed trait ThreadStatus{
  @JsonValue def jsonValue: String
}

object ThreadStatus {

  case object RUN extends ThreadStatus {
    override def jsonValue: String = "RUN"
  }

  case object STOP extends ThreadStatus {
    override def jsonValue: String = "STOP"
  }

  case object ERROR extends ThreadStatus {
    override def jsonValue: String = "ERROR"
  }
  case object UNDEFINED extends ThreadStatus {
    override def jsonValue: String = "UNDEFINED"
  }
  /**
   * Any code other than 255, 0 or 1, such as 2, gives UNDEFINED.
   */
  def fromIntValue(value: Int): ThreadStatus ={
    value match{
      case 255 => RUN
      case 0 => STOP
      case 1 => ERROR
      case _ => UNDEFINED
    }
  }
  /**
   * Matching is case-sensitive, so "run" or an unknown name becomes UNDEFINED.
   */
  @JsonCreator
  def from(json: String): ThreadStatus ={
    json match {
      case "RUN" => RUN
      case "STOP" => STOP
      case "ERROR" => ERROR
      case _ => UNDEFINED
    }
  }
}
