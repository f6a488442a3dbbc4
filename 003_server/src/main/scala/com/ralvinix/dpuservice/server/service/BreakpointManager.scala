package com.ralvinix.dpuservice.server.service

import com.ralvinix.dpuservice.commons.entity.BreakpointIds.BreakpointId
import com.ralvinix.dpuservice.commons.entity.BreakpointList.Breakpoint
import com.ralvinix.dpuservice.commons.entity.debugger.{InstructionAddress, ThreadId}
import scalaz.syntax.traverse.ToTraverseOps
import scalaz.std.list.listInstance
import scalaz.std.option.optionInstance

/**
 * The instruction encoded as a long that is saved by the breakpoint service
 *
 * @param value the instruction as a long
 */
final case class BinaryInstruction(value: Long) extends AnyVal

/**
 * The state of the breakpoints
 * @param breakpoints    the program counts to break on and the threads and conditions
 * @param updates        the list of program counts to update with the updated enabled state
 * @param saves          the list of saved instructions
 * @param latestBreakpoints  the latest breakpoint when the thread stopped
 * @param breakpointTriggered the breakpoint triggered by the running thread during step
 * @param nextId         the id of the next breakpoint
 */
case class BreakpointManager(
                              breakpoints: Map[BreakpointId, Breakpoint],
                              updates: Map[InstructionAddress, Boolean],
                              saves: Map[InstructionAddress, BinaryInstruction],
                              latestBreakpoints: Vector[Option[InstructionAddress]],
                              breakpointTriggered: Option[(ThreadId, InstructionAddress)],
                              nextId: BreakpointId,
                            ) {
  /**
   * Returns the set of threadIds that are waiting for a breakpoint at the specific program count
   *
   * @param pc the program count
   * @return threadIds tha are blocking on a breakpoint at this pc
   */
  def getThreadsBlockingAt(pc: InstructionAddress): Set[ThreadId] = {
    // Only enabled breakpoints at pc count.
    breakpoints.filter {
      case (_, breakpoint) => isBreakpointSetAt(breakpoint, pc)
    }.flatMap {
      case (_, breakpoint) => breakpoint.threads
    }.toSet
  }

  /**
   * Returns the condition for the conditional breakpoints that are set at the specific program count if any
   *  The returned condition is an OR of the conditions in the form
   *   ("condition1")||("condition2")
   *  Returns none if there are any breakpoints at this pc with no condition set
   *
   *  @param pc the program count
   *  @return an optional condition
   */
  def getActiveConditionAt(pc: InstructionAddress): Option[String] = {
    breakpoints.filter {
      case (_, breakpoint) => isBreakpointSetAt(breakpoint, pc)
    }.toList.traverse {
      // Traversing with Option makes the result None as soon as one enabled breakpoint here has no
      // condition or an empty one, so any unconditional breakpoint overrides all conditions.
      // Conditions "a" and "b" give "(a)||(b)".
      case (_, breakpoint) => breakpoint.condition.flatMap(c => if (c.isEmpty) None else Some(c))
    }.map(_.map(c => s"($c)").mkString("||"))
  }

  /**
   * Returns all the active breakpoints at the specific program count
   *
   * @param address the program count
   * @return the list of breakpoints that are active at this address
   */
  def getEnabledBreakpointsAt(address: InstructionAddress): Map[BreakpointId, Breakpoint] = breakpoints.filter{
    case (_, breakpoint) => isBreakpointSetAt(breakpoint, address)
  }

  private def isBreakpointSetAt(breakpoint: Breakpoint, address: InstructionAddress) =
    breakpoint.isEnabled &&
      breakpoint.location == address

  /**
   * Adds a breakpoint and returns the updated breakpoint state and the assigned id of the breakpoint
   *
   * @param pc the pc to add the breakpoint to
   * @param threadIds the threadIds that should wait for the breakpoint
   * @param isEnabled true to enable the breakpoint right away
   * @param condition the optional condition of the breakpoint
   * @return the new state of the breakpoints and the assigned id
   */
  def addBreakpointForThreads(pc: InstructionAddress, threadIds: Seq[ThreadId], isEnabled: Boolean, condition: Option[String]): (BreakpointManager, BreakpointId) = {
    // An enable is recorded only when no enabled breakpoint at pc already has waiting threads;
    // otherwise the address is already armed.
    val shouldUpdate: Option[(InstructionAddress, Boolean)] = if (isEnabled && getThreadsBlockingAt(pc).isEmpty) Some((pc, true)) else None
    // A pending entry at pc is dropped instead of overwritten, so a pending disable followed by
    // this enable leaves no net change for the address.
    val shouldRemoveUpdate = shouldUpdate.isDefined && updates.isDefinedAt(pc)
    (this.copy(nextId = nextId + 1,
      breakpoints = breakpoints + (nextId -> Breakpoint(pc, isEnabled, threadIds.toSet, condition)),
      updates = if(shouldRemoveUpdate) {
        updates - pc
      } else {
        updates ++ shouldUpdate
      }
    ), nextId)
  }

  /**
   * Removes threads from waiting for the breakpoint and deletes the breakpoint if there are no more threads waiting
   *
   * @param id        the id of the breakpoint
   * @param threadIds the threads to remove from waiting for the breakpoint
   * @return the new breakpoint state
   */
  def removeBreakpointForThreads(id: BreakpointId, threadIds: Seq[ThreadId]): BreakpointManager = {
    breakpoints.get(id) match {
      case Some(breakpoint) =>
        // Threads not waiting on the breakpoint are ignored. The breakpoint itself is deleted only
        // once no thread is left.
        val remainingThreads = breakpoint.threads diff threadIds.toSet
        if (remainingThreads.nonEmpty) {
          this.copy(breakpoints = breakpoints + (id -> breakpoint.copy(threads = remainingThreads)))
        } else {
          // The address only needs disabling when this enabled breakpoint was the last enabled one
          // there. Disabled breakpoints never recorded an enable, so removing them touches no
          // update.
          if (breakpoint.isEnabled && !breakpoints.exists { case (otherId, other) => other.location == breakpoint.location && otherId != id && other.isEnabled }) {
            // A pending enable for the location cancels out; otherwise a disable is queued.
            this.copy(
              breakpoints = breakpoints - id,
              updates = if (updates.isDefinedAt(breakpoint.location)) updates - breakpoint.location else updates + (breakpoint.location -> false)
            )
          } else {
            this.copy(breakpoints = breakpoints - id)
          }
        }
      // An unknown id leaves the state unchanged.
      case None => this
    }
  }

  /**
   * Removes the specific threadIds from all the breakpoints that they are waiting for.
   * @param threadIds  the list of threads that should switch their breakpoints off.
   * @return the updated breakpoint state
   */
  def removeAllBreakpointsForThreads(threadIds: Seq[ThreadId]): BreakpointManager = {
    breakpoints.filter {
      case (_, breakpoint) =>
        breakpoint.threads.exists(threadIds.contains)
    }.foldLeft(this) {
      // Each removal sees the state left by the previous one, so the last-enabled check at a
      // shared address stays correct across several breakpoints.
      case (manager, (id, _)) => manager.removeBreakpointForThreads(id, threadIds)
    }
  }

  /**
   * Enables or disables the breakpoint
   *
   * @param breakpointId the id of the breakpoint to update
   * @param shouldBeEnabled true if the breakpoint should be enabled
   * @return the updated breakpoint state
   */
  def setBreakpointState(breakpointId: BreakpointId, shouldBeEnabled: Boolean): BreakpointManager = {
    breakpoints.get(breakpointId) match {
      case Some(breakpoint) if breakpoint.isEnabled != shouldBeEnabled =>
        val updatedBreakpoints = this.breakpoints + (breakpointId -> breakpoint.copy(isEnabled = shouldBeEnabled))
        // While another enabled breakpoint stays at this location, the address state does not
        // change, so no update is recorded.
        if (breakpoints.exists { case (otherId, other) => other.location == breakpoint.location && otherId != breakpointId && other.isEnabled }) {
          this.copy(breakpoints = updatedBreakpoints)
        } else {
          this.copy(
            breakpoints = updatedBreakpoints,
            updates = if (updates.get(breakpoint.location).forall(_ == shouldBeEnabled)) {
              updates + (breakpoint.location -> shouldBeEnabled)
            } else {
              updates - breakpoint.location
            }
          )
        }
      // An unknown id or an unchanged enabled state returns this manager as is.
      case _ => this
    }
  }

  /**
   * Returns all the breakpoints with at least one thread in threadIds
   *
   * @param threadIds the threads to look for
   * @return the breakpoints for the specific threads
   */
  def listBreakpointsForThreads(threadIds: Seq[ThreadId]): Map[BreakpointId, Breakpoint] = breakpoints.filter {
    case (_, breakpoint) => threadIds.exists(breakpoint.threads.contains)
  }

  /**
   * Returns all the breakpoints at this address.
   *
   * @param address the address to break on
   * @return the breakpoints on for this address
   */
  def listBreakpointsForAddress(address: InstructionAddress): Map[BreakpointId, Breakpoint] = breakpoints.filter {
    case (_, breakpoint) => breakpoint.location == address
  }

}

object BreakpointManager {
  /**
   * An empty fresh breakpoint manager
   *
   * @param nrThreads the number of threads for this dpu
   * @return an empty breakpoint manager
   */
  def freshManager(nrThreads: Int): BreakpointManager = {
    // latestBreakpoints holds one slot per thread, all empty. Ids start at 0 and grow by one per
    // added breakpoint.
    BreakpointManager(Map(), Map(), Map(), Vector.fill(nrThreads)(None), None, BreakpointId(0))
  }
}
