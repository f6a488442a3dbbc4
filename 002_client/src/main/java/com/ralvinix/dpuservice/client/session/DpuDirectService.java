/*
 * Implements the DPU service API inside the calling process by calling the native DpuJNI bindings
 * directly, with no remote service behind it. DPUs are handed out from native ranks: allocateDpu
 * reserves a rank only when no known rank has a free DPU, fills that rank's free list with its
 * enabled DPUs and maps a new integer id to one of them, and freeDpu puts the DPU back and
 * releases the rank once none of its DPUs is allocated. Every per-DPU method first resolves the id
 * through getDpu, then passes the rank pointer, control-interface index and member index to JNI.
 * poll stores fault state on the Dpu and getThreadRegistersAndFlags caches a context dump there;
 * boot clears both before a new run. Many operations just throw "not implemented".
 */
package com.ralvinix.dpuservice.client.session;

import com.ralvinix.Longword;
import com.ralvinix.dpujni.DpuContextDump;
import com.ralvinix.dpujni.DpuDescription;
import com.ralvinix.dpujni.DpuFaultResult;
import com.ralvinix.dpujni.DpuJNI;
import com.ralvinix.dpujni.DpuLoaderResult;
import com.ralvinix.dpujni.DpuPollResult;
import com.ralvinix.dpuservice.client.MemoryRange;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.std.MemoryData;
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
import com.ralvinix.dpuservice.commons.entity.DpuRegister;
import com.ralvinix.dpuservice.commons.entity.DpuRegisters;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatus;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatusBreak;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatusEnd;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatusRunning;
import com.ralvinix.dpuservice.commons.entity.DpuStatus;
import com.ralvinix.dpuservice.commons.entity.LoadedProgramInfo;
import com.ralvinix.dpuservice.commons.entity.ProgramSymbols;
import com.ralvinix.dpuservice.commons.entity.ServiceReport;
import com.ralvinix.dpuservice.commons.entity.ThreadStatus;
import com.ralvinix.dpuservice.commons.entity.TypedVariables;
import com.ralvinix.dpuservice.commons.entity.debugger.FunctionInfo;
import com.ralvinix.dpuservice.commons.entity.debugger.SourceLocation;
import com.ralvinix.dpuservice.commons.entity.debugger.Type;
import com.ralvinix.dpuservice.commons.entity.debugger.TypedValue;
import com.ralvinix.properties.DpuTargetDefinition;
import com.ralvinix.properties.DpuType;
import com.ralvinix.tbit.api.TbitException;
import com.ralvinix.tbit.converter.TbitToBinaryConverter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * allocatedDpus, allocatedRanks and currentDpuId change only inside synchronized (this) blocks in
 * allocateDpu and freeDpu; the other methods read allocatedDpus without taking that lock.
 */
@SuppressWarnings("WeakerAccess")
public class DpuDirectService implements DpuServiceApi<DpuDirectServiceSession> {
    /**
     * One JNI binding object is shared by the singleton and by every instance built with the
     * public constructor.
     */
    private static final DpuJNI jni = DpuJNI.instance();

    private final DpuDirectServiceSession session;
    /**
     * Maps the service-level DPU id handed to callers to its Dpu handle; an id leaves the map when
     * freeDpu runs, after which getDpu rejects it.
     */
    private final Map<Integer, Dpu> allocatedDpus;
    /**
     * Keyed by the native rank pointer, so each reserved rank has exactly one entry, from its
     * reservation until its last allocated DPU is freed.
     */
    private final Map<Long, DpuRank> allocatedRanks;
    /**
     * Increases by one per allocation and is never decreased, so an id freed by freeDpu is not
     * handed out again by the same service object.
     */
    private int currentDpuId;

    /**
     * Each object made here has its own maps and id counter, separate from the shared object
     * returned by instance().
     */
    public DpuDirectService() {
        session = new DpuDirectServiceSession();
        allocatedDpus = new HashMap<>();
        allocatedRanks = new HashMap<>();
        currentDpuId = 0;
    }

