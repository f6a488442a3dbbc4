/*
 * Keeps in-memory REST sessions in two maps, one keyed by session id and one by DPU id, both
 * guarded by the RestSession object's monitor. create registers a session and schedules a one-shot
 * Akka check after restSessionMaxTimeInSeconds. That check deletes an idle session whose DPUs are
 * all unlocked, and otherwise schedules itself again. recordNewDpuForSession links a DPU to a
 * session, and givenThatDpuIsValidInSessionToExecute checks that link and the DPU's execution
 * state before running caller code, timing it into the DPU's event history. freeDpu and
 * deleteIfNoDpuIsActive undo the links.
 */
package com.ralvinix.dpuservice.server.rest

import java.util.{Date, UUID}

import com.ralvinix.dpuservice.commons.EventSource.NotReportedEvent
import com.ralvinix.dpuservice.commons.entity._
import com.ralvinix.dpuservice.commons.entity.debugger.DpuId
import com.ralvinix.dpuservice.server.Main.system
import com.ralvinix.dpuservice.server.backend.{DpuContext, JNIContext}
import com.ralvinix.dpuservice.server.commons.Attempt.Attempt
import com.ralvinix.dpuservice.server.commons.StandardServiceError
import com.ralvinix.dpuservice.server.rest.RestSession.DpuSessionInformation
import com.ralvinix.dpuservice.server.service.{DpuAllocationService, DpuManager}
import com.ralvinix.idioms.Challenges.challenge._
import com.ralvinix.properties.DpuServiceProperties

import scala.annotation.tailrec
import scala.collection.mutable
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

/**
  * All data present in this HashMap must not be persisted as the session are meant to die between
  * restart of the service.
  */
object RestSession {

  /**
   * Pairs a DPU with its event history; givenThatDpuIsValidInSessionToExecute appends to the
   * history only when tracking is enabled.
   */
  case class DpuSessionInformation(
    dpuId: DpuId,
    history: MutableServiceEventHistory
  )

  /**
   * Lazy, so the property is read once, on first use.
   */
  private lazy val mustTrackServiceEvents = DpuServiceProperties.mustTrackServiceEvents

  /**
   * Every read or write of both maps in this object happens inside RestSession.synchronized,
   * either directly or through a caller that holds it.
   */
  private val perSidSession = mutable.HashMap.empty[Int, RestSession]
  private val perDpuSession = mutable.HashMap.empty[Int, RestSession]

  private def now() = new Date()

  private var verboseEnabled = false
  def setVerbose(enabled: Boolean): Unit = {
    println(s"turn verbose mode to '$enabled'")
    verboseEnabled = enabled
  }

  private def say(text: String) = {
    if (verboseEnabled) {
      println(text)
    }
  }

  /**
   * The id is picked and stored under one lock, so the collision check in createNewIdentifier
   * cannot race with another create.
   */
  def create: SessionId = {
    RestSession.synchronized {
      val newSid = createNewIdentifier()
      val sanitizer = scheduleTaskToSanitizeOutdatedSession(newSid)
      val newSession = RestSession(sid = newSid, sanitizer = sanitizer, lastAccessTime = now())
      perSidSession.put(newSid, newSession)
      say(s"new session: SID=$newSid")
      SessionId(newSession.sid)
    }
  }

  /**
   * Succeeds whenever the session exists, even if it is kept because one of its DPUs is locked;
   * the Boolean from deleteIfNoDpuIsActive is dropped.
   */
  def deleteIfExists(sid: Int): Attempt[Unit] = {
    RestSession.synchronized {
      perSidSession.get(sid) match {
        case None =>
          StandardServiceError(s"session not found: $sid").asError
        case Some(session) =>
          deleteIfNoDpuIsActive(session)
          ().asSuccess
      }
    }
  }

  /**
   * Holds the object lock, then the session lock. The DPU link is removed only once the JNIContext
   * reference count reaches zero. For a DPU owned by no session, a forced call reports Ok and an
   * unforced one reports an error.
   */
  def freeDpu(dpuContext: DpuContext, dpuId: Int, forced: Boolean = false): Attempt[CommonStatus] = {
    RestSession.synchronized {
      perDpuSession.get(dpuId) match {
        case Some(session) =>
          session.synchronized {
            val response = DpuAllocationService.freeDpu(dpuContext, DpuId(dpuId), forced)
            dpuContext match {
              case context: JNIContext =>
                if (context.refCountInUse == 0) {
                  removeDpuIdIfExists(dpuId, context.refCountInUse)
                }
            }
            say(s"unlink ${session.sid}:$dpuId")
            response
          }
        case None =>
          if (forced) {
            CommonStatus.Ok.asSuccess
          } else {
            StandardServiceError(s"could not delete DPU $dpuId").asError
          }
      }
    }
  }

