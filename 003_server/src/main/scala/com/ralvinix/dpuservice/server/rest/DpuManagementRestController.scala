/*
 * Exposes four GET endpoints under "dpu" that each take `sid` and `id` query parameters, parse
 * them to Int and run their operation only through givenThatDpuIsValidInSessionToExecute. That
 * check receives a Management action kind and hands the operation a DPU context.
 * executeStandardQueryToJson turns each result into the JSON response. Reset, status and notify
 * handling go to DpuManagementService, while state is read directly from DpuManager.
 */
package com.ralvinix.dpuservice.server.rest

import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import akka.stream.Materializer
import com.ralvinix.dpuservice.commons.entity.{DpuExecutionState, DpuExecutionStateId}
import com.ralvinix.dpuservice.commons.entity.debugger.{BigEndian, LittleEndian}
import com.ralvinix.dpuservice.server.rest.DpuAction.Management
import com.ralvinix.dpuservice.server.rest.RestSession.givenThatDpuIsValidInSessionToExecute
import com.ralvinix.dpuservice.server.service.{DpuManagementService, DpuManager}
import com.ralvinix.idioms.Challenges.Ok

object DpuManagementRestController extends RestApiController {

  /**
   * The four routes are joined with `~`, so a request whose path or parameters do not match one
   * route falls through to the next.
   */
  override def routes(implicit materializer: Materializer): Route =
    (path("dpu" / "reset") & get) {
      parameters('sid, 'id) { (sid, id) => resetDpu(sid, id) }
    } ~
      (path("dpu" / "status") & get) {
        parameter('sid, 'id) { (sid, id) => getDpuStatus(sid, id) }
      } ~
      (path("dpu" / "state") & get) {
        parameters('sid, 'id) { (sid, id) => getDpuState(sid, id) }
      } ~
      (path("dpu" / "fetch_clear_notify") & get) {
        parameters('sid, 'id) { (sid, id) => fetchAndClearNotify(sid, id) }
      }

  private def resetDpu(sidParam: String, dpuIdParam: String): Route =
    executeStandardQueryToJson {
      // The Int parsing runs inside the block given to executeStandardQueryToJson, so a
      // non-numeric `sid` or `id` fails there rather than during route matching.
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      givenThatDpuIsValidInSessionToExecute(Management.Reset, sid, dpuId) {
        // The reset call is given both byte-order values, LittleEndian and BigEndian, along with
        // the context and DPU id.
        dpuContext => DpuManagementService.resetDpu(dpuContext, dpuId, LittleEndian, BigEndian)
      }
    }

  private def getDpuStatus(sidParam: String, dpuIdParam: String): Route =
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      givenThatDpuIsValidInSessionToExecute(Management.GetStatus, sid, dpuId) {
        dpuContext => DpuManagementService.getDpuStatus(dpuContext)
      }
    }

  private def getDpuState(sidParam: String, dpuIdParam: String): Route =
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      // This endpoint is checked with the same GetStatus action as the status endpoint. It ignores
      // the context and looks the state up by dpuId.
      givenThatDpuIsValidInSessionToExecute(Management.GetStatus, sid, dpuId) {
        _ =>
          DpuManager.getState(dpuId) match {
            // A DPU with no state in DpuManager still answers Ok, reporting Undefined rather than
            // an error.
            case None => Ok(DpuExecutionStateId(DpuExecutionState.Undefined))
            case Some(globalState) => Ok(DpuExecutionStateId(globalState.toDpuExecutionState))
          }
      }
    }

  private def fetchAndClearNotify(sidParam: String, dpuIdParam: String): Route =
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      // This endpoint is gated by the NotifyCheck action. Fetching and clearing are a single
      // service call, so a second call returns what remains after the clear.
      givenThatDpuIsValidInSessionToExecute(Management.NotifyCheck, sid, dpuId) {
        dpuContext => DpuManagementService.fetchAndClearNotify(dpuContext)
      }
    }

}
