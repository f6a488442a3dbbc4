/*
 * Models a run status as one of six case classes that share key, lastThread and lastPc.
 * DpuRunStatusFactory.asJsonTrait maps each key string to a JSON decoder for one class, so a
 * status's key picks the class it is read back as.
 */
package com.ralvinix.dpuservice.commons.entity

import com.ralvinix.dpuservice.commons.json.{JsonTrait, JsonTraitKey, JsonUtil}

trait DpuRunStatusKey {
  def key: String
}

object DpuRunStatusKey {
  val IDLE: String = "idle"
  val RUNNING: String = "running"
  val ERROR: String = "error"
  val END: String = "end"
  val BREAK: String = "break"
  val STEP: String = "step"
}

/**
 * Leave key at its default; any other value would be decoded as a different status class.
 */
case class DpuRunStatusIdle(key: String = DpuRunStatusKey.IDLE, lastThread: Int, lastPc: Int) extends DpuRunStatus
case class DpuRunStatusRunning(key: String = DpuRunStatusKey.RUNNING, lastThread: Int, lastPc: Int) extends DpuRunStatus
/**
 * The error, end, break and step states also carry nextPc, and only the error state adds an error
 * summary.
 */
case class DpuRunStatusError(key: String = DpuRunStatusKey.ERROR, lastThread: Int, lastPc: Int, nextPc: Int, error: DpuErrorStatusSummary) extends DpuRunStatus
case class DpuRunStatusEnd(key: String = DpuRunStatusKey.END, lastThread: Int, lastPc: Int, nextPc: Int) extends DpuRunStatus
case class DpuRunStatusBreak(key: String = DpuRunStatusKey.BREAK, lastThread: Int, lastPc: Int, nextPc: Int) extends DpuRunStatus
case class DpuRunStatusDebugStep(key: String = DpuRunStatusKey.STEP, lastThread: Int, lastPc: Int, nextPc: Int) extends DpuRunStatus

object DpuRunStatusFactory {
  /**
   * Being a def, each call builds a new map, and a key string absent from the map has no decoder
   * here.
   */
  def asJsonTrait: JsonTrait[String, DpuRunStatus] = JsonTrait[String, DpuRunStatus](Map(
    DpuRunStatusKey.IDLE -> ((json: String) => JsonUtil.fromJson[DpuRunStatusIdle](json)),
    DpuRunStatusKey.RUNNING -> ((json: String) => JsonUtil.fromJson[DpuRunStatusRunning](json)),
    DpuRunStatusKey.ERROR -> ((json: String) => JsonUtil.fromJson[DpuRunStatusError](json)),
    DpuRunStatusKey.END -> ((json: String) => JsonUtil.fromJson[DpuRunStatusEnd](json)),
    DpuRunStatusKey.BREAK -> ((json: String) => JsonUtil.fromJson[DpuRunStatusBreak](json)),
    DpuRunStatusKey.STEP -> ((json: String) => JsonUtil.fromJson[DpuRunStatusDebugStep](json)))
  )
}

trait DpuRunStatus {
  /**
   * Its value must be one of the DpuRunStatusKey strings for the factory map to find a decoder.
   */
  @JsonTraitKey
  def key: String

  def lastThread: Int

  def lastPc: Int
}
