/*
 * Stand-in for the maker's com.ralvinix.dpujni device layer (not served by any registry), written from
 * the project's callers (the client's DpuDirectService, the server's LogManager and JNIBackend). It is a plain
 * in-memory stand-in, not a simulator: no native library, the memories of each DPU are arrays, and
 * execution only walks over IRAM.
 *
 * A rank (handle > 0) has 1 control interface of 2 DPUs, all enabled. Each DPU: 4096 IRAM
 * instructions, 16384 WRAM words, 1 MiB MRAM and 1 MiB debug MRAM (MRAM number 1), 16 threads of 24
 * work registers, 256 atomic bits, 32 notify bits. Memories hold Longword.RESET_VALUE_32 after the
 * rank is reserved and after each reset, which also stops every thread and clears the fault.
 *
 * Execution. The encoding is the one of the instruction-set stand-in (com.ralvinix.asm.is): the device
 * takes its bkp, stop and notify words from there. A launched thread starts at pc 0, the fault dropped
 * (or, when resumed, at its pc). Each poll runs the running threads: a thread walks from its pc, one
 * instruction per word (a notify word raises the DPU's notify interrupt, until it is fetched), until
 * the breakpoint word (the DPU is then in fault: breakpoint, id 0, that thread, pc = that index; every
 * thread halts) or until a stop word or the end of the loaded program (the thread stops). The loaded
 * program ends after the last IRAM instruction written since the last reset (by an ELF load or a copy).
 * Registers and flags stay as they were (0 after a reset).
 *
 * ELF files are read by com.ralvinix.elfloader.ElfImage, with its memory convention:
 *  - address >= 0x80000000: IRAM; instruction index = (address - 0x80000000) / 8, 8 bytes per
 *    instruction, little-endian.
 *  - 0x08000000 <= address < 0x80000000: MRAM; byte offset = address - 0x08000000.
 *  - address < 0x08000000: WRAM; byte address = address.
 *  SHT_NOBITS sections (.bss) are zero-filled.
 *
 * Calls with an unknown handle (0 is never one) fail softly: false, null, 0, or a poll result with
 * internalError. utilFormat* apply one C printf conversion to one value and never throw.
 *
 * For tests only: setRegister, which no caller of the project makes, sets a thread's work register
 * as a running program would (the stand-in runs no program), e.g. the stack pointer of a stopped thread.
 */
package com.ralvinix.dpujni;

