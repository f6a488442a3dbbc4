/*
 * Result of a debug step: a finished or interrupted run with its DpuRunStatus, or a triggered stop
 * at address pc.
 */
package com.ralvinix.dpuservice.server.service.debug

import com.ralvinix.dpuservice.commons.entity.DpuRunStatus
import com.ralvinix.dpuservice.commons.entity.debugger.InstructionAddress

/**
 * Sealed, so pattern matches over the three cases here can be checked for exhaustiveness.
 */
sealed trait StepResult
case class Finished(response: DpuRunStatus) extends StepResult
case class Interrupted(response: DpuRunStatus) extends StepResult
case class Triggered(pc: InstructionAddress) extends StepResult
