package com.ralvinix.dpuservice.commons.entity

import java.io.IOException

import com.ralvinix.dpuservice.commons.json.JsonUtil
import org.json.JSONObject

/**
 * The description of a backend or of the rank hosting a DPU, in the order of the device layer's
 * DpuDescription.
 */
case class BackendConfiguration(chipId: Int,
                                nrOfControlInterfaces: Int,
                                nrOfDpusPerControlInterface: Int,
                                mramSizeInBytes: Int,
                                wramSizeInWords: Int,
                                iramSizeInInstructions: Int,
                                dbgMramSizeInBytes: Int,
                                nrOfThreadsPerDpu: Int,
                                nrOfAtomicBitsPerDpu: Int,
                                nrOfNotifyBitsPerDpu: Int,
                                nrOfWorkRegistersPerThread: Int)

object BackendConfiguration {
  @throws[IOException]
  def from(obj: JSONObject): BackendConfiguration = JsonUtil.fromJson[BackendConfiguration](obj.toString)
}
