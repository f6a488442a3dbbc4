/*
 * Serves three endpoints under "dpu/": two POST endpoints load or attach a program binary sent in
 * the request body, and a GET endpoint returns a program's symbols. Each handler turns the sid and
 * id query parameters into integers and calls FileService only inside RestSession's check for that
 * session and DPU, with executeStandardQueryToJson producing the response.
 */
package com.ralvinix.dpuservice.server.rest

import akka.http.scaladsl.server.Route
import akka.stream.Materializer
import com.ralvinix.dpuservice.server.backend.DpuContext
import com.ralvinix.dpuservice.server.rest.DpuAction.Program._
import com.ralvinix.dpuservice.server.service.FileService

object ProgramRestController extends RestApiController {
  import akka.http.scaladsl.server.Directives._

  override def routes(implicit materializer: Materializer): Route = {
    (path( "dpu" / "program") & post) {
      // The name parameter is optional and becomes None when it is absent.
      parameters('sid, 'id, 'name.?) { (sid, id, name) =>
        // The whole request body is unmarshalled as raw bytes.
        entity(as[Array[Byte]]) { data =>
          loadProgram(sid, id, data, name)
        }
      }
    } ~
    (path( "dpu" / "attach") & post) {
      parameters('sid, 'id, 'name.?) { (sid, id, name) =>
        entity(as[Array[Byte]]) { data =>
          attachProgram(sid, id, data, name)
        }
      }
    } ~
    (path("dpu" / "syms") & get) {
      parameters('sid, 'id) { (sid, id) =>
        getProgramSymbols(sid, id)
      }
    }
  }

  private def loadProgram(sidParam: String, idParam: String, data: Array[Byte], programName: Option[String]): Route = executeStandardQueryToJson {
    // toInt throws NumberFormatException for non-numeric text such as "abc".
    val sid = sidParam.toInt
    val dpuId = idParam.toInt

    RestSession.givenThatDpuIsValidInSessionToExecute(LoadProgram, sid, dpuId) { dpuContext:DpuContext =>
      FileService.load(dpuContext, dpuId, data.toVector, programName)
    }
  }

  private def attachProgram(sidParam: String, idParam: String, data: Array[Byte], programName: Option[String]): Route = executeStandardQueryToJson {
    val sid = sidParam.toInt
    val dpuId = idParam.toInt

    RestSession.givenThatDpuIsValidInSessionToExecute(AttachProgram, sid, dpuId) { dpuContext:DpuContext =>
      FileService.attach(dpuContext, dpuId, data.toVector, programName)
    }
  }

  private def getProgramSymbols(sidParam: String, idParam: String): Route = executeStandardQueryToJson {
    val sid = sidParam.toInt
    val dpuId = idParam.toInt

    // This check uses the LoadProgram action, and only dpuId reaches FileService.
    RestSession.givenThatDpuIsValidInSessionToExecute(LoadProgram, sid, dpuId) { _:DpuContext =>
      FileService.getProgramSymbols(dpuId)
    }
  }
}
