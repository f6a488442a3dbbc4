/*
 * Catalogues each operation that the rest package can perform on a DPU as a case object of the
 * sealed DpuAction trait, grouped into namespace objects such as Program, Debug, Memory and Run,
 * with four actions placed directly in the companion. Each object gives two fixed answers: the
 * EventSource it is reported under, and which shared DpuExecutionState set enables it. Neither
 * member takes arguments or reads mutable state, so the answers are constants that can be read in
 * any order and need no setup.
 */
package com.ralvinix.dpuservice.server.rest

import com.ralvinix.dpuservice.commons.EventSource
import com.ralvinix.dpuservice.commons.entity.DpuExecutionState

/**
 * Each action pairs the event it is recorded under with the set of execution states in which it is
 * enabled. The trait is sealed, so every action is declared in this file and matches over
 * DpuAction can be checked for exhaustiveness. private[rest] keeps it visible only inside the rest
 * package.
 */
private[rest] sealed trait DpuAction {
  /**
   * Not unique per action. LoadProgram, AttachProgram and FetchSymbols all report ProgramLoading,
   * ListBreakpoints and ListBreakpointsAtPc both report DebugListBreakpoints, and
   * GetSourceLocation and GetPcLocation both report DebugFindSource, so an event cannot be mapped
   * back to a single action.
   */
  def event: EventSource
  /**
   * Every action returns one of the shared sets from DpuExecutionState (idleOnly, notRunning,
   * faultedOnly, anyButError, anyState) rather than building its own. Widening or narrowing a
   * shared set therefore changes the gate of every action that uses it.
   */
  def getSetOfStatesEnablingAction: Set[DpuExecutionState]
}

/**
 * The nested objects only group actions under a path, as in DpuAction.Debug.StepIn. Every case
 * object still extends the sealed trait from this file, so an exhaustive match must name all 71 of
 * them, including those nested several levels down.
 */
object DpuAction {

  /**
   * Program holds the three actions that report ProgramLoading, and they differ only in their
   * gate.
   */
  object Program {

    /**
     * LoadProgram and AttachProgram are the only users of idleOnly. FetchSymbols reports the same
     * event but is allowed in anyButError.
     */
    case object LoadProgram extends DpuAction {
      override def event = EventSource.ProgramLoading
      /**
       * The set is returned rather than computed. This gate can only change by editing
       * DpuExecutionState.idleOnly, which moves AttachProgram too, or by pointing this method at
       * another shared set.
       */
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.idleOnly
    }

    /**
     * AttachProgram matches LoadProgram in both members, so code that reads only event and the
     * gate treats them alike; only equality or pattern matching on the object tells them apart.
     */
    case object AttachProgram extends DpuAction {
      override def event = EventSource.ProgramLoading
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.idleOnly
    }

    case object FetchSymbols extends DpuAction {
      override def event = EventSource.ProgramLoading
      /**
       * It is the only Program action not gated by idleOnly, so a change to idleOnly leaves symbol
       * fetching untouched.
       */
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }
  }

  /**
   * Debug uses three of the shared sets: eight actions take anyButError, eight take notRunning and
   * four take faultedOnly. A new debug action should reuse one of these sets rather than build its
   * own.
   */
  object Debug {