    /**
     * Returns the same object on every call; it is created the first time this method runs.
     */
    public static DpuDirectService instance()
    {
        return LazyHolder.INSTANCE;
    }

    /**
     * Every per-DPU operation starts here, so an id that was never allocated or has already been
     * freed fails before any JNI call is made.
     */
    public Dpu getDpu(int dpuId) throws DpuServiceException {
        Dpu dpu = allocatedDpus.get(dpuId);
        if (dpu == null) {
            throw new DpuServiceException("unknown DPU " + dpuId);
        }
        return dpu;
    }

    /**
     * Looks the rank up by the native pointer held in the Dpu; it fails only if that rank has
     * already been dropped from allocatedRanks.
     */
    public DpuRank getRank(Dpu dpu) throws DpuServiceException {
        DpuRank rank = allocatedRanks.get(dpu.rank.cPointer);
        if (rank == null) {
            throw new DpuServiceException("unknown DPU rank");
        }
        return rank;
    }

    @Override
    public boolean isRemoteSession() {
        return false;
    }

    @Override
    public DpuDirectServiceSession getSession() {
        return session;
    }

    /**
     * Nothing is held per session here, so ending one releases nothing; allocated DPUs stay
     * allocated until freeDpu is called.
     */
    @Override
    public void endSession() {

    }

    @Override
    public void shutdownService(String cause) {
        // no service to shutdown
    }

    @Override
    public List<String> echo(String... messages) {
        // Returns a fixed-size list view backed by the varargs array, so the caller gets back
        // exactly the messages it passed.
        return Arrays.asList(messages);
    }

    @Override
    public BackendConfiguration getBackendConfiguration(DpuType ofType, String profile) throws DpuServiceException {
        DpuDescription desc = jni.getBackendDescription(profile);
        if (desc == null) {
            throw new DpuServiceException("cannot fetch description of backend");
        }
        return new BackendConfiguration(
                desc.chipId, desc.nrOfControlInterfaces, desc.nrOfDpusPerControlInterface,
                desc.mramSizeInBytes, desc.wramSizeInWords, desc.iramSizeInInstructions,
                desc.dbgMramSizeInBytes, desc.nrOfThreadsPerDpu, desc.nrOfAtomicBitsPerDpu,
                desc.nrOfNotifyBitsPerDpu, desc.nrOfWorkRegistersPerThread);
    }

    @Override
    public BackendConfiguration getTargetBackendConfiguration(int dpuId) throws DpuServiceException {
        Dpu dpu = getDpu(dpuId);
        DpuDescription desc = jni.getTargetDescription(dpu.rank.cPointer);
        if (desc == null) {
            throw new DpuServiceException("cannot fetch description of backend");
        }
        return new BackendConfiguration(
                desc.chipId, desc.nrOfControlInterfaces, desc.nrOfDpusPerControlInterface,
                desc.mramSizeInBytes, desc.wramSizeInWords, desc.iramSizeInInstructions,
                desc.dbgMramSizeInBytes, desc.nrOfThreadsPerDpu, desc.nrOfAtomicBitsPerDpu,
                desc.nrOfNotifyBitsPerDpu, desc.nrOfWorkRegistersPerThread);
    }

