/*
 * Serves the DPU debugger over HTTP. Each route reads query parameters, plus the request body as a
 * string for two POST routes, and passes them to a private handler. The handler parses the values,
 * asks RestSession whether the session may run a given DpuAction on that DPU, and then calls a
 * debug service. executeStandardQueryToJson, or executeStandardQuery with a custom renderer, turns
 * the resulting Attempt into the reply. Many handlers first chain
 * DebugManagementService.fetchDebugInfo in a for-comprehension. Parameters use the literal text
 * "''" to mean absent, and thread lists are comma-separated integers.
 */
package com.ralvinix.dpuservice.server.rest

import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server._
import akka.stream.Materializer
import com.ralvinix.dpuservice.commons.DebugType
import com.ralvinix.dpuservice.commons.entity.BreakpointIds.BreakpointId
import com.ralvinix.dpuservice.commons.entity.{CommonStatus, DpuRunStatus, FileList}
import com.ralvinix.dpuservice.commons.entity.debugger.{ColumnNumber, DpuId, FileId, InstructionAddress, LineNumber, ThreadId}
import com.ralvinix.dpuservice.server.backend.DpuContext
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.rest.DpuAction.Debug._
import com.ralvinix.dpuservice.server.service.debug._
import com.ralvinix.dpuservice.server.service._
import com.ralvinix.idioms.Challenges.challenge._

object DebugRestController extends RestApiController {

