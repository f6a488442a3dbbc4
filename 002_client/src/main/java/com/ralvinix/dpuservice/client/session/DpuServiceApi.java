/*
 * Declares the client-side contract for talking to a DPU service, generic over a session type that
 * must offer end(). Apart from getSession, endSession, shutdownService and isRemoteSession, every
 * operation declares CantConnectToDpuServiceException and DpuServiceException, and most name their
 * target by an int DPU id. The controller group covers reset, boot, running and polling, register
 * reads, and hashing, dumping, grabbing and loading of IRAM, WRAM and MRAM. The debugger group
 * covers program symbols, variables, backtraces, synchronization structures, stepping,
 * breakpoints, mapping between source and addresses, and stdout capture. Memory dumps come back as
 * MemoryDump readers, and register reads come back as ThreadRegistersAndFlags.
 */
package com.ralvinix.dpuservice.client.session;

import com.ralvinix.Longword;
import com.ralvinix.dpuservice.client.MemoryRange;
import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.std.MemoryDump;
import com.ralvinix.dpuservice.client.std.SyncStructureCommand;
import com.ralvinix.dpuservice.client.std.ThreadRegistersAndFlags;
import com.ralvinix.dpuservice.client.std.VariableScope;
import com.ralvinix.dpuservice.commons.HeapPointerInfo;
import com.ralvinix.dpuservice.commons.MboxInfo;
import com.ralvinix.dpuservice.commons.StackInfo;
import com.ralvinix.dpuservice.commons.SyncStructure;
import com.ralvinix.dpuservice.commons.entity.BackendConfiguration;
import com.ralvinix.dpuservice.commons.entity.Backtrace;
import com.ralvinix.dpuservice.commons.entity.BreakpointList;
import com.ralvinix.dpuservice.commons.entity.DpuExecutionStateId;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatus;
import com.ralvinix.dpuservice.commons.entity.DpuStatus;
import com.ralvinix.dpuservice.commons.entity.LoadedProgramInfo;
import com.ralvinix.dpuservice.commons.entity.ProgramSymbols;
import com.ralvinix.dpuservice.commons.entity.ServiceReport;
import com.ralvinix.dpuservice.commons.entity.TypedVariables;
import com.ralvinix.dpuservice.commons.entity.debugger.FunctionInfo;
import com.ralvinix.dpuservice.commons.entity.debugger.SourceLocation;
import com.ralvinix.dpuservice.commons.entity.debugger.Type;
import com.ralvinix.dpuservice.commons.entity.debugger.TypedValue;
import com.ralvinix.properties.DpuTargetDefinition;
import com.ralvinix.properties.DpuType;
import com.ralvinix.tbit.api.TbitException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * SESSION_TYPE is what getSession returns; the bound only guarantees that the session can be ended
 * through end().
 */
public interface DpuServiceApi<SESSION_TYPE extends DpuServiceSessionApi>
{
    SESSION_TYPE getSession();

    void endSession();

    /**
     * Takes a free-text reason and declares no checked exception, like getSession, endSession and
     * isRemoteSession.
     */
    void shutdownService(String reason);

    boolean isRemoteSession();

    /**
     * Takes varargs, so a call with no messages is legal; the reply comes back as a list of
     * strings.
     */
    List<String> echo(String... messages) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * Looks a configuration up from a target type and identifier alone, whereas
     * getTargetBackendConfiguration below takes a dpuid instead.
     */
    BackendConfiguration getBackendConfiguration(DpuType targetType, String targetIdentifier) throws CantConnectToDpuServiceException, DpuServiceException;

