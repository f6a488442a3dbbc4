/*
 * Shared helpers for services, each returning an Attempt. One fetches a DPU's runtime context from
 * DpuManager, and the other checks a thread id against that context, which it takes in a second
 * parameter list.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpuservice.commons.entity.debugger.{DpuId, ThreadId}
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._

trait Service {

  private[service] def fetchRuntime(dpuId: DpuId): Attempt[RuntimeContext] =
    DpuManager
      .getRuntime(dpuId)
      .asChallenge(StandardServiceError("cannot find runtime context"))

  private[service] def checkIfThreadIsValidAndEnabled(threadId: ThreadId, nrThreads: Int)(
      runtimeContext: RuntimeContext): Attempt[ThreadId] = {
    if (threadId.id >= nrThreads || threadId.id < 0) {
      StandardServiceError("Invalid thread id").asError
    } else if (threadId.id >= runtimeContext.nrOfThreadsEnabled) {
      StandardServiceError(s"thread #${threadId.id} is not defined").asError
    } else {
      threadId.asSuccess
    }
  }
}