  /**
   * Alternatives joined with ~ are tried in order, and a request one rejects falls through to the
   * next. Each path must match the whole remaining URI path, so "break/list" and "break/list/pc"
   * reach different handlers.
   */
  override def routes(implicit materializer: Materializer): Route =
    path("dpu" / "debug" / "clean") {
      get {
        // Every named parameter is required. A request missing sid or id is rejected by this
        // directive before the handler runs.
        parameters('sid, 'id) { (sidParam, dpuIdParam) =>
          cleanDebugInfo(sidParam, dpuIdParam)
        }
      }
    } ~ path("dpu" / "debug" / "types") {
      get {
        parameters('sid, 'id) { (sidParam, dpuIdParam) =>
          getDefinedTypes(sidParam, dpuIdParam)
        }
      }
    } ~ path("dpu" / "debug" / "variable" / "get") {
      get {
        // All six parameters must be present, so a client without a pc or sp sends "''" for it
        // rather than leaving it out.
        parameters('sid, 'id, 'tid, 'varname, 'pc, 'sp) { (sidParam, dpuIdParam, threadIdParam, varName, optPc, optSp) =>
          getVariable(sidParam, dpuIdParam, threadIdParam, varName, optPc, optSp)
        }
      }
    } ~ path("dpu" / "debug" / "variable" / "list") {
      get {
        parameters('sid, 'id, 'tid) { (sidParam, dpuIdParam, threadIdParam) =>
          getVariableList(sidParam, dpuIdParam, threadIdParam)
        }
      }
    } ~ path("dpu" / "debug" / "function" / "list") {
      get {
        parameters('sid, 'id) { (sidParam, dpuIdParam) =>
          getFunctionList(sidParam, dpuIdParam)
        }
      }
    } ~ path("dpu" / "debug" / "backtrace") {
      get {
        parameters('sid, 'id, 'tid) { (sidParam, dpuIdParam, threadIdParam) =>
          getStackTrace(sidParam, dpuIdParam, threadIdParam)
        }
      }
    } ~ path("dpu" / "debug" / "files") {
      get {
        parameters('sid, 'id) { (sidParam, dpuIdParam) =>
          getDefinedFiles(sidParam, dpuIdParam)
        }
      }
    } ~ path("dpu" / "debug" / "break" / "set") {
      // POST on break/set creates a breakpoint at a pc. The GET on the same path further down
      // changes the state of an existing breakpoint by its bid.
      post {
        parameters('sid, 'id, 'pc, 'state, 'tids) { (sidParam, dpuIdParam, pcParam, stateParam, tidsParam) =>
          // The raw request body is the breakpoint condition; setBreakpoint treats an empty body
          // as having no condition.
          entity(as[String]) { condition =>
            setBreakpoint(sidParam, dpuIdParam, pcParam, stateParam, tidsParam, condition)
          }
        }
      }
    } ~ path("dpu" / "debug" / "break" / "del") {
      get {
        parameters('sid, 'id, 'bid, 'tids) { (sidParam, dpuIdParam, bidParam, tidsParam) =>
          // "''" as breakpoint id stands for every breakpoint
          if (bidParam == "''")
            deleteEveryBreakpoint(sidParam, dpuIdParam, tidsParam)
          else
            deleteBreakpoint(sidParam, dpuIdParam, bidParam, tidsParam)
        }
      }
    } ~ path("dpu" / "debug" / "break" / "set") {
      get {
        parameters('sid, 'id, 'bid, 'state) { (sidParam, dpuIdParam, bidParam, stateParam) =>
          updateBreakpointState(sidParam, dpuIdParam, bidParam, stateParam)
        }
      }
    } ~ path("dpu" / "debug" / "break" / "list") {
      get {
        parameters('sid, 'id, 'tids) { (sidParam, dpuIdParam, tidsParam) =>
          listBreakpoints(sidParam, dpuIdParam, tidsParam)
        }
      }
    } ~ path("dpu" / "debug" / "break" / "list" / "pc") {
      get {
        parameters('sid, 'id, 'pc) { (sidParam, dpuIdParam, pcParam) =>
          listBreakpointsAtPc(sidParam, dpuIdParam, pcParam)
        }
      }
    } ~ path("dpu" / "debug" / "step" / Segment) {
      // Segment captures exactly one path element after "step", which becomes hint; a deeper path
      // such as step/over/x does not match.
      hint =>
        get {
          parameters('sid, 'id, 'tid) { (sidParam, dpuIdParam, threadIdParam) =>
            // Each known hint pairs a DpuAction for the session check with the matching
            // DebugStepService function. For example, /dpu/debug/step/into runs step(StepIn, ...,
            // stepInto).
            hint match {
              case "over" =>
                step(StepOver, sidParam, dpuIdParam, threadIdParam, DebugStepService.stepOver)
              case "into" =>
                step(StepIn, sidParam, dpuIdParam, threadIdParam, DebugStepService.stepInto)
              case "out" =>
                step(StepOut, sidParam, dpuIdParam, threadIdParam, DebugStepService.stepOut)
              case "once" =>
                step(StepOnce, sidParam, dpuIdParam, threadIdParam, DebugStepService.stepOnce)
              case _ =>
                // Any other hint, such as "back", answers badRequest with the message "unknown
                // step 'back'" and does no session check.
                badRequest(new Exception(s"unknown step '$hint'"))
            }
          }
        }
    } ~ path("dpu" / "debug" / "source" / "locate") {
      // Two routes share this path. This one needs pc, so a request carrying only fileid, lineno
      // and colno is rejected here, and ~ tries the next route. If pc is present, this route wins.
      get {
        parameters('sid, 'id, 'pc) { (sidParam, dpuIdParam, pcParam) =>
          getSourceLocation(sidParam, dpuIdParam, pcParam)
        }
      }
    } ~ path("dpu" / "debug" / "source" / "locate") {
      get {
        parameters('sid, 'id, 'fileid, 'lineno, 'colno) { (sidParam, dpuIdParam, fileIdParam, lineNoParam, colNoParam) =>
          getSourceLocation(sidParam, dpuIdParam, fileIdParam, lineNoParam, colNoParam)
        }
      }
    } ~ path("dpu" / "debug" / "eval") {
      post {
        parameters('sid, 'id, 'tid) { (sidParam, dpuIdParam, threadIdParam) =>
          // The expression text is the whole request body, taken as a plain string.
          entity(as[String]) { expression =>
            evaluateExpression(sidParam, dpuIdParam, threadIdParam, expression)
          }
        }
      }
    }