    /**
     * CleanDebugInfo shares anyButError with GetDefinedTypes, ListFunctions, ListFiles, the two
     * breakpoint listings and the two location lookups, not the notRunning gate of the breakpoint
     * edits.
     */
    case object CleanDebugInfo extends DpuAction {
      override def event = EventSource.DebugCleaning
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetDefinedTypes extends DpuAction {
      override def event = EventSource.DebugTypeFetching
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    /**
     * Reading variables, backtraces, registers and evaluating expressions are gated by notRunning.
     * Static queries such as ListFunctions, ListFiles and GetDefinedTypes use anyButError instead.
     */
    case object FetchVariable extends DpuAction {
      override def event = EventSource.DebugVariableFetching
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.notRunning
    }

    /**
     * ListVariables reports DebugVariableListFetching and FetchVariable reports
     * DebugVariableFetching, so listing and single reads stay separate in reported events even
     * though both share the notRunning gate.
     */
    case object ListVariables extends DpuAction {
      override def event = EventSource.DebugVariableListFetching
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.notRunning
    }

    case object ListFunctions extends DpuAction {
      override def event = EventSource.DebugFunctionFetching
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    /**
     * Backtrace returns the same notRunning set as FetchVariable, so any state that blocks a
     * variable read also blocks a backtrace.
     */
    case object Backtrace extends DpuAction {
      override def event = EventSource.DebugBacktrace
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.notRunning
    }

    case object ListFiles extends DpuAction {
      override def event = EventSource.DebugFileFetching
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    /**
     * Setting, deleting or toggling breakpoints requires notRunning, while ListBreakpoints and
     * ListBreakpointsAtPc only read them and accept anyButError.
     */
    case object SetBreakpoint extends DpuAction {
      override def event = EventSource.DebugSetBreakpoint
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.notRunning
    }

    /**
     * DeleteBreakpoint reports DebugRemoveBreakpoint and DeleteBreakpoints reports
     * DebugRemoveBreakpoints, so single and bulk removal can be told apart in reported events.
     */
    case object DeleteBreakpoint extends DpuAction {
      override def event = EventSource.DebugRemoveBreakpoint
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.notRunning
    }

    case object DeleteBreakpoints extends DpuAction {
      override def event = EventSource.DebugRemoveBreakpoints
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.notRunning
    }

    case object ListBreakpoints extends DpuAction {
      override def event = EventSource.DebugListBreakpoints
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    /**
     * ListBreakpointsAtPc matches ListBreakpoints in both members, so whatever separates the two
     * lies outside this trait.
     */
    case object ListBreakpointsAtPc extends DpuAction {
      override def event = EventSource.DebugListBreakpoints
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object SetBreakpointState extends DpuAction {
      /**
       * DebugSetBreakpointState is used by no other action, so reports of this change stay apart
       * from setting and removing breakpoints, while the gate stays with the other edits.
       */
      override def event = EventSource.DebugSetBreakpointState
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.notRunning
    }

    case object GetSourceLocation extends DpuAction {
      override def event = EventSource.DebugFindSource
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    /**
     * GetPcLocation has the same gate as GetSourceLocation, so both lookups are accepted in the
     * same states, and a change to anyButError moves them together.
     */
    case object GetPcLocation extends DpuAction {
      override def event = EventSource.DebugFindSource
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object EvaluateExpression extends DpuAction {
      /**
       * DebugEvaluation is reported by this action alone, so an evaluation event always identifies
       * EvaluateExpression.
       */
      override def event = EventSource.DebugEvaluation
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.notRunning
    }

    /**
     * The four step actions and Run.Continue all use faultedOnly, so a change to that set moves
     * all five together.
     */
    case object StepIn extends DpuAction {
      override def event = EventSource.DebugStepInto
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.faultedOnly
    }

    /**
     * Each of the four steps reports its own event (DebugStepInto, DebugStepOut, DebugStepOver,
     * DebugStepOnce), so unlike the breakpoint listings, a step event maps back to exactly one
     * action.
     */
    case object StepOut extends DpuAction {
      override def event = EventSource.DebugStepOut
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.faultedOnly
    }

    case object StepOver extends DpuAction {
      override def event = EventSource.DebugStepOver
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.faultedOnly
    }

    case object StepOnce extends DpuAction {
      override def event = EventSource.DebugStepOnce
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.faultedOnly
    }

  }

  /**
   * All eighteen runtime queries use anyButError and each reports a Runtime event that no other
   * action uses. Widening or narrowing anyButError therefore moves the whole group at once.
   */
  object RuntimeEnvironment {

    /**
     * Semaphores, meetpoints and barriers each have a Count, an Ids and an Info action with
     * separate events, for example RuntimeNbOfSemaphores, RuntimeIdsOfSemaphores and
     * RuntimeSemaphore.
     */
    case object GetMailboxCount extends DpuAction {
      override def event = EventSource.RuntimeNbOfMailboxes
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetVirtualBufferCount extends DpuAction {
      override def event = EventSource.RuntimeNbOfVBuffers
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetSemaphoreCount extends DpuAction {
      override def event = EventSource.RuntimeNbOfSemaphores
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetMeetpointCount extends DpuAction {
      override def event = EventSource.RuntimeNbOfMeetpoints
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetBarrierCount extends DpuAction {
      override def event = EventSource.RuntimeNbOfBarriers
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetSemaphoreInfo extends DpuAction {
      override def event = EventSource.RuntimeSemaphore
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetMeetpointInfo extends DpuAction {
      override def event = EventSource.RuntimeMeetpoint
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetBarrierInfo extends DpuAction {
      override def event = EventSource.RuntimeBarrier
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetSemaphoreIds extends DpuAction {
      override def event = EventSource.RuntimeIdsOfSemaphores
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetMeetpointIds extends DpuAction {
      override def event = EventSource.RuntimeIdsOfMeetpoints
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetBarrierIds extends DpuAction {
      override def event = EventSource.RuntimeIdsOfBarriers
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    /**
     * Stack, wait queue, mutex, heap and tasklet queries have no Count or Ids actions. Mailbox and
     * virtual buffer have a Count and an Info action but no Ids.
     */
    case object GetStackInfo extends DpuAction {
      override def event = EventSource.RuntimeStack
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetVirtualBufferInfo extends DpuAction {
      override def event = EventSource.RuntimeVBuffer
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetWaitQueueInfo extends DpuAction {
      override def event = EventSource.RuntimeWaitQueue
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetMutexInfo extends DpuAction {
      override def event = EventSource.RuntimeMutex
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetHeapInfo extends DpuAction {
      override def event = EventSource.RuntimeHeap
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetMailboxInfo extends DpuAction {
      override def event = EventSource.RuntimeMailbox
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetTaskletList extends DpuAction {
      override def event = EventSource.RuntimeTasklets
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }
  }

  /**
   * Every dump, load and hash here uses anyButError, so writing IRAM, WRAM or MRAM is not limited
   * to notRunning the way FetchVariable and FetchRegisters are.
   */
  object Memory {
    /**
     * Events are named after memory and operation, e.g. DumpIram reports IramDumping and LoadIram
     * reports IramLoading. The debug names use two orders: DumpDebugMram reports MramDebugDumping,
     * DumpDebugIram reports DebugIramDumping.
     */
    case object DumpIram extends DpuAction {
      override def event = EventSource.IramDumping
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object DumpWram extends DpuAction {
      override def event = EventSource.WramDumping
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object DumpMram extends DpuAction {
      override def event = EventSource.MramDumping
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object DumpDebugMram extends DpuAction {
      override def event = EventSource.MramDebugDumping
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object DumpDebugIram extends DpuAction {
      override def event = EventSource.DebugIramDumping
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    /**
     * A dump and a load of the same memory return the same set, so any state that allows dumping
     * IRAM also allows loading it.
     */
    case object LoadIram extends DpuAction {
      override def event = EventSource.IramLoading
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object LoadWram extends DpuAction {
      override def event = EventSource.WramLoading
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object LoadMram extends DpuAction {
      override def event = EventSource.MramLoading
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    /**
     * MRAM is the only memory with a debug load. IRAM has a debug dump but no debug load, and WRAM
     * has no debug action.
     */
    case object LoadDebugMram extends DpuAction {
      override def event = EventSource.MramDebugLoading
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object HashIram extends DpuAction {
      override def event = EventSource.IramHashing
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object HashWram extends DpuAction {
      override def event = EventSource.WramHashing
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object HashMram extends DpuAction {
      override def event = EventSource.MramHashing
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object HashDebugMram extends DpuAction {
      override def event = EventSource.MramHashing
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }
  }

  /**
   * The three log actions report distinct events and share anyButError, so any state that allows
   * starting a log also allows stopping it and reading it.
   */
  object Log {
    case object StartLog extends DpuAction {
      override def event = EventSource.DpuLogStart
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object StopLog extends DpuAction {
      override def event = EventSource.DpuLogStop
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object GetLog extends DpuAction {
      override def event = EventSource.DpuLogGet
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }
  }

  /**
   * Register reads return the same notRunning set as FetchVariable and Backtrace, so all three are
   * accepted and refused in the same states.
   */
  object Registers {
    case object FetchRegisters extends DpuAction {
      override def event = EventSource.RegisterPrinting
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.notRunning
    }
  }

  /**
   * Run uses three different sets: notRunning for Boot, faultedOnly for Continue and anyButError
   * for Poll.
   */
  object Run {
    /**
     * Boot is allowed in any notRunning state, whereas Continue is restricted to faultedOnly.
     */
    case object Boot extends DpuAction {
      override def event = EventSource.DpuRunnerBoot
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.notRunning
    }
    case object Continue extends DpuAction {
      override def event = EventSource.DpuRunnerContinue
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.faultedOnly
    }
    /**
     * Poll and SendReport are the two actions that report NotReportedEvent. Poll is gated by
     * anyButError, SendReport by anyState.
     */
    case object Poll extends DpuAction {
      override def event = EventSource.NotReportedEvent
      /**
       * Since SendReport reports the same event, a NotReportedEvent cannot show which of the two
       * actions produced it, though their gates differ.
       */
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }
  }

  /**
   * Attach contains no action gated by anything other than anyState.
   */
  object Attach {
    /**
     * Stop, Resume, Management.Reset, FreeDpu and SendReport are the only actions gated by
     * anyState rather than anyButError.
     */
    case object Stop extends DpuAction {
      override def event = EventSource.DpuAttachStop
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyState
    }
    case object Resume extends DpuAction {
      override def event = EventSource.DpuAttachStop
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyState
    }
  }

  /**
   * Management mixes gates: GetStatus, Time and NotifyCheck use anyButError, while Reset alone
   * uses anyState.
   */
  object Management {

    case object GetStatus extends DpuAction {
      override def event = EventSource.DpuStatus
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object Time extends DpuAction {
      override def event = EventSource.DpuTime
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

    case object Reset extends DpuAction {
      override def event = EventSource.DpuReset
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyState
    }

    case object NotifyCheck extends DpuAction {
      /**
       * The event here carries the same name as the action itself, EventSource.NotifyCheck; every
       * other action's event is named differently from the action.
       */
      override def event = EventSource.NotifyCheck
      override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
    }

  }

  /**
   * Kept outside Debug, but shares the notRunning gate with the breakpoint-changing actions there.
   */
  case object ManageBreakpoint extends DpuAction {
    /**
     * FunctionalBreakpointManagement is reported by no Debug action, so reports from this action
     * stay apart from SetBreakpoint and DeleteBreakpoint even though the gate matches theirs.
     */
    override def event = EventSource.FunctionalBreakpointManagement
    override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.notRunning
  }

  /**
   * Actions declared directly in the companion are named without a group, as in DpuAction.FreeDpu.
   * FreeDpu takes anyState, while its neighbour GetTargetBackendConfiguration takes anyButError.
   */
  case object FreeDpu extends DpuAction {
    override def event = EventSource.DpuFree
    override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyState
  }

  case object GetTargetBackendConfiguration extends DpuAction {
    /**
     * The event name, GetBackendConfiguration, drops the Target word of the action's name, so
     * search for that name when tracing where this event is used.
     */
    override def event = EventSource.GetBackendConfiguration
    override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyButError
  }

  case object SendReport extends DpuAction {
    /**
     * SendReport shares Poll's event but not Poll's gate, so a change to anyButError moves Poll
     * while SendReport stays on anyState.
     */
    override def event = EventSource.NotReportedEvent
    override def getSetOfStatesEnablingAction: Set[DpuExecutionState] = DpuExecutionState.anyState
  }
}
