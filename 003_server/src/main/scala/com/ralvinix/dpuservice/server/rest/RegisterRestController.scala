/*
 * Serves GET dpu/registers: parses the sid, id and tid query parameters as integers, checks the
 * session for register fetching, then returns that DPU thread's register printout as JSON.
 */
package com.ralvinix.dpuservice.server.rest

import akka.http.scaladsl.server.Directives._
import akka.stream.Materializer
import com.ralvinix.dpuservice.server.rest.DpuAction.Registers.FetchRegisters
import com.ralvinix.dpuservice.server.rest.RestSession.givenThatDpuIsValidInSessionToExecute
import com.ralvinix.dpuservice.server.service.RegisterService

object RegisterRestController extends RestApiController {

  override def routes(implicit materializer: Materializer) = {
    (path("dpu" / "registers") & get) {
      // All three parameters are required, so a request lacking any of them does not match this
      // route.
      parameters('sid, 'id, 'tid) { printRegisters }
    }
  }

  private def printRegisters(sidParam: String, dpuIdParam: String, threadIdParam: String) = {
    executeStandardQueryToJson {
      // Parsing happens inside the query block, so a non-numeric parameter throws
      // NumberFormatException there.
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      val threadId = threadIdParam.toInt

      givenThatDpuIsValidInSessionToExecute(FetchRegisters, sid, dpuId) {
        RegisterService.print(_, dpuId, threadId)
      }
    }
  }

}