    BackendConfiguration getTargetBackendConfiguration(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * Returns an int id, as the attachDpu comment notes for that method too; freeDpu and every
     * controller and debugger method below take an int DPU id.
     */
    int allocateDpu(DpuTargetDefinition target, String dpuHwId, String dpuHwSliceId) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * Also returns an int id, but for a target reached through dpuHwId, dpuHwSliceId and hostPid
     * instead of one that is allocated.
     */
    int attachDpu(DpuTargetDefinition target, String dpuHwId, String dpuHwSliceId, String hostPid) throws CantConnectToDpuServiceException, DpuServiceException;

    void freeDpu(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * Declares java.lang.Error in its throws clause besides the two service exceptions, so an
     * Error thrown here passes any catch of Exception.
     */
    void assertThatServerIsCompliant() throws Error, CantConnectToDpuServiceException, DpuServiceException;

    //
    // Start: DPU controller - Interface
    //
    void reset(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * getDpuState, poll and getControllerStatus each take only the DPU id and return three
     * different status types: DpuExecutionStateId, DpuRunStatus and DpuStatus.
     */
    DpuExecutionStateId getDpuState(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException;

    void boot(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * Takes only the DPU id and returns nothing; nothing here reports the run status, which poll
     * returns as a DpuRunStatus.
     */
    void cont(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException;

    DpuRunStatus poll(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException;

    DpuStatus getControllerStatus(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * On the result, getPc, getZeroFlag and getCarryFlag throw DpuServiceException when the reply
     * lacked that value, while the IfDefined getters fall back to placeholders.
     */
    ThreadRegistersAndFlags getThreadRegistersAndFlags(int dpuid, int threadid) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * There is one hash per memory kind, each returned as a String; hashIram, hashMram and
     * hashWram differ only in the memory named.
     */
    String hashIram(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException;

    String hashMram(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException;

    String hashWram(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * Dumps come back as a MemoryDump: the caller pulls MemoryData entries with next() and
     * releases the source with close().
     */
    MemoryDump dumpIram(int dpuid, MemoryRange range) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * The grab methods return a Path and, unlike the dumps, also declare IOException. IRAM has
     * only the form that takes a destination, while WRAM, MRAM and MRAM debug also have an
     * overload taking just the DPU id.
     */
    Path grabIram(int dpuid, Path destination) throws CantConnectToDpuServiceException, DpuServiceException, IOException;

    /**
     * Loading takes a Path to the program and returns a list of strings; the Tbit48 variant also
     * declares IOException and TbitException.
     */
    List<String> loadIram(int dpuid, Path program) throws CantConnectToDpuServiceException, DpuServiceException;
    List<String> loadIramWithTbit48(int dpuid, Path program) throws CantConnectToDpuServiceException, DpuServiceException, IOException, TbitException;

    MemoryDump dumpMram(int dpuid, MemoryRange range) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * dumpMramDebug, grabMramDebug and loadMramDebug mirror their MRAM counterparts with the same
     * parameters and result types.
     */
    MemoryDump dumpMramDebug(int dpuid, MemoryRange range) throws CantConnectToDpuServiceException, DpuServiceException;

    Path grabWram(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException, IOException;

    Path grabWram(int dpuid, Path destination) throws CantConnectToDpuServiceException, DpuServiceException, IOException;

    MemoryDump dumpWram(int dpuid, MemoryRange range) throws CantConnectToDpuServiceException, DpuServiceException;

    Path grabMram(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException, IOException;

    Path grabMram(int dpuid, Path destination) throws CantConnectToDpuServiceException, DpuServiceException, IOException;

    Path grabMramDebug(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException, IOException;

    Path grabMramDebug(int dpuid, Path destination) throws CantConnectToDpuServiceException, DpuServiceException, IOException;

    List<String> loadMram(int dpuid, Path program) throws CantConnectToDpuServiceException, DpuServiceException;

    List<String> loadMramDebug(int dpuid, Path program) throws CantConnectToDpuServiceException, DpuServiceException;

    List<String> loadWram(int dpuid, Path program) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * Writes a single int value at an int address, unlike loadWram, which takes a whole file.
     */
    void writeWram(int dpuid, int address, int value) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * attachStop, attachResume and attachPoll form a separate stop, resume and poll set alongside
     * cont and poll; attachPoll returns the same DpuRunStatus type as poll.
     */
    void attachStop(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException;
    void attachResume(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException;
    DpuRunStatus attachPoll(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException;
    /**
     * Takes a start address and a count, nbLongword, and returns the values as a list of Longword.
     */
    List<Longword> getLongwordsFromWram(int dpuid, int address, int nbLongword) throws CantConnectToDpuServiceException, DpuServiceException;
    /**
     * loadProgram takes a binary file and attachProgram takes an unstripped binary; both return
     * LoadedProgramInfo, and getProgramSymbols reads symbols back by DPU id alone.
     */
    LoadedProgramInfo loadProgram(int dpuid, Path binaryFilename)  throws CantConnectToDpuServiceException, DpuServiceException;
    LoadedProgramInfo attachProgram(int dpuid, Path unstrippedBinary)  throws CantConnectToDpuServiceException, DpuServiceException;
    ProgramSymbols getProgramSymbols(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException;
    /**
     * Differs from setBreakpointAt: it takes a flag about IRAM state on the host side instead of
     * thread ids and a label, and it returns a list of strings rather than an index.
     */
    List<String> setBreakpoint(int dpuid, int address, boolean changeStateOfIramAtHostSide) throws CantConnectToDpuServiceException, DpuServiceException;
    void cleanDebugInfoFor(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    //
    // End: DPU controller - Interface
    //

    //
    // Start: <Debugger
    //
    List<Type> getDefinedTypesFor(int dpuid) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * scopes is varargs, so it may be empty; each VariableScope holds a pc and an sp.
     */
    TypedValue getVariableDebug(int dpuid, String name, int taskletId, VariableScope... scopes) throws CantConnectToDpuServiceException, DpuServiceException;

    List<TypedVariables.TypedVariable> getVariableListDebug(int dpuid, int taskletId) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * Like the variable lookups, backtrace and getStackInfo need both the DPU id and a tasklet id.
     */
    Backtrace backtrace(int dpuId, int taskletId) throws CantConnectToDpuServiceException, DpuServiceException;

    StackInfo getStackInfo(int dpuId, int taskletId) throws CantConnectToDpuServiceException, DpuServiceException;

    List<Integer> getWaitQueue(int dpuId, int address) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * The kind of structure is chosen through SyncStructureCommand, which names semaphore,
     * meetpoint and barrier, and the instance is identified by a string id.
     */
    SyncStructure getSyncStructure(int dpuId, String id, SyncStructureCommand sc) throws CantConnectToDpuServiceException, DpuServiceException;

    Map<String, Boolean> getMutexes(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    HeapPointerInfo getHeapPointer(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    MboxInfo getMailbox(int dpuId, int mailboxId) throws CantConnectToDpuServiceException, DpuServiceException;

    List<String> getSemaphoreIds(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    List<String> getBarrierIds(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    List<Integer> getTaskletList(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * Each of the four step methods takes a DPU id and a tasklet id and returns a DpuRunStatus,
     * the same type that poll returns.
     */
    DpuRunStatus stepOver(int dpuId, int taskletId) throws CantConnectToDpuServiceException, DpuServiceException;

    DpuRunStatus stepInto(int dpuId, int taskletId) throws CantConnectToDpuServiceException, DpuServiceException;

    DpuRunStatus stepOut(int dpuId, int taskletId) throws CantConnectToDpuServiceException, DpuServiceException;

    DpuRunStatus stepOnce(int dpuId, int taskletId) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * @param dpuId the id of the Dpu
     * @param address the address where to install the breakpoint in iram
     * @param injectionProcessRequiredByApplication if true then request the dpu service and controller to inject the
     *                                              illegal instruction at the breakpoint address
     * @param dpuThreadIdsOfInterest the list of threads that are activated for the breakpoints
     * @param breakpointLabelOrId label or id of breakpoint if known by the caller prior to installation
     * @return the breakpoint instruction index
     * @throws CantConnectToDpuServiceException
     * @throws DpuServiceException
     */
    int setBreakpointAt(int dpuId, int address, boolean injectionProcessRequiredByApplication, List<Integer> dpuThreadIdsOfInterest, String breakpointLabelOrId)
            throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * removeBreakpoint, removeAllBreakpoints and listBreakpoints take the same
     * dpuThreadIdsOfInterest list as setBreakpointAt; listBreakpoints keys its result by Integer.
     */
    void removeBreakpoint(int dpuId, int breakpointId, List<Integer> dpuThreadIdsOfInterest) throws CantConnectToDpuServiceException, DpuServiceException;

    void removeAllBreakpoints(int dpuId, List<Integer> dpuThreadIdsOfInterest) throws CantConnectToDpuServiceException, DpuServiceException;

    Map<Integer, BreakpointList.Breakpoint> listBreakpoints(int dpuId, List<Integer> dpuThreadIdsOfInterest) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * Acts on one breakpoint by id; enable being true or false selects its state.
     */
    void manageBreakpointState(int dpuId, int breakpointId, boolean enable) throws CantConnectToDpuServiceException, DpuServiceException;

    List<Integer> getBreakpointsAt(int dpuId, int dpuInstructionAddress) throws CantConnectToDpuServiceException, DpuServiceException;

    Map<Integer,String> getFileMapping(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    List<FunctionInfo> getFunctionsFrom(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * getInstructionAddressForSourceLocation and getSourceLocationForInstructionAddress map in
     * opposite directions: a file id, line and column to an int address, and an address to a
     * SourceLocation.
     */
    int getInstructionAddressForSourceLocation(int dpuId, int fileId, int line,int column) throws CantConnectToDpuServiceException, DpuServiceException;

    SourceLocation getSourceLocationForInstructionAddress(int dpuId, int instructionAddress) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * Takes a tasklet id with the expression and returns the result as an int.
     */
    int evaluateExpression(int dpuId, String expression, int taskletId) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * Takes the same parameters and returns the same result type as dumpIram.
     */
    MemoryDump dumpIramWithoutInjectedBreakpointInstructions(int dpuid, MemoryRange range) throws CantConnectToDpuServiceException, DpuServiceException;

    @SuppressWarnings("SameReturnValue") //Ignore SonarQube
    boolean fetchAndClearNotifyInterrupt(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    ServiceReport doServiceReport(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    /**
     * startStdoutLogcat, stopStdoutLogcat and getStdoutLogcatMessages each act on one DPU id; the
     * messages come back as a list of strings.
     */
    void startStdoutLogcat(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    @SuppressWarnings("SameReturnValue") //Ignore SonarQube
    void stopStdoutLogcat(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    List<String> getStdoutLogcatMessages(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    //
    // End: Debugger>
    //
}
