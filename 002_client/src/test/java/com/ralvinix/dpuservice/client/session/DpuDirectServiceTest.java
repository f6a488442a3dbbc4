/*
 * Exercises the in-process DPU client end to end through one shared service instance: allocating
 * DPUs, loading an ELF or tbit48 program, booting and polling until the run settles, and reading
 * and writing IRAM, WRAM, MRAM and debug MRAM. Small helpers encode instruction signatures, write
 * tbit48 text, drain memory dumps into lists, read grabbed memory files as little-endian buffers
 * and write byte arrays to temporary files. Because both tests share the static service, each test
 * frees every DPU it allocates. Within the first test the order of calls matters: reset before
 * loading, loading before booting, and freeing before checking that the ids are gone.
 */
package com.ralvinix.dpuservice.client.session;

import com.ralvinix.asm.is.InstructionSet;
import com.ralvinix.dpuservice.client.MemoryRange;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.std.MemoryData;
import com.ralvinix.dpuservice.client.std.MemoryDump;
import com.ralvinix.dpuservice.client.std.ThreadRegistersAndFlags;
import com.ralvinix.dpuservice.commons.entity.BackendConfiguration;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatus;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatusBreak;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatusEnd;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatusRunning;
import com.ralvinix.dpuservice.commons.entity.DpuStatus;
import com.ralvinix.dpuservice.commons.entity.LoadedProgramInfo;
import com.ralvinix.dpuservice.commons.entity.ThreadStatus;
import com.ralvinix.properties.DpuTargetDefinition;
import com.ralvinix.properties.DpuType;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The in-process client on the device stand-in, with program/program.elf (its source, linker script
 * and build command beside it): .text (0x4f bytes) at IRAM 0; .data (nr_threads_enabled at 0x100,
 * magic at 0x108) and .bss (table at 0x110) in WRAM.
 */
class DpuDirectServiceTest {
    /**
     * One service for the whole class, so DPU ids and ranks allocated by one test stay live until
     * that test frees them.
     */
    private static final DpuDirectService service = DpuDirectService.instance();
    /**
     * Every allocation uses this simulator target with an empty profile.
     */
    private static final DpuTargetDefinition target = new DpuTargetDefinition(DpuType.simulator, "");

    /**
     * The static encoding comes from the same extended instruction set that DpuJNI uses for its
     * bkp, stop and notify words, so the words written here match what execution compares against.
     * get() throws if the signature is unknown.
     */
    private static long word(String signature) {
        return InstructionSet.extended().getInstructionSignedAs(signature).get().encoding().staticEncodingValue();
    }

    /** A tbit48 file: one instruction per line, 48 binary digits, most significant first. */
    private static byte[] tbit(List<Long> words) {
        StringBuilder text = new StringBuilder();
        for (long word : words) {
            // toBinaryString drops leading zeros; %48s right-aligns the digits with spaces, which
            // then become zeros. For example, word 5 gives "101" and becomes 45 zeros followed by
            // 101.
            text.append(String.format("%48s%n", Long.toBinaryString(word)).replace(' ', '0'));
        }
        return text.toString().getBytes();
    }

    /**
     * Polls again while the status is Running, so the result is always a settled status; this
     * loops for as long as the DPU keeps reporting Running.
     */
    private static DpuRunStatus bootAndPoll(int dpu) throws DpuServiceException {
        service.boot(dpu);
        DpuRunStatus status = service.poll(dpu);
        while (status instanceof DpuRunStatusRunning) {
            status = service.poll(dpu);
        }
        return status;
    }

    /**
     * Both positions are inclusive, so (0, 3) yields four words; next() returns null once the
     * range is exhausted.
     */
    private static List<Long> iram(int dpu, int first, int last) throws DpuServiceException {
        MemoryDump dump = service.dumpIram(dpu, MemoryRange.aMemoryRange().startingAtPosition(first).endingAtPosition(last));
        List<Long> words = new ArrayList<>();
        for (MemoryData data = dump.next(); data != null; data = dump.next()) {
            words.add(data.value().longValue());
        }
        return words;
    }