  /**
   * The Int parsing happens inside the block given to executeStandardQueryToJson, as in every
   * handler below.
   */
  private def cleanDebugInfo(sidParam: String, dpuIdParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = dpuIdParam.toInt
      RestSession.givenThatDpuIsValidInSessionToExecute(CleanDebugInfo, sid, dpuId) { dpu =>
        DebugManagementService.cleanDebugInformation(DpuId(dpuId))
        // The reply is CommonStatus.Ok made into a success once cleanDebugInformation has been
        // called.
        CommonStatus.Ok.asSuccess
      }
    }
  }

  private def getDefinedTypes(sidParam: String, idParam: String): Route = {
    executeStandardQuery {
      val sid = sidParam.toInt
      val dpuId = idParam.toInt
      RestSession.givenThatDpuIsValidInSessionToExecute(GetDefinedTypes, sid, dpuId) { dpu =>
        DebugSourceService.getDefinedTypes(DpuId(dpuId))
      }
    } {
      typeList => replyWithJson(DebugType.asJson(typeList.types))
    }
  }

  private def getVariable(sidParam: String, idParam: String, tidParam: String,
                          varName: String, optPc: String, optSp: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = idParam.toInt
      val threadId = tidParam.toInt
      // "''" stands for an absent value
      val pc = if (optPc == "''") None else Some(optPc.toInt)
      val sp = if (optSp == "''") None else Some(optSp.toInt)
      RestSession.givenThatDpuIsValidInSessionToExecute(FetchVariable, sid, dpuId) { dpuContext: DpuContext =>
        // fetchDebugInfo comes first, and the variable lookup is bound in its flatMap, so the
        // lookup runs after that fetch. The same pattern appears in the list, file and breakpoint
        // handlers.
        for {
          information <- DebugManagementService.fetchDebugInfo(DpuId(dpuId))
          // pc and sp are Options here, so None reaches the service for each value the client sent
          // as "''".
          response <- DebugVariableService.getVariable(dpuContext, DpuId(dpuId), varName, ThreadId(threadId), pc, sp)
        } yield response
      }
    }
  }

  private def getVariableList(sidParam: String, idParam: String, tidParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = idParam.toInt
      val threadId = tidParam.toInt
      RestSession.givenThatDpuIsValidInSessionToExecute(ListVariables, sid, dpuId) { dpuContext: DpuContext =>
        for {
          information <- DebugManagementService.fetchDebugInfo(DpuId(dpuId))
          response <- DebugVariableService.listVariables(dpuContext, DpuId(dpuId), ThreadId(threadId))
        } yield response
      }
    }
  }

  private def getFunctionList(sidParam: String, idParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = idParam.toInt
      RestSession.givenThatDpuIsValidInSessionToExecute(ListFunctions, sid, dpuId) { dpu =>
        for {
          information <- DebugManagementService.fetchDebugInfo(DpuId(dpuId))
          // The function list comes from DebugSourceService after the debug info fetch, without
          // the DpuContext given by the session check.
          response <- DebugSourceService.getDefinedFunctions(DpuId(dpuId))
        } yield response
      }
    }
  }

  private def getStackTrace(sidParam: String, idParam: String, tidParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = idParam.toInt
      val threadId = tidParam.toInt
      RestSession.givenThatDpuIsValidInSessionToExecute(Backtrace, sid, dpuId) { dpuContext: DpuContext =>
        // The backtrace needs the DpuContext from the session check as well as the thread id, and
        // no fetchDebugInfo step runs first.
        DebugBacktraceService.backtrace(dpuContext, DpuId(dpuId), ThreadId(threadId))
      }
    }
  }

  private def getDefinedFiles(sidParam: String, idParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = idParam.toInt
      RestSession.givenThatDpuIsValidInSessionToExecute(ListFiles, sid, dpuId) { dpu =>
        for {
          // The file list is built from the fetched information itself rather than from a further
          // service call.
          information <- DebugManagementService.fetchDebugInfo(DpuId(dpuId))
          // Each (fileId, name) entry becomes a FileInfo. For example, (FileId(3), "main.c")
          // becomes FileInfo(FileId(3), "main.c").
          response = FileList(information.sourceLineInformation.files.map {
            case (fileId, name) => FileList.FileInfo(fileId, name)
          }.toList)
        } yield response
      }
    }
  }

  private def setBreakpoint(sidParam: String, idParam: String, pcParam: String, stateParam: String, tidsParam: String, condition: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = idParam.toInt
      val pc = pcParam.toInt
      // StringOps.toBoolean accepts "true" or "false" in any letter case and throws
      // IllegalArgumentException for any other text.
      val state = stateParam.toBoolean
      // "''" means no thread ids. Otherwise the text is split on commas, so "2,5" gives
      // Seq(ThreadId(2), ThreadId(5)). A space, as in "2, 5", makes " 5".toInt throw
      // NumberFormatException.
      val threadIds = if (tidsParam == "''")
        Seq.empty
      else {
        tidsParam.split(',').map(
          x => ThreadId(x.toInt)
        ).toSeq
      }
      // An empty body gives None and any other text, even blank spaces, gives Some of it
      // unchanged.
      val conditionString = if (condition.isEmpty)
        None
      else
        Some(condition)
      RestSession.givenThatDpuIsValidInSessionToExecute(SetBreakpoint, sid, dpuId) { dpuContext: DpuContext =>
        for {
          information <- DebugManagementService.fetchDebugInfo(DpuId(dpuId))
          // The chosen pc, state, thread ids and optional condition go to BreakpointService
          // together with the DpuContext.
          response <- BreakpointService.setBreakpointAtPc(dpuContext, DpuId(dpuId), InstructionAddress(pc), state, threadIds, conditionString)
        } yield BreakpointId(response.id)
      }
    }
  }

  private def deleteBreakpoint(sidParam: String, idParam: String, bidParam: String, tidsParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = idParam.toInt
      // The route sends a bid of "''" to deleteEveryBreakpoint, so by this point bid must be a
      // decimal integer.
      val breakpointId = bidParam.toInt
      val threadIds = if (tidsParam == "''")
        Seq.empty
      else {
        tidsParam.split(',').map(
          x => ThreadId(x.toInt)
        ).toSeq
      }
      RestSession.givenThatDpuIsValidInSessionToExecute(DeleteBreakpoint, sid, dpuId) { dpuContext: DpuContext =>
        // removeBreakpoint gets the thread ids as given, and an empty Seq is passed through when
        // tids was "''".
        BreakpointService.removeBreakpoint(dpuContext, DpuId(dpuId), BreakpointId(breakpointId), threadIds)
      }
    }
  }

  private def deleteEveryBreakpoint(sidParam: String, idParam: String, tidsParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = idParam.toInt
      val threadIds = if (tidsParam == "''")
        Seq.empty
      else {
        tidsParam.split(',').map(
          x => ThreadId(x.toInt)
        ).toSeq
      }
      RestSession.givenThatDpuIsValidInSessionToExecute(DeleteBreakpoints, sid, dpuId) { dpuContext: DpuContext =>
        // The same thread-list parsing as for a single deletion applies. All breakpoints are then
        // removed through removeAllBreakpoints.
        BreakpointService.removeAllBreakpoints(dpuContext, DpuId(dpuId), threadIds)
      }
    }
  }

  private def listBreakpoints(sidParam: String, idParam: String, tidsParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = idParam.toInt
      val threadIds = if (tidsParam == "''")
        Seq.empty
      else {
        tidsParam.split(',').map(
          x => ThreadId(x.toInt)
        ).toSeq
      }
      RestSession.givenThatDpuIsValidInSessionToExecute(ListBreakpoints, sid, dpuId) { dpu =>
        for {
          information <- DebugManagementService.fetchDebugInfo(DpuId(dpuId))
          // An empty threadIds Seq is passed straight to listBreakpoints; no DpuContext is needed
          // for listing.
          result <- BreakpointService.listBreakpoints(DpuId(dpuId), threadIds)
        } yield result
      }
    }
  }

  private def listBreakpointsAtPc(sidParam: String, idParam: String, pcParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = idParam.toInt
      // pc is parsed as a decimal Int, so text such as "0x10" throws NumberFormatException instead
      // of being read as hexadecimal.
      val pc = pcParam.toInt
      RestSession.givenThatDpuIsValidInSessionToExecute(ListBreakpointsAtPc, sid, dpuId) { dpu =>
        for {
          information <- DebugManagementService.fetchDebugInfo(DpuId(dpuId))
          // The lookup is keyed by the exact InstructionAddress built from pc.
          result <- BreakpointService.findBreakpointsForAddress(DpuId(dpuId), InstructionAddress(pc))
        } yield result
      }
    }
  }

  private def updateBreakpointState(sidParam: String, idParam: String, bidParam: String, stateParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = idParam.toInt
      val breakpointId = bidParam.toInt
      val state = stateParam.toBoolean
      RestSession.givenThatDpuIsValidInSessionToExecute(SetBreakpointState, sid, dpuId) { dpuContext: DpuContext =>
        // No fetchDebugInfo step precedes the state change, and the DpuContext from the session
        // check is not passed on.
        BreakpointService.setBreakpointState(DpuId(dpuId), BreakpointId(breakpointId), state)
      }
    }
  }

  /**
   * stepFunction is the step chosen by the route. action is the DpuAction the session must allow
   * for this DPU before the step runs.
   */
  private def step(action: DpuAction, sidParam: String, idParam: String, tidParam: String,
                   stepFunction: (DpuContext, DpuId, ThreadId) => Attempt[DpuRunStatus]): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = idParam.toInt
      val threadId = tidParam.toInt
      // The action supplied by the route, for example StepOver, is what the session check must
      // allow. The stepping itself is delegated to stepFunction.
      RestSession.givenThatDpuIsValidInSessionToExecute(action, sid, dpuId) { dpuContext: DpuContext =>
        stepFunction(dpuContext, DpuId(dpuId), ThreadId(threadId))
      }
    }
  }

  private def getSourceLocation(sidParam: String, idParam: String, pcParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = idParam.toInt
      val pc = pcParam.toInt
      RestSession.givenThatDpuIsValidInSessionToExecute(GetSourceLocation, sid, dpuId) { dpu =>
        // This direction maps a pc to a source location. The overload below maps a source location
        // back to an address.
        DebugSourceService.findSourceLocationForAddress(DpuId(dpuId), InstructionAddress(pc))
      }
    }
  }

  private def getSourceLocation(sidParam: String, idParam: String, fileIdParam: String, lineNoParam: String, colNoParam: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = idParam.toInt
      val fileId = fileIdParam.toInt
      val lineNo = lineNoParam.toInt
      val colNo = colNoParam.toInt
      RestSession.givenThatDpuIsValidInSessionToExecute(GetPcLocation, sid, dpuId) { dpu =>
        // File id, line and column are each wrapped in their own type before the address lookup,
        // so all three parameters must parse as integers.
        DebugSourceService.findAddressForSourceLocation(DpuId(dpuId), FileId(fileId), LineNumber(lineNo), ColumnNumber(colNo))
      }
    }
  }

  private def evaluateExpression(sidParam: String, idParam: String, tidParam: String, expression: String): Route = {
    executeStandardQueryToJson {
      val sid = sidParam.toInt
      val dpuId = idParam.toInt
      val threadId = tidParam.toInt
      RestSession.givenThatDpuIsValidInSessionToExecute(EvaluateExpression, sid, dpuId) { dpuContext =>
        // The expression is evaluated in the context of the given thread on that DPU, using the
        // DpuContext from the session check.
        DebugVariableService.evaluateExpression(dpuContext, DpuId(dpuId), expression, ThreadId(threadId))
      }
    }
  }

}
