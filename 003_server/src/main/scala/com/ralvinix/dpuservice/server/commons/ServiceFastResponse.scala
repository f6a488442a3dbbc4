/*
 * Sealed set of two responses, a text error or a wrapped DpuRunStatus, so the compiler can check
 * that matches cover both.
 */
package com.ralvinix.dpuservice.server.commons

import com.ralvinix.dpuservice.commons.entity.DpuRunStatus

sealed trait ServiceFastResponse
case class StandardServiceError(cause: String) extends ServiceFastResponse
case class FastRunResponse(response: DpuRunStatus) extends ServiceFastResponse
