/*
 * Models a device's execution state as four case objects, each with a fixed JSON string apart from
 * its readable toString text. Jackson writes a state through jsonValue and reads it back through
 * from, which turns any other string into Undefined. The named sets group states, such as the ones
 * that are not running, so callers can test membership.
 */
package com.ralvinix.dpuservice.commons.entity

import com.fasterxml.jackson.annotation.{JsonCreator, JsonValue}

object DpuExecutionState {

  case object Undefined extends DpuExecutionState {
    override def toString(): String = "DPU is in error"
    override def jsonValue = "Undefined"
  }

  case object Idle extends DpuExecutionState {
    override def toString(): String = "DPU is idle"
    override def jsonValue = "Idle"
  }

  case object RunningProgram extends DpuExecutionState {
    override def toString(): String = "DPU is running"
    override def jsonValue = "RunningProgram"
  }

  case object FaultedProgram extends DpuExecutionState {
    override def toString(): String = "DPU is faulted"
    override def jsonValue = "FaultedProgram"
  }

  /**
   * Lazy lets this union use sets declared below it; as strict vals, those sets would still be
   * null at this point.
   */
  lazy val anyState: Set[DpuExecutionState] = anyButError ++ canDoNothingButReset
  lazy val anyButError: Set[DpuExecutionState] = Set(Idle, RunningProgram, FaultedProgram)
  lazy val notRunning: Set[DpuExecutionState] = Set(Idle, FaultedProgram)
  lazy val faultedOnly: Set[DpuExecutionState] = Set(FaultedProgram)
  lazy val idleOnly: Set[DpuExecutionState] = Set(Idle)
  lazy val canDoNothingButReset: Set[DpuExecutionState] = Set(Undefined)

  // Unknown values map to Undefined
  @JsonCreator
  def from(json: String): DpuExecutionState = json match {
    case "Idle" => Idle
    case "RunningProgram" => RunningProgram
    case "FaultedProgram" => FaultedProgram
    case _ => Undefined
  }
}

trait DpuExecutionState {
  @JsonValue
  def jsonValue: String
}
