/*
 * Allocates and frees DPUs for client connections by pairing an id reserved in DpuManager with a
 * context that the Backend for the requested DpuType creates. allocateDpu reserves the id first,
 * asks the backend for a new DPU, and then either stores the context under that id or drops the
 * reservation. freeDpu asks the backend to delete the context before it looks at the reference
 * count.
 */
package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpuservice.commons.entity.CommonStatus
import com.ralvinix.dpuservice.commons.entity.debugger.DpuId
import com.ralvinix.dpuservice.server.backend.{Backend, DpuContext, JNIContext}
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.dpuservice.server.frontend.HttpInterface
import com.ralvinix.dpuservice.server.service.debug.DebugManagementService
import com.ralvinix.idioms.Challenges._
import com.ralvinix.properties.DpuType

import scalaz._

case object DpuAllocationService extends Service {
  /**
   * Returns the id reserved by DpuManager.allocate. When no id is reserved, the error text depends
   * on the type: model and hw get a message about another user, and any other type gets the
   * per-client limit message.
   */
  def allocateDpu(dpuType: DpuType, profile: String, connectionId: Int, dpuHwId: Option[Int] = None, dpuHwSliceId: Option[Int] = None, hostPid: Option[Int] = None, isAttaching: Boolean = false): Attempt[Int] =
    DpuManager.allocate(connectionId, dpuType) match {
      case Some(dpuId) => Backend.forType(dpuType).newDpu(profile, dpuHwId, dpuHwSliceId, hostPid, isAttaching) match {
        case -\/(cause) =>
          // Drops the reserved id, because no context will be stored for it.
          DpuManager.remove(dpuId)
          StandardServiceError(cause.getCause).asError
        case \/-(context) =>
          context match {
            case ctx: JNIContext => println(s"new DPU of type $dpuType/$profile allocated - id = $dpuId (slice_id: ${ctx.controlInterfaceId}, dpu_id: ${ctx.dpuId})")
            case _ => println(s"new DPU of type $dpuType/$profile allocated - id = $dpuId")
          }
          // The context is stored before release, so the id already maps to its context when it is
          // released and returned.
          DpuManager.put(dpuId, context)
          DpuManager.release(dpuId)
          dpuId.asSuccess
      }
      case _ if dpuType == DpuType.model =>
        StandardServiceError("another user is using the model - cannot allocate more").asError

      case _ if dpuType == DpuType.hw =>
        StandardServiceError("another user is using the HWs - cannot allocate more").asError

      case _ =>
        StandardServiceError("could not allocate DPU: limit of available DPUs exceeded for this client").asError
    }

  def freeDpu(dpuContext: DpuContext, dpuID: DpuId, forced: Boolean = false): Attempt[CommonStatus] = {
    val response: Attempt[CommonStatus] =
      // Deletion is requested before the reference count is checked, and this result is returned
      // in both branches below.
      Backend.forType(dpuContext.dpuType).deleteDpu(dpuContext) match {
        case -\/(cause) =>
          StandardServiceError(cause.getCause).asError
        case \/-(_) => CommonStatus.Ok.asSuccess
      }

    dpuContext match {
      case context: JNIContext =>
        // With zero users, the debug info, the manager entry (removed with forceRemove when
        // forced) and the HTTP side are all cleared. Otherwise the id is only released.
        if (context.refCountInUse == 0) {
          println(s"DPU number ${dpuID.id} free")
          DebugManagementService.cleanDebugInformation(dpuID)
          if (!forced) {
            DpuManager.remove(dpuID.id)
          }
          else {
            DpuManager.forceRemove(dpuID.id)
          }
          HttpInterface.teardown(dpuID.id)
        }
        else {
          DpuManager.release(dpuID.id)
          println(s"Not freeing dpu ${dpuID.id} while there are users...(nb_users = ${context.refCountInUse})")
        }
        response
    }
  }
}
