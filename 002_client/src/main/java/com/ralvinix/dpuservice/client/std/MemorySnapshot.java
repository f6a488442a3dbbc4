/*
 * Builds an expected memory image as a byte array paired with a per-byte flag that says whether
 * the byte's value is specified. Factories size MRAM in bytes and WRAM in 32-bit words. They
 * either leave every byte unspecified or fill memory with the repeated Longword.RESET_VALUE_32
 * bytes, taken from a static cache shared by all instances. Chained methods then overwrite regions
 * and mark them set, or clear the flags over a range, and hasVoidArea reports whether any byte is
 * still unspecified.
 */
package com.ralvinix.dpuservice.client.std;

import com.ralvinix.Longword;
import com.ralvinix.dpuservice.client.MemoryRange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public final class MemorySnapshot
{
	private static final boolean DO_MEMORY_RESET = true;
	private static final boolean NO_MEMORY_RESET = false;

	private static byte[] resetMemory = null;

	private final byte[] referenceMemory;
	/**
	 * setFlags[i] is true when referenceMemory[i] holds a specified value; both arrays always have
	 * the same length.
	 */
	private final boolean[] setFlags;

	private MemorySnapshot(int memorySize, boolean doReset)
	{
		referenceMemory = new byte[memorySize];
		setFlags = new boolean[memorySize];
		if(doReset)
		{
			resetMemory();
		}
		else
		{
			leaveMemoryContentsUnspecified();
		}
	}

	private void leaveMemoryContentsUnspecified()
	{
		Arrays.fill(setFlags, false);
	}

	/**
	 * synchronized because all threads share the static cache. It is rebuilt only when a larger
	 * size is requested. The filled cache is returned, so callers copy from it and not from one
	 * that another thread is still filling.
	 */
	private static synchronized byte[] initializeResetMemoryIfNeeded(int numberOfBytesInMemory)
	{
		if (resetMemory == null || resetMemory.length < numberOfBytesInMemory)
		{
			resetMemory = new byte[numberOfBytesInMemory];
			fillResetMemory(resetMemory);
		}
		return resetMemory;
	}

	private void resetMemory()
	{
		// Copies out of the cache rather than sharing it, so later writes to this snapshot never
		// touch other snapshots or the cache.
		System.arraycopy(initializeResetMemoryIfNeeded(referenceMemory.length), 0, referenceMemory, 0, referenceMemory.length);
		Arrays.fill(setFlags, true);
	}

	private static void fillResetMemory(byte[] memory)
	{
		byte[] resetBytes = Longword.RESET_VALUE_32.getBytes();
		byte b0 = resetBytes[0];
		byte b1 = resetBytes[1];
		byte b2 = resetBytes[2];
		byte b3 = resetBytes[3];
		// Writes four bytes per step without a bounds check, so a rebuilt cache length must be a
		// multiple of 4: a 10-byte array would write index 10 and throw
		// ArrayIndexOutOfBoundsException.
		for (int eachLongwordIndex = 0; eachLongwordIndex < memory.length; eachLongwordIndex += 4)
		{
			memory[eachLongwordIndex] = b0;
			memory[eachLongwordIndex + 1] = b1;
			memory[eachLongwordIndex + 2] = b2;
			memory[eachLongwordIndex + 3] = b3;
		}
	}

	public static MemorySnapshot anEmptyMram(int numberOfBytesInMram)
	{
		return new MemorySnapshot(numberOfBytesInMram, NO_MEMORY_RESET);
	}

	public static MemorySnapshot anMramInResetState(int numberOfBytesInMram)
	{
		return new MemorySnapshot(numberOfBytesInMram, DO_MEMORY_RESET);
	}

	public static MemorySnapshot anEmptyWram(int numberOfWordsInTheWram)
	{
		// A word is 4 bytes, so 1024 words give a 4096-byte snapshot.
		return new MemorySnapshot(numberOfWordsInTheWram * 4, NO_MEMORY_RESET);
	}

	public static MemorySnapshot aWramInResetState(int numberOfWordsInTheWram)
	{
		// The first 8 bytes, two words, are then zeroed and marked set instead of holding the
		// reset value; with fewer than 2 words this arraycopy throws.
		return new MemorySnapshot(numberOfWordsInTheWram * 4, DO_MEMORY_RESET)
				.startingWith(new byte[8]);
	}

	public MemorySnapshot startingWith(byte[] buffer)
	{
		System.arraycopy(buffer, 0, referenceMemory, 0, buffer.length);
		Arrays.fill(setFlags, 0, buffer.length, true);
		return this;
	}

	public MemorySnapshot includingAtIndex(int startIndex, byte[] buffer)
	{
		System.arraycopy(buffer, 0, referenceMemory, startIndex, buffer.length);
		Arrays.fill(setFlags, startIndex, startIndex + buffer.length, true);
		return this;
	}

	private void ensureThatRangeFitsInReferenceMemory(MemoryRange range)
	{
		if (range.specifiesAnEnd())
		{
			// Only the end is capped, at the last index: on 4096 bytes an end of 5000 becomes
			// 4095, and a range without an end also gets 4095; the begin is not checked.
			range.endingAtPosition(Math.min(range.end(), referenceMemory.length - 1));
		}
		else
		{
			range.endingAtPosition(referenceMemory.length - 1);
		}
	}

	public MemorySnapshot anyValueWithin(MemoryRange range)
	{
		ensureThatRangeFitsInReferenceMemory(range);
		// end() is inclusive, hence the +1 for the exclusive bound of Arrays.fill.
		Arrays.fill(setFlags, range.begin(), range.end() + 1, false);
		return this;
	}

	public boolean hasVoidArea()
	{
		for (boolean eachSetFlag : setFlags)
		{
			if (!eachSetFlag)
			{
				return true;
			}
		}
		return false;
	}

	public int size()
	{
		return referenceMemory.length;
	}

	public byte[] dump()
	{
		// Returns the internal array itself, so changes made by the caller alter this snapshot.
		return referenceMemory;
	}

	public boolean isByteSet(int offset)
	{
		return setFlags[offset];
	}

	public void writeIntoFile(Path file) throws IOException
	{
		// Writes every byte, including unspecified ones, which keep whatever the array holds: zero
		// unless the memory was reset or overwritten.
		Files.write(file, referenceMemory);
	}
}
