/*
 * Exposes GET dpu/fbreak, which sets or clears an assembler breakpoint at a program counter on one
 * DPU of a session. The DPU service is called only after the session check accepts that DPU for
 * the ManageBreakpoint action.
 */
package com.ralvinix.dpuservice.server.rest

import akka.http.scaladsl.server.Directives
import akka.http.scaladsl.server.Route
import akka.stream.Materializer
import com.ralvinix.dpuservice.server.rest.RestSession.givenThatDpuIsValidInSessionToExecute
import com.ralvinix.dpuservice.server.service._

object AssemblerBreakpointManagerRestController extends RestApiController {

  import Directives._

  override def routes(implicit materializer: Materializer) : Route =
    path("dpu" / "fbreak") {
        get {
          parameters('sid, 'id, 'pc, 'state) { (sid, id, pc, state) =>
            executeStandardQueryToJson {
              val sessionId = sid.toInt
              val dpuId = id.toInt
              val pcValue = pc.toInt
              // For example, sid=1&id=0&pc=64&state=true sets a breakpoint at 64, and state=false
              // clears it; a state such as yes makes toBoolean throw.
              val shouldBeSet = state.toBoolean

              givenThatDpuIsValidInSessionToExecute(DpuAction.ManageBreakpoint, sessionId, dpuId)(
                dpuContext => DpuAssemblerDebugService.manageBreakpoint(dpuContext, dpuId, pcValue, shouldBeSet))
            }
          }
        }
    }
}
