/*
 * Builds the service's BackendConfiguration from a backend chip description. The description comes
 * either from asking the backend for a DPU type and profile, or from the one an existing DPU
 * context already holds. Both paths go through one private translator, so a failure maps the same
 * way to a StandardServiceError.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.properties.DpuType
import com.ralvinix.dpujni.DpuDescription
import com.ralvinix.dpuservice.commons.entity.BackendConfiguration
import com.ralvinix.dpuservice.server.backend.{Backend, DpuContext}
import com.ralvinix.dpuservice.server.commons.Attempt._
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.idioms.Challenges.challenge._

object BackendDescriptionService extends Service {
  def getDescription(dpuType: DpuType, profile: String): Attempt[BackendConfiguration] = {
    requestAndTranslateBackendDescriptionToServiceResponse(Backend.forType(dpuType).getBackendDescription(profile))
  }

  def getDescription(dpuContext: DpuContext): Attempt[BackendConfiguration] = {
    // No backend call is made; wrapping the stored description as a success lets it share the
    // translator, and this path cannot fail.
    requestAndTranslateBackendDescriptionToServiceResponse(dpuContext.description.asSuccess)
  }

  private def requestAndTranslateBackendDescriptionToServiceResponse(maybeDescription: Backend.BackendAttempt[DpuDescription]): Attempt[BackendConfiguration] = {
    // An error keeps only its underlying cause; on success the eleven fields are copied by
    // position, so their order must match the BackendConfiguration constructor.
    maybeDescription.bimap(err => StandardServiceError(err.getCause),
      description => new BackendConfiguration(description.chipId, description.nrOfControlInterfaces, description.nrOfDpusPerControlInterface,
        description.mramSizeInBytes, description.wramSizeInWords, description.iramSizeInInstructions, description.dbgMramSizeInBytes,
        description.nrOfThreadsPerDpu, description.nrOfAtomicBitsPerDpu, description.nrOfNotifyBitsPerDpu, description.nrOfWorkRegistersPerThread))
  }
}
