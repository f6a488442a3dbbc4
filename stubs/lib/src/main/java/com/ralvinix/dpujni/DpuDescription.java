/*
 * Part of the stand-in for the maker's com.ralvinix.dpujni device layer (not served by any registry),
 * written from the project's callers (the client's DpuDirectService, the server's LogManager):
 * the description of a rank of DPUs, as public int fields.
 */
package com.ralvinix.dpujni;

public final class DpuDescription
{
	public final int chipId, nrOfControlInterfaces, nrOfDpusPerControlInterface, mramSizeInBytes, wramSizeInWords,
			iramSizeInInstructions, dbgMramSizeInBytes, nrOfThreadsPerDpu, nrOfAtomicBitsPerDpu, nrOfNotifyBitsPerDpu,
			nrOfWorkRegistersPerThread;

	public DpuDescription(int chipId, int nrOfControlInterfaces, int nrOfDpusPerControlInterface, int mramSizeInBytes,
			int wramSizeInWords, int iramSizeInInstructions, int dbgMramSizeInBytes, int nrOfThreadsPerDpu,
			int nrOfAtomicBitsPerDpu, int nrOfNotifyBitsPerDpu, int nrOfWorkRegistersPerThread)
	{
		this.chipId = chipId;
		this.nrOfControlInterfaces = nrOfControlInterfaces;
		this.nrOfDpusPerControlInterface = nrOfDpusPerControlInterface;
		this.mramSizeInBytes = mramSizeInBytes;
		this.wramSizeInWords = wramSizeInWords;
		this.iramSizeInInstructions = iramSizeInInstructions;
		this.dbgMramSizeInBytes = dbgMramSizeInBytes;
		this.nrOfThreadsPerDpu = nrOfThreadsPerDpu;
		this.nrOfAtomicBitsPerDpu = nrOfAtomicBitsPerDpu;
		this.nrOfNotifyBitsPerDpu = nrOfNotifyBitsPerDpu;
		this.nrOfWorkRegistersPerThread = nrOfWorkRegistersPerThread;
	}

	/** A description of nothing: every size is 0. */
	public static DpuDescription empty()
	{
		return new DpuDescription(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	}
}