    @Override
    public int allocateDpu(DpuTargetDefinition targetDefinition, String dpuHwId, String dpuHwSliceId)
            throws DpuServiceException {
        int dpuId;
        // The lock covers the search, the reservation and the bookkeeping together, so two
        // concurrent callers cannot take the same free DPU or both reserve a new rank for a single
        // need.
        synchronized (this) {
            DpuRank selectedRank = null;
            // The loop does not stop at the first match, so it picks the last rank with a free DPU
            // in HashMap iteration order.
            for (DpuRank rank : allocatedRanks.values()) {
                if (!rank.availableDpus.isEmpty()) {
                    selectedRank = rank;
                }
            }
            if (selectedRank == null) {
                // A new rank is reserved only when no known rank has a free DPU; a zero pointer
                // from JNI means the reservation failed, and nothing is recorded in that case.
                long rankPointer = jni.reserveDpuRank(targetDefinition.targetProfile(), false,
                    -1, -1, -1);
                if (rankPointer == 0) {
                    throw new DpuServiceException("could not allocate DPU rank");
                }

                DpuRank rank = new DpuRank(rankPointer);
                // The description is stored on the rank because getControllerStatus, grabWram and
                // grabMram size their arrays from it later.
                DpuDescription desc = jni.getTargetDescription(rankPointer);
                rank.description = desc;
                // Walks every control-interface and DPU position and keeps only the enabled ones;
                // with 8 interfaces of 8 DPUs each and all enabled, the free list holds 64 entries
                // in interface-major order.
                for (int eachCi = 0; eachCi < desc.nrOfControlInterfaces; ++eachCi) {
                    for (int eachDpu = 0; eachDpu < desc.nrOfDpusPerControlInterface; ++eachDpu) {
                        if (jni.isDpuEnabled(rankPointer, eachCi, eachDpu)) {
                            rank.availableDpus.add(new Dpu(rank, eachCi, eachDpu));
                        }
                    }
                }
                allocatedRanks.put(rankPointer, rank);
                selectedRank = rank;
            }
            // Takes the DPU at the front of the free list; freeDpu appends to the back, so a
            // just-freed DPU is reused only after the other free ones.
            Dpu dpu = selectedRank.availableDpus.remove(0);
            selectedRank.nrOfAllocatedDpus += 1;

            // The current value is taken before the increment, so the first allocation gets id 0
            // and the second gets id 1.
            dpuId = currentDpuId;
            currentDpuId += 1;
            allocatedDpus.put(dpuId, dpu);
        }
        return dpuId;
    }

    @Override
    public int attachDpu(DpuTargetDefinition targetDefinition, String dpuHwId, String dpuHwSliceId, String hostPid)
            throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public void freeDpu(int dpuId) throws DpuServiceException {
        Dpu dpu = getDpu(dpuId);
        synchronized (this) {
            DpuRank rank = getRank(dpu);
            // The id is removed first so it becomes unknown, then the DPU goes back on its rank's
            // free list for reuse.
            allocatedDpus.remove(dpuId);
            rank.availableDpus.add(dpu);
            rank.nrOfAllocatedDpus -= 1;
            // When the count reaches zero the rank leaves the map and the native rank is released;
            // its Dpu objects go with it, and the next allocation reserves a new rank.
            if (rank.nrOfAllocatedDpus == 0) {
                allocatedRanks.remove(rank.cPointer);
                jni.releaseDpuRank(rank.cPointer);
            }
        }
    }

    @Override
    public void assertThatServerIsCompliant() {
        // nothing to verify since it's the client app that performs dpu API calls
    }

    @Override
    public void reset(int dpuId) throws DpuServiceException {
        Dpu dpu = getDpu(dpuId);
        jni.resetDpu(dpu.rank.cPointer, dpu.ciId, dpu.memberId);
    }