  /**
   * Any locked DPU keeps the whole session. Otherwise each DPU still known to DpuManager is freed
   * with forced = true, which re-enters this reentrant monitor. The scheduled check is then
   * cancelled and the id is removed.
   */
  def deleteIfNoDpuIsActive(session: RestSession): Boolean = {
    RestSession.synchronized {
      val hasActiveDpus = session.dpus.exists(dpu => DpuManager.isLocked(dpu.dpuId.id))

      if (hasActiveDpus) {
        false
      } else {
        say(s"session sid=${session.sid} is not used anymore... cleaning up")
        session.dpus.foreach {
          dpu =>
            DpuManager.get(dpu.dpuId.id) match {
              case None =>
              case Some(dpuContext) => freeDpu(dpuContext, dpu.dpuId.id, forced = true)
            }
        }
        session.sanitizer.cancel()
        perSidSession.remove(session.sid)
        say(s"session sid=${session.sid} deleted")
        true
      }
    }
  }

  def get(sid: Int): Option[RestSession] = {
    RestSession.synchronized {
      perSidSession.get(sid)
    }
  }

  /**
   * Copies the values to a List, so callers can iterate without holding the lock.
   */
  def list: Iterable[RestSession] = {
    RestSession.synchronized {
      perSidSession.values.toList
    }
  }

  /**
   * An unknown sid is ignored. A DPU id already mapped to another session is simply remapped to
   * this one.
   */
  def recordNewDpuForSession(sid: Int, newDpuId: Int): Unit = {
    RestSession.synchronized {
      perSidSession.get(sid) match {
        case None =>
        case Some(session) =>
          session.dpus += DpuSessionInformation(DpuId(newDpuId), MutableServiceEventHistory.empty)
          tickSession(session)
          perDpuSession.put(newDpuId, session)
          say(s"new DPU = ${session.sid}:$newDpuId")
      }
    }
  }

  /**
   * Drops the DPU-to-session mapping only at a zero reference count, but always removes the DPU's
   * entry from the session's list and refreshes its access time.
   */
  private def removeDpuIdIfExists(dpuId: Int, refCountInUse: Int): Unit = {
    RestSession.synchronized {
      perDpuSession.get(dpuId) match {
        case None =>
        case Some(session) =>
          if (refCountInUse == 0) {
            perDpuSession.remove(dpuId)
          }
          val info = session.dpus.find(_.dpuId.id == dpuId)
          if (info.isDefined) {
            session.dpus -= info.get
          }
          tickSession(session)
          say(s"delete DPU ${session.sid}:$dpuId")
      }
    }
  }

  private def tickSession(session: RestSession): Unit = {
    session.lastAccessTime = now()
  }

  def tickSessionIfExists(sid: Int): Unit = {
    RestSession.synchronized {
      perSidSession.get(sid) match {
        case None =>
        case Some(session) =>
          tickSession(session)
      }
    }
  }

  /**
   * Only the lookup is locked; the timestamp update happens after the lock is released.
   */
  private def tickDpuActivity(dpuId: Int): Unit = {
    RestSession.synchronized { perDpuSession.get(dpuId) } match {
      case None =>
      case Some(session) =>
        tickSession(session)
    }
  }

  /**
   * Draws random ids until one is not already a session key.
   */
  @tailrec
  private def createNewIdentifier(): Int = {
    val uuid = Math.abs(UUID.randomUUID.hashCode)
    perSidSession.get(uuid) match {
      case None => uuid
      case Some(_) => createNewIdentifier()
    }
  }

  /**
   * Runs on the scheduler thread. If the session survives, another check is scheduled. Scheduling
   * can throw once the actor system is shutting down, and that exception is caught here.
   */
  private def deleteSessionIfOutdated(sid: Int): Unit = {
    RestSession.synchronized { perSidSession.get(sid) } match {
      case None =>
      case Some(session) =>
        if (!deleteSessionIfExpired(session)) {
          try {
            scheduleTaskToSanitizeOutdatedSession(sid)
          } catch {
            case _: Exception =>
              println("Note: outdated session not sanitized, due to early shutdown procedure.")
          }
        }
    }
  }

  /**
   * Compares whole seconds. Example: max 600, last access at 1000 s, now 1700 s, so delta 700 >
   * 600 and deletion is attempted. A max of zero or less never expires a session, and deletion is
   * tried only after both time tests pass.
   */
  private def deleteSessionIfExpired(session: RestSession): Boolean = {
    val nowIsInSeconds = now().getTime / 1000
    val sessionTimestampInSeconds = session.lastAccessTime.getTime / 1000
    val delta = nowIsInSeconds - sessionTimestampInSeconds
    val maxDeltaAllowed = DpuServiceProperties.restSessionMaxTimeInSeconds

    maxDeltaAllowed > 0 && delta > maxDeltaAllowed && deleteIfNoDpuIsActive(session)
  }