    /**
     * Little-endian so that getInt reads each 4-byte WRAM word as the DPU stores it.
     */
    private static ByteBuffer read(Path grabbed) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(grabbed)).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static Path file(byte[] bytes) throws Exception {
        Path path = Files.createTempFile("dpu", ".bin");
        // Temporary files are removed when the JVM exits, not when the test ends.
        path.toFile().deleteOnExit();
        return Files.write(path, bytes);
    }

    /**
     * Collects the state of threads 0 through threads-1, in order, to compare against whole
     * expected arrays.
     */
    private static ThreadStatus[] threadStatus(DpuStatus status, int threads) {
        ThreadStatus[] result = new ThreadStatus[threads];
        for (int thread = 0; thread < threads; thread++) {
            result[thread] = status.stateOfThreadNumber(thread);
        }
        return result;
    }

    @Test
    void runsAProgramAndReadsAndWritesTheMemories() throws Exception {
        assertEquals(Arrays.asList("ping", "pong"), service.echo("ping", "pong"));
        BackendConfiguration backend = service.getBackendConfiguration(DpuType.simulator, "");
        int dpu = service.allocateDpu(target, "", "");
        int other = service.allocateDpu(target, "", "");
        // The two ids must differ; the later checks on other depend on it never being written.
        assertNotEquals(dpu, other);
        assertEquals(backend, service.getTargetBackendConfiguration(dpu));
        // The thread count and memory sizes come from the backend configuration, so expected
        // arrays follow the configured device.
        int threads = backend.nrOfThreadsPerDpu();
        // Starts from reset memory so the later WRAM and IRAM reads see only what the program load
        // wrote.
        service.reset(dpu);

        // The ELF program: 10 instructions, WRAM up to .bss's end (0x120 bytes), no MRAM.
        Path program = Paths.get(DpuDirectServiceTest.class.getResource("/program/program.elf").toURI());
        assertEquals(LoadedProgramInfo.apply(true, 10, 0x120, 0), service.loadProgram(dpu, program));
        assertEquals(0x00fc45c7e5894855L, (long) iram(dpu, 0, 0).get(0)); // push %rbp; mov %rsp,%rbp; movl ...
        ByteBuffer wram = read(service.grabWram(dpu));
        // The grabbed file is the whole WRAM: words times 4 bytes.
        assertEquals(backend.wramSizeInWords() * 4, wram.capacity());
        assertEquals(Arrays.asList(1, 0, 0x11223344, 0xcafebabe, 0, 0, 0, 0), // magic is 8-aligned
                Arrays.asList(wram.getInt(0x100), wram.getInt(0x104), wram.getInt(0x108), wram.getInt(0x10c),
                        wram.getInt(0x110), wram.getInt(0x114), wram.getInt(0x118), wram.getInt(0x11c)));

        // Thread 0 walks the program to its end.
        assertEquals(DpuRunStatusEnd.apply("end", -1, -1, -1), bootAndPoll(dpu));
        ThreadStatus[] stopped = new ThreadStatus[threads];
        // State 0 is what every thread reports once the run has ended normally.
        Arrays.fill(stopped, ThreadStatus.fromIntValue(0));
        assertArrayEquals(stopped, threadStatus(service.getControllerStatus(dpu), threads));
        ThreadRegistersAndFlags registers = service.getThreadRegistersAndFlags(dpu, 0);
        // A pc of 10 equals the instruction count of the loaded program: thread 0 stepped past the
        // last instruction. Both flags read 0.
        assertEquals(Arrays.asList(10, 0, 0, backend.nrOfWorkRegistersPerThread()),
                Arrays.asList(registers.getPcAsIntegerIfDefined(), registers.getZeroFlag().toInteger(),
                        registers.getCarryFlag().toInteger(), registers.getWorkRegisters().length));

        // A tbit program with a breakpoint at instruction 2: the run breaks there, thread 0 in error.
        List<Long> words = Arrays.asList(word("nop:"), word("nop:"), word("bkp:"), word("stop:"));
        assertEquals(Collections.emptyList(), service.loadIramWithTbit48(dpu, file(tbit(words))));
        assertEquals(words, iram(dpu, 0, 3));
        // The position of the single entry equals the start of the range.
        assertEquals(3, service.dumpIram(dpu, MemoryRange.aMemoryRange().startingAtPosition(3).endingAtPosition(3)).next().position());
        assertEquals(DpuRunStatusBreak.apply("break", 0, 2, 2), bootAndPoll(dpu));
        // Cloned so that only thread 0 differs from the end-of-run states.
        ThreadStatus[] broken = stopped.clone();
        broken[0] = ThreadStatus.fromIntValue(1);
        assertArrayEquals(broken, threadStatus(service.getControllerStatus(dpu), threads));
        // The pc stays on the breakpoint index rather than moving past it.
        assertEquals(2, service.getThreadRegistersAndFlags(dpu, 0).getPcAsIntegerIfDefined());

        // MRAM, debug MRAM and WRAM written from files; the rest keeps the reset value.
        byte[] bytes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        service.loadMram(dpu, file(bytes));
        service.loadMramDebug(dpu, file(new byte[] {9, 8, 7}));
        // WRAM receives the same 10 bytes as MRAM; bytes after them still read 0, as the
        // assertions below check.
        service.loadWram(dpu, file(bytes));
        byte[] mram = Files.readAllBytes(service.grabMram(dpu));
        byte[] debugMram = Files.readAllBytes(service.grabMramDebug(dpu));
        assertEquals(backend.mramSizeInBytes(), mram.length);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 0}, Arrays.copyOf(mram, 12));
        assertArrayEquals(new byte[] {9, 8, 7, 0}, Arrays.copyOf(debugMram, 4));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 0},
                Arrays.copyOf(Files.readAllBytes(service.grabWram(dpu)), 12));

        // A reset clears the memories; the other DPU of the rank was never written.
        service.reset(dpu);
        // Also reused for the other DPU's debug MRAM, so that assertion expects debug MRAM to be
        // exactly as long as MRAM.
        byte[] cleared = new byte[backend.mramSizeInBytes()];
        assertArrayEquals(cleared, Files.readAllBytes(service.grabMram(dpu)));
        assertArrayEquals(new byte[backend.wramSizeInWords() * 4], Files.readAllBytes(service.grabWram(dpu)));
        assertEquals(Arrays.asList(0L, 0L), iram(dpu, 0, 1));
        // Only dpu was written, so this checks that writes to one DPU leave its neighbour
        // untouched.
        assertArrayEquals(cleared, Files.readAllBytes(service.grabMramDebug(other)));

        // Freeing both DPUs releases the rank: the ids are gone and a new DPU starts blank.
        service.loadWram(dpu, file(bytes));
        // Both DPUs get non-zero WRAM before they are freed, so the fresh DPU's all-zero WRAM
        // shows that no content carries over.
        service.loadWram(other, file(bytes));
        service.freeDpu(dpu);
        service.freeDpu(other);
        // A freed id is no longer known to the service.
        assertThrows(DpuServiceException.class, () -> service.reset(other));
        int fresh = service.allocateDpu(target, "", "");
        assertArrayEquals(new byte[backend.wramSizeInWords() * 4], Files.readAllBytes(service.grabWram(fresh)));
        service.freeDpu(fresh);
    }

    @Test
    void rejectsUnknownDpusAndFilesThatAreNotElf() throws Exception {
        // 123456 was never allocated; the message names the id.
        DpuServiceException unknown = assertThrows(DpuServiceException.class, () -> service.boot(123456));
        assertEquals("unknown DPU 123456", unknown.getMessage());
        assertThrows(DpuServiceException.class, () -> service.grabWram(123456));
        assertThrows(DpuServiceException.class, () -> service.freeDpu(123456));

        int dpu = service.allocateDpu(target, "", "");
        // Plain C source text written to disk, which fails ELF parsing.
        Path notElf = file("int main(void) { return 0; }".getBytes());
        DpuServiceException notLoaded = assertThrows(DpuServiceException.class, () -> service.loadProgram(dpu, notElf));
        // The message carries the absolute path of the rejected file.
        assertEquals("could not open DPU program " + notElf.toAbsolutePath(), notLoaded.getMessage());
        // A path that does not exist is rejected the same way.
        assertThrows(DpuServiceException.class, () -> service.loadProgram(dpu, notElf.resolveSibling("missing.elf")));
        // The tbit48 loader also rejects text that is not lines of binary digits.
        assertThrows(DpuServiceException.class, () -> service.loadIramWithTbit48(dpu, notElf));
        // Freed so the shared service keeps no DPU from this test.
        service.freeDpu(dpu);
    }
}