    @Override
    public DpuExecutionStateId getDpuState(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public void boot(int dpuId) throws DpuServiceException {
        // Clearing the cached fault and context first keeps getControllerStatus and
        // getThreadRegistersAndFlags from reporting data from the previous run; then thread 0 is
        // launched through JNI.
        Dpu dpu = getDpu(dpuId);
        dpu.faultState = null;
        dpu.contextDump = null;
        jni.launchThread(dpu.rank.cPointer, dpu.ciId, dpu.memberId, 0, false);
    }

    @Override
    public void cont(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public DpuRunStatus poll(int dpuId) throws DpuServiceException {
        Dpu dpu = getDpu(dpuId);

        DpuPollResult pollResult = jni.pollDpu(dpu.rank.cPointer, dpu.ciId, dpu.memberId);
        if (pollResult.internalError) {
            throw new DpuServiceException("error when polling");

        } else if (pollResult.isInFault) {
            dpu.faultState = jni.initializeFaultProcess(dpu.rank.cPointer, dpu.ciId, dpu.memberId);
            if (dpu.faultState.bkpFault) {
                if (dpu.faultState.bkpFaultId == 0) {
                    // The faulting thread's PC is passed for both position fields; for example, a
                    // break on thread 3 reports pcs[3] twice.
                    return DpuRunStatusBreak.apply("break", dpu.faultState.bkpFaultThreadIndex,
                            dpu.faultState.pcs[dpu.faultState.bkpFaultThreadIndex],
                            dpu.faultState.pcs[dpu.faultState.bkpFaultThreadIndex]);
                } else {
                    throw new DpuServiceException("runtime system fault");
                }
            } else {
                throw new DpuServiceException("illegal memory access");
            }

        } else if (pollResult.isRunning) {
            return DpuRunStatusRunning.apply("running", -1, -1);

        } else {
            return DpuRunStatusEnd.apply("end", -1, -1, -1);
        }
    }

    @Override
    public DpuStatus getControllerStatus(int dpuId) throws DpuServiceException {
        Dpu dpu = getDpu(dpuId);
        ThreadStatus[] threadStatus = new ThreadStatus[dpu.rank.description.nrOfThreadsPerDpu];

        ThreadStatus stoppedStatus = ThreadStatus.fromIntValue(0);
        ThreadStatus errorStatus = ThreadStatus.fromIntValue(1);
        ThreadStatus runningStatus = ThreadStatus.fromIntValue(255);

        // first assume stopped
        Arrays.fill(threadStatus, stoppedStatus);
        // for each faulty, set corresponding status
        if (dpu.faultState != null) {
            // Each byte in runningThreads is used directly as an index into the per-thread array.
            for (byte thread : dpu.faultState.runningThreads) {
                threadStatus[thread] = runningStatus;
            }
            if (dpu.faultState.bkpFault) {
                threadStatus[dpu.faultState.bkpFaultThreadIndex] = errorStatus;
            }
            if (dpu.faultState.dmaFault) {
                threadStatus[dpu.faultState.dmaFaultThreadIndex] = errorStatus;
            }
            if (dpu.faultState.memFault) {
                threadStatus[dpu.faultState.memFaultThreadIndex] = errorStatus;
            }
        }

        return DpuStatus.from(threadStatus);
    }

    @Override
    public ThreadRegistersAndFlags getThreadRegistersAndFlags(int dpuId, int threadNumber) throws DpuServiceException {
        Dpu dpu = getDpu(dpuId);
        if (dpu.contextDump == null) {
            if (dpu.faultState == null) {
                dpu.contextDump = jni.dumpDpuContext(dpu.rank.cPointer, dpu.ciId, dpu.memberId);
            } else {
                dpu.contextDump = jni.dumpFaultRemainingDpuContext(dpu.rank.cPointer, dpu.ciId, dpu.memberId,
                        dpu.faultState.faultContextPointer);
            }
        }

        List<DpuRegister> registerList = new ArrayList<>();
        registerList.add(DpuRegister.apply("PC", dpu.contextDump.pcs[threadNumber]));
        registerList.add(DpuRegister.apply("ZF", dpu.contextDump.zeroFlags[threadNumber] ? 1 : 0));
        registerList.add(DpuRegister.apply("CF", dpu.contextDump.carryFlags[threadNumber] ? 1 : 0));

        for (int i = 0; i < dpu.contextDump.workRegisters[threadNumber].length; ++i) {
            registerList.add(DpuRegister.apply("R" + i, dpu.contextDump.workRegisters[threadNumber][i]));
        }

        DpuRegisters registers = DpuRegister.from(registerList);
        return ThreadRegistersAndFlags.fromEntity(registers);
    }

    @Override
    public String hashIram(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public String hashMram(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public String hashWram(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public MemoryDump dumpIram(int dpuId, MemoryRange range) throws DpuServiceException {
        Dpu dpu = getDpu(dpuId);

        int length = range.length();
        // MemoryData positions are IRAM addresses: the first one is range.begin().
        long[] buffer = new long[length];
        jni.copyFromIram(dpu.rank.cPointer, dpu.ciId, dpu.memberId, range.begin(), length, buffer);

        return new MemoryDump() {
            long[] source = buffer;
            int index = 0;

            @Override
            public MemoryData next() {
                // Returns null once every entry has been handed out, and keeps returning null on
                // later calls; for a range starting at 100 with length 3, the positions are 100,
                // 101 and 102.
                if (index == source.length) {
                    return null;
                }
                MemoryData data = new MemoryData(range.begin() + index, source[index]);
                ++index;
                return data;
            }

            @Override
            public void close() {
                // nothing to clean
            }
        };
    }

    @Override
    public Path grabIram(int dpuId, Path toFile) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public List<String> loadIram(int dpuId, Path path) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public List<String> loadIramWithTbit48(int dpuId, Path path) throws DpuServiceException {
        Dpu dpu = getDpu(dpuId);
        try {
            TbitToBinaryConverter converter = TbitToBinaryConverter.encodingFromTo(6, 8);
            List<Byte> bytes;
            try (InputStream inputStream = Files.newInputStream(path)) {
                bytes = converter.readFromStream(inputStream);
            }

            long[] instructions = new long[bytes.size() / 8];
            for (int i=0; i<instructions.length; ++i) {
                // Little-endian: byte 8*i is the lowest byte. The 0xFF masks stop sign extension,
                // since byte 0x80 would otherwise widen to 0xFFFFFFFFFFFFFF80 and set all the
                // upper bits; bytes 01 02 followed by six zeros give 0x0201.
                instructions[i] = ((bytes.get(8*i)  & 0xFFL)
                        | (((long) (bytes.get(8*i+1) & 0xFF)) << 8)
                        | (((long) (bytes.get(8*i+2) & 0xFF)) << 16)
                        | (((long) (bytes.get(8*i+3) & 0xFF)) << 24)
                        | (((long) (bytes.get(8*i+4) & 0xFF)) << 32)
                        | (((long) (bytes.get(8*i+5) & 0xFF)) << 40)
                        | (((long) (bytes.get(8*i+6) & 0xFF)) << 48)
                        | (((long) (bytes.get(8*i+7) & 0xFF)) << 56));
            }

            jni.copyToIram(dpu.rank.cPointer, dpu.ciId, dpu.memberId, 0, instructions, instructions.length);

        } catch (IOException | TbitException e) {
            throw new DpuServiceException("could not read file " + path.toString());
        }

        return Collections.emptyList();
    }

    @Override
    public MemoryDump dumpMram(int dpuId, MemoryRange range) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public MemoryDump dumpMramDebug(int dpuId, MemoryRange range) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public Path grabWram(int dpuId) throws DpuServiceException, IOException {
        Dpu dpu = getDpu(dpuId);
        int[] words = new int[dpu.rank.description.wramSizeInWords];
        jni.copyFromWram(dpu.rank.cPointer, dpu.ciId, dpu.memberId, 0, words.length, words);
        byte[] bytes = new byte[4*words.length];
        for (int i=0; i<words.length; ++i) {
            int word = words[i];
            bytes[4*i] = (byte)(word & 0xFF);
            // >> binds tighter than &, so this is (word >> 8) & 0xFF, and the mask removes the
            // sign bits the arithmetic shift brings in.
            bytes[4*i+1] = (byte)(word >> 8 & 0xFF);
            bytes[4*i+2] = (byte)(word >> 16 & 0xFF);
            bytes[4*i+3] = (byte)(word >> 24 & 0xFF);
        }
        Path path = Files.createTempFile("wram", ".bin");
        Files.write(path, bytes);
        return path;
    }

    @Override
    public Path grabWram(int dpuId, Path toFile) throws DpuServiceException, IOException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public MemoryDump dumpWram(int dpuId, MemoryRange range) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public Path grabMram(int dpuId) throws DpuServiceException, IOException {
        Dpu dpu = getDpu(dpuId);
        byte[] bytes = new byte[dpu.rank.description.mramSizeInBytes];
        jni.copyFromMramNumber(dpu.rank.cPointer, dpu.ciId, dpu.memberId, 0, bytes.length, bytes, 0);
        Path path = Files.createTempFile("mram", ".bin");
        Files.write(path, bytes);
        return path;
    }

    @Override
    public Path grabMram(int dpuId, Path toFile) throws DpuServiceException, IOException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public Path grabMramDebug(int dpuId) throws DpuServiceException, IOException {
        Dpu dpu = getDpu(dpuId);
        byte[] bytes = new byte[dpu.rank.description.mramSizeInBytes];
        jni.copyFromMramNumber(dpu.rank.cPointer, dpu.ciId, dpu.memberId, 0, bytes.length, bytes, 1);
        Path path = Files.createTempFile("mram", ".bin");
        Files.write(path, bytes);
        return path;
    }

    @Override
    public Path grabMramDebug(int dpuId, Path toFile) throws DpuServiceException, IOException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public List<String> loadMram(int dpuId, Path path) throws DpuServiceException {
        Dpu dpu = getDpu(dpuId);
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(path);
        } catch (IOException e) {
            throw new DpuServiceException("could not read file " + path.toString());
        }
        jni.copyToMramNumber(dpu.rank.cPointer, dpu.ciId, dpu.memberId, 0, bytes, bytes.length, 0);
        return Collections.emptyList();
    }

    @Override
    public List<String> loadMramDebug(int dpuId, Path path) throws DpuServiceException {
        Dpu dpu = getDpu(dpuId);
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(path);
        } catch (IOException e) {
            throw new DpuServiceException("could not read file " + path.toString());
        }
        jni.copyToMramNumber(dpu.rank.cPointer, dpu.ciId, dpu.memberId, 0, bytes, bytes.length, 1);
        return Collections.emptyList();
    }

    @Override
    public List<String> loadWram(int dpuId, Path path) throws DpuServiceException {
        Dpu dpu = getDpu(dpuId);
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(path);
        } catch (IOException e) {
            throw new DpuServiceException("could not read file " + path.toString());
        }
        int[] words = new int[(bytes.length+3)/4];
        for (int i=0; i<bytes.length/4; ++i) {
            words[i] = (bytes[4*i] & 0xFF) | ((bytes[4*i+1] & 0xFF) << 8) | ((bytes[4*i+2] & 0xFF) << 16)
                    | ((bytes[4*i+3] & 0xFF) << 24);
        }
        // Runs only when the length is not a multiple of 4; with 6 bytes, words has 2 entries, the
        // first loop fills words[0], and this loop ORs bytes[4] and bytes[5] into words[1] at bits
        // 0 and 8.
        for (int i=0; i<bytes.length%4; ++i) {
            words[words.length-1] |= (bytes[4*(words.length-1)+i] & 0xFF) << 8*i;
        }
        jni.copyToWram(dpu.rank.cPointer, dpu.ciId, dpu.memberId, 0, words, words.length);
        return Collections.emptyList();
    }

    @Override
    public void writeWram(int dpuId, int offset, int data) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public void attachStop(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public void attachResume(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public DpuRunStatus attachPoll(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public List<Longword> getLongwordsFromWram(int dpuId, int offset, int size) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public LoadedProgramInfo loadProgram(int dpuId, Path path) throws DpuServiceException {
        Dpu dpu = getDpu(dpuId);
        String filename = path.toAbsolutePath().toString();
        long filePointer = jni.openElfFile(filename);
        if (filePointer == 0) {
            throw new DpuServiceException("could not open DPU program " + filename);
        }
        DpuLoaderResult loaderResult = jni.loadElfProgram(dpu.rank.cPointer, dpu.ciId, dpu.memberId,
                filePointer, (short) 0, (short) 0, 0);
        jni.closeElfFile(filePointer);
        return LoadedProgramInfo.apply(true, loaderResult.nrOfInstructions,
                4*loaderResult.nrOfWramWords, loaderResult.nrOfMramBytes);
    }

    @Override
    public LoadedProgramInfo attachProgram(int dpuId, Path path) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public ProgramSymbols getProgramSymbols(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public List<String> setBreakpoint(int dpuId, int pc, boolean set) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public void cleanDebugInfoFor(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public List<Type> getDefinedTypesFor(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public TypedValue getVariableDebug(int dpuId, String varName, int threadId, VariableScope... withinScope)
            throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public List<TypedVariables.TypedVariable> getVariableListDebug(int dpuId, int threadId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public Backtrace backtrace(int dpuId, int threadId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public StackInfo getStackInfo(int dpuId, int taskletId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public List<Integer> getWaitQueue(int dpuId, int entry) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public SyncStructure getSyncStructure(int dpuId, String id, SyncStructureCommand command) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public Map<String, Boolean> getMutexes(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public HeapPointerInfo getHeapPointer(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public MboxInfo getMailbox(int dpuId, int taskletId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public List<String> getSemaphoreIds(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public List<String> getBarrierIds(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public List<Integer> getTaskletList(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public DpuRunStatus stepOver(int dpuId, int threadId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public DpuRunStatus stepInto(int dpuId, int threadId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public DpuRunStatus stepOut(int dpuId, int threadId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public DpuRunStatus stepOnce(int dpuId, int threadId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public int setBreakpointAt(int dpuId, int pc, boolean enabled, List<Integer> threads, String condition)
            throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public void removeBreakpoint(int dpuId, int breakpointId, List<Integer> threads) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public void removeAllBreakpoints(int dpuId, List<Integer> threads) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public Map<Integer, BreakpointList.Breakpoint> listBreakpoints(int dpuId, List<Integer> threads)
            throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public void manageBreakpointState(int dpuId, int breakpointId, boolean shouldBeEnabled) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public List<Integer> getBreakpointsAt(int dpuId, int location) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public Map<Integer, String> getFileMapping(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public List<FunctionInfo> getFunctionsFrom(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public int getInstructionAddressForSourceLocation(int dpuId, int fileId, int lineNumber, int columnNumber)
            throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public SourceLocation getSourceLocationForInstructionAddress(int dpuId, int pc) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public int evaluateExpression(int dpuId, String expression, int threadId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public MemoryDump dumpIramWithoutInjectedBreakpointInstructions(int dpuId, MemoryRange range)
            throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public boolean fetchAndClearNotifyInterrupt(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public ServiceReport doServiceReport(int dpuId) {
        // return an empty service report
        return ServiceReport.empty();
    }

    @Override
    public void startStdoutLogcat(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public void stopStdoutLogcat(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    @Override
    public List<String> getStdoutLogcatMessages(int dpuId) throws DpuServiceException {
        throw new DpuServiceException("not implemented");
    }

    /**
     * The JVM initializes this class only when instance() first reads INSTANCE, and class
     * initialization runs once even under concurrent first calls.
     */
    private static class LazyHolder {
        private static final DpuDirectService INSTANCE = new DpuDirectService();
    }

    /**
     * Handle for one DPU position in a rank, given by its control-interface and member indices.
     * faultState is set by poll and contextDump by the first register read, and boot clears both.
     * The same object returns to its rank's free list on free and is handed out again while the
     * rank stays reserved, so a later allocation gets these cached fields unless boot runs first.
     */
    private static class Dpu {
        private final DpuRank rank;
        private final int ciId;
        private final int memberId;
        private DpuFaultResult faultState;
        private DpuContextDump contextDump;

        private Dpu(DpuRank rank, int ciId, int memberId) {
            this.rank = rank;
            this.ciId = ciId;
            this.memberId = memberId;
            this.faultState = null;
            this.contextDump =null;
        }
    }

    /**
     * Handle for one reserved native rank, keyed by cPointer in allocatedRanks. description is
     * null only between construction and the assignment in allocateDpu. The free-list size plus
     * nrOfAllocatedDpus stays equal to the number of enabled DPUs found at reservation, since
     * allocation and free each move one DPU and adjust the count together under the service lock.
     */
    private static class DpuRank {
        private final long cPointer;
        private final List<Dpu> availableDpus;
        private int nrOfAllocatedDpus;
        private DpuDescription description;

        private DpuRank(long cPointer) {
            this.cPointer = cPointer;
            this.availableDpus = new ArrayList<>();
            this.nrOfAllocatedDpus = 0;
            this.description = null;
        }
    }
}
