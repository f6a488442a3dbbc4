/*
 * Serves the admin HTTP endpoints under "admin/..." plus "ping". Each handler wraps its work in
 * executeStandardQueryToJson, or executeStandardQuery for echo, which turns an Attempt into the
 * HTTP reply. Session commands go through RestSession: killing a session frees each of its DPUs
 * known to DpuManager, then calls RestSession.deleteIfNoDpuIsActive. The report endpoint joins the
 * session's event history with the backend report. The shutdown and verbose endpoints change
 * process-wide state held by Main.server and RestSession.
 */
package com.ralvinix.dpuservice.server.rest

import akka.http.scaladsl.server.Route
import akka.stream.Materializer
import com.ralvinix.dpuservice.commons.entity.CommonStatus
import com.ralvinix.dpuservice.commons.entity.CommonStatus.Ok
import com.ralvinix.dpuservice.commons.entity.debugger.DpuId
import com.ralvinix.dpuservice.server.Main
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.dpuservice.server.service.{DpuManager, ReportService}
import com.ralvinix.idioms.Challenges.challenge._
import akka.http.scaladsl.server.Directives._

object AdminRestController extends RestApiController {

  /**
   * Alternatives joined with ~ are tried in order, and a request whose path does not match falls
   * through to the next one. Only echo uses POST; every other route uses GET.
   */
  override def routes(implicit materializer: Materializer): Route = {
    path("admin" / "session" / "list") {
      get {
        listSessions
      }
    } ~
      path("admin" / "session" / "killall") {
        get {
          killAll
        }
      } ~
      path("admin" / "session" / "kill") {
        get {
          parameter('sid) {
            sessionId =>
              killSession(sessionId)
          }
        }
      } ~
      path("admin" / "echo") {
        post {
          entity(as[String]) {
            text =>
              echoReply(text)
          }
        }
      } ~
      path("admin" / "report") {
        get {
          parameters('sid, 'id) {
            (sid, id) =>
              sendReport(sid, id)
          }
        }
      } ~
      path("admin" / "shutdown") {
        get {
          // The cause parameter is optional, and a missing one becomes "", which skips the log
          // line in shutdownService.
          parameter('cause.?) {
            cause =>
              shutdownService(cause.getOrElse(""))
          }
        }
      } ~
      path("admin" / "verbose" / "on") {
        get {
          enableVerboseMode
        }
      } ~
      path("admin" / "verbose" / "off") {
        get {
          disableVerboseMode
        }
      } ~
      path("ping") {
        get {
          pong
        }
      }
  }

  private def listSessions: Route = {
    executeStandardQueryToJson {
      RestSession.list.asSuccess
    }
  }

  private def killSession(sessionIdParam: String): Route = {
    executeStandardQueryToJson {
      // A non-numeric sid such as "abc" makes toInt throw inside the query block.
      val sessionId = sessionIdParam.toInt
      killSession(sessionId)
    }
  }

  /**
   * An unknown id gives an error Attempt naming that id; otherwise the session is killed and Ok is
   * returned.
   */
  private def killSession(sessionId: Int): Attempt[CommonStatus] = {
    RestSession.get(sessionId) match {
      case None => StandardServiceError(s"session not found: $sessionId").asError
      case Some(session) =>
        killSession(session)
        Ok.asSuccess
    }
  }

  private def killSession(session: RestSession): Unit = {
    // The DPUs are freed before the delete call, so the active-DPU check runs after they are
    // freed.
    freeEveryDpuIn(session.dpus.map(_.dpuId))
    RestSession.deleteIfNoDpuIsActive(session)
  }

  private def freeEveryDpuIn(dpus: Iterable[DpuId]): Unit = {
    dpus.foreach(dpu => {
      DpuManager.get(dpu.id) match {
        // DPU ids that DpuManager does not know are skipped without any error.
        case None =>
        case Some(dpuContext) => RestSession.freeDpu(dpuContext, dpu.id)
      }
    })
  }

  private def killAll: Route = {
    executeStandardQueryToJson {
      // Each listed session is killed in turn, and the result is Ok whether or not there were any
      // sessions.
      RestSession
        .list
        .foreach(session => {
          killSession(session)
        })
      Ok.asSuccess
    }
  }

  private def echoReply(text: String): Route = {
    // The text is wrapped in a one-element list and sent back through replyWithTextFile, not as
    // JSON.
    executeStandardQuery {
      List(text).asSuccess
    } { (list: List[String]) => replyWithTextFile(list) }
  }

  private def pong: Route = {
    executeStandardQueryToJson {
      Ok.asSuccess
    }
  }

  private def sendReport(sidParam: String, idParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = idParam.toInt
      RestSession.givenThatDpuIsValidInSessionToExecute(DpuAction.SendReport, sid, dpuId) {
        dpuContext =>
          // merge the session's event history with the backend report
          ReportService.report(dpuContext) flatMap {
            backendReport =>
              for {
                restReport <- RestSession.readAndClearEventHistoryOf(dpuId)
              } yield restReport ++ backendReport
          }
      }
    }
  }

  private def enableVerboseMode: Route = {
    executeStandardQueryToJson {
      RestSession.setVerbose(true)
      Ok.asSuccess
    }
  }

  private def disableVerboseMode: Route = {
    executeStandardQueryToJson {
      RestSession.setVerbose(false)
      Ok.asSuccess
    }
  }

  private def shutdownService(cause: String): Route = {
    executeStandardQueryToJson {
      if (cause.nonEmpty) {
        println(s"service shutdown initiated: $cause")
      }

      // The shutdown is started before Ok is built, so the reply is produced only after that call
      // returns.
      Main.server.shutdown()
      Ok.asSuccess
    }
  }
}
