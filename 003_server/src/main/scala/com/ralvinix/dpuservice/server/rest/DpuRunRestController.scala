/*
 * Serves three GET endpoints, dpu/boot, dpu/continue and dpu/poll, each reading sid and id query
 * parameters. Boot and continue go through launchDpu, which passes the session's DpuContext to the
 * service. Poll goes through runDpu, which passes only the id. Both parse the parameters and run
 * the service call inside the session check for the matching action.
 */
package com.ralvinix.dpuservice.server.rest

import akka.http.scaladsl.server.Directives.{parameters, path, _}
import com.ralvinix.dpuservice.commons.entity.CommonStatus
import com.ralvinix.dpuservice.commons.entity.debugger.DpuId
import com.ralvinix.dpuservice.server.backend.DpuContext
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.service.DpuRunService
import RestSession.givenThatDpuIsValidInSessionToExecute
import DpuAction.Run._
import com.ralvinix.dpuservice.commons.entity.DpuRunStatus

object DpuRunRestController extends RestApiController {

  /**
   * Routes are joined with ~, so a request whose path or method does not match one alternative is
   * tried against the next.
   */
  override def routes(implicit materializer: akka.stream.Materializer) = {

    (path("dpu"/"boot") & get)  {
      parameters('sid, 'id) { (sidParam, dpuIdParam) =>
        launchDpu(sidParam, dpuIdParam, Boot, DpuRunService.boot)
      }
    } ~ (path("dpu"/"continue") & get)  {
      parameters('sid, 'id) { (sidParam, dpuIdParam) =>
        launchDpu(sidParam, dpuIdParam, Continue, DpuRunService.continue)
      }
    } ~ (path("dpu"/"poll") & get)  {
      parameters('sid, 'id) { (sidParam, dpuIdParam) =>
        runDpu(sidParam, dpuIdParam, Poll, DpuRunService.poll)
      }
    }
  }

  private def launchDpu(sidParam: String, dpuIdParam: String, action: DpuAction, f: (DpuContext, DpuId) =>  Attempt[CommonStatus]) = {
    executeStandardQueryToJson {
      // toInt throws NumberFormatException for non-numeric input such as id=abc.
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      givenThatDpuIsValidInSessionToExecute(action, sid, dpuId) {
        dpuContext =>
          f(dpuContext, DpuId(dpuId))
      }
    }
  }

  private def runDpu(sidParam: String, dpuIdParam: String, action: DpuAction, f: DpuId =>  Attempt[DpuRunStatus]) = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      givenThatDpuIsValidInSessionToExecute(action, sid, dpuId) {
        // The DpuContext supplied by the session check is ignored, because poll needs only the
        // DpuId.
        _ =>
          f(DpuId(dpuId))
      }
    }
  }
}
