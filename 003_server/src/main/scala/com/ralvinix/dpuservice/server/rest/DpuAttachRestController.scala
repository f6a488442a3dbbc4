/*
 * Serves DPU attachment over HTTP GET as four routes: attach, attach_poll, stop and resume, each
 * reading its arguments as string query parameters. Attach resolves the DPU type by name, calls
 * DpuAttachService, records the returned id for the session and replies with it as JSON. Poll,
 * stop and resume first pass the session id, DPU id and an action to RestSession's check, which
 * hands a DpuContext to the service call whose result is sent as JSON. Numbers are parsed with
 * toInt inside the query blocks, not in the routing directives.
 */
package com.ralvinix.dpuservice.server.rest

import akka.http.scaladsl.server.Route
import akka.stream.Materializer
import com.ralvinix.dpuservice.commons.entity.DpuAttachmentId
import com.ralvinix.dpuservice.server.backend.DpuContext
import com.ralvinix.dpuservice.server.service.DpuAttachService
import com.ralvinix.properties.DpuType
import com.ralvinix.dpuservice.server.rest.RestSession.{givenThatDpuIsValidInSessionToExecute, recordNewDpuForSession}

object DpuAttachRestController extends RestApiController {
  import akka.http.scaladsl.server.Directives._

  override def routes(implicit materializer: Materializer): Route = {
    (path("dpu"/"stop") & get) {
      parameters(Symbol("sid"), Symbol("id")) { (sid, id) => stopRank(sid, id) }
    } ~
    (path("dpu"/"resume") & get) {
      parameter(Symbol("sid"), Symbol("id")) { (sid, id) => resumeRank(sid, id) }
    } ~
    (path("dpu"/"attach_poll") & get) {
      parameter(Symbol("sid"), Symbol("id")) {
          // pollDpu is passed as a function, so sid and id bind to its two parameters in that
          // order.
          pollDpu }
      } ~
      {
        (path("dpu"/"attach") & get) {
          // All six parameters are required and bind to the lambda's arguments by position, so the
          // two lists must stay in the same order.
          parameters(Symbol("type"), Symbol("sid"), Symbol("opt"), Symbol("hostPid"), Symbol("dpuHwSliceId"), Symbol("dpuHwId")) {
            (dpuType, sid, opt, hostPid, dpuHwSliceId, dpuHwId) => attachDpu(
              dpuType,
              dpuHwId,
              dpuHwSliceId,
              hostPid,
              // a quoted empty string stands for an empty profile
              if (opt == "''") "" else opt,
              sid)
          }
        }
      }
  }

  private def attachDpu(dpuTypeParam: String, dpuHwId: String, dpuHwSliceId: String, hostPid: String, profile: String, sidParam: String) = {
    executeStandardQuery[Int] {
      val sid: Int = sidParam.toInt
      // An unknown type name gives null here, which becomes an IllegalArgumentException quoting
      // the bad value.
      DpuType.valueOfOrNull(dpuTypeParam) match {
        case null => throw new IllegalArgumentException(s"unknown target type '${dpuTypeParam}'")
        case dpuType => DpuAttachService.attachDpu(dpuType, profile, sid, dpuHwId.toInt, dpuHwSliceId.toInt, hostPid.toInt)
      }
    } {
      attached =>
        // The id is recorded for the session before the reply is built, so it is registered by the
        // time the client receives it.
        recordNewDpuForSession(sidParam.toInt, attached)
        marshallAndReplyWithJson(new DpuAttachmentId(attached))
    }
  }

  private def pollDpu(sidParam: String, dpuIdParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      givenThatDpuIsValidInSessionToExecute(DpuAction.Run.Poll, sid, dpuId) { dpuContext: DpuContext =>
        DpuAttachService.pollDpu(dpuContext)
      }
    }
  }

  private def stopRank(sidParam: String, dpuIdParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      givenThatDpuIsValidInSessionToExecute(DpuAction.Attach.Stop, sid, dpuId) { dpuContext: DpuContext =>
        // The service gets the DPU id as well as the context obtained for it.
        DpuAttachService.stopRank(dpuContext, dpuId)
      }
    }
  }

  private def resumeRank(sidParam: String, dpuIdParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      givenThatDpuIsValidInSessionToExecute(DpuAction.Attach.Resume, sid, dpuId) { dpuContext: DpuContext =>
        DpuAttachService.resumeRank(dpuContext, dpuId)
      }
    }
  }
}
