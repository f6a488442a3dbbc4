/*
 * Declares a flat set of enum constants naming operations, split by blank lines into device and
 * memory operations, debugger operations, a lone backtrace entry, runtime and log operations, and
 * two closing values.
 */
package com.ralvinix.dpuservice.commons;

/**
 * Each constant's ordinal() comes from its position, so inserting or reordering entries shifts the
 * ordinal of every later constant, and values() returns them in this declared order.
 */
public enum EventSource {
    GetBackendConfiguration,
    DpuAllocation,
    DpuFree,
    FunctionalBreakpointManagement,
    DpuReset,
    DpuStatus,
    DpuTime,
    NotifyCheck,
    DpuRunnerBoot,
    DpuRunnerContinue,
    ProgramLoading,
    IramHashing,
    IramDumping,
    IramLoading,
    IramGrabing,
    MramHashing,
    MramDumping,
    MramDebugDumping,
    MramLoading,
    MramDebugLoading,
    MramGrabing,
    MramDebugGrabing,
    RegisterPrinting,
    VersionFetching,
    WramHashing,
    WramDumping,
    WramLoading,
    WramWriting,
    WramGrabing,

    DebugTypeFetching,
    DebugFileFetching,
    DebugFunctionFetching,
    DebugVariableFetching,
    DebugVariableListFetching,
    DebugEvaluation,
    DebugCleaning,
    DebugStepOver,
    DebugStepInto,
    DebugStepOut,
    DebugStepOnce,
    DebugSetBreakpoint,
    DebugRemoveBreakpoint,
    DebugRemoveBreakpoints,
    DebugFindBreakpoint,
    DebugSetBreakpointState,
    DebugListBreakpoints,
    DebugFindLocation,
    DebugFindSource,
    DebugRunnerBoot,
    DebugRunnerContinue,
    DebugIramDumping,

    DebugBacktrace,

    RuntimeTasklets,
    RuntimeStack,
    RuntimeMailbox,
    RuntimeNbOfMailboxes,
    RuntimeVBuffer,
    RuntimeNbOfVBuffers,
    RuntimeWaitQueue,
    RuntimeSemaphore,
    RuntimeNbOfSemaphores,
    RuntimeIdsOfSemaphores,
    RuntimeMutex,
    RuntimeMeetpoint,
    RuntimeNbOfMeetpoints,
    RuntimeIdsOfMeetpoints,
    RuntimeBarrier,
    RuntimeNbOfBarriers,
    RuntimeIdsOfBarriers,
    RuntimeHeap,
    DpuLogStart,
    DpuLogStop,
    DpuLogGet,


    Echoing,
    /**
     * NotReportedEvent is declared last, so adding new constants before it keeps it at the end of
     * values().
     */
    DpuAttachStop, NotReportedEvent;
}
