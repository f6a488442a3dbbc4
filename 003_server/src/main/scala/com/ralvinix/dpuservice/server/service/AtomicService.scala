/*
 * Reads a DPU's atomic bits through the backend picked by the context's DPU type, and wraps them
 * so one bit can be looked up by address. A successful read also stores the backend's returned
 * context under the DPU id. A failed read becomes a service error and stores nothing.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpuservice.commons.entity.debugger.DpuId
import com.ralvinix.dpuservice.server.backend.{Backend, DpuContext}
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.dpuservice.server.service.DpuManager.put
import com.ralvinix.idioms.Challenges.challenge.ToChallengeOps
import scalaz.{-\/, \/-}

object AtomicService extends Service {
  final case class AtomicRegister(atomicBits: Array[Boolean]) extends AnyVal {
    // The atomic bit index is the XOR of the address's two lowest bytes
    def statusFor(address: Int): Boolean = atomicBits(address & 0xFF ^ (address >> 8) & 0xFF)
  }

  def getRegister(dpuContext: DpuContext, dpuId: DpuId): Attempt[AtomicRegister] = {
    val atomicRegister: Backend.BackendAttempt[(Array[Boolean], DpuContext)] = Backend.forType(dpuContext.dpuType).getAtomicRegister(dpuContext)
    atomicRegister match {
      case -\/(cause) => new StandardServiceError(cause.getCause).asError
      case \/-((atomicRegister, newContext)) =>
        // The backend returns a new context, and saving it here lets later calls for this DPU use
        // it.
        put(dpuId, newContext)
        AtomicRegister(atomicRegister).asSuccess
    }
  }
}
