/*
 * Asks the backend for the context's DPU type for a report and keeps only its history in a
 * ServiceReport, turning a backend failure into a StandardServiceError with the failure's cause.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpuservice.commons.entity.ServiceReport
import com.ralvinix.dpuservice.server.backend.{Backend, DpuContext}
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons.StandardServiceError

object ReportService extends Service {
  def report(dpuContext: DpuContext): Attempt[ServiceReport] =
    for {
      specificBackendReport <- Backend forType dpuContext.dpuType report dpuContext leftMap { backendError =>
        StandardServiceError(backendError.getCause)
      }
      finalReport = ServiceReport(specificBackendReport.history)
    } yield finalReport
}
