/*
 * Serves read-only HTTP GET endpoints under dpu/rte/info that report a DPU's runtime-environment
 * state: tasklet stacks, wait queues, semaphores, barriers, mutexes, heap pointer, mailboxes and
 * tasklet ids. Each route reads its query parameters as strings and hands them to a private
 * handler. The handler converts them to Int, asks RestSession to run a callback for a named
 * DpuAction on the session and DPU pair, and in that callback calls a RuntimeEnvironmentService
 * method. Each handler body is passed to executeStandardQueryToJson, which receives the service's
 * Attempt. The object keeps no state of its own.
 */
package com.ralvinix.dpuservice.server.rest

import com.ralvinix.dpuservice.commons.entity.debugger.DpuId
import com.ralvinix.dpuservice.commons.entity.debugger.ThreadId
import akka.http.scaladsl.server.Route
import akka.stream.Materializer
import akka.http.scaladsl.server.Directives._
import com.ralvinix.dpuservice.commons.SyncStructure
import com.ralvinix.dpuservice.commons.entity.ResourceIds
import com.ralvinix.dpuservice.server.backend.DpuContext
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.service.RuntimeEnvironmentService

object RteRestController extends RestApiController {

  /**
   * Alternatives joined with ~ are tried in order. Because path must match the whole remaining
   * path, "semaphore" and "semaphore/ids" never catch each other's requests.
   */
  override def routes(implicit materializer: Materializer): Route =
    path("dpu" / "rte" / "info" / "stack") {
      get {
        // If any listed query parameter is missing, Akka rejects this alternative and tries the
        // next one.
        parameters('sid, 'id, 'taskletid) { (sid, id, taskletid) => getStackInfo(sid, id, taskletid) }
      }
    } ~
      path("dpu" / "rte" / "info" / "waitqueue") {
        get {
          // The 'entry parameter is the wait-queue id: getWaitQueue parses it as Int and wraps it
          // as a ThreadId.
          parameters('sid, 'id, 'entry) { (sid, id, wqid) => getWaitQueue(sid, id, wqid) }
        }
      } ~
      path("dpu" / "rte" / "info" / "semaphore") {
        get {
          // Here 'entry is passed on unparsed as a name string, unlike the wait-queue route.
          parameters('sid, 'id, 'entry) { (sid, id, name) =>
            getSyncInfo(DpuAction.RuntimeEnvironment.GetSemaphoreInfo, sid, id, name, RuntimeEnvironmentService.getSemaphore)
          }
        }
      } ~
      path("dpu" / "rte" / "info" / "semaphore" / "ids") {
        get {
          parameters('sid, 'id) { (sid, id) =>
            getResourceIds(DpuAction.RuntimeEnvironment.GetSemaphoreIds, sid, id, RuntimeEnvironmentService.getSemaphoreIds)
          }
        }
      } ~
      path("dpu" / "rte" / "info" / "barrier") {
        get {
          parameters('sid, 'id, 'entry) { (sid, id, name) =>
            getSyncInfo(DpuAction.RuntimeEnvironment.GetBarrierInfo, sid, id, name, RuntimeEnvironmentService.getBarrier)
          }
        }
      } ~
      path("dpu" / "rte" / "info" / "barrier" / "ids") {
        get {
          parameters('sid, 'id) { (sid, id) =>
            getResourceIds(DpuAction.RuntimeEnvironment.GetBarrierIds, sid, id, RuntimeEnvironmentService.getBarrierIds)
          }
        }
      } ~
      path("dpu" / "rte" / "info" / "mutex") {
        get {
          // No entry parameter: the mutex service call takes only the context and DPU id.
          parameters('sid, 'id) { (sid, id) => getMutexInfo(sid, id) }
        }
      } ~
      path("dpu" / "rte" / "info" / "heap") {
        get {
          parameters('sid, 'id) { (sid, id) => getHeapInfo(sid, id) }
        }
      } ~
      path("dpu" / "rte" / "info" / "mailbox") {
        get {
          parameters('sid, 'id, 'tid) { (sid, id, tid) => getMailboxInfo(sid, id, tid) }
        }
      } ~
      path("dpu" / "rte" / "info" / "tasklet" / "ids") {
        get {
          parameters('sid, 'id) { (sid, id) => getTaskletList(sid, id) }
        }
      }

  /**
   * Shared by the semaphore-ids and barrier-ids routes. The callback ignores the DpuContext, and f
   * receives only the DpuId.
   */
  private def getResourceIds(action: DpuAction, sidParam: String, idParam: String, f: DpuId => Attempt[ResourceIds]): Route = {
    executeStandardQueryToJson {
      // toInt throws NumberFormatException on non-numeric input such as "abc". Values like
      // "2147483648" that fall outside Int range also throw rather than wrap.
      val sid: Int = sidParam.toInt
      val dpuId: Int = idParam.toInt

      // The action tells RestSession which operation is requested. The service call is supplied as
      // a callback that receives the DpuContext for sid and dpuId.
      RestSession.givenThatDpuIsValidInSessionToExecute(action, sid, dpuId) { _: DpuContext =>
        f(DpuId(dpuId))
      }
    }

  }

  private def getStackInfo(sidParam: String, idParam: String, tidParam: String): Route = {
    executeStandardQueryToJson {
      val sid: Int = sidParam.toInt
      val dpuId: Int = idParam.toInt
      val threadId: Int = tidParam.toInt

      // Here the 'taskletid query value becomes the ThreadId.
      RestSession.givenThatDpuIsValidInSessionToExecute(DpuAction.RuntimeEnvironment.GetStackInfo, sid, dpuId) { context: DpuContext =>
        RuntimeEnvironmentService.getTaskletStack(context, DpuId(dpuId), ThreadId(threadId))
      }
    }
  }

  /**
   * tidParam receives the 'entry query value from the wait-queue route.
   */
  private def getWaitQueue(sidParam: String, idParam: String, tidParam: String): Route = {
    executeStandardQueryToJson {
      val sid: Int = sidParam.toInt
      val dpuId: Int = idParam.toInt
      val threadId: Int = tidParam.toInt

      RestSession.givenThatDpuIsValidInSessionToExecute(DpuAction.RuntimeEnvironment.GetWaitQueueInfo, sid, dpuId) { context: DpuContext =>
        RuntimeEnvironmentService.getWaitQueue(context, DpuId(dpuId), ThreadId(threadId))
      }
    }
  }

  /**
   * Used by both the semaphore and barrier routes, which differ only in the action and in the
   * service function passed as f.
   */
  private def getSyncInfo(action: DpuAction, sidParam: String, idParam: String,
                          nameParam: String, f: (DpuContext, DpuId, String) => Attempt[SyncStructure]): Route = {
    executeStandardQueryToJson {
      val sid: Int = sidParam.toInt
      val dpuId: Int = idParam.toInt

      RestSession.givenThatDpuIsValidInSessionToExecute(action, sid, dpuId) { context: DpuContext =>
        f(context, DpuId(dpuId), nameParam)
      }
    }
  }

  private def getMutexInfo(sidParam: String, idParam: String): Route = {
    executeStandardQueryToJson {
      val sid: Int = sidParam.toInt
      val dpuId: Int = idParam.toInt

      RestSession.givenThatDpuIsValidInSessionToExecute(DpuAction.RuntimeEnvironment.GetMutexInfo, sid, dpuId) { context: DpuContext =>
        RuntimeEnvironmentService.getMutexes(context, DpuId(dpuId))
      }
    }
  }

  private def getHeapInfo(sidParam: String, idParam: String): Route = {
    executeStandardQueryToJson {
      val sid: Int = sidParam.toInt
      val dpuId: Int = idParam.toInt

      RestSession.givenThatDpuIsValidInSessionToExecute(DpuAction.RuntimeEnvironment.GetHeapInfo, sid, dpuId) { context: DpuContext =>
        // The 'heap' route reports the heap pointer via getHeapPointer.
        RuntimeEnvironmentService.getHeapPointer(context, DpuId(dpuId))
      }
    }
  }

  /**
   * tidParam comes from the 'tid query parameter.
   */
  private def getMailboxInfo(sidParam: String, idParam: String, tidParam: String): Route = {
    executeStandardQueryToJson {
      val sid: Int = sidParam.toInt
      val dpuId: Int = idParam.toInt
      val threadId: Int = tidParam.toInt

      RestSession.givenThatDpuIsValidInSessionToExecute(DpuAction.RuntimeEnvironment.GetMailboxInfo, sid, dpuId) { context: DpuContext =>
        RuntimeEnvironmentService.getTaskletMailbox(context, DpuId(dpuId), ThreadId(threadId))
      }
    }
  }

  private def getTaskletList(sidParam: String, idParam: String): Route = {
    executeStandardQueryToJson {
      val sid: Int = sidParam.toInt
      val dpuId: Int = idParam.toInt

      // Backs the tasklet/ids route. It returns the list from getTaskletList, not a ResourceIds
      // value built through getResourceIds.
      RestSession.givenThatDpuIsValidInSessionToExecute(DpuAction.RuntimeEnvironment.GetTaskletList, sid, dpuId) { context: DpuContext =>
        RuntimeEnvironmentService.getTaskletList(context, DpuId(dpuId))
      }
    }
  }
}