  private def scheduleTaskToSanitizeOutdatedSession(sid: Int): akka.actor.Cancellable = {
    val deltaSeconds = DpuServiceProperties.restSessionMaxTimeInSeconds
    say(s"INFO: session sid=$sid heartbeat will be checked in $deltaSeconds seconds")

    // The `seconds` postfix comes from scala.concurrent.duration; the scheduler runs the block
    // once after that delay.
    system.scheduler.scheduleOnce(deltaSeconds seconds) {
      deleteSessionIfOutdated(sid)
    }
  }


  /**
   * Takes no lock itself; its caller must hold RestSession's monitor.
   */
  private def getDpuSessionInfoForDpuIdOrNone(dpuId: Int): Option[DpuSessionInformation] = {
    perDpuSession.get(dpuId) match {
      case None =>
        None
      case Some(session) =>
        // here dpuid should always be defined for the session
        session.dpus.find( _.dpuId.id == dpuId)
    }
  }

  /**
   * An action is allowed only when the current state is in the action's enabling set.
   */
  private def verifyThatOperationIsAllowedRegarding(executionState: DpuExecutionState, action: DpuAction): Boolean = {
    action.getSetOfStatesEnablingAction contains executionState
  }

  def givenThatDpuIsValidInSessionToExecute[OUT](action: DpuAction, sid: Int, dpuId: Int, doReleaseDpuAfter: Boolean = true)
                                                (f: DpuContext => Attempt[OUT]): Attempt[OUT] = {
    // The DPU must be mapped to a session whose sid equals the given sid, so a DPU owned by
    // another session is rejected as invalid.
    val maybeSession = RestSession.synchronized {
      perDpuSession.get(dpuId) match {
        case Some(session) if session.sid == sid =>
          session.dpus.find(_.dpuId.id == dpuId)
        case _ =>
          None
      }
    }

    maybeSession match {
      case None =>
        say(s"ERROR: invalid DPU $sid:$dpuId")
        StandardServiceError(s"invalid DPU id: $sid:$dpuId").asError
      case Some(sessionInformation) =>
        say(s"query $sid:$dpuId $action")
        tickDpuActivity(dpuId)

        DpuManager.get(dpuId) match {
          case None =>
            say(s"ERROR: invalid DPU $sid:$dpuId")
            StandardServiceError(s"invalid DPU id: $sid:$dpuId").asError

          // From here on, the DpuManager release in the finally block runs even if getState is
          // empty, the action is refused or f throws.
          case Some(dpuContext) =>
            try {
              // Option.get throws when DpuManager has no state for the DPU; the finally block
              // below still runs.
              val executionState = DpuManager.getState(dpuId).get.toDpuExecutionState
              if (!verifyThatOperationIsAllowedRegarding(executionState, action)) {
                say(s"warning: $sid:$dpuId: action $action not allowed - current state = $executionState")
                StandardServiceError(s"action '${action}' not allowed: $executionState").asError
              } else {
                val time = System.currentTimeMillis()
                val requestStartTime = System.nanoTime()
                // f runs outside the RestSession lock, so long operations do not block other
                // sessions.
                val res = f(dpuContext)

                // A successful ServiceReport is returned without being recorded, so reading a
                // history adds no event to it. Every other result, errors included, is logged with
                // its wall-clock start and its duration in nanoseconds.
                res match {
                  case success@scalaz.\/-(_: ServiceReport) =>
                    say(s"finish $sid:$dpuId $action")
                    success
                  case scalaz.-\/(_) | scalaz.\/-(_) =>
                    val requestEndTime = System.nanoTime()
                    say(s"finish $sid:$dpuId $action")
                    if (action.event != NotReportedEvent && mustTrackServiceEvents) {
                      sessionInformation.history.append(ServiceEvent(new Date(time), action.event, requestEndTime - requestStartTime))
                    }
                    res
                }
              }
            } finally {
              // Callers that keep the DPU for a later step pass doReleaseDpuAfter = false.
              if (doReleaseDpuAfter) {
                DpuManager.release(dpuId)
              }
            }
        }

    }
  }

  /**
   * An unknown DPU yields an empty report rather than an error; otherwise a List snapshot of the
   * history is returned.
   */
  def readAndClearEventHistoryOf(dpuId: Int): Attempt[ServiceReport] = {
    val maybeSession = RestSession.synchronized {
      getDpuSessionInfoForDpuIdOrNone(dpuId)
    }

    maybeSession match {
      case None =>
        ServiceReport(List.empty).asSuccess

      case Some(sessionInformation) =>
        val history = sessionInformation.history.toList
        ServiceReport(history).asSuccess
    }
  }

}

/**
 * Per-session state: dpus changes only through the companion's methods, and tickSession rewrites
 * lastAccessTime. sanitizer is the check scheduled at creation, which deleteIfNoDpuIsActive
 * cancels.
 */
case class RestSession(
  sid: Int,
  dpus: scala.collection.mutable.ListBuffer[DpuSessionInformation] = scala.collection.mutable.ListBuffer(),
  sanitizer: akka.actor.Cancellable,
  var lastAccessTime: Date
)