import com.ralvinix.Longword;
import com.ralvinix.asm.is.InstructionSet;
import com.ralvinix.elfloader.ElfImage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DpuJNI
{
	private static final DpuJNI INSTANCE = new DpuJNI();
	private static final DpuDescription DESCRIPTION = new DpuDescription(1, 1, 2, 1 << 20, 16384, 4096, 1 << 20, 16,
			256, 32, 24);
	private static final long BKP = InstructionSet.extended().getInstructionSignedAs("bkp:").get().encoding()
			.staticEncodingValue();
	private static final long STOP = InstructionSet.extended().getInstructionSignedAs("stop:").get().encoding()
			.staticEncodingValue();
	private static final long NOTIFY = InstructionSet.extended().getInstructionSignedAs("notify:").get().encoding()
			.staticEncodingValue();
	private static final Pattern CONVERSION = Pattern.compile("%([-+ #0]*)(\\d*)(?:\\.(\\d*))?[hlLqjzt]*(.?)");

	private final Map<Long, Dpu[]> ranks = new HashMap<>();
	private final Map<Long, ElfImage> elfFiles = new HashMap<>();
	private long lastHandle = 0;

	private DpuJNI()
	{
	}

	public static DpuJNI instance()
	{
		return INSTANCE;
	}

	/** The profile is not interpreted: every rank has the same description. */
	public DpuDescription getBackendDescription(String profile)
	{
		return DESCRIPTION;
	}

	public synchronized DpuDescription getTargetDescription(long rank)
	{
		return ranks.containsKey(rank) ? DESCRIPTION : null;
	}

	/** Attaching to a DPU run by a host process is not modelled: the hints are not used. */
	public synchronized long reserveDpuRank(String profile, boolean attaching, int ciId, int dpuId, int hostPid)
	{
		Dpu[] dpus = new Dpu[DESCRIPTION.nrOfControlInterfaces * DESCRIPTION.nrOfDpusPerControlInterface];
		for (int i = 0; i < dpus.length; i++)
		{
			dpus[i] = new Dpu();
		}
		ranks.put(++lastHandle, dpus);
		return lastHandle;
	}

	public synchronized boolean releaseDpuRank(long rank)
	{
		return ranks.remove(rank) != null;
	}

	public synchronized boolean isDpuEnabled(long rank, int ci, int dpu)
	{
		return dpu(rank, ci, dpu) != null;
	}

	public synchronized boolean resetDpu(long rank, int ci, int dpu)
	{
		Dpu d = dpu(rank, ci, dpu);
		if (d == null)
		{
			return false;
		}
		d.reset();
		return true;
	}

	/** Starts the thread at pc 0, or at its pc when resuming; it runs at the next poll. */
	public synchronized boolean launchThread(long rank, int ci, int dpu, int thread, boolean resume)
	{
		Dpu d = dpu(rank, ci, dpu);
		if (d == null || thread < 0 || thread >= DESCRIPTION.nrOfThreadsPerDpu)
		{
			return false;
		}
		d.pcs[thread] = resume ? d.pcs[thread] : 0;
		d.inFault = d.inFault && resume;
		d.running[thread] = true;
		return true;
	}

	public synchronized DpuPollResult pollDpu(long rank, int ci, int dpu)
	{
		Dpu d = dpu(rank, ci, dpu);
		if (d == null)
		{
			return new DpuPollResult(true, false, false);
		}
		for (int thread = 0; thread < d.pcs.length && !d.inFault && !d.halted; thread++)
		{
			while (d.running[thread] && !d.inFault)
			{
				execute(d, thread);
			}
		}
		return new DpuPollResult(false, d.inFault || d.halted, !d.inFault && !d.halted && isAnyRunning(d));
	}

	/** Runs one instruction of the thread, the fault being dropped first: it moves the pc by one, or faults on a breakpoint. */
	public synchronized boolean stepThread(long rank, int ci, int dpu, int thread)
	{
		Dpu d = dpu(rank, ci, dpu);
		if (d == null || thread < 0 || thread >= DESCRIPTION.nrOfThreadsPerDpu)
		{
			return false;
		}
		d.inFault = false;
		execute(d, thread);
		return true;
	}

	/** Runs the instruction at the thread's pc: it stops the thread, faults on a breakpoint, or moves the pc by one. */
	private static void execute(Dpu d, int thread)
	{
		int pc = d.pcs[thread];
		if (pc >= d.programEnd || d.iram[pc] == STOP)
		{
			d.running[thread] = false;
		}
		else if (d.iram[pc] == BKP)
		{
			d.inFault = true;
			d.bkpThread = thread;
		}
		else
		{
			d.notified |= d.iram[pc] == NOTIFY;
			d.pcs[thread]++;
		}
	}

	/** For tests only (see the top of this file). */
	public synchronized void setRegister(long rank, int ci, int dpu, int thread, int register, int value)
	{
		dpu(rank, ci, dpu).registers[thread][register] = value;
	}

	public synchronized boolean clearFault(long rank, int ci, int dpu)
	{
		Dpu d = dpu(rank, ci, dpu);
		if (d == null)
		{
			return false;
		}
		d.inFault = false;
		return true;
	}

	/** Halts (or lets go) every DPU of the rank, as its host does: a halted DPU polls as in fault. */
	public synchronized boolean triggerFaultOnRank(long rank)
	{
		return haltRank(rank, true);
	}

	public synchronized boolean clearFaultOnRank(long rank)
	{
		return haltRank(rank, false);
	}

	private boolean haltRank(long rank, boolean halted)
	{
		Dpu[] dpus = ranks.get(rank);
		if (dpus == null)
		{
			return false;
		}
		for (Dpu d : dpus)
		{
			d.halted = halted;
		}
		return true;
	}

	/** Releases the snapshot taken by initializeFaultProcess. */
	public synchronized boolean finalizeFaultProcess(long rank, int ci, int dpu, long faultContextPointer)
	{
		Dpu d = dpu(rank, ci, dpu);
		if (d == null || faultContextPointer == 0 || d.faultContext != faultContextPointer)
		{
			return false;
		}
		d.faultContext = 0;
		return true;
	}

	/** Whether a thread walked over a notify word since the last fetch or reset; the interrupt is cleared. */
	public synchronized boolean fetchAndClearNotifyInterrupt(long rank, int ci, int dpu)
	{
		Dpu d = dpu(rank, ci, dpu);
		if (d == null)
		{
			return false;
		}
		boolean notified = d.notified;
		d.notified = false;
		return notified;
	}

	/** The snapshot of the fault (of no fault when there is none); the same one until the next reset. */
	public synchronized DpuFaultResult initializeFaultProcess(long rank, int ci, int dpu)
	{
		Dpu d = dpu(rank, ci, dpu);
		if (d == null)
		{
			return null;
		}
		DpuFaultResult result = new DpuFaultResult();
		result.bkpFault = d.inFault;
		result.bkpFaultThreadIndex = d.inFault ? d.bkpThread : 0;
		result.pcs = pcs(d);
		result.runningThreads = new byte[0];
		for (int thread = 0; thread < d.running.length; thread++)
		{
			if (d.running[thread])
			{
				result.runningThreads = Arrays.copyOf(result.runningThreads, result.runningThreads.length + 1);
				result.runningThreads[result.runningThreads.length - 1] = (byte) thread;
			}
		}
		d.faultContext = d.faultContext != 0 ? d.faultContext : ++lastHandle;
		result.faultContextPointer = d.faultContext;
		return result;
	}

	public synchronized DpuContextDump dumpDpuContext(long rank, int ci, int dpu)
	{
		Dpu d = dpu(rank, ci, dpu);
		if (d == null)
		{
			return null;
		}
		DpuContextDump dump = new DpuContextDump();
		dump.pcs = pcs(d);
		dump.zeroFlags = d.zeroFlags.clone();
		dump.carryFlags = d.carryFlags.clone();
		dump.atomicBits = new boolean[DESCRIPTION.nrOfAtomicBitsPerDpu];
		dump.workRegisters = new int[d.registers.length][];
		for (int thread = 0; thread < d.registers.length; thread++)
		{
			dump.workRegisters[thread] = d.registers[thread].clone();
		}
		return dump;
	}

	/** The same content as dumpDpuContext, through the handle of the fault snapshot. */
	public synchronized DpuContextDump dumpFaultRemainingDpuContext(long rank, int ci, int dpu, long faultContextPointer)
	{
		Dpu d = dpu(rank, ci, dpu);
		return d == null || faultContextPointer == 0 || d.faultContext != faultContextPointer ? null
				: dumpDpuContext(rank, ci, dpu);
	}

	public synchronized boolean copyFromIram(long rank, int ci, int dpu, int fromInstr, int nbInstr, long[] dst)
	{
		Dpu d = dpu(rank, ci, dpu);
		return d != null && copy(d.iram, fromInstr, dst, 0, nbInstr);
	}

	public synchronized boolean copyToIram(long rank, int ci, int dpu, int toInstr, long[] src, int nbInstr)
	{
		Dpu d = dpu(rank, ci, dpu);
		if (d == null || !copy(src, 0, d.iram, toInstr, nbInstr))
		{
			return false;
		}
		d.programEnd = Math.max(d.programEnd, toInstr + nbInstr);
		return true;
	}

	public synchronized boolean copyFromWram(long rank, int ci, int dpu, int fromWord, int nbWords, int[] dst)
	{
		Dpu d = dpu(rank, ci, dpu);
		return d != null && copy(d.wram, fromWord, dst, 0, nbWords);
	}

	public synchronized boolean copyToWram(long rank, int ci, int dpu, int toWord, int[] src, int nbWords)
	{
		Dpu d = dpu(rank, ci, dpu);
		return d != null && copy(src, 0, d.wram, toWord, nbWords);
	}

	public synchronized boolean copyFromMramNumber(long rank, int ci, int dpu, int fromByte, int nbBytes, byte[] dst,
			int mramNumber)
	{
		Dpu d = dpu(rank, ci, dpu);
		return d != null && (mramNumber == 0 || mramNumber == 1)
				&& copy(mramNumber == 0 ? d.mram : d.debugMram, fromByte, dst, 0, nbBytes);
	}

	public synchronized boolean copyToMramNumber(long rank, int ci, int dpu, int toByte, byte[] src, int nbBytes,
			int mramNumber)
	{
		Dpu d = dpu(rank, ci, dpu);
		return d != null && (mramNumber == 0 || mramNumber == 1)
				&& copy(src, 0, mramNumber == 0 ? d.mram : d.debugMram, toByte, nbBytes);
	}

	/** A handle on the parsed ELF file, or 0 when it cannot be read or is not ELF. */
	public synchronized long openElfFile(String absPath)
	{
		try
		{
			return mapElfFile(Files.readAllBytes(Paths.get(absPath)));
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** A handle on the parsed ELF image, or 0 when it is not ELF. */
	public synchronized long mapElfFile(byte[] image)
	{
		try
		{
			elfFiles.put(++lastHandle, ElfImage.parse(image));
			return lastHandle;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** Loads every allocated section; the profiling addresses are not used (no profiling). */
	public synchronized DpuLoaderResult loadElfProgram(long rank, int ci, int dpu, long elf, short mcountAddr,
			short retMcountAddr, int threadProfilingAddr)
	{
		Dpu d = dpu(rank, ci, dpu);
		ElfImage image = elfFiles.get(elf);
		if (d == null || image == null)
		{
			return null;
		}
		try
		{
			int[] ends = image.load(d.iram, d.wram, d.mram);
			d.programEnd = Math.max(d.programEnd, ends[0]);
			return new DpuLoaderResult(ends[0], ends[1], ends[2]);
		}
		catch (IndexOutOfBoundsException e)
		{
			return null;
		}
	}

	public synchronized void closeElfFile(long elf)
	{
		elfFiles.remove(elf);
	}

	public String utilFormatString(String fmt, String v)
	{
		return format(fmt, v);
	}

	public String utilFormatDouble(String fmt, double v)
	{
		return format(fmt, v);
	}

	public String utilFormatLong(String fmt, long v)
	{
		return format(fmt, v);
	}

	public String utilFormatInt(String fmt, int v)
	{
		return format(fmt, v);
	}

	public String utilFormatChar(String fmt, byte v)
	{
		return format(fmt, v);
	}

	private Dpu dpu(long rank, int ci, int dpu)
	{
		Dpu[] dpus = ranks.get(rank);
		int index = ci * DESCRIPTION.nrOfDpusPerControlInterface + dpu;
		return dpus == null || ci < 0 || dpu < 0 || dpu >= DESCRIPTION.nrOfDpusPerControlInterface
				|| index >= dpus.length ? null : dpus[index];
	}

	private static boolean isAnyRunning(Dpu d)
	{
		for (boolean running : d.running)
		{
			if (running)
			{
				return true;
			}
		}
		return false;
	}

	private static short[] pcs(Dpu d)
	{
		short[] pcs = new short[d.pcs.length];
		for (int thread = 0; thread < pcs.length; thread++)
		{
			pcs[thread] = (short) d.pcs[thread];
		}
		return pcs;
	}

	/** Copies nb elements between arrays, or nothing (false) when a range is out of bounds. */
	private static boolean copy(Object src, int from, Object dst, int to, int nb)
	{
		try
		{
			System.arraycopy(src, from, dst, to, nb);
			return true;
		}
		catch (IndexOutOfBoundsException e)
		{
			return false;
		}
	}

	/**
	 * One C printf conversion (flags, width, precision, length modifiers, letter) applied to one value.
	 * Length modifiers are dropped; u prints the value as unsigned, c its low byte, p in hexadecimal,
	 * g/G as C does; unknown letters print as d. Anything unformattable gives the value as is.
	 */
	private static String format(String fmt, Object value)
	{
		try
		{
			Matcher m = CONVERSION.matcher(fmt);
			if (!m.lookingAt())
			{
				return String.valueOf(value);
			}
			String flags = m.group(1);
			int width = m.group(2).isEmpty() ? 0 : Integer.parseInt(m.group(2));
			String precision = m.group(3) == null ? "" : "." + (m.group(3).isEmpty() ? "0" : m.group(3));
			char letter = m.group(4).isEmpty() ? 'd' : m.group(4).charAt(0);
			String signs = flags.replaceAll("[^+ ]", "");
			String body;
			boolean numeric = true;
			boolean integer = false;
			switch (letter)
			{
				case '%':
					return "%";
				case 's':
					body = String.format(Locale.ROOT, "%" + precision + "s", value);
					numeric = false;
					break;
				case 'c':
					body = String.valueOf((char) (((Number) value).intValue() & 0xFF));
					numeric = false;
					break;
				case 'f': case 'F': case 'e': case 'E': case 'a': case 'A':
					String java = letter == 'F' ? "f" : String.valueOf(letter);
					body = String.format(Locale.ROOT, "%" + signs + (flags.contains("#") ? "#" : "") + precision + java,
							((Number) value).doubleValue());
					body = letter == 'F' ? body.toUpperCase(Locale.ROOT) : body;
					break;
				case 'g': case 'G':
					body = formatG(((Number) value).doubleValue(), precision.isEmpty() ? 6 : Integer.parseInt(
							precision.substring(1)), signs, flags.contains("#"));
					body = letter == 'G' ? body.toUpperCase(Locale.ROOT) : body;
					break;
				case 'u':
					long bits = ((Number) value).longValue();
					body = Long.toUnsignedString(value instanceof Long ? bits
							: bits & (value instanceof Byte ? 0xFFL : 0xFFFFFFFFL));
					integer = true;
					break;
				case 'o': case 'x': case 'X': case 'p':
					body = String.format(Locale.ROOT, "%" + (flags.contains("#") || letter == 'p' ? "#" : "")
							+ (letter == 'p' ? 'x' : letter), integral(value));
					integer = true;
					break;
				default:
					body = String.format(Locale.ROOT, "%" + signs + "d", integral(value));
					integer = true;
			}
			if (integer && !precision.isEmpty())
			{
				Matcher digits = Pattern.compile("([-+ ]?(?:0[xX])?)([0-9a-fA-F]*)").matcher(body);
				digits.lookingAt();
				int missing = Integer.parseInt(precision.substring(1)) - digits.group(2).length();
				body = missing > 0 ? digits.group(1) + "0".repeat(missing) + body.substring(digits.end(1)) : body;
			}
			int padding = width - body.length();
			if (padding <= 0)
			{
				return body;
			}
			if (flags.contains("-"))
			{
				return body + " ".repeat(padding);
			}
			if (flags.contains("0") && numeric && !(integer && !precision.isEmpty()))
			{
				Matcher prefix = Pattern.compile("[-+ ]?(?:0[xX])?").matcher(body);
				prefix.lookingAt();
				return body.substring(0, prefix.end()) + "0".repeat(padding) + body.substring(prefix.end());
			}
			return " ".repeat(padding) + body;
		}
		catch (RuntimeException e)
		{
			return String.valueOf(value);
		}
	}

	/** Integer values keep their width, so that o and x print negative ones as C does for unsigned. */
	private static Number integral(Object value)
	{
		return value instanceof Double ? Long.valueOf(((Double) value).longValue()) : (Number) value;
	}

	/** C's %g: precision significant digits, %e or %f style by exponent, trailing zeros removed unless '#'. */
	private static String formatG(double value, int precision, String signs, boolean alternate)
	{
		int p = Math.max(precision, 1);
		if (Double.isNaN(value) || Double.isInfinite(value))
		{
			return String.format(Locale.ROOT, "%" + signs + "f", value);
		}
		String scientific = String.format(Locale.ROOT, "%." + (p - 1) + "e", value);
		int exponent = Integer.parseInt(scientific.substring(scientific.indexOf('e') + 1));
		String body = String.format(Locale.ROOT, "%" + signs + (alternate ? "#" : "") + "."
				+ (p > exponent && exponent >= -4 ? (p - 1 - exponent) + "f" : (p - 1) + "e"), value);
		return alternate ? body : body.replaceAll("(\\.\\d*?)0+(?=e|$)", "$1").replaceAll("\\.(?=e|$)", "");
	}

	/** One DPU: its memories, its threads and its fault. */
	private static final class Dpu
	{
		final long[] iram = new long[DESCRIPTION.iramSizeInInstructions];
		final int[] wram = new int[DESCRIPTION.wramSizeInWords];
		final byte[] mram = new byte[DESCRIPTION.mramSizeInBytes];
		final byte[] debugMram = new byte[DESCRIPTION.dbgMramSizeInBytes];
		final int[] pcs = new int[DESCRIPTION.nrOfThreadsPerDpu];
		final boolean[] running = new boolean[DESCRIPTION.nrOfThreadsPerDpu];
		final boolean[] zeroFlags = new boolean[DESCRIPTION.nrOfThreadsPerDpu];
		final boolean[] carryFlags = new boolean[DESCRIPTION.nrOfThreadsPerDpu];
		final int[][] registers = new int[DESCRIPTION.nrOfThreadsPerDpu][DESCRIPTION.nrOfWorkRegistersPerThread];
		int programEnd;
		boolean inFault;
		boolean halted;
		boolean notified;
		int bkpThread;
		long faultContext;

		Dpu()
		{
			reset();
		}

		void reset()
		{
			int word = Longword.RESET_VALUE_32.toInteger();
			Arrays.fill(iram, (word & 0xFFFFFFFFL) | (long) word << 32);
			Arrays.fill(wram, word);
			for (int i = 0; i < mram.length; i++)
			{
				mram[i] = Longword.RESET_VALUE_32.getByte(i % 4);
			}
			System.arraycopy(mram, 0, debugMram, 0, debugMram.length);
			Arrays.fill(pcs, 0);
			Arrays.fill(running, false);
			Arrays.fill(zeroFlags, false);
			Arrays.fill(carryFlags, false);
			for (int[] threadRegisters : registers)
			{
				Arrays.fill(threadRegisters, 0);
			}
			programEnd = 0;
			inFault = false;
			halted = false;
			notified = false;
			bkpThread = 0;
			faultContext = 0;
		}
	}
}
