/*
 * Exposes three GET endpoints under dpu/log that start, stop or read a DPU's log for a given log
 * source. Each route takes the query parameters sid, id and source and passes them as strings to a
 * private handler. The handler parses the two numbers and picks a LogProvider by the source name.
 * It then runs the provider call only through the session check for the DPU. The only source name
 * that maps to a provider is stdout, and that provider forwards every call to StdoutService.
 */
package com.ralvinix.dpuservice.server.rest

import com.ralvinix.dpuservice.commons.entity.{CommonStatus, DpuLogMessages}
import com.ralvinix.dpuservice.server.backend.DpuContext
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.service.StdoutService

object LogRestController extends RestApiController {
  import akka.http.scaladsl.server.Directives._

  /**
   * The three paths are joined with ~, so they are tried in order. In each one the parameter
   * directive needs all of sid, id and source, and a request missing any of them is rejected
   * rather than reaching a handler.
   */
  override def routes(implicit materializer: akka.stream.Materializer): akka.http.scaladsl.server.Route = {
    path("dpu" / "log" / "start") {
      get {
        parameter('sid, 'id, 'source) {
          (sidParam: String, dpuIdParam: String, sourceParam: String) => {
            startLog(sidParam = sidParam, dpuIdParam = dpuIdParam, sourceParam = sourceParam)
          }
        }
      }
    } ~ path("dpu" / "log" / "stop") {
      get {
        parameter('sid, 'id, 'source) {
          (sidParam: String, dpuIdParam: String, sourceParam: String) => {
            stopLog(sidParam = sidParam, dpuIdParam = dpuIdParam, sourceParam = sourceParam)
          }
        }
      }
    } ~ path("dpu" / "log" / "get") {
      get {
        parameter('sid, 'id, 'source) {
          (sidParam: String, dpuIdParam: String, sourceParam: String) => {
            getLog(sidParam = sidParam, dpuIdParam = dpuIdParam, sourceParam = sourceParam)
          }
        }
      }
    }
  }

  /**
   * Each log source supplies the same three operations, so the handlers can call them without
   * knowing which source they got.
   */
  private sealed trait LogProvider {
    def startLog(dpuContext: DpuContext, dpuId: Int) : Attempt[CommonStatus]
    def stopLog(dpuContext: DpuContext, dpuId: Int) : Attempt[CommonStatus]
    def getMessages(dpuContext: DpuContext, dpuId: Int) : Attempt[DpuLogMessages]
  }

  private case object StdoutProvider extends LogProvider {
    override def startLog(dpuContext: DpuContext, dpuId: Int): Attempt[CommonStatus] = StdoutService.startLog(dpuContext, dpuId)

    override def stopLog(dpuContext: DpuContext, dpuId: Int): Attempt[CommonStatus] = StdoutService.stopLog(dpuContext, dpuId)

    override def getMessages(dpuContext: DpuContext, dpuId: Int): Attempt[DpuLogMessages] = StdoutService.getMessages(dpuContext, dpuId)
  }

  /**
   * The match is exact and case-sensitive, so "stdout" resolves but "Stdout" throws
   * IllegalArgumentException.
   */
  private def getLogProviderCalled(name: String) : LogProvider = {
    name match {
      case "stdout" => StdoutProvider
      case _ => throw new IllegalArgumentException(s"unknown log source '$name'")
    }
  }

  /**
   * The parsing and the provider lookup run before the session check, so a bad number or source
   * fails before any session lookup. toInt throws NumberFormatException on input such as "abc" or
   * " 5".
   */
  private def startLog(sidParam: String, dpuIdParam: String, sourceParam: String ) : akka.http.scaladsl.server.Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      val provider = getLogProviderCalled(sourceParam)
      RestSession.givenThatDpuIsValidInSessionToExecute(
        DpuAction.Log.StartLog,
        sid,
        dpuId
      ) {
        // The provider gets the dpuContext that the session check supplies, together with the
        // parsed dpuId.
        dpuContext => provider.startLog(dpuContext, dpuId)
      }
    }
  }

  /**
   * This follows the same parse, resolve and check sequence as startLog, but under the StopLog
   * action.
   */
  private def stopLog(sidParam: String, dpuIdParam: String, sourceParam: String ) : akka.http.scaladsl.server.Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      val provider = getLogProviderCalled(sourceParam)
      RestSession.givenThatDpuIsValidInSessionToExecute(
        DpuAction.Log.StopLog,
        sid,
        dpuId
      ) {
        dpuContext => provider.stopLog(dpuContext, dpuId)
      }
    }
  }

  /**
   * This uses the GetLog action and returns the provider's DpuLogMessages instead of a
   * CommonStatus.
   */
  private def getLog(sidParam: String, dpuIdParam: String, sourceParam: String ) : akka.http.scaladsl.server.Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      val provider = getLogProviderCalled(sourceParam)
      RestSession.givenThatDpuIsValidInSessionToExecute(
        DpuAction.Log.GetLog,
        sid,
        dpuId
      ) {
        dpuContext => provider.getMessages(dpuContext, dpuId)
      }
    }
  }
}
