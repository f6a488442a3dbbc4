/*
 * Serves the DPU service's HTTP GET API for client sessions and DPU allocation. Each route reads
 * its query parameters and converts `sid` and `id` with `toInt`, so a non-numeric value throws
 * `NumberFormatException`. It then hands the work to `RestSession`, `BackendDescriptionService` or
 * `DpuAllocationService` and wraps the result with `executeStandardQueryToJson` or
 * `executeStandardQuery`. A client calls `connect` to obtain a session id, then passes it as `sid`
 * to keepalive, alloc, free, list, config and disconnect.
 */
package com.ralvinix.dpuservice.server.rest

import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import akka.stream.Materializer
import com.ralvinix.dpuservice.commons.entity._
import com.ralvinix.dpuservice.server.service.{BackendDescriptionService, DpuAllocationService}
import com.ralvinix.idioms.Challenges.challenge._
import com.ralvinix.dpuservice.commons.entity.CommonStatus.Ok
import com.ralvinix.properties.DpuType

object DpuAllocationRestController extends RestApiController {

  // An empty profile may be sent as two single quotes.
  override def routes(implicit materializer: Materializer): Route =
    (path("connect") & get) {
      createNewSession
    } ~
      (path("disconnect") & get) {
        parameter('sid) { sid => endSession(sid) }
      } ~
      (path("keepalive") & get) {
        parameter('sid) { sid => keepAlive(sid) }
      } ~
      (path("config") & get) {
        parameters('type, 'opt) { (dpuType: String, profile: String) =>
          // The `''` marker is turned into an empty string here and again in the alloc route, so
          // the services never receive the literal quotes.
          getBackendConfiguration(dpuType, if (profile == "''") "" else profile)
        }
      } ~
      (path("dpu" / "config") & get) {
        parameters('sid, 'id) { (sid: String, id: String) =>
          getTargetBackendConfiguration(sid, id)
        }
      } ~
      (path("dpu" / "alloc") & get) {
        // All five parameters must be present. The hardware ids may be empty to let the service
        // pick the DPU.
        parameters('type, 'sid, 'opt, 'dpuHwSliceId, 'dpuHwId) { (dpuType: String, sid: String, profile: String, dpuHwSliceId: String, dpuHwId: String) =>
          allocateDpu(dpuType, dpuHwId, dpuHwSliceId, if (profile == "''") "" else profile, sid)
        }
      } ~
      (path("dpu" / "free") & get) {
        parameters('sid, 'id) { (sid: String, dpuId: String) =>
          freeDpu(sid, dpuId)
        }
      } ~
      (path("dpu" / "list") & get) {
        parameter('sid) { sid => listDpusForSession(sid) }
      }

  private def getBackendConfiguration(dpuTypeParam: String, profileParam: String): Route = {
    executeStandardQueryToJson {
      // `valueOfOrNull` yields null for an unrecognised type name, and `Option` turns that into
      // `None`, which is reported as an `IllegalArgumentException`.
      Option(DpuType.valueOfOrNull(dpuTypeParam)) match {
        case None => throw new IllegalArgumentException(s"unknown target type '$dpuTypeParam'")
        case Some(dpuType) => BackendDescriptionService.getDescription(dpuType, profileParam)
      }
    }
  }

  private def getTargetBackendConfiguration(sidParam: String, dpuIdParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      // Uses the default release behaviour, unlike `freeDpu`, which passes `doReleaseDpuAfter =
      // false`.
      RestSession.givenThatDpuIsValidInSessionToExecute(DpuAction.GetTargetBackendConfiguration, sid, dpuId) {
        dpuContext => BackendDescriptionService.getDescription(dpuContext)
      }
    }
  }

  private def createNewSession: Route = executeStandardQueryToJson {
    RestSession
      .create
      .asSuccess
  }

  private def endSession(sidParam: String): Route = executeStandardQueryToJson {
    val sid = sidParam.toInt
    RestSession
      .deleteIfExists(sid)
      .map(_ => Ok)
  }

  private def allocateDpu(dpuTypeParam: String, dpuHwId: String, dpuHwSliceId: String, profile: String, sidParam: String): Route = {
    executeStandardQuery {
      val sid = sidParam.toInt
      Option(DpuType.valueOfOrNull(dpuTypeParam)) match {
        case None => throw new IllegalArgumentException(s"unknown target type '$dpuTypeParam'")
        case Some(dpuType) =>
          // Both ids must be non-empty to pin specific hardware. For example, `dpuHwId="3"` with
          // `dpuHwSliceId="1"` passes `Some(3)` and `Some(1)`, while `"3"` with `""` falls through
          // to an unpinned allocation.
          if (dpuHwId != "" && dpuHwSliceId != "")
            DpuAllocationService.allocateDpu(dpuType, profile, sid, Some(dpuHwId.toInt), Some(dpuHwSliceId.toInt))
          else
            DpuAllocationService.allocateDpu(dpuType, profile, sid)
      }
    } {
      // Runs only with the allocation result. It records the DPU against the session before
      // replying, so `dpu/list` and `dpu/free` can see it; `sidParam` is parsed a second time
      // here.
      allocated => {
        RestSession.recordNewDpuForSession(sidParam.toInt, allocated)
        marshallAndReplyWithJson(DpuAllocationId(allocated))
      }
    }
  }

  private def freeDpu(sidParam: String, dpuIdParam: String): Route =
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      RestSession.givenThatDpuIsValidInSessionToExecute(DpuAction.FreeDpu, sid, dpuId, doReleaseDpuAfter = false) {
        dpuContext => RestSession.freeDpu(dpuContext, dpuId)
      }
    }

  private def listDpusForSession(sidParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      // An unknown session raises an error rather than returning an empty list.
      RestSession.get(sid) match {
        case None => throw new IllegalArgumentException(s"no such session '$sid'")
        case Some(session) =>
          // The reply carries the session id, the last access time as its `getTime` value, and
          // each held DPU's numeric id.
          SessionInformation(
            session.sid,
            session.lastAccessTime.getTime,
            session.dpus.map(_.dpuId.id).toList
          ).asSuccess
      }
    }
  }

  private def keepAlive(sidParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      // The result of the tick is ignored, so keepalive answers `Ok` even when no session has this
      // id.
      RestSession.tickSessionIfExists(sid)
      Ok.asSuccess
    }
  }
}
