/*
 * Type aliases that pair an operation's Attempt outcome with a DpuContext, so run operations
 * return both together. The variants carry a run status, an optional status, or either one paired
 * with a BreakpointManager.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpuservice.commons.entity.DpuRunStatus
import com.ralvinix.dpuservice.server.backend.DpuContext
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt

object IntermediateRunOperationResult {
  type IntermediateRunOperationResult[RESPONSE_TYPE] = (Attempt[RESPONSE_TYPE], DpuContext)
  type IntermediateRunResponse = IntermediateRunOperationResult[DpuRunStatus]
  type IntermediateOptionRunResponse = IntermediateRunOperationResult[Option[DpuRunStatus]]
  type IntermediateRunDebugResponse = IntermediateRunOperationResult[(DpuRunStatus, BreakpointManager)]
  type IntermediateOptionRunDebugResponse = IntermediateRunOperationResult[(Option[DpuRunStatus], BreakpointManager)]
}
